/*
 * Turns the fuzzy-pinyin checkboxes of this preference screen into one integer bit mask and stores
 * it each time the screen pauses. Each checkbox sets its own bit, from 0x1 up to 0x800, but only
 * while the pref_all_fuzzy checkbox is checked; otherwise the stored mask is 0.
 */
package com.sohu.inputmethod.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;

import com.sohu.inputmethod.sogoupad.R;

public class FuzzyCodeSettings extends PreferenceActivity {

    private static final String TAG = "FuzzyCodeSettings";

    @Override
    protected void onCreate(Bundle savedState) {
    	super.onCreate(savedState);
    	
    	// The checkbox keys looked up in onPause come from this XML. A key missing from it makes
    	// findPreference return null, and the checks below treat that as unchecked.
    	addPreferencesFromResource(R.xml.fuzzycodesettings);
    }
    
    @Override
    protected void onPause() {
		super.onPause();
		
		// Starts with no bits set, so any box not checked below leaves its bit at 0.
		int fuzzyStatus = 0x0000;
		
		CheckBoxPreference allFuzzyCodeEnable = (CheckBoxPreference) findPreference(getResources().getString(
    			R.string.pref_all_fuzzy));
		// When the master switch is off or missing, none of the individual boxes are read and 0 is
		// written, even if some are still checked.
		if (allFuzzyCodeEnable != null && allFuzzyCodeEnable.isChecked())
		{
			CheckBoxPreference zhzEnable = (CheckBoxPreference) findPreference(getResources().getString(
        			R.string.pref_fuzzy_z_zh));
			// Bits are ORed independently: checking pref_fuzzy_z_zh and pref_fuzzy_n_l gives 0x1 |
			// 0x8 = 0x9.
			if (zhzEnable != null && zhzEnable.isChecked())
	            fuzzyStatus |= 0x1;
			CheckBoxPreference chcEnable = (CheckBoxPreference) findPreference(getResources().getString(
        			R.string.pref_fuzzy_c_ch));
			if (chcEnable != null && chcEnable.isChecked())
	            fuzzyStatus |= 0x2;
			CheckBoxPreference shsEnable = (CheckBoxPreference) findPreference(getResources().getString(
        			R.string.pref_fuzzy_s_sh));
			if (shsEnable != null && shsEnable.isChecked())
	            fuzzyStatus |= 0x4;
			CheckBoxPreference lnEnable = (CheckBoxPreference) findPreference(getResources().getString(
        			R.string.pref_fuzzy_n_l));
			if (lnEnable != null && lnEnable.isChecked())
	            fuzzyStatus |= 0x8;
			CheckBoxPreference fhEnable = (CheckBoxPreference) findPreference(getResources().getString(
        			R.string.pref_fuzzy_h_f));
			if (fhEnable != null && fhEnable.isChecked())
	            fuzzyStatus |= 0x10;
			CheckBoxPreference rlEnable = (CheckBoxPreference) findPreference(getResources().getString(
        			R.string.pref_fuzzy_r_l));
			if (rlEnable != null && rlEnable.isChecked())
	            fuzzyStatus |= 0x20;
			CheckBoxPreference kgEnable = (CheckBoxPreference) findPreference(getResources().getString(
        			R.string.pref_fuzzy_k_g));
			if (kgEnable != null && kgEnable.isChecked())
	            fuzzyStatus |= 0x40;
			CheckBoxPreference angEnable = (CheckBoxPreference) findPreference(getResources().getString(
        			R.string.pref_fuzzy_ang_an));
			if (angEnable != null && angEnable.isChecked())
	            fuzzyStatus |= 0x80;
			CheckBoxPreference engEnable = (CheckBoxPreference) findPreference(getResources().getString(
        			R.string.pref_fuzzy_eng_en));
			if (engEnable != null && engEnable.isChecked())
	            fuzzyStatus |= 0x100;
			CheckBoxPreference ingEnable = (CheckBoxPreference) findPreference(getResources().getString(
        			R.string.pref_fuzzy_ing_in));
			if (ingEnable != null && ingEnable.isChecked())
	            fuzzyStatus |= 0x200;
			CheckBoxPreference ianEnable = (CheckBoxPreference) findPreference(getResources().getString(
        			R.string.pref_fuzzy_iang_ian));
			if (ianEnable != null && ianEnable.isChecked())
	            fuzzyStatus |= 0x400;
			CheckBoxPreference uanEnable = (CheckBoxPreference) findPreference(getResources().getString(
        			R.string.pref_fuzzy_uang_uan));
			// This is the highest of the twelve bits, so the stored mask lies between 0 and 0xFFF.
			if (uanEnable != null && uanEnable.isChecked())
	            fuzzyStatus |= 0x800;

		}
        
        // Writes to the preference manager's shared preferences, the same store the checkboxes
        // save their own states to.
        SharedPreferences sp = getPreferenceManager().getSharedPreferences();
        SharedPreferences.Editor editor = sp.edit();
        
        editor.putInt(getResources().getString(R.string.pref_fuzzy_status), fuzzyStatus);
        // commit() writes synchronously before onPause returns, so the mask is saved on every
        // pause, even when nothing changed.
        editor.commit();
        
	}

}
