/*
 * End-to-end tests of scheduled dictionary upgrade, dictionary sync, software update and
 * statistics against the test server set up by ServerTestCase. Each test writes the server's data
 * under mData. It then schedules work through SettingManager, or triggers a receiver or activity
 * directly, and fires the next scheduled alarm by sending its PendingIntent. Tests then poll until
 * notification 1, a dialog or a server file shows the expected result. Singletons are cleared
 * before each test, and the engine is released after each.
 */
package com.sohu.inputmethod.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sohu.inputmethod.engine.IMEInterface;
import com.sohu.inputmethod.internet.BackgroundService;
import com.sohu.inputmethod.settings.internet.SoftwareStatistics;
import com.sohu.inputmethod.settings.internet.UpgradeDictionary;
import com.sohu.inputmethod.sogoupad.R;
import com.sohu.inputmethod.sogoupad.SogouIMESettings;
import com.sohu.util.StringPool;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AutoUpgradeReceiverTest extends ServerTestCase {
    private NotificationManager mNm;

    @Before
    public void resetBackground() throws Exception {
        // Nulling these static singletons gives each test a fresh background service and fresh
        // statistics data.
        for (Object[] f : new Object[][] {{BackgroundService.class, "gBackgroundService"},
                {UpgradeDictionary.StatisticsData.class, "gStatisticsData"}}) {
            Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        mNm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void releaseEngine() {
        // Releases the engine instance that tests obtain through getInstance.
        IMEInterface.releaseInstance();
    }

    /**
     * Returns the alarm due next; tests send its operation to fire it at once instead of waiting
     * for its time.
     */
    private ShadowAlarmManager.ScheduledAlarm alarm() {
        return shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
    }

    private String title(int id) {
        return extra(id, Notification.EXTRA_TITLE);
    }

    /**
     * Returns null when there is no notification with this id; a missing extra becomes the text
     * "null" through String.valueOf.
     */
    private String extra(int id, String key) {
        Notification n = shadowOf(mNm).getNotification(id);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(key));
    }

    @Test
    public void hotWordsAreLearnedAnnouncedAndClosed() throws Exception {
        // One tab-separated word line: a leading token, a pinyin with ' between syllables, and the
        // word.
        Files.writeString(new File(mData, "words.txt").toPath(), "20240301\tshi'ji\t诗集\n");
        SettingManager.getInstance(mApp).autoUpgradeHotDict(1);
        alarm().operation.send();
        String done = mApp.getString(R.string.title_hot_dict_updated);
        waitFor(() -> done.equals(title(1)));
        assertEquals(done, title(1));
        // The leading token of the word line becomes the stored last-upgrade value.
        assertEquals("20240301", SettingManager.getInstance(mApp).getLastUpgradeDicTime());

        IMEInterface ime = IMEInterface.getInstance(mApp);
        ime.setPool(new StringPool());
        // Typing "shiji" without the separator must put the new word first.
        assertEquals("诗集", firstWord(ime, "shiji"));

        // Tapping the notification and idling the main looper lets its handler run, which must
        // remove notification 1.
        shadowOf(mNm).getNotification(1).contentIntent.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(title(1));
    }

    @Test
    public void dictionaryUpgradePostsNoTipWhenTipsAreOff() throws Exception {
        Files.writeString(new File(mData, "words.txt").toPath(), "20240301\tshi'ji\t诗集\n");
        // Skips autoUpgradeHotDict and calls the receiver directly; the dictionary still updates,
        // but notification 1 must stay empty.
        new AutoUpgradeDic().onReceive(mApp, new Intent());
        // No notification appears to poll for, so the test waits for the latest upgrade time to
        // become positive instead.
        waitFor(() -> SettingManager.getInstance(mApp).getHotDictLatestUpgradeTime() > 0);
        assertEquals("20240301", SettingManager.getInstance(mApp).getLastUpgradeDicTime());
        assertNull(shadowOf(mNm).getNotification(1));
    }

    @Test
    public void failedWordsStepSaysTheUpdateFailed() throws Exception {
        // the server cannot read its word list
        Files.write(new File(mData, "words.txt").toPath(), new byte[] {(byte) 0xff, '\n'});
        // The alarm runs the upgrade against a word list the server cannot read.
        SettingManager.getInstance(mApp).autoUpgradeHotDict(1);
        alarm().operation.send();
        // A server-side failure shows msg_upgrade_fail in the notification text rather than in the
        // title.
        String fail = mApp.getString(R.string.msg_upgrade_fail);
        waitFor(() -> fail.equals(extra(1, Notification.EXTRA_TEXT)));
        assertEquals(fail, extra(1, Notification.EXTRA_TEXT));
    }

    @Test
    public void hotWordRunKeepsWordsLearnedWhileInputIsOpen() throws Exception {
        Files.writeString(new File(mData, "words.txt").toPath(), "20240301\tshi'ji\t诗集\n");
        IMEInterface ime = IMEInterface.getInstance(mApp);
        // A word learned before the run must survive it, both in the engine and in the saved user
        // dictionary file.
        ime.learnWord("雪糕", "xue'gao", 0);
        SettingManager.getInstance(mApp).autoUpgradeHotDict(1);
        alarm().operation.send();
        String done = mApp.getString(R.string.title_hot_dict_updated);
        waitFor(() -> done.equals(title(1)));
        ime.setPool(new StringPool());
        assertEquals("雪糕", firstWord(ime, "xuegao"));
        assertTrue(read(new File(mApp.getFilesDir(), "dict/sgim_usr.bin")).contains("雪糕"));
    }

    @Test
    public void failedUpgradeKeepsTheRepeatingAlarmBesideTheRetry() throws Exception {
        SettingManager.getInstance(mApp).autoUpgradeHotDict(1);
        // With the server stopped, the network step itself fails.
        mServer.stop();
        alarm().operation.send();
        AlarmManager am = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        // Two alarms means the failure added a retry without cancelling the repeating one.
        waitFor(() -> shadowOf(am).getScheduledAlarms().size() == 2);
        assertEquals(2, shadowOf(am).getScheduledAlarms().size());
        // msg_internet_fail marks a network failure, as opposed to the server-side
        // msg_upgrade_fail above.
        String fail = mApp.getString(R.string.msg_internet_fail);
        waitFor(() -> fail.equals(extra(1, Notification.EXTRA_TEXT)));
        assertEquals(fail, extra(1, Notification.EXTRA_TEXT));
    }

    @Test
    public void autoSyncUploadsTheUserDictionary() throws Exception {
        addUser("dora", "pw1");
        logOn("dora", "pw1");
        // Sync must be enabled before scheduling, or the alarm has nothing to upload.
        SettingManager.getInstance(mApp).setSyncDictEnabled(true);
        File dict = new File(mApp.getFilesDir(), "dict/words.txt");
        dict.getParentFile().mkdirs();
        Files.writeString(dict.toPath(), "ni hao\n");
        // learned, not yet saved by the engine
        IMEInterface.getInstance(mApp).learnWord("备份", "bei'fen", 0);
        SettingManager.getInstance(mApp).autoSyncDict(1);
        alarm().operation.send();
        String done = mApp.getString(R.string.title_dict_upload);
        waitFor(() -> done.equals(title(1)));
        assertEquals(done, title(1));
        // The server holds the same bytes as the local dict.zip, so that archive is uploaded
        // unchanged.
        assertArrayEquals(Files.readAllBytes(new File(mApp.getFilesDir(), "dict.zip").toPath()),
                Files.readAllBytes(new File(mData, "users/dora/dict.zip").toPath()));
        // The archive's sgim_usr.bin contains the word that had only been learned, so the sync
        // saves the engine's dictionary before zipping.
        try (ZipFile zip = new ZipFile(new File(mData, "users/dora/dict.zip"))) {
            assertTrue(new String(zip.getInputStream(zip.getEntry("sgim_usr.bin")).readAllBytes(),
                    StandardCharsets.UTF_8).contains("备份"));
        }
    }

    @Test
    public void backupDialogShowsTheUploadInTheForeground() throws Exception {
        addUser("erin", "pw2");
        logOn("erin", "pw2");
        File dict = new File(mApp.getFilesDir(), "dict/words.txt");
        dict.getParentFile().mkdirs();
        Files.writeString(dict.toPath(), "zai jian\n");
        // The dialog runs the upload itself, so success is read from its message rather than from
        // a notification.
        new DictBackupDialog(mApp).show();
        String done = mApp.getString(R.string.msg_upload_all);
        waitFor(() -> done.equals(dialogMessage()));
        assertEquals(done, dialogMessage());
        assertTrue(new File(mData, "users/erin/dict.zip").isFile());
    }

    @Test
    public void hotWordRunFindsNewSoftwareThatIsDownloadedAndOfferedForInstall() throws Exception {
        new File(mData, "update").mkdirs();
        // A four-byte file that begins with the zip local-header bytes; its name 99 is what the
        // offer later shows as the version.
        Files.write(new File(mData, "update/99.apk").toPath(), new byte[] {'P', 'K', 3, 4});
        SettingManager.getInstance(mApp).autoUpgradeHotDict(1);
        alarm().operation.send();
        String found = mApp.getString(R.string.sum_new_software_tips);
        waitFor(() -> found.equals(extra(1, Notification.EXTRA_TEXT)));
        // The first tap opens the update tip, and confirming it starts the download, after which
        // the notification text changes to sum_update_software.
        shadowOf(mNm).getNotification(1).contentIntent.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Version 99 is available.", dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String install = mApp.getString(R.string.sum_update_software);
        waitFor(() -> install.equals(extra(1, Notification.EXTRA_TEXT)));

        // The second tap offers the install; confirming it starts ACTION_VIEW on the downloaded
        // file, and the length of 4 shows the whole file was saved before notification 1 is
        // cleared.
        shadowOf(mNm).getNotification(1).contentIntent.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(4, new File(started.getData().getPath()).length());
        assertNull(title(1));
    }

    @Test
    public void statisticsReachTheServer() throws Exception {
        // An explicit broadcast to the statistics receiver; the server records what it receives in
        // stats.txt, which must include the app's name.
        mApp.sendBroadcast(new Intent(mApp, SoftwareStatistics.class));
        File stats = new File(mData, "stats.txt");
        String name = mApp.getString(R.string.sogou_ime_name);
        waitFor(() -> read(stats).contains(name));
        assertTrue(read(stats).contains(name));
    }

    @Test
    public void newVersionsFirstStartShowsTheUpgradeTipHalfAMonthLater() throws Exception {
        // Taken before setup, so now plus 15 days is a lower bound on any trigger time set during
        // setup.
        long now = System.currentTimeMillis();
        Robolectric.buildActivity(SogouIMESettings.class).setup();
        ShadowAlarmManager.ScheduledAlarm tip = null;
        // Finds the alarm whose PendingIntent targets UpgradeTip; if none is scheduled, tip stays
        // null and the assertion below fails.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) mApp
                .getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (UpgradeTip.class.getName().equals(shadowOf(a.operation).getSavedIntent()
                    .getComponent().getClassName())) {
                tip = a;
            }
        }
        // 15 × 24 × 3600 × 1000 = 1,296,000,000 ms, which is 15 days.
        assertTrue(tip.triggerAtTime >= now + 15L * 24 * 3600 * 1000);
        tip.operation.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(mApp.getString(R.string.msg_upgrade_tip), dialogMessage());
    }

    /**
     * A missing file or a read error gives "", so callers polling with contains keep waiting
     * instead of throwing.
     */
    private static String read(File f) {
        try {
            return f.isFile() ? Files.readString(f.toPath()) : "";
        } catch (java.io.IOException e) {
            return "";
        }
    }
}
