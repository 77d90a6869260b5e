/*
 * Follows a .scel file opened with ACTION_VIEW: the manifest must resolve the intent to the
 * deliver activity, which starts the cell dictionary list, and once the list has loaded the file
 * is recorded as installed under the name "opened". Environment and the engine are reset around
 * the test, and the moved file is deleted afterwards.
 */
package com.sohu.inputmethod.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sohu.inputmethod.engine.IMEInterface;
import com.sohu.inputmethod.sogoupad.Environment;
import com.sohu.inputmethod.sogoupad.R;
import com.sohu.util.ZipUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class SogouDeliverActivityTest {

    @Before
    public void setUp() {
        // statics outlive a test's files dir
        ReflectionHelpers.setStaticField(Environment.class, "gEnvironment", null);
        // Releasing here as well keeps an engine left by another test class from carrying its old
        // files into this one.
        IMEInterface.releaseInstance();
    }

    @After
    public void tearDown() {
        // The delivered file is moved under sogou/scel, so cleanup deletes it there rather than at
        // the path written.
        new File("/sdcard/sogou/scel/opened.scel").delete();
        IMEInterface.releaseInstance();
    }

    @Test
    public void openedCellDictionaryIsMovedAndInstalled() throws Exception {
        InputStream in = RuntimeEnvironment.getApplication().getAssets().open("cities.scel");
        // Copies the asset to the path the view intent names.
        ZipUtil.outputFile(in, "/sdcard/", "opened.scel");
        in.close();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/opened.scel"));
        // Resolving through the package manager checks the manifest's intent filter, not just that
        // the activity exists.
        assertEquals(SogouDeliverActivity.class.getName(), RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(view, 0).activityInfo.name);
        SogouDeliverActivity deliver = Robolectric.buildActivity(SogouDeliverActivity.class, view).setup().get();
        // The deliver activity starts the list rather than showing anything itself; its started
        // intent is handed to the list unchanged.
        Intent next = shadowOf(deliver).getNextStartedActivity();
        assertEquals(CellDictManagerList.class.getName(), next.getComponent().getClassName());
        CellDictManagerList list = Robolectric.buildActivity(CellDictManagerList.class, next).setup().get();
        // Uses the helper from CellDictManagerListTest to load the list; the idle after it runs
        // any work posted to the main thread.
        CellDictManagerListTest.load(list);
        shadowOf(Looper.getMainLooper()).idle();
        // The stored value is the file name without its extension, followed by a semicolon.
        assertEquals("opened;", PreferenceManager.getDefaultSharedPreferences(list)
                .getString(list.getString(R.string.pref_cell_installed), null));
    }
}
