/*
 * Checks that replacing the app re-extracts the built-in theme in a separate ":extract" process,
 * which is killed afterwards. A stale theme.ini is written first. The manifest receiver for
 * PACKAGE_REPLACED is then given an intent for another package, which must start nothing, and one
 * for this package, which must start ThemeExtractService. Running that service must rewrite
 * theme.ini and kill the current process.
 */
package com.sohu.inputmethod.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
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
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ThemeExtractServiceTest {

    @Test
    public void replacedAppExtractsTheSystemThemeAgainInItsOwnProcessAndEndsIt() throws Exception {
        // statics outlive a test's files dir
        ReflectionHelpers.setStaticField(Environment.class, "gEnvironment", null);
        Context ctx = RuntimeEnvironment.getApplication();
        // Initialized again after the reset, so the paths are built against this test's context.
        Environment.initInstance(ctx);
        File ini = new File(Environment.SYSTEM_THEME_PATH, "theme.ini");
        ini.getParentFile().mkdirs();
        // The text has no "[ThemeInfo]", so the check at the end passes only if extraction rewrote
        // the file.
        Files.writeString(ini.toPath(), "old version");
        // The service must be declared to run in its own process, named after the package with an
        // ":extract" suffix.
        assertEquals(ctx.getPackageName() + ":extract", ctx.getPackageManager().getServiceInfo(
                new ComponentName(ctx, ThemeExtractService.class), 0).processName);
        // Robolectric registers manifest receivers without their data filters, so the receiver
        // that the package manager resolves is handed the intents
        Intent replaced = new Intent(Intent.ACTION_PACKAGE_REPLACED,
                Uri.fromParts("package", ctx.getPackageName(), null));
        // Takes the first receiver the package manager resolves for the action and builds it
        // directly.
        ActivityInfo receiver = ctx.getPackageManager().queryBroadcastReceivers(replaced, 0).get(0).activityInfo;
        BroadcastReceiver r = (BroadcastReceiver) Class.forName(receiver.name).newInstance();
        // Same action but carrying another package's name, which the receiver must ignore.
        r.onReceive(ctx, new Intent(replaced).setData(Uri.fromParts("package", "other.app", null)));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        r.onReceive(ctx, replaced);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ThemeExtractService.class.getName(), started.getComponent().getClassName());
        // Drives the started intent through onCreate and onStartCommand with flags 0 and start id
        // 1.
        Robolectric.buildService(ThemeExtractService.class, started).create().startCommand(0, 1);
        assertTrue(Files.readString(ini.toPath()).contains("[ThemeInfo]"));
        // ShadowProcess records the kill of this process's own pid instead of ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
