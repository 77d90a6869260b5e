/*
 * Builds a GestureReleasePreference by hand inside an empty PreferenceActivity and checks that
 * seek-bar progress 25 is stored as the long 250.
 */
package com.sohu.inputmethod.settings;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import com.sohu.inputmethod.sogoupad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GestureReleasePreferenceTest {
    /**
     * Empty host that only gives the preference a PreferenceManager and default shared
     * preferences.
     */
    public static class Host extends PreferenceActivity {
    }

    @Test
    public void seekBarStoresReleaseTimeInMilliseconds() {
        PreferenceActivity activity = Robolectric.buildActivity(Host.class).setup().get();
        // The range comes from an attribute set with maxValue 100, as it would from layout XML.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.maxValue, "100").build();
        GestureReleasePreference preference = new GestureReleasePreference(activity, attrs);
        preference.setKey("pref_gesture_release_time");
        PreferenceScreen screen = activity.getPreferenceManager().createPreferenceScreen(activity);
        activity.setPreferenceScreen(screen);
        // Adding the preference to a screen set on the activity attaches it to the
        // PreferenceManager, which it needs before it can persist a value.
        screen.addPreference(preference);

        View view = preference.getView(null, null);
        ((SeekBar) view.findViewById(R.id.seekbar)).setProgress(25);

        // Reading with getLong requires a stored long; an int stored under this key would make
        // getLong throw.
        assertEquals(250L, PreferenceManager.getDefaultSharedPreferences(activity)
                .getLong("pref_gesture_release_time", -1));
    }
}
