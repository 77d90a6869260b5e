/*
 * Robolectric tests for HanvonHandwritingTestActivity. One builds the activity and checks that it
 * is the launcher entry of its own package. The other builds a zip in memory, cuts it in half and
 * checks that the activity's UnZipFile reports failure instead of success.
 */
package com.sohu.handwritingtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class HanvonHandwritingTestActivityTest {

    @Test
    public void launcherStartsThePluginActivity() {
        HanvonHandwritingTestActivity a = Robolectric.buildActivity(HanvonHandwritingTestActivity.class).setup().get();
        assertFalse(a.isFinishing());
        // Restricted to the app's own package, so only this app's launcher activities are
        // returned.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(a.getPackageName());
        List<ResolveInfo> found = a.getPackageManager().queryIntentActivities(launch, 0);
        // Assumes the app's first launcher match is this activity.
        assertEquals(HanvonHandwritingTestActivity.class.getName(), found.get(0).activityInfo.name);
    }

    @Test
    public void cutZipIsNotReportedAsExtracted() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("table.irs"));
        // About 9000 bytes of entry data, so cutting the archive in half lands inside the
        // compressed data or before the central directory.
        for (int i = 0; i < 1000; i++) {
            zip.write(("line " + i + "\n").getBytes("UTF-8"));
        }
        zip.close();
        byte[] cut = Arrays.copyOf(bytes.toByteArray(), bytes.size() / 2);
        // Extraction goes under the app's files directory, which Robolectric provides for the
        // test.
        String dir = RuntimeEnvironment.getApplication().getFilesDir() + "/unzip/";
        assertFalse(HanvonHandwritingTestActivity.UnZipFile(new ByteArrayInputStream(cut), dir, null));
    }
}
