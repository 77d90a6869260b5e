/*
 * Checks the integer mask that FuzzyCodeSettings writes under pref_fuzzy_status when it pauses.
 * With two pair boxes checked and the all-fuzzy box off the mask is 0; once that box is on the
 * same pairs give 0xA.
 */
package com.sohu.inputmethod.settings;

import static org.junit.Assert.assertEquals;

import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;

import com.sohu.inputmethod.sogoupad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FuzzyCodeSettingsTest {
    @Test
    public void pauseStoresMaskOfCheckedPairs() {
        ActivityController<FuzzyCodeSettings> c = Robolectric.buildActivity(FuzzyCodeSettings.class).setup();
        FuzzyCodeSettings a = c.get();
        ((CheckBoxPreference) a.findPreference(a.getString(R.string.pref_fuzzy_c_ch))).setChecked(true);
        ((CheckBoxPreference) a.findPreference(a.getString(R.string.pref_fuzzy_n_l))).setChecked(true);
        // Reading 0 rather than the -1 default shows that pause wrote the value even though two
        // pairs are checked.
        c.pause();
        String key = a.getString(R.string.pref_fuzzy_status);
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(a).getInt(key, -1));
        // Resuming before the next pause keeps the controller's lifecycle in order so the second
        // pause writes again.
        c.resume();
        ((CheckBoxPreference) a.findPreference(a.getString(R.string.pref_all_fuzzy))).setChecked(true);
        c.pause();
        assertEquals(0xA, PreferenceManager.getDefaultSharedPreferences(a).getInt(key, -1));
    }
}
