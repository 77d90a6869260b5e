/*
 * Runs InstallThemeService directly and reads the broadcast it sends at the end. A theme package
 * in assets must be extracted with a true result. A zip without a theme ini must report false and
 * leave no folder behind. A restart with a null intent must send nothing. install builds the
 * intent and checks that the last broadcast is THEME_LIST_UI carrying the same install index 3.
 */
package com.sohu.inputmethod.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class InstallThemeServiceTest {

    private Intent install(String source, File target, boolean asset) {
        Application app = RuntimeEnvironment.getApplication();
        // The target path is given a trailing slash, and the install index 3 is echoed back in the
        // result broadcast.
        Intent intent = new Intent(app, InstallThemeService.class)
                .setDataAndType(Uri.parse(source), ThemeListManager.INSTALL_TYPE)
                .putExtra(ThemeListManager.TARGET_PATH_KEY, target.getPath() + "/")
                .putExtra(ThemeListManager.RESOLUTION_KEY, "480x800")
                .putExtra(ThemeListManager.INSTALL_INDEX, 3)
                .putExtra(ThemeListManager.IN_ASSETS, asset);
        // startCommand runs onStartCommand synchronously, so the result broadcast has been sent
        // when this returns.
        Robolectric.buildService(InstallThemeService.class, intent).create().startCommand(0, 1);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent result = sent.get(sent.size() - 1);
        assertEquals(ThemeListManager.THEME_LIST_UI, result.getAction());
        assertEquals(3, result.getIntExtra(ThemeListManager.INSTALL_INDEX, -1));
        return result;
    }

    @Test
    public void assetPackageIsExtracted() {
        File target = new File(RuntimeEnvironment.getApplication().getFilesDir(), "themes/green");
        assertTrue(install("green.sga", target, true).getBooleanExtra(ThemeListManager.RESULT_KEY, false));
        assertTrue(new File(target, "res/key_normal.png").isFile());
    }

    @Test
    public void packageWithoutThemeIniLeavesNoFolder() throws Exception {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        File sga = new File(files, "broken.sga");
        // A valid zip whose only entry is res/a.png, with no theme ini.
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(sga));
        zip.putNextEntry(new ZipEntry("res/a.png"));
        zip.write(1);
        zip.close();
        File target = new File(files, "themes/broken");
        assertFalse(install(sga.getPath(), target, false).getBooleanExtra(ThemeListManager.RESULT_KEY, true));
        // Beyond the false result, the target folder must not exist afterwards.
        assertFalse(target.exists());
    }

    @Test
    public void serviceRestartedWithoutIntentSendsNothing() {
        Application app = RuntimeEnvironment.getApplication();
        // Calls onStartCommand with a null intent, as the system does when it restarts a sticky
        // service.
        Robolectric.buildService(InstallThemeService.class).create().get().onStartCommand(null, 0, 1);
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }
}
