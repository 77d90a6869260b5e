/*
 * Shows the help string as text in a web view above the help preferences.
 */
package com.sohu.inputmethod.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.webkit.WebView;

import com.sohu.inputmethod.sogoupad.R;

/**
 * The help page: the help text, then a link to the website.
 */
public class HelpActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
        ((WebView) findViewById(R.id.webView)).loadData(getString(R.string.sum_help), "text/plain", "utf-8");
        // Runs after setContentView, so the preferences go into the list of the help layout.
        addPreferencesFromResource(R.xml.help);
    }
}
