/*
 * Shows the backup and restore preference screen. Tapping upload or restore opens its dialog at
 * once if the user is logged on. Otherwise it records the wanted dialog in mActionDialog and
 * starts LoginActivity. When the screen resumes after login, onResume opens the recorded dialog
 * only if a user is now logged on, then resets it to 0 so it opens once. onCreate also prepares
 * the shared SettingManager state.
 */
package com.sohu.inputmethod.settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.sohu.inputmethod.settings.SettingManager;
import com.sohu.inputmethod.sogoupad.R;
import com.sohu.inputmethod.sogoupad.SogouIMESettings;

public class BackupRestoreActivity extends PreferenceActivity {
    private PreferenceScreen mDictBackup;

    private PreferenceScreen mDictRestore;

    private SettingManager mSettingManager;

    /**
     * Holds the dialog to open when the screen resumes after login, one of SogouIMESettings'
     * DIALOG_DICT_ ids. 0 means none.
     */
    private int mActionDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.backup);
        // The keys come from string resources and must match the keys in R.xml.backup; otherwise
        // findPreference returns null and the click checks never match.
        mDictBackup = (PreferenceScreen) findPreference(getResources().getString(R.string.pref_dict_upload));
        mDictRestore = (PreferenceScreen) findPreference(getResources().getString(R.string.pref_dict_download));
        mActionDialog = 0;
        mSettingManager = SettingManager.getInstance(getApplicationContext());
        mSettingManager.initPreferences();
        mSettingManager.initGestures();
        if (mSettingManager.isNewVersion()) {
            mSettingManager.initKeyMap();
        }
        mSettingManager.addCookies();
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        if (preference.equals(mDictBackup)) {
            if (!mSettingManager.isLogon()) {
                mActionDialog = SogouIMESettings.DIALOG_DICT_UPLOAD;
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), LoginActivity.class);
                // onActivityResult is not overridden; the login outcome is read in onResume, which
                // runs on return from LoginActivity.
                startActivityForResult(intent, 0);
            } else {
                new DicUploadDialog(this).show();
            }
        } else if (preference.equals(mDictRestore)) {
            if (!mSettingManager.isLogon()) {
                mActionDialog = SogouIMESettings.DIALOG_DICT_RESTORE;
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), LoginActivity.class);
                startActivityForResult(intent, 0);
            } else {
                new DicDownloadDialog(mSettingManager.getUserName(),
                        mSettingManager.getPassword(),
                        this).show();
            }
        }
        // The default handling still runs after a dialog is shown or login is started.
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A cancelled or failed login leaves no user, so no dialog opens.
        if (!mSettingManager.isLogon()) {
            mActionDialog = 0;
        }
        if (mActionDialog == SogouIMESettings.DIALOG_DICT_UPLOAD) {
            new DicUploadDialog(this).show();
        } else if (mActionDialog == SogouIMESettings.DIALOG_DICT_RESTORE) {
            new DicDownloadDialog(mSettingManager.getUserName(),
                    mSettingManager.getPassword(),
                    this).show();
        } else if (mActionDialog == SogouIMESettings.DIALOG_DICT_PCMERGE) {
            new PCMergeDialog(this).show();
        }
        // Cleared so a later resume, for example after another activity, does not reopen the
        // dialog.
        mActionDialog = 0;
    }

}
