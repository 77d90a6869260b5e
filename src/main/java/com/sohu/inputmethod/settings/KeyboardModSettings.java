/*
 * Shows the keyboard mod preference screen, loading all of its entries from the
 * keyboard_mod_settings XML resource.
 */
package com.sohu.inputmethod.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.sohu.inputmethod.sogoupad.R;

public class KeyboardModSettings extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.keyboard_mod_settings);
	}
}
