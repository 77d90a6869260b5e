/*
 * Checks that the bundled gestures asset, once copied into the files directory the way the
 * settings code does, loads as a gesture library.
 */
package com.sohu.inputmethod.gesture;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sohu.util.ZipUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class GestureLibraryTest {
    @Test
    public void defaultLibraryAssetLoads() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // As SettingManager.initGestures copies it.
        ZipUtil.outputFile(context.getAssets().open("gestures"), context.getFilesDir().getAbsolutePath(), "gestures");
        // load() is what reads the copied file, so a bad copy or an unreadable asset fails here.
        assertTrue(GestureLibraries.fromFile(new File(context.getFilesDir(), "gestures")).load());
    }
}
