/*
 * Checks that the first entry of the first group on the help screen opens the sogou_official_web
 * address with ACTION_VIEW.
 */
package com.sohu.inputmethod.settings;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.preference.PreferenceGroup;

import com.sohu.inputmethod.sogoupad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
    @Test
    public void websiteEntryViewsTheWebsite() {
        HelpActivity a = Robolectric.buildActivity(HelpActivity.class).setup().get();
        // The screen's first item must be a PreferenceGroup, or the cast fails.
        Intent i = ((PreferenceGroup) a.getPreferenceScreen().getPreference(0)).getPreference(0).getIntent();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(a.getString(R.string.sogou_official_web), i.getDataString());
    }
}
