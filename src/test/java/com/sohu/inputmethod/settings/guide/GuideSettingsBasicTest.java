/*
 * Exercises the basic guide settings step: clicking its items writes their preferences at once,
 * the fuzzy item opens a multi-choice dialog whose ticks are stored only on OK, a focus change
 * restores an item's background, and Next opens the contact step and finishes this one.
 */
package com.sohu.inputmethod.settings.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.sohu.inputmethod.sogoupad.Environment;
import com.sohu.inputmethod.sogoupad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GuideSettingsBasicTest {
    @Test
    public void choicesAreStoredAndNextOpensContactStep() {
        // Environment is initialised before the activity is built.
        Environment.initInstance(RuntimeEnvironment.getApplication());
        GuideSettingsBasic a = Robolectric.buildActivity(GuideSettingsBasic.class).setup().get();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(a);
        a.findViewById(R.id.guide_settings_vibrate).performClick();
        assertTrue(sp.getBoolean(a.getString(R.string.pref_vibrate), false));

        a.findViewById(R.id.guide_settings_fuzzy).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Ticking item 3 and pressing OK stores the status value 8 and turns the all-fuzzy flag
        // on.
        shadowOf(d.getListView()).performItemClick(3);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(8, sp.getInt(a.getString(R.string.pref_fuzzy_status), 0));
        assertTrue(sp.getBoolean(a.getString(R.string.pref_all_fuzzy), false));
        // a pair ticked in a dialog left without OK stays unstored when sound is toggled
        a.findViewById(R.id.guide_settings_fuzzy).performClick();
        // The earlier reference d is reused, so clicking the item shows the same dialog again.
        shadowOf(d.getListView()).performItemClick(5);
        d.dismiss();
        a.findViewById(R.id.guide_settings_sound).performClick();
        assertTrue(sp.getBoolean(a.getString(R.string.pref_sound), false));
        assertFalse(sp.getBoolean(a.getString(R.string.pref_fuzzy_r_l), false));

        View sound = a.findViewById(R.id.guide_settings_sound);
        // Losing focus sets the parent's background back to guide_item_bg.
        a.onFocusChange(sound, false);
        assertEquals(R.drawable.guide_item_bg,
                shadowOf(((View) sound.getParent()).getBackground()).getCreatedFromResId());

        // Next starts the contact step and finishes this one.
        a.findViewById(R.id.guide_settings_basic_next).performClick();
        assertEquals(GuideSettingsContact.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
