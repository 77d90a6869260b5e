package com.sohu.inputmethod.settings;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PCMergeDialogTest extends ServerTestCase {
    @Test
    public void mergeJoinsThePcDictionary() throws Exception {
        addUser("dan", "pass123");
        logOn("dan", "pass123");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(mData, "users/dan/pc.zip")))) {
            zip.putNextEntry(new ZipEntry("words.txt"));
            zip.write("zai jian\nni hao\n".getBytes("UTF-8"));
        }
        File dict = new File(mApp.getFilesDir(), "dict/words.txt");
        dict.getParentFile().mkdirs();
        Files.writeString(dict.toPath(), "ni hao\n");
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        new PCMergeDialog(a).show();
        waitFor(() -> dialogMessage().startsWith("1 entries"));
        assertEquals("1 entries added from the PC dictionary", dialogMessage());
        assertEquals("ni hao\nzai jian\n", Files.readString(dict.toPath()));
    }
}
