/*
 * Started service that initialises the shared Environment, extracts the system theme for the
 * device's resolution, and then ends its own process; onBind returns null, so the service can only
 * be started, never bound.
 */
package com.sohu.inputmethod.receiver;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;

import com.sohu.inputmethod.sogoupad.Environment;
import com.sohu.inputmethod.sogoupad.SogouIME;

public class ThemeExtractService extends Service {

	public static final String TAG = "ThemeExtractService";
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onStart(Intent intent, int startId) {
		Environment.initInstance(getApplicationContext());
		String resolution = Environment.SYSTEM_RESOLUTION;
        Log.d(TAG, "CannaDebug -- will extract system theme");
		SogouIME.ExtractSystemTheme.extract(getApplicationContext(), resolution);
		// Killing the whole process ends the service without stopSelf, so anything else running in
		// this process ends with it.
		Process.killProcess(Process.myPid());
	}
}
