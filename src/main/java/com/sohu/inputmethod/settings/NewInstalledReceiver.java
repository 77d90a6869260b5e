package com.sohu.inputmethod.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sohu.inputmethod.receiver.ThemeExtractService;

/**
 * When this app itself is installed anew or replaced, the system theme of the installed version is
 * extracted again.
 */
public class NewInstalledReceiver extends BroadcastReceiver {
    
    public void onReceive(Context context, Intent intent) {
        if (intent.getData() != null
                && context.getPackageName().equals(intent.getData().getSchemeSpecificPart())) {
            context.startService(new Intent(context, ThemeExtractService.class));
        }
    }
    
}
