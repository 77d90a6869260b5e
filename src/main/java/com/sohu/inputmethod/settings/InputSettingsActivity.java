/*
 * Shows input settings from the inputsettings XML and gives its release-time preference a green
 * gesture stroke of width 6.
 */
package com.sohu.inputmethod.settings;

import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.sohu.inputmethod.sogoupad.R;

public class InputSettingsActivity extends PreferenceActivity {
	private GestureReleasePreference mGestureReleasePreference;
	@Override 
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.inputsettings);
		mGestureReleasePreference = (GestureReleasePreference) this.findPreference(getResources().getString(R.string.pref_hw_release_time));
		// The preference may be absent from the XML, in which case the styling is skipped.
		if(mGestureReleasePreference != null)
		{
			mGestureReleasePreference.setGestureColor(Color.GREEN);
			mGestureReleasePreference.setGestureWidth(6);
		}
	}
	
}
