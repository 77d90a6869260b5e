/*
 * A keyboard view subclass that passes both constructors through to KeyboardView and defines two
 * negative key codes, for options and for shift long-press, for use inside this package.
 */
package com.sohu.inputmethod.sogoupad;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.sohu.inputmethod.ui.KeyboardView;

public final class SogouKeyboardView extends KeyboardView {
    /**
     * Negative values, like the other special key codes.
     */
    static final int KEYCODE_OPTIONS       = -100;
    static final int KEYCODE_SHIFT_LONGPRESS = -101;
    
    private static final String TAG = "SogouKeyboardView"; 
    private final boolean DEBUG = false;

    public SogouKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public SogouKeyboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void LOGD(String msg) {
        if(DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
