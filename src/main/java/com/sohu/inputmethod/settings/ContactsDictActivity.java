/*
 * Settings screen for the contacts dictionary with one entry that syncs it and one that clears it.
 * Each entry also records in the upgrade statistics whether the contacts dictionary is in use.
 */
package com.sohu.inputmethod.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.sohu.inputmethod.settings.internet.UpgradeDictionary;
import com.sohu.inputmethod.sogoupad.Environment;
import com.sohu.inputmethod.sogoupad.R;

public class ContactsDictActivity extends PreferenceActivity {
    private PreferenceScreen mContactsDictSync;
    private PreferenceScreen mContactsDictClear;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Environment is initialized with the application context before the preference XML is
        // loaded.
        Environment.initInstance(getApplicationContext());
        addPreferencesFromResource(R.xml.contactsdict);
        
		// Both screens are found by keys read from string resources. If a key matches nothing, the
		// field is null and its branch below never runs.
		mContactsDictSync = (PreferenceScreen) findPreference(
        		getResources().getString(R.string.pref_dict_contacts_sync));
        mContactsDictClear  = (PreferenceScreen) findPreference(
        		getResources().getString(R.string.pref_dict_contacts_clear));
    }
    
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {
        // Each click uses a new ContactsDictionary, and usingContactsDict follows the action: true
        // after sync, false after clear. Other preferences fall through to the default handling.
        if (preference.equals(mContactsDictSync)) {
        	new ContactsDictionary(this).sync();
        	
        	UpgradeDictionary.StatisticsData.getInstance(
        			getApplicationContext()).usingContactsDict = true;
        } else if (preference.equals(mContactsDictClear)) {
        	new ContactsDictionary(this).clear();
        	
        	UpgradeDictionary.StatisticsData.getInstance(
        			getApplicationContext()).usingContactsDict = false;
        }
        
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
}
