/*
 * Checks that choosing the first portrait keyboard entry stores val_kbd_phone under
 * pref_keyboard_portrait.
 */
package com.sohu.inputmethod.settings;

import static org.junit.Assert.assertEquals;

import android.preference.ListPreference;
import android.preference.PreferenceManager;

import com.sohu.inputmethod.sogoupad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyboardModSettingsTest {
    @Test
    public void portraitTypeIsStoredAsTheStringSettingManagerReads() {
        KeyboardModSettings a = Robolectric.buildActivity(KeyboardModSettings.class).setup().get();
        ListPreference p = (ListPreference) a.findPreference(a.getString(R.string.pref_keyboard_portrait));
        // setValueIndex persists the entry value at index 0, and the test expects that value to
        // equal val_kbd_phone.
        p.setValueIndex(0);
        assertEquals(a.getString(R.string.val_kbd_phone), PreferenceManager.getDefaultSharedPreferences(a)
                .getString(a.getString(R.string.pref_keyboard_portrait), null));
    }
}
