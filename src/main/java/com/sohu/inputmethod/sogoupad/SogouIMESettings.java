/*
 * A preferences screen for account and dictionary settings. onCreate sets up the shared
 * SettingManager, builds the preference tree from XML and posts DISPLAY_LOGIN_TIPS to mHandler,
 * which refreshes the account summary. Backup, restore and PC merge need a login. When logged out,
 * the wanted dialog id is stored in mActionDialog and LoginActivity is started. onActivityResult
 * keeps that id only for result code 10, and onResume then shows the matching dialog once and
 * resets the id. mHandler also logs the user out and posts a notification when the SIM card has
 * changed since login.
 */
package com.sohu.inputmethod.sogoupad;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.sohu.inputmethod.settings.AccountList;
import com.sohu.inputmethod.settings.ContactsDictionary;
import com.sohu.inputmethod.settings.DicDownloadDialog;
import com.sohu.inputmethod.settings.DicUploadDialog;
import com.sohu.inputmethod.settings.LoginActivity;
import com.sohu.inputmethod.settings.PCMergeDialog;
import com.sohu.inputmethod.settings.RadioGroupPreference;
import com.sohu.inputmethod.settings.SoftwareUpdateDialog;
import com.sohu.inputmethod.settings.SettingManager;
import com.sohu.inputmethod.settings.internet.UpgradeDictionary;
import com.sohu.inputmethod.settings.ui.ImagePreference;

public class SogouIMESettings extends PreferenceActivity {
    private static final String TAG = "SogouIMESettings";
    private static final boolean DEBUG = false;
    
    /**
     * Private dialog ids; DISPLAY_LOGIN_TIPS below is the only message value that mHandler
     * handles.
     */
    private static final int DIALOG_INTERNET_WARN = 1;
    private static final int DIALOG_ABOUT = 2;
    private static final int DIALOG_REGISTER = 3;
    
    private static final int DISPLAY_LOGIN_TIPS = 0;
    
    /**
     * Public ids stored in mActionDialog to say which dialog onResume should open after a login
     * round trip.
     */
    public static final int DIALOG_DICT_UPLOAD = 4;
    public static final int DIALOG_DICT_RESTORE = 5;
    public static final int DIALOG_DICT_PCMERGE = 6;
    
    private boolean mContinue;
    private PreferenceScreen mSoftwareUpdate;
    private ImagePreference mAccount;
    private PreferenceScreen mLogout;
    private PreferenceScreen mRegister;
    private PreferenceScreen mContactsDictSync;
    private PreferenceScreen mContactsDictClear;
    private PreferenceScreen mDictBackup;
    private PreferenceScreen mDictRestore;
    private PreferenceScreen mShare;
    private PreferenceScreen mAbout;
    private CheckBoxPreference mAutoUpgrade;
    private PreferenceScreen mPCMerge;
    
    /**
     * Last PreferenceScreen passed to handlePreference, recorded on each click before dispatch.
     */
    private Preference mClickedPreference;
    
    /**
     * 0 means no pending dialog; otherwise one of DIALOG_DICT_UPLOAD, DIALOG_DICT_RESTORE or
     * DIALOG_DICT_PCMERGE, set just before LoginActivity is started and consumed in onResume.
     */
    private int mActionDialog;
    
    private SettingManager mSettingManager;
    
    private String sogouId = "com.sohu.inputmethod.sogou/.SogouIME";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        LOGD("oncreate");
        Environment.initInstance(getApplicationContext());

