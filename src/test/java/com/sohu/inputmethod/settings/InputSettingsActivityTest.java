/*
 * Checks that the handwriting release-time entry on InputSettingsActivity stores its seek-bar
 * progress as a long.
 */
package com.sohu.inputmethod.settings;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;
import android.widget.SeekBar;

import com.sohu.inputmethod.sogoupad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InputSettingsActivityTest {
    @Test
    public void handwritingReleaseTimeIsStoredAsLongMillis() {
        InputSettingsActivity a = Robolectric.buildActivity(InputSettingsActivity.class).setup().get();
        String key = a.getString(R.string.pref_hw_release_time);
        GestureReleasePreference p = (GestureReleasePreference) a.findPreference(key);
        ((SeekBar) p.getView(null, a.getListView()).findViewById(R.id.seekbar)).setProgress(3);
        // Progress 3 must read back as 300L. Here the factor is 100, while the hand-built
        // preference in GestureReleasePreferenceTest stores 25 as 250.
        assertEquals(300L, PreferenceManager.getDefaultSharedPreferences(a).getLong(key, -1));
    }
}
