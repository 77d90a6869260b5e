/*
 * Robolectric tests that drive the settings activity through its real lifecycle. They check
 * effects outside the activity: the notification manager, default shared preferences, started
 * intents, alert dialogs, the package manager and a running input method host. Most tests first
 * clear the SettingManager static singleton through reflection, so a new instance is built against
 * this test's application instead of one left by an earlier test. The fuzzy test depends on call
 * order: input is typed first, the settings screens are set up and paused, and the input view is
 * restarted before the same keys are typed again.
 */
package com.sohu.inputmethod.sogoupad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.preference.PreferenceManager;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;

import com.sohu.inputmethod.settings.FuzzyCodeSettings;
import com.sohu.inputmethod.settings.LoginActivity;
import com.sohu.inputmethod.settings.RadioGroupPreference;
import com.sohu.inputmethod.settings.SettingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SogouIMESettingsTest {
    @Test
    public void opensClearingTheUpgradeNotificationAndStoresTheChosenFrequency() {
        Context ctx = RuntimeEnvironment.getApplication();
        // Clearing the cached singleton forces SettingManager to be rebuilt in this test's
        // environment, so state from a previous test cannot leak into the frequency check below.
        ReflectionHelpers.setStaticField(SettingManager.class, "mSettingManager", null);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification with id 1 is posted before launch so that the size check after setup
        // shows that opening the activity removes it.
        nm.notify(1, new Notification());
        // Presents this package as an installed input method to anything that asks the
        // InputMethodManager while the activity is being set up.
        shadowOf((InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE)).setInputMethodInfoList(
                Arrays.asList(new InputMethodInfo(ctx.getPackageName(), "SogouIME", "Input", null)));
        // setup() runs create, start and resume and makes the activity visible, so preference
        // inflation and resume work are finished before the asserts run.
        SogouIMESettings a = Robolectric.buildActivity(SogouIMESettings.class).setup().get();
        assertEquals(0, shadowOf(nm).size());

        PreferenceScreen root = a.getPreferenceScreen();
        RadioGroupPreference owner = (RadioGroupPreference) a.findPreference(a.getString(R.string.pref_auto_upgrade_frequency));
        // Before any click, the stored frequency already equals the val_update_frequency_7 string,
        // so a default value is in shared preferences once setup ends.
        assertEquals(a.getString(R.string.val_update_frequency_7), PreferenceManager.getDefaultSharedPreferences(a)
                .getString(a.getString(R.string.pref_auto_upgrade_frequency), null));
        // Index 2 is the third option of the radio group. It is clicked through
        // onPreferenceTreeClick and then checked, as a user tap would do, and the stored value
        // must then read "3".
        RadioGroupPreference three = owner.getGroupPreferences().get(2);
        a.onPreferenceTreeClick(root, three);
        three.setChecked(true);
        assertEquals("3", PreferenceManager.getDefaultSharedPreferences(a)
                .getString(a.getString(R.string.pref_auto_upgrade_frequency), null));
        // The update-software entry must still be present after setup.
        assertNotNull(a.findPreference(a.getString(R.string.pref_update_software)));
    }

    @Test
    public void tappedBackupRestoreAndContactsClearRunTheirJobs() {
        ReflectionHelpers.setStaticField(SettingManager.class, "mSettingManager", null);
        SogouIMESettings a = Robolectric.buildActivity(SogouIMESettings.class).setup().get();
        PreferenceScreen root = a.getPreferenceScreen();
        // Both the dictionary upload and download clicks must start LoginActivity.
        // getNextStartedActivity consumes the recorded intent, so each pass of the loop checks
        // only its own click.
        for (int key : new int[] {R.string.pref_dict_upload, R.string.pref_dict_download}) {
            a.onPreferenceTreeClick(root, a.findPreference(a.getString(key)));
            assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
        // Clearing the contacts dictionary reports back through an alert dialog, whose message
        // must equal msg_dict_contacts_cleared.
        a.onPreferenceTreeClick(root, a.findPreference(a.getString(R.string.pref_dict_contacts_clear)));
        assertEquals(a.getString(R.string.msg_dict_contacts_cleared),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void everyEntryLeadsToADeclaredScreen() {
        SogouIMESettings a = Robolectric.buildActivity(SogouIMESettings.class).setup().get();
        // Counts every preference that carries an intent, at any depth, and fails if any intent
        // does not resolve; the screen hierarchy must hold exactly 18 such entries.
        assertEquals(18, entries(a, a.getPreferenceScreen()));
    }

    @Test
    public void fuzzyPairTickedAfterTheMainScreenShowsInTheNextInput() {
        ReflectionHelpers.setStaticField(SettingManager.class, "mSettingManager", null);
        Launcher host = Launcher.start();
        // before records the candidates shown for "s i" under the settings in force before the
        // fuzzy options are ticked.
        host.send("s i");
        String before = host.shownCandidates();
        // The main settings activity is set up and paused before the fuzzy screen opens, matching
        // the "after the main screen" order that this test covers.
        Robolectric.buildActivity(SogouIMESettings.class).setup().pause();
        ActivityController<FuzzyCodeSettings> fuzzy = Robolectric.buildActivity(FuzzyCodeSettings.class).setup();
        FuzzyCodeSettings a = fuzzy.get();
        ((CheckBoxPreference) a.findPreference(a.getString(R.string.pref_all_fuzzy))).setChecked(true);
        ((CheckBoxPreference) a.findPreference(a.getString(R.string.pref_fuzzy_s_sh))).setChecked(true);
        // The fuzzy screen is paused first. onFinishInput and onStartInputView then restart the
        // input view, so the second "s i" is handled in a new input session after both boxes were
        // ticked.
        fuzzy.pause();
        host.ime.onFinishInput();
        host.ime.onStartInputView(new EditorInfo(), false);
        host.send("s i");
        // Ticking all-fuzzy and the s/sh pair must change the candidate list shown for the same
        // keys.
        assertNotEquals(before, host.shownCandidates());
    }

    /**
     * Walks the group recursively. A preference with an intent is counted and its intent must
     * resolve to an activity; a group that carries an intent is counted and then its children are
     * walked too. An empty group yields 0.
     */
    private static int entries(SogouIMESettings a, PreferenceGroup group) {
        int n = 0;
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            if (p.getIntent() != null) {
                // The intent's toString is the failure message, so a failed assertion names the
                // target that did not resolve.
                assertNotNull(p.getIntent().toString(), a.getPackageManager().resolveActivity(p.getIntent(), 0));
                n++;
            }
            if (p instanceof PreferenceGroup) {
                n += entries(a, (PreferenceGroup) p);
            }
        }
        return n;
    }
}
