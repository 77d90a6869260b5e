/*
 * Checks the software update dialog against the server: with no update file it reports version 1
 * as the newest, and with update/2.apk present it reports a new version and downloads the file to
 * Environment.APK_FILE_PATH byte for byte.
 */
package com.sohu.inputmethod.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.sohu.inputmethod.sogoupad.Environment;
import com.sohu.inputmethod.sogoupad.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SoftwareUpdateDialogTest extends ServerTestCase {
    private String check() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        new SoftwareUpdateDialog(a).show();
        // The wait ends on either outcome, a message starting with Version or the new-version
        // string, so each test can assert the one it expects.
        waitFor(() -> dialogMessage().startsWith("Version") || dialogMessage().equals(a.getString(R.string.msg_newsw_available)));
        return dialogMessage();
    }

    @Test
    public void saysWhenThereIsNoNewerVersion() throws Exception {
        assertEquals("Version 1 is the newest version.", check());
    }

    @Test
    public void downloadsANewerVersion() throws Exception {
        File apk = new File(mData, "update/2.apk");
        apk.getParentFile().mkdirs();
        // The content is 300000 zero bytes; only equality with the downloaded copy is checked.
        Files.write(apk.toPath(), new byte[300000]);
        assertEquals(mApp.getString(R.string.msg_newsw_available), check());
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(new File(Environment.APK_FILE_PATH).toPath()));
    }
}
