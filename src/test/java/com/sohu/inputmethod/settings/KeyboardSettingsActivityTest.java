/*
 * Checks the text-size VolumeBarPreference. Its bar runs to 4, progress 3 is stored as the int 3,
 * the keyboard-changed flag is set, and the label shows 4.
 */
package com.sohu.inputmethod.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sohu.inputmethod.sogoupad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyboardSettingsActivityTest {
    @Test
    public void textSizeBarStoresIntAndFlagsKeyboardChange() {
        KeyboardSettingsActivity a = Robolectric.buildActivity(KeyboardSettingsActivity.class).setup().get();
        VolumeBarPreference p = (VolumeBarPreference) a.findPreference(a.getString(R.string.pref_text_size));
        // Building the row view creates the seek bar and value label that the test then reads.
        View v = p.getView(null, a.getListView());
        SeekBar bar = (SeekBar) v.findViewById(R.id.seekbar);
        assertEquals(4, bar.getMax());
        bar.setProgress(3);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(a);
        assertEquals(3, sp.getInt(a.getString(R.string.pref_text_size), -1));
        assertTrue(sp.getBoolean(a.getString(R.string.pref_kbd_setting_change), false));
        // The label shows progress plus one, so progress 3 reads "4".
        assertEquals("4", ((TextView) v.findViewById(R.id.value)).getText().toString());
    }
}
