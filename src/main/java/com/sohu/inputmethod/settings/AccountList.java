/*
 * Shows the account and dictionary-sync settings as a preference screen built in code. The login
 * entry opens LoginActivity when signed out, or asks mHandler for a logout confirmation when
 * signed in; register and login results arrive in onActivityResult. After onCreate, screen changes
 * go through mHandler: ADD_ACCOUNT_ITEM puts the sync checkbox on screen and REMOVE_ACCOUNT_ITEM
 * takes it off and resets sync settings. checkSyncEnable keeps SettingManager's automatic sync in
 * step with the stored sync-dictionary flag.
 */
package com.sohu.inputmethod.settings;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.Toast;

import com.sohu.inputmethod.settings.SettingManager;
import com.sohu.inputmethod.sogoupad.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AccountList extends PreferenceActivity {
    private static final String TAG = "AccountList";
    private static final boolean DEBUG = false;
    private static final int SET_SYNC_OFF = 0;
    private static final int SET_SYNC_ON = 1;
    private static final int ADD_ACCOUNT_ITEM = 2;
    private static final int REMOVE_ACCOUNT_ITEM = 3;
    private static final int SHOW_REMOVE_DIALOG = 4;

    private Preference mLoginPreference;
    private CheckBoxPreference mUserDictPreference;
    private CheckBoxPreference mContactPreference;
    private PreferenceScreen mPreScreen;

    /**
     * Created with no Looper argument, so it binds to the thread that constructs the activity, the
     * main thread, and every screen change below runs there; click and result callbacks post
     * messages here rather than changing the screen themselves.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Old checkboxes are removed first because addAccountItem always builds new ones;
                // skipping the removal would leave a stale checkbox on screen with no field
                // pointing at it. The login entry then becomes a sign-out entry and the rebuilt
                // screen is set again.
                case ADD_ACCOUNT_ITEM:
                    LOGD("add a account item");
                    removeAccountItem(mPreScreen);
                    setSignOutListener(mLoginPreference);
                    mPreScreen = addAccountItem(mPreScreen);
                    setPreferenceScreen(mPreScreen);
                    SettingManager.getInstance(getApplicationContext())
                            .saveNewSimCardInfo();
                    break;
                // Reverses ADD_ACCOUNT_ITEM: the login entry becomes sign-in again, the checkbox
                // leaves the screen, automatic sync is cancelled and disabled, and clearProterty
                // is called for the sync-dictionary and last-upload keys.
                case REMOVE_ACCOUNT_ITEM:
                    LOGD("remove account item");
                    setSignInListener(mLoginPreference);
                    removeAccountItem(mPreScreen);
                    setPreferenceScreen(mPreScreen);
                    SettingManager.getInstance(getApplicationContext())
                            .cancelAutoSync();
                    SettingManager.getInstance(getApplicationContext())
                            .clearProterty(R.string.pref_sync_dict);
                    SettingManager.getInstance(getApplicationContext())
                            .setSyncEnabled(false);
                    SettingManager.getInstance(getApplicationContext())
                            .clearProterty(R.string.pref_user_dict_last_upload);
                    break;
                case SHOW_REMOVE_DIALOG:
                    // Only the OK button logs out; cancel has a null listener, so the dialog just
                    // closes and nothing changes.
                    new AlertDialog.Builder(AccountList.this)
                            .setPositiveButton(R.string.ok,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(
                                                DialogInterface arg0, int arg1) {
                                            // Login status is removed before REMOVE_ACCOUNT_ITEM
                                            // is posted, so the screen update runs after the state
                                            // change, on a later pass of the message loop.
                                            SettingManager.getInstance(
                                                    getApplicationContext())
                                                    .removeLoginStatus();
                                            Toast.makeText(
                                                    getApplicationContext(),
                                                    R.string.title_logout_success,
                                                    Toast.LENGTH_LONG).show();
                                            mHandler.sendEmptyMessage(REMOVE_ACCOUNT_ITEM);
                                        }
                                    })
                            .setNegativeButton(R.string.cancel, null)
                            .setIcon(R.drawable.logo)
                            .setTitle(R.string.title_tips)
                            .setMessage(R.string.msg_logout_tip).show();
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOGD("oncreate");
        mPreScreen = createPreScreen();
        setPreferenceScreen(mPreScreen);
        // The caller receives RESULT_FIRST_USER when this screen finishes, since no other
        // setResult call appears in this class.
        setResult(RESULT_FIRST_USER);
        // Opening the screen also cancels the notification posted under
        // AutoUpgradeReceiver.NOTIFY_SIM_CHANGED, if one is showing.
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.cancel(AutoUpgradeReceiver.NOTIFY_SIM_CHANGED);
    }

    @Override
    public void onStart() {
        super.onStart();
        LOGD("onstart");
    }

    /**
     * The register and login entries both start with request code 0, and for them only
     * RESULT_FIRST_USER + 9 adds the account items; request code 1 adds them on RESULT_FIRST_USER.
     * Any other result leaves the screen unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0:
                if (resultCode == RESULT_FIRST_USER + 9) {
                    mHandler.sendEmptyMessage(ADD_ACCOUNT_ITEM);
                }
                break;
            case 1:
                if (resultCode == RESULT_FIRST_USER) {
                    LOGD("Settings the account status for activity result");
                    mHandler.sendEmptyMessage(ADD_ACCOUNT_ITEM);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds the entries in display order: register, the login entry titled by current login
     * state, the data sync category header, and, only when already logged in, the sync checkbox,
     * which is added to the screen after the header rather than inside the category.
     */
    private PreferenceScreen createPreScreen() {
        LOGD("create preference screen .............");
        PreferenceScreen preScreen = getPreferenceManager()
                .createPreferenceScreen(this);

        Preference registPreference = new Preference(this);
        registPreference.setTitle(R.string.title_register);
        registPreference
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        LOGD("start the register activity ...........");
                        Intent intent = new Intent();
                        intent.setClass(getApplicationContext(),
                                RegisterActivity.class);
                        startActivityForResult(intent, 0);
                        return true;
                    }
                });
        preScreen.addPreference(registPreference);

        boolean isLogin = SettingManager.getInstance(getApplicationContext())
                .isLogon();
        mLoginPreference = new Preference(this);
        if (!isLogin) {
            setSignInListener(mLoginPreference);
        } else {
            setSignOutListener(mLoginPreference);
        }
        preScreen.addPreference(mLoginPreference);

        PreferenceCategory pc = new PreferenceCategory(this);
        pc.setTitle(getString(R.string.title_data_sync));
        preScreen.addPreference(pc);

        if (isLogin) {
            preScreen = addAccountItem(preScreen);
        }
        return preScreen;
    }

    /**
     * Takes off whichever checkboxes exist and returns the same screen; the fields keep pointing
     * at the removed objects.
     */
    private PreferenceScreen removeAccountItem(PreferenceScreen preScreen) {
        if (mUserDictPreference != null) {
            preScreen.removePreference(mUserDictPreference);
        }

        if (mContactPreference != null) {
            preScreen.removePreference(mContactPreference);
        }
        return preScreen;
    }

    /**
     * Creates a new sync checkbox on each call, checked from the stored sync-dictionary flag, and
     * adds it to the screen passed in, which is also returned.
     */
    private PreferenceScreen addAccountItem(PreferenceScreen preScreen) {
        SettingManager sm = SettingManager
                .getInstance(getApplicationContext());
        mUserDictPreference = new CheckBoxPreference(this);
        mUserDictPreference.setTitle(getString(R.string.title_dict_sync));
        boolean state = sm.getSyncDictEnabled();
        mUserDictPreference.setChecked(state);
        long time = sm.getUserDicLastUpload();
        LOGD("The latest upload time = " + time);
        // The summary shows only for a positive stored time, read as milliseconds since the epoch;
        // zero or a negative value leaves the checkbox without a summary.
        if (time > 0) {
            Date timeDate = new Date(time);
            // HH is the 24-hour field, so 14:05 prints as 14:05.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            mUserDictPreference.setSummary(getString(R.string.sum_latest_upload_time) + sdf.format(timeDate));
        }
        // Stores the new checked state, then reapplies the sync schedule through checkSyncEnable;
        // returning true lets the checkbox keep the change.
        mUserDictPreference
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        if (((Boolean) newValue).booleanValue()) {
                            SettingManager.getInstance(getApplicationContext())
                                    .setSyncDictEnabled(true);
                        } else {
                            SettingManager.getInstance(getApplicationContext())
                                    .setSyncDictEnabled(false);
                        }
                        checkSyncEnable();
                        return true;
                    }

                });
        preScreen.addPreference(mUserDictPreference);
        // Applies the stored flag at once, so showing the item also arms or cancels automatic
        // sync.
        checkSyncEnable();

        return preScreen;
    }

    /**
     * Reads the flag back from SettingManager rather than the checkbox, so it follows whatever
     * setSyncDictEnabled last stored: when on, it passes 168 to autoSyncDict and marks sync
     * enabled; when off, it cancels the automatic sync and marks it disabled.
     */
    private void checkSyncEnable() {
        SettingManager sm = SettingManager
                .getInstance(getApplicationContext());
        if (sm.getSyncDictEnabled()) {
            LOGD("setting  the sync time step");
            sm.autoSyncDict(168);
            sm.setSyncEnabled(true);
        } else {
            LOGD("cancel sync alarm");
            sm.cancelAutoSync();
            sm.setSyncEnabled(false);
        }
    }

    /**
     * Makes the entry a sign-in entry: a click opens LoginActivity with request code 0, whose
     * result onActivityResult handles.
     */
    private void setSignInListener(Preference loginPreference) {
        loginPreference.setTitle(R.string.title_login);
        loginPreference
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent();
                        intent.setClass(getApplicationContext(),
                                LoginActivity.class);
                        startActivityForResult(intent, 0);
                        return true;
                    }
                });
    }

    /**
     * Makes the entry a sign-out entry whose click only posts SHOW_REMOVE_DIALOG; logging out
     * happens when the dialog's OK button is pressed.
     */
    private void setSignOutListener(Preference loginPreference) {
        loginPreference.setTitle(R.string.title_logout);
        loginPreference
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference arg0) {
                        mHandler.sendEmptyMessage(SHOW_REMOVE_DIALOG);
                        return true;
                    }

                });
    }

    /**
     * DEBUG is the constant false, so nothing is logged, though each caller still builds its
     * message string.
     */
    private static void LOGD(String log) {
        if (DEBUG) {
            Log.d(TAG, log);
        }
    }
}
