/*
 * Checks that the simplified and traditional RadioGroupPreference entries act as one radio group.
 * Checking traditional must uncheck simplified, show its own radio button checked, and store
 * val_cht_input under pref_enable_cht.
 */
package com.sohu.inputmethod.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.RadioButton;

import com.sohu.inputmethod.sogoupad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChtSettingsActivityTest {
    @Test
    public void choosingTraditionalStoresItsValueAndUnchecksSimplified() {
        ChtSettingsActivity a = Robolectric.buildActivity(ChtSettingsActivity.class).setup().get();
        RadioGroupPreference chs = (RadioGroupPreference) a.findPreference(a.getString(R.string.pref_enable_cht));
        RadioGroupPreference cht = (RadioGroupPreference) a.findPreference(a.getString(R.string.pref_cht_input));
        // Simplified is checked first, so the following check of traditional must clear it.
        chs.setChecked(true);
        cht.setChecked(true);
        assertFalse(chs.isChecked());
        assertTrue(cht.isChecked());
        assertTrue(((RadioButton) cht.getView(null, a.getListView()).findViewById(android.R.attr.theme)).isChecked());
        // The choice is read from pref_enable_cht, not pref_cht_input, so the key of the
        // simplified entry holds the traditional entry's value.
        assertEquals(a.getString(R.string.val_cht_input), PreferenceManager.getDefaultSharedPreferences(a)
                .getString(a.getString(R.string.pref_enable_cht), null));
    }
}
