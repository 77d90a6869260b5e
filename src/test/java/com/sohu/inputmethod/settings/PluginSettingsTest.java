/*
 * Drives the plugin settings screen through listing, enabling, an outside disable and uninstalling
 * the handwriting plugin that the app package provides. The PluginManager singleton is cleared by
 * reflection first so the list is built from this test's context, and because the screen fills in
 * asynchronously the test polls until the preference screen exists. Enable and uninstall each go
 * through a confirmation dialog, and the stored preference value is checked after pause.
 */
package com.sohu.inputmethod.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.sohu.inputmethod.plugin.PluginManager;
import com.sohu.inputmethod.sogoupad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class PluginSettingsTest {

    /**
     * Reads a text view of a list row by id; the cast fails if the id names another view type.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsHandwritingPluginAndEnablesIt() throws Exception {
        Field f = PluginManager.class.getDeclaredField("gPluginManager");
        f.setAccessible(true);
        // The field is static, so the target object passed to set is null.
        f.set(null, null);
        ActivityController<PluginSettings> c = Robolectric.buildActivity(PluginSettings.class).setup();
        PluginSettings a = c.get();
        // Up to 250 rounds of 20 ms, about five seconds, running main-looper tasks between sleeps;
        // if the screen never appears, the row lookup below fails.
        for (int i = 0; i < 250 && a.getPreferenceScreen() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ListView list = a.getListView();
        // A null convertView makes the adapter build a fresh row, so it shows the current state;
        // the row is fetched again after enabling for the same reason.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Handwriting", text(row, R.id.name));
        assertEquals("1.0", text(row, R.id.version));
        assertEquals("Types: SogouStrokePluginListener", text(row, R.id.type));
        assertEquals("Author: Input method developers", text(row, R.id.author));
        assertEquals("Description: Recognizes handwritten Chinese characters", text(row, R.id.description));

        row.findViewById(R.id.enable).performClick();
        // Enabling takes effect only through the positive button of the confirmation dialog; idle
        // then runs the work it posts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        row = list.getAdapter().getView(0, null, list);
        assertEquals(a.getString(R.string.btn_plugin_disable), ((Button) row.findViewById(R.id.enable)).getText());
        // The plugin is identified by the app's own package name.
        assertTrue(PluginManager.getInstance(a).isPluginEnabled(a.getPackageName()));
        c.pause();
        assertEquals(a.getPackageName(), PreferenceManager.getDefaultSharedPreferences(a)
                .getString("pref_plugin_enabled", null));
        // the manager disables it, e.g. for another plugin of its type: stored as disabled
        c.resume();
        // Disabling through the manager rather than the row checks that the stored value follows
        // changes made elsewhere; it becomes an empty string rather than being removed.
        PluginManager.getInstance(a).disablePlugin(a.getPackageName());
        c.pause();
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(a).getString("pref_plugin_enabled", null));

        // row still holds the view built after enabling; its uninstall button leads, after
        // confirmation, to an ACTION_DELETE intent for the app's package URI.
        row.findViewById(R.id.uninstall).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent delete = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:" + a.getPackageName(), delete.getDataString());
    }
}
