package com.sohu.inputmethod.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * onReceive has no body, so broadcasts delivered here have no effect.
 */
public class NewInstalledReceiver extends BroadcastReceiver {
    
    public void onReceive(Context context, Intent intent) {
    }
    
}