        // Cancels the upgrade notification (posted with id 1). This runs on every creation of the
        // screen, not only when it was opened from that notification.
        LOGD("from notification");
        ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE))
        .cancel(1);
        
        // The settings singleton is built from the application context, so it outlives this
        // activity; the init calls below run on every creation of the screen.
        mSettingManager = SettingManager.getInstance(getApplicationContext());
        
        mSettingManager.initPreferences();
        mSettingManager.initGestures();
        // The key map is only initialised when SettingManager reports a new version.
        if(mSettingManager.isNewVersion()) {
            mSettingManager.initKeyMap();
        }
        mSettingManager.addCookies();
        
        initPreferenceView();
        
        mContinue = true;
        mActionDialog = 0;
        
        // Must come after initPreferenceView, because the handler writes into mAccount; messages
        // are handled later on the main looper, not inside this call.
        mHandler.sendEmptyMessage(DISPLAY_LOGIN_TIPS);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LOGD("onDestroy");
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    
        // Every pause stores true under the pref_setting_changed key, whether or not anything was
        // edited; commit writes synchronously before onPause returns.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(getApplicationContext().getString(R.string.pref_setting_changed), true);
        editor.commit();

        LOGD("onPause");
    }
    
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Only PreferenceScreen items go through handlePreference; which action runs is decided
        // there by identity against the cached fields.
        if (preference instanceof PreferenceScreen) {
            mClickedPreference = preference;
            handlePreference(preference); 
        }
        
        if(preference instanceof RadioGroupPreference) {
            RadioGroupPreference radioPreference = (RadioGroupPreference) preference;
            // The frequency value must parse as an int; a non-numeric value makes Integer.parseInt
            // throw NumberFormatException here.
            if(radioPreference.getGroupKey().equals(getResources().getString(R.string.pref_auto_upgrade_frequency))) {
                LOGD("frequency: " + radioPreference.getValue());
                mSettingManager.autoUpgradeHotDict(Integer.parseInt(radioPreference.getValue()));
            }
        }
        
        // The superclass is still called so that the default handling of nested screens and other
        // preferences happens.
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        LOGD("onResume");
        // Android delivers onActivityResult before onResume, so by now mActionDialog already
        // reflects the login result. Example: a logged-out backup click sets 4, LoginActivity
        // returns 10, and this method shows DicUploadDialog.
        userHandler.sendEmptyMessage(0);
        if (mActionDialog == DIALOG_DICT_UPLOAD) {
            DicUploadDialog uploadDialog = new DicUploadDialog(this);
            uploadDialog.show();
        } else if (mActionDialog == DIALOG_DICT_RESTORE) {
            // Credentials are read at this point, after the login activity has returned, and not
            // when the restore item was clicked.
            new DicDownloadDialog(mSettingManager.getUserName(), mSettingManager.getPassword(), this).show();
        } else if (mActionDialog == DIALOG_DICT_PCMERGE) {
            new PCMergeDialog(this).show();
        }
        
        // Reset so that a pending dialog opens only once and a later resume shows nothing.
        mActionDialog = 0;
        mHandler.sendEmptyMessage(DISPLAY_LOGIN_TIPS);
    }
    
    
    private void initPreferenceView() {
        
        LOGD("init preference view for the sogou settings");
        
        // add preference from xml
        addPreferencesFromResource(R.xml.prefs);
        
        mRegister = (PreferenceScreen) findPreference(getResources()
                .getString(R.string.pref_key_register));
        mLogout = (PreferenceScreen) findPreference(getResources().getString(
                R.string.pref_key_logout));
        mAccount = (ImagePreference) findPreference(getResources().getString(R.string.pref_account));
        mShare = (PreferenceScreen) findPreference(getResources().getString(R.string.pref_sms_share));
        mPCMerge = (PreferenceScreen) findPreference(getResources().getString(R.string.pref_pc_merge));
        mSoftwareUpdate = (PreferenceScreen) findPreference(getResources().getString(R.string.pref_update_software));
        mContactsDictSync = (PreferenceScreen) findPreference(getResources().getString(R.string.pref_dict_contacts_sync));
        mContactsDictClear = (PreferenceScreen) findPreference(getResources().getString(R.string.pref_dict_contacts_clear));
        mDictBackup = (PreferenceScreen) findPreference(getResources().getString(R.string.pref_dict_upload));
        mDictRestore = (PreferenceScreen) findPreference(getResources().getString(R.string.pref_dict_download));
        
        userHandler = new UserStatusHandler();
        userHandler.sendEmptyMessage(0);
        
        // The account item opens AccountList with request code 0; onActivityResult refreshes the
        // summary when that request returns RESULT_FIRST_USER.
        mAccount.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = (new Intent(SogouIMESettings.this, AccountList.class));
                intent.setAction(Intent.ACTION_VIEW);
                startActivityForResult(intent, 0);
                return true;
            }
        });
        
        
    }
    
    /**
     * Dispatches on object identity against the preferences cached in initPreferenceView;
     * unmatched screens do nothing here. The three dictionary branches share one pattern: remember
     * the dialog and log in first, or show the dialog at once when already logged on.
     */
    private void handlePreference(Preference preference) {
        
        if(preference.equals(mPCMerge)) {
            LOGD("+++++ click the pc merge item ++++++");
                if (!mSettingManager.isLogon()) {
                    mActionDialog = DIALOG_DICT_PCMERGE;
                    Intent intent = new Intent();
                    intent.setClass(getApplicationContext(), LoginActivity.class);
                    startActivityForResult(intent, 0);
                } else {
                    new PCMergeDialog(this).show();
                }
        } else if (preference.equals(mDictBackup)) {
            if (!mSettingManager.isLogon()) {
                mActionDialog = DIALOG_DICT_UPLOAD;
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), LoginActivity.class);
                startActivityForResult(intent, 0);
            } else {
                new DicUploadDialog(this).show();
            }
        
        } else if (preference.equals(mDictRestore)) {
            if (!mSettingManager.isLogon()) {
                mActionDialog = DIALOG_DICT_RESTORE;
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), LoginActivity.class);
                startActivityForResult(intent, 0);
            } else {
                new DicDownloadDialog(mSettingManager.getUserName(), mSettingManager.getPassword(), this).show();
            }
        } else if (preference.equals(mSoftwareUpdate)) {
            new SoftwareUpdateDialog(this).show();
        } else if (preference.equals(mShare)) {
            // Adds one to a shared usage counter before the SMS composer is opened.
            UpgradeDictionary.StatisticsData.getInstance(getApplicationContext()).smsShareCounts++;
            // An smsto URI with no recipient opens a message composer with only the body
            // pre-filled.
            Uri smsToUri = Uri.parse("smsto:");
            Intent it = new Intent(Intent.ACTION_VIEW, smsToUri);
            it.putExtra("sms_body", getResources().getString(R.string.msg_sms_share));
            startActivity(it);
        } else if (preference.equals(mContactsDictSync)) {
            // Sync and clear also set the usingContactsDict statistics flag to match the action
            // just taken.
            new ContactsDictionary(this).sync();
            UpgradeDictionary.StatisticsData.getInstance(getApplicationContext()).usingContactsDict = true;
        } else if (preference.equals(mContactsDictClear)) {
            new ContactsDictionary(this).clear();
            UpgradeDictionary.StatisticsData.getInstance(getApplicationContext()).usingContactsDict = false;
        }
        
        
    }
    
    

    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than 10, including a cancelled login, drops the pending dialog so
        // onResume opens nothing.
        if(resultCode != 10) {
            mActionDialog = 0;
        }
        // A RESULT_FIRST_USER return from request code 0 refreshes the account summary.
        if(requestCode == 0 && resultCode == RESULT_FIRST_USER) {
            mHandler.sendEmptyMessage(DISPLAY_LOGIN_TIPS);
        }
    }
    

    public class UserStatusHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			
		}
    	
    }

    private UserStatusHandler userHandler;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * messages run on the UI thread and may touch preferences.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case DISPLAY_LOGIN_TIPS:
                LOGD("login status changed");
                // Runs only for a logged-on user whose SIM check reports a change. The login is
                // removed, a notification with id 2 that opens AccountList is posted, and
                // auto-sync is cancelled.
                if(mSettingManager.isLogon() && mSettingManager.checkSIMCardChanged()){
                    //remove the login status
                    mSettingManager.removeLoginStatus();
                    
                    Intent intent = new Intent(SogouIMESettings.this, AccountList.class);
                    PendingIntent pi = PendingIntent.getActivity(SogouIMESettings.this, 0, 
                    intent, 0);
    
                    //need notifycation
                    Notification notification = new Notification(
                            R.drawable.logo, getString(R.string.txt_sim_changed)
                            , System.currentTimeMillis());
                    // Android vibrate pattern in milliseconds, alternating off and on: wait 100,
                    // vibrate 250, wait 100, vibrate 500.
                    notification.vibrate = new long[]{100, 250, 100, 500};
                    notification.setLatestEventInfo(SogouIMESettings.this,
                    getString(R.string.txt_sohu_login_tips)
                    , getString(R.string.txt_sim_changed)
                    , pi);
                    
                   NotificationManager notificationMgr = 
                                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                   notificationMgr.notify(2,notification);
                   //cancel the auto sync job
                   SettingManager.getInstance(SogouIMESettings.this).cancelAutoSync();
                }
                
                // The user name is read after the SIM-change step. A non-null name is shown with
                // the sync icon on or off; null shows the default account summary and hides the
                // icon.
                String username = mSettingManager.getUserName();
                if (username != null) {
                    mAccount.setSumText(username);
                    if (SettingManager.getInstance(getApplicationContext()).getSyncEnabled()){
                        mAccount.setSyncImageOn();
                    } else {
                        mAccount.setSyncImageOff();
                    }
                } else {
                    mAccount.setSumText(R.string.sum_account);
                    mAccount.setSyncImageGone();
                }
                break;
            
            }
            
        }
        
    };

    /**
     * DEBUG is a compile-time false, so these calls never log.
     */
    private static void LOGD(String msg) {
        if(DEBUG)
            Log.d(TAG, msg);
    }
}
