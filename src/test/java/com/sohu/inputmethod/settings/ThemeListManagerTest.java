/*
 * Takes a .sga theme package from being opened to being applied and removed: the deliver activity
 * opens the theme list, the list starts an install service which the test runs by hand, the Green
 * theme is started and stored as current, a keyboard built afterwards draws its q key from the
 * theme's own image, and a new list uninstalls the theme. Rows appear asynchronously, so the row
 * helper polls the preference screen. Teardown deletes the copied package and clears a statistics
 * singleton so it does not carry into the next test.
 */
package com.sohu.inputmethod.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.NinePatch;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.sohu.inputmethod.settings.internet.UpgradeDictionary;
import com.sohu.inputmethod.sogoupad.Environment;
import com.sohu.inputmethod.sogoupad.R;
import com.sohu.inputmethod.ui.KeyPool;
import com.sohu.inputmethod.ui.KeyboardManager;
import com.sohu.inputmethod.ui.KeyboardView;
import com.sohu.util.ZipUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ThemeListManagerTest {

    @Before
    public void setUp() {
        // statics outlive a test's files dir
        ReflectionHelpers.setStaticField(Environment.class, "gEnvironment", null);
    }

    @After
    public void tearDown() {
        new File("/sdcard/sogou/sga/green.sga").delete();
        ReflectionHelpers.setStaticField(UpgradeDictionary.StatisticsData.class, "gStatisticsData", null);
    }

    /** Waits for a list whose row of that name is (not) installed; returns the row's view. */
    private static View row(ThemeListManager a, String name, boolean installed) throws Exception {
        // Up to 1000 rounds of 10 ms, idling the main looper each time, so about ten seconds
        // before the AssertionError.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            PreferenceScreen screen = a.getPreferenceScreen();
            for (int j = 0; screen != null && j < screen.getPreferenceCount(); j++) {
                // getView with null arguments inflates a new row each time, so its text and toggle
                // show the preference's state at this moment.
                View v = screen.getPreference(j).getView(null, null);
                // Matching both the name and the toggle's checked state lets callers wait for a
                // row to change state, not just for it to exist.
                if (name.equals(((TextView) v.findViewById(R.id.theme_text)).getText().toString())
                        && ((ToggleButton) v.findViewById(R.id.install_button)).isChecked() == installed) {
                    return v;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void openedPackageInstallsStartsAndUninstalls() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // the input method itself is installed
        shadowOf((InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE)).setInputMethodInfoList(
                Arrays.asList(new InputMethodInfo(ctx.getPackageName(), "Ime", "Input method", null)));
        InputStream in = ctx.getAssets().open("green.sga");
        // Copies the asset to the path the view intent points at.
        ZipUtil.outputFile(in, "/sdcard/", "green.sga");
        in.close();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/green.sga"));
        SogouDeliverActivity deliver = Robolectric.buildActivity(SogouDeliverActivity.class, view).setup().get();
        // The list is started with the intent the deliver activity started, as the system would.
        ActivityController<ThemeListManager> c = Robolectric.buildActivity(ThemeListManager.class,
                shadowOf(deliver).getNextStartedActivity()).setup();
        ThemeListManager list = c.get();
        // Waiting for the default theme row means the list has loaded before the service it
        // started is read.
        row(list, "Default theme", true);
        Intent install = shadowOf(list).getNextStartedService();
        // Robolectric does not run started services by itself, so the test builds the service with
        // the captured intent and runs one command.
        Robolectric.buildService(InstallThemeService.class, install).create().startCommand(0, 1);
        // Green shows as installed only once the service has finished; its start button makes it
        // the current theme.
        row(list, "Green", true).findViewById(R.id.start_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The current theme is read after the list is paused and stopped.
        c.pause().stop();
        assertEquals("green", PreferenceManager.getDefaultSharedPreferences(ctx)
                .getString(ctx.getString(R.string.pref_theme_current_used), null));

        // The keyboard view is built after the theme was switched, so its keys load with the
        // current theme.
        KeyboardView keyboard = new KeyboardView(ctx, null);
        KeyboardManager.getInstance(ctx).setKeyboardView(keyboard);
        assertTrue(KeyboardManager.getInstance(ctx).switchKeyboardTo("py_26.ini", 0));
        KeyPool.Key q = null;
        // If several keys have section q the last one wins; if none does, q stays null and the
        // next line throws.
        for (KeyPool.Key key : keyboard.getKeyboard().getKeys()) {
            if (key.section.equals("q")) {
                q = key;
            }
        }
        // Setting the state selects the drawable for the key's current state, so getCurrent
        // returns the image drawn now.
        q.background.setState(q.getCurrentDrawableState());
        // Reads private fields of the nine-patch drawable to reach its bitmap, whose creation path
        // shows which file was loaded.
        NinePatch image = ReflectionHelpers.getField(ReflectionHelpers.getField(q.background.getCurrent(),
                "mNinePatchState"), "mNinePatch");
        assertEquals(Environment.THEME_MANAGER_PATH + "green/res/key_normal.png",
                shadowOf(image.getBitmap()).getCreatedFromPath());

        // A fresh list, started without the deliver intent, is used to uninstall.
        list = Robolectric.buildActivity(ThemeListManager.class).setup().get();
        ((ToggleButton) row(list, "Green", true).findViewById(R.id.install_button)).performClick();
        // After uninstalling, the row appears as "green" with its toggle off, and the theme folder
        // is gone.
        row(list, "green", false);
        assertFalse(new File(Environment.THEME_MANAGER_PATH + "green").exists());
    }
}
