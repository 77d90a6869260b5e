/*
 * Shows a preference screen built from R.xml.chtsettings, and the framework saves the values under
 * that XML's keys.
 */
package com.sohu.inputmethod.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.sohu.inputmethod.sogoupad.R;

public class ChtSettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.chtsettings);
    }
}
