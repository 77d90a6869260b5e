package com.sohu.inputmethod.settings;

import static org.junit.Assert.assertNotNull;

import com.sohu.inputmethod.sogoupad.Environment;
import com.sohu.inputmethod.sogoupad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactsDictActivityTest {
    @Test
    public void opensWithBothEntriesAndTheEnvironmentSet() {
        ContactsDictActivity a = Robolectric.buildActivity(ContactsDictActivity.class).setup().get();
        assertNotNull(a.findPreference(a.getString(R.string.pref_dict_contacts_sync)));
        assertNotNull(a.findPreference(a.getString(R.string.pref_dict_contacts_clear)));
        assertNotNull(Environment.NAMEMAP_FILE_PATH);
    }
}
