/*
 * Lets plug-ins reach the running input method through one lazily created instance. The service
 * registers itself with setService, and setCandidates or setCurrentPickSuggestion post a Runnable
 * to a Handler on the main looper. That Runnable reads the registered service only when it runs,
 * so a service cleared in the meantime gets nothing.
 */
package com.sohu.inputmethod.sogoupad;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets plugins show candidates and commit text in the running input method. Calls may come from
 * any thread and are posted to the main thread; with no service registered they do nothing.
 */
public class SogouExportFunction {

    /** Implemented by the input method service, which registers itself with setService. */
    public interface Service {
        void setCandidates(List<CharSequence> list);

        void onText(CharSequence text);
    }

    /**
     * Created by the first getInstance call and then kept for the life of the process.
     */
    private static SogouExportFunction sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Read inside each posted Runnable rather than at call time, so setService(null) also silences
     * calls already queued.
     */
    private Service mService;

    public static SogouExportFunction getInstance() {
        if (sInstance == null) {
            sInstance = new SogouExportFunction();
        }
        return sInstance;
    }

    public void setService(Service service) {
        mService = service;
    }

    public void setCandidates(ArrayList<CharSequence> list) {
        // Plugins may reuse their list, so the posted call gets a copy.
        final ArrayList<CharSequence> copy = new ArrayList<CharSequence>(list);
        mHandler.post(new Runnable() {
            public void run() {
                if (mService != null) {
                    mService.setCandidates(copy);
                }
            }
        });
    }

    public void setCurrentPickSuggestion(final String text) {
        mHandler.post(new Runnable() {
            public void run() {
                if (mService != null) {
                    mService.onText(text);
                }
            }
        });
    }
}
