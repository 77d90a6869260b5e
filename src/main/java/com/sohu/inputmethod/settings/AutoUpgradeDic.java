/*
 * Receives broadcasts and picks the work by action. The close-notification action cancels the
 * upgrade notice, the auto-sync action checks the SIM and may upload the user dictionary, and a
 * null or any other action starts a dictionary upgrade. The upgrade runs through
 * InternetWorksAgent. Its listener records whether any word arrived and, on success, posts
 * UPDATE_FINISH to mHandler, which shows a notice whose tap sends CLOSE_NOTIFY back here. mCtx,
 * mUpgrade and mHasLearnWord are shared by onReceive, the listener and the handler, so mCtx must
 * be set before either of them runs.
 */
package com.sohu.inputmethod.settings;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.sohu.inputmethod.settings.internet.DicUploadController;
import com.sohu.inputmethod.settings.internet.InternetConnection;
import com.sohu.inputmethod.settings.internet.InternetWorksAgent;
import com.sohu.inputmethod.settings.SettingManager;
import com.sohu.inputmethod.settings.internet.UpgradeDictionary;
import com.sohu.inputmethod.sogoupad.Environment;
import com.sohu.inputmethod.sogoupad.R;

public class AutoUpgradeDic extends BroadcastReceiver {

    private static final String TAG = "AUTOUPGRADEDIC";

    public static final int SIM_CHANGED = 1;

    private static boolean DEBUG = false;

    /**
     * The two notification ids differ so the upgrade notice and the SIM notice do not replace each
     * other; CLOSE_NOTIFY cancels only this one.
     */
    private static final int NOTIFY_ID = 1;

    public static final String AUTO_SYNC = "sogou.action.autosync";

    private static final String CLOSE_NOTIFY = "sogou.action.closenotify";

    public static final int NOTIFY_SIM_CHANGED = 2;

    /**
     * Passed to SettingManager.autoUpgradeDictFirstTime after any failed upgrade; the unit is
     * whatever that method expects.
     */
    private static final double DELAY_TIME_FIRST_FAILED = 1;

    /**
     * The handler's message codes; UPDATE_FINISH and SIM_CHANGED must stay distinct.
     */
    private static final int UPDATE_FINISH = 0;

    /**
     * Set on every onReceive and read later by the handler, so handler work uses the context of
     * the latest broadcast.
     */
    private Context mCtx;

    /**
     * Starts false for each receiver instance; any of the three word callbacks sets it.
     */
    private boolean mHasLearnWord = false;

    private UpgradeDictionary mUpgrade;

    boolean mUseUpgradeTip;

    @Override
    public void onReceive(Context context, Intent intent) {
        LOGD(" <<<<<<<<<<< receive the upgrade dict broadcast >>>>>>>>>>>>>");
        // Stored before branching because autoSync, autoUpgrade and mHandler all read mCtx.
        mCtx = context;
        if (intent.getAction() != null && intent.getAction().equals(CLOSE_NOTIFY)) {
            LOGD("clear the status bar for intent = " + intent);
            NotificationManager nm = (NotificationManager) mCtx
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(NOTIFY_ID);
        } else if (intent.getAction() != null && intent.getAction().equals(AUTO_SYNC)) {
            autoSync();
        } else {
            autoUpgrade();
        }
    }

    private void autoSync() {
        LOGD("Sync check for pc and dict upload");
        SettingManager sm = SettingManager.getInstance(mCtx);
        boolean simCardChanged = false;
        // The SIM is checked only for a logged-on user; otherwise simCardChanged stays false and
        // the upload path is taken.
        if (sm.isLogon()) {
            simCardChanged = sm.checkSIMCardChanged();
        }

        if (simCardChanged) {
            // The logout and notification happen in mHandler, on the thread that created this
            // receiver.
            mHandler.sendEmptyMessage(SIM_CHANGED);
            sm.cancelAutoSync();
        } else {
            boolean syncDict = sm.getSyncDictEnabled();

            if (syncDict) {
                LOGD("upload the dict auto  .........");
                // Uses the stored credentials and writes its temporary message file under
                // Environment.FILES_DIR.
                DicUploadController upload = new DicUploadController(mCtx,
                        sm.getUserName(),
                        sm.getPassword(),
                        Environment.FILES_DIR + Environment.SYSTEM_PATH_SPLIT
                                + "AutoSyncDictUpload-messagetmp.xml");
                InternetWorksAgent.getInstance().submit(upload);
            }
        }
    }

