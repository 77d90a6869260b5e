/*
 * Handles the broadcast InternetConnection sends when its stored count reaches 1: it initializes
 * Environment and queues a statistics thread on the shared works agent.
 */
package com.sohu.inputmethod.settings.internet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sohu.inputmethod.sogoupad.Environment;

public class SoftwareStatistics extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Environment.initInstance(context);
        SoftwareStatisticsThread statisticsThread = new SoftwareStatisticsThread(context);
        InternetWorksAgent.getInstance().submit(statisticsThread);
    }

}
