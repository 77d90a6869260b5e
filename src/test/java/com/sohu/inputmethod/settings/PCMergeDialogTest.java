/*
 * Runs the PC dictionary merge dialog against the server in two cases: a user whose server folder
 * holds a pc.zip with words, and a user without one. Each test writes the server-side user files
 * and the local dictionary, logs on through the base class, shows the dialog on a bare activity,
 * and polls the dialog message until the background job reports. The engine singleton is released
 * after each test so the next one starts fresh.
 */
package com.sohu.inputmethod.settings;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import com.sohu.inputmethod.engine.IMEInterface;
import com.sohu.util.StringPool;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PCMergeDialogTest extends ServerTestCase {
    @After
    public void releaseEngine() {
        IMEInterface.releaseInstance();
    }

    @Test
    public void mergeJoinsThePcDictionary() throws Exception {
        addUser("dan", "pass123");
        logOn("dan", "pass123");
        // The zip holds two words and "ni hao" already exists locally, so only "zai jian" is new:
        // that gives the expected count of 1, and the merged file keeps the local line first.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(mData, "users/dan/pc.zip")))) {
            zip.putNextEntry(new ZipEntry("words.txt"));
            zip.write("zai jian\nni hao\n".getBytes("UTF-8"));
        }
        File dict = new File(mApp.getFilesDir(), "dict/words.txt");
        dict.getParentFile().mkdirs();
        Files.writeString(dict.toPath(), "ni hao\n");
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        new PCMergeDialog(a).show();
        // Waiting on the prefix rather than the full text means any count ends the wait, and a
        // wrong one then fails on the assertion below with the actual message.
        waitFor(() -> dialogMessage().startsWith("1 entries"));
        assertEquals("1 entries added from the PC dictionary", dialogMessage());
        assertEquals("ni hao\nzai jian\n", Files.readString(dict.toPath()));
    }

    @Test
    public void serverErrorIsShownAndTheEngineStaysUsable() throws Exception {
        addUser("eve", "pass123");
        logOn("eve", "pass123");
        File dict = new File(mApp.getFilesDir(), "dict/words.txt");
        dict.getParentFile().mkdirs();
        Files.writeString(dict.toPath(), "ni hao\n");
        // The learned word is a marker: the last assertion reads it back as the first candidate,
        // showing the failed merge left the engine usable.
        IMEInterface ime = IMEInterface.getInstance(mApp);
        ime.setPool(new StringPool());
        ime.learnWord("雪糕", "xue'gao", 0);
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        new PCMergeDialog(a).show();
        String error = "There is no PC dictionary for eve";
        waitFor(() -> error.equals(dialogMessage()));
        assertEquals(error, dialogMessage());
        // On failure the progress spinner is hidden and only the error message remains.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(android.R.id.progress).getVisibility());
        assertEquals("雪糕", firstWord(ime, "xuegao"));
    }
}
