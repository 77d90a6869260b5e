/*
 * When the alarm fires, shows the upgrade reminder message in the shared alert dialog that
 * SettingManager provides.
 */
package com.sohu.inputmethod.settings;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sohu.inputmethod.sogoupad.R;

/**
 * Alarm set by SettingManager.invokeUpgradeTip: reminds the user to look for a newer version.
 */
public class UpgradeTip extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AlertDialog dialog = SettingManager.getInstance(context).getPublicAlertDialog();
        dialog.setMessage(context.getString(R.string.msg_upgrade_tip));
        dialog.show();
    }
}
