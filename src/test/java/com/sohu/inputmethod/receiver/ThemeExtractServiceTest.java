package com.sohu.inputmethod.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.os.Process;

import com.sohu.inputmethod.sogoupad.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ThemeExtractServiceTest {

    @Test
    public void extractsTheSystemThemeInItsOwnProcessAndEndsIt() throws Exception {
        // statics outlive a test's files dir
        ReflectionHelpers.setStaticField(Environment.class, "gEnvironment", null);
        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals(ctx.getPackageName() + ":extract", ctx.getPackageManager().getServiceInfo(
                new ComponentName(ctx, ThemeExtractService.class), 0).processName);
        Robolectric.buildService(ThemeExtractService.class).create().startCommand(0, 1);
        assertTrue(new File(Environment.SYSTEM_THEME_PATH, "theme.ini").isFile());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
