/*
 * Forwards candidate lists and commit text from a plugin to the shared SogouExportFunction
 * instance. setCandidates skips a null list but still returns true, and both methods report
 * success without checking any result.
 */
package com.sohu.inputmethod.plugin;

import android.util.Log;

import com.evrovan.inputmethod.plugin.manager.SogouCandidateManager;
import com.sohu.inputmethod.sogoupad.SogouExportFunction;

import java.util.ArrayList;

public class SogouCandidateImpl implements SogouCandidateManager{

    private static final String TAG = "SogouCandidateImpl";
    private static final boolean DEBUG = false;

    @Override
    public boolean setCandidates(ArrayList<CharSequence> list) {

        LOGD("---=====----> setCandidates <<<<<<<<<<");

        // Fetched on each call rather than stored, so each call goes to whatever instance
        // getInstance returns at that moment.
        final SogouExportFunction sef = SogouExportFunction.getInstance();
        
        if( list != null ) {
            for( CharSequence c : list ) {
                LOGD(c.toString());
            }
            sef.setCandidates(list);
        }

        return true;
    }

    @Override
    public boolean setCommitText(String text) {
        final SogouExportFunction sef = SogouExportFunction.getInstance();
        sef.setCurrentPickSuggestion(text);
        return true;
    }

    private static final void LOGD(String msg) {
        if (DEBUG)
            Log.d(TAG, msg);
    }

}
