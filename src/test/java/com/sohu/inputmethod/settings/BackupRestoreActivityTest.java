/*
 * Drives the backup-and-restore preference screen against the server that ServerTestCase provides.
 * It checks four things: a backup copies the zipped dictionary into the user's folder on the
 * server, a stale password brings up the server's own error text, an interrupted upload resumes
 * without rebuilding the local zip, and a restored dictionary gives a learned word back. Each test
 * first calls setUp to register and sign in a user and write a words file. It then uses run to
 * click a preference and wait for the dialog that ends the operation.
 */
package com.sohu.inputmethod.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.preference.Preference;

import com.sohu.inputmethod.engine.IMEInterface;
import com.sohu.inputmethod.sogoupad.R;
import com.sohu.util.StringPool;
import com.sohu.util.ZipUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreActivityTest extends ServerTestCase {
    private BackupRestoreActivity mActivity;

    /**
     * Clicks the preference whose key is the string key, then polls until the dialog shows either
     * doneText or the internet-failure text, and returns whichever appeared. A failed transfer
     * therefore shows up in the caller's assertEquals with its real message instead of as a
     * timeout.
     */
    private String run(int key, int doneText) throws Exception {
        Preference p = mActivity.findPreference(mActivity.getString(key));
        mActivity.onPreferenceTreeClick(mActivity.getPreferenceScreen(), p);
        String[] done = {mActivity.getString(doneText), mActivity.getString(R.string.msg_internet_fail)};
        waitFor(() -> dialogMessage().equals(done[0]) || dialogMessage().equals(done[1]));
        return dialogMessage();
    }

    private File setUp(String words) throws Exception {
        addUser("cara", "pass123");
        logOn("cara", "pass123");
        File dict = new File(mApp.getFilesDir(), "dict/words.txt");
        dict.getParentFile().mkdirs();
        Files.writeString(dict.toPath(), words);
        mActivity = Robolectric.buildActivity(BackupRestoreActivity.class).setup().get();
        return dict;
    }

    @Test
    public void backupSendsTheZippedDictionary() throws Exception {
        setUp("ni hao\n");
        assertEquals(mActivity.getString(R.string.msg_upload_all), run(R.string.pref_dict_upload, R.string.msg_upload_all));
        // The server copy must equal, byte for byte, the dict.zip the activity left in the app's
        // files dir, which shows that the local zip is what was sent.
        assertArrayEquals(Files.readAllBytes(new File(mApp.getFilesDir(), "dict.zip").toPath()),
                Files.readAllBytes(new File(mData, "users/cara/dict.zip").toPath()));
    }

    @Test
    public void restoreWithAPasswordChangedElsewhereShowsTheServersMessage() throws Exception {
        setUp("ni hao\n");
        // Registering the same name again with a new password makes the stored logon stale on the
        // server, so the download must fail with the server's text rather than the generic one.
        addUser("cara", "newpass");
        Preference p = mActivity.findPreference(mActivity.getString(R.string.pref_dict_download));
        mActivity.onPreferenceTreeClick(mActivity.getPreferenceScreen(), p);
        String error = "No account matches cara and this password";
        waitFor(() -> error.equals(dialogMessage()));
        assertEquals(error, dialogMessage());
    }

    @Test
    public void interruptedBackupResumesWithoutZippingAgain() throws Exception {
        setUp("ni hao\nzai jian\n");
        run(R.string.pref_dict_upload, R.string.msg_upload_all);
        // as if the upload had stopped after 100 bytes
        File zip = new File(mApp.getFilesDir(), "dict.zip");
        // The finished upload is turned into a 100-byte dict.part. The settings record the zip's
        // timestamp and 100 as the uploaded size, so the next backup sees a partial upload of an
        // unchanged file.
        File part = new File(mData, "users/cara/dict.part");
        new File(mData, "users/cara/dict.zip").renameTo(part);
        new java.io.RandomAccessFile(part, "rw").setLength(100);
        long modified = zip.lastModified();
        SettingManager.getInstance(mApp).setUserDicLastUpload(modified);
        SettingManager.getInstance(mApp).setUserDicLastUploadSize(100);
        // Without dismissing and resetting, dialogMessage would still return the first run's
        // success text and the second waitFor would end at once.
        ShadowDialog.getLatestDialog().dismiss();
        ShadowDialog.reset();
        assertEquals(mActivity.getString(R.string.msg_upload_all), run(R.string.pref_dict_upload, R.string.msg_upload_all));
        // An unchanged lastModified shows the zip was not rebuilt, and the byte comparison shows
        // the resumed upload completed the server file.
        assertEquals(modified, zip.lastModified());
        assertArrayEquals(Files.readAllBytes(zip.toPath()),
                Files.readAllBytes(new File(mData, "users/cara/dict.zip").toPath()));
    }

    @Test
    public void restoredDictionaryGivesTheLearnedWordBack() throws Exception {
        setUp("");
        IMEInterface ime = IMEInterface.getInstance(mApp);
        ime.setPool(new StringPool());
        // The learned word gives the backup some content even though setUp wrote an empty words
        // file.
        ime.learnWord("诗集", "shi'ji", 0);
        ime.saveUserDict();
        run(R.string.pref_dict_upload, R.string.msg_upload_all);
        // Releasing the engine and deleting files/dict removes every local copy, so the word can
        // come back only through the download.
        ime.release(false);
        ZipUtil.deleteDir(new File(mApp.getFilesDir(), "dict"));
        ime.init();
        assertEquals(mActivity.getString(R.string.msg_user_dict_download),
                run(R.string.pref_dict_download, R.string.msg_user_dict_download));
        assertEquals("诗集", firstWord(ime, "shiji"));
        // Releasing the singleton keeps this engine out of later tests.
        IMEInterface.releaseInstance();
    }
}
