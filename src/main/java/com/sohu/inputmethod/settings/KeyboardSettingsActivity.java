/*
 * Shows the keyboard settings screen; every preference on it comes from the keyboardsettings XML
 * resource, and no code handles it here.
 */
package com.sohu.inputmethod.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.sohu.inputmethod.sogoupad.R;

/**
 * 键盘设置
 */
public class KeyboardSettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.keyboardsettings);
	}
}