    /**
     * A no-argument Handler binds to the looper of the thread that creates this receiver, so
     * listener results are handled on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            NotificationManager nm = (NotificationManager) mCtx
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            switch (msg.what) {
                case UPDATE_FINISH: {
                    // A null message means there is nothing to report, and no notification is
                    // shown.
                    CharSequence message = mUpgrade.getMessage();
                    // use state bar to show the info of update
                    if (message != null) {
                        LOGD(">>>>>>>>>>> the upgrade dict info = " + message.toString()
                                + " <<<<<<<<<<");
                        // Tapping the notice broadcasts CLOSE_NOTIFY to this class, and onReceive
                        // then cancels NOTIFY_ID.
                        Intent notificationIntent = new Intent(mCtx, AutoUpgradeDic.class);
                        notificationIntent.setAction(CLOSE_NOTIFY);
                        PendingIntent contentIntent = PendingIntent.getBroadcast(mCtx,
                                0,
                                notificationIntent,
                                0);

                        Notification notif = new Notification(R.drawable.download,
                                message,
                                System.currentTimeMillis());
                        // Android reads this as off/on durations in milliseconds: wait 100,
                        // vibrate 250, wait 100, vibrate 500.
                        notif.vibrate = new long[] {
                                100, 250, 100, 500
                        };

                        notif.setLatestEventInfo(mCtx, null, message, contentIntent);
                        nm.notify(NOTIFY_ID, notif);
                    }
                    break;

                }

                case SIM_CHANGED:
                    LOGD("sim card changed");
                    // set login status to false
                    LOGD("set login status false");
                    // Login is cleared before the notice, so the account list opened from it finds
                    // no logged-on user.
                    SettingManager.getInstance(mCtx).removeLoginStatus();
                    Intent accountIntent = new Intent(mCtx, AccountList.class);
                    PendingIntent intent = PendingIntent.getActivity(mCtx, 0, accountIntent, 0);
                    Notification notif = new Notification(
                            R.drawable.logo,
                            mCtx.getString(R.string.txt_sim_changed),
                            System.currentTimeMillis());
                    notif.vibrate = new long[] {
                            100, 250, 100, 500
                    };

                    notif.setLatestEventInfo(mCtx,
                            mCtx.getString(R.string.txt_sohu_login_tips),
                            mCtx.getString(R.string.txt_sim_changed), intent);
                    nm.notify(NOTIFY_SIM_CHANGED, notif);
                    SettingManager.getInstance(mCtx).cancelAutoSync();

                    break;
            }
        }
    };

    private void autoUpgrade() {
        LOGD("-----------------------autoUpgradeeeeeeeeeeee ------------------------");
        SharedPreferences sharedPreference = PreferenceManager
                .getDefaultSharedPreferences(mCtx);
        // The pref defaults to false, so a user who never set it gets no success notice.
        mUseUpgradeTip = sharedPreference.getBoolean(
                mCtx.getString(R.string.pref_auto_update_tips), false);
        // A new UpgradeDictionary is made for each broadcast; mUpgrade is replaced so the handler
        // reads the latest message.
        mUpgrade = new UpgradeDictionary(mCtx);
        mUpgrade.setUpgradeListener(new UpgradeDictionary.upgradeListener() {

            @Override
            public void onDownload(InternetConnection.DownloadEvent de) {
            }

            @Override
            public void onFirstWord() {
                LOGD(" --------- find a word ---------");
                mHasLearnWord = true;
            }

            @Override
            public void onLastWord() {
                LOGD(" --------- find a word ---------");
                mHasLearnWord = true;
            }

            @Override
            public void onUpgradeFinished(int result) {
                LOGD(" onUpgradeFinished :::: resutlt = " + result);
                // success
                if (result == InternetConnection.UPGRADE_DICTIONARY_SUCCESS) {
                    // Only this result counts as success. The notification needs at least one word
                    // and the upgrade tips setting, but the upgrade time is recorded on every
                    // success.
                    if (mHasLearnWord && mUseUpgradeTip) {
                        mHandler.sendEmptyMessage(UPDATE_FINISH);
                    }
                    SettingManager.getInstance(mCtx).setHotDictLatestUpgradeTime(
                            System.currentTimeMillis());

                } else {
                    // retry later
                    LOGD(" set a alarm for try to auto upgrade dict again ");
                    // Every other result schedules another attempt using DELAY_TIME_FIRST_FAILED,
                    // which is 1.
                    SettingManager.getInstance(mCtx).autoUpgradeDictFirstTime(
                            DELAY_TIME_FIRST_FAILED);
                }
            }

            @Override
            public void onUpgradeStart() {
            }

            @Override
            public void onWordComing(InternetConnection.WordPair wp) {
                LOGD(" --------- find a word ---------");
                mHasLearnWord = true;
            }
        });
        // The job is submitted only after the listener is attached, so no callback is missed.
        InternetWorksAgent.getInstance().submit(mUpgrade);
    }

    /**
     * Writes nothing unless DEBUG is true.
     */
    private static void LOGD(String text) {
        if (DEBUG) {
            Log.d(TAG, text);
        }
    }
}
