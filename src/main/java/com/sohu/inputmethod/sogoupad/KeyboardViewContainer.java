/*
 * Sizes the keyboard area to exactly the screen width and the height of the keyboard held by the
 * child KeyboardView. initViews must run after the children are inflated; until a view with a
 * keyboard is found, the container measures to its padding alone.
 */
package com.sohu.inputmethod.sogoupad;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.RelativeLayout;

import com.sohu.inputmethod.ui.Keyboard;
import com.sohu.inputmethod.ui.KeyboardView;

public class KeyboardViewContainer extends RelativeLayout {
    private static final String TAG = "KeyboardViewContainer";
    private KeyboardView mKeyboardView;    
    private Context mContext;
    
    public KeyboardViewContainer(Context context, AttributeSet attrs) {
        super (context, attrs);
        mContext = context;
    }
    
    public void initViews() {
        // Init the attached keyboard view
        mKeyboardView = (KeyboardView)findViewById(R.id.keyboardView);
    }

    // Override onMeasure to set the width to the screen width and the height to the keyboard height
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mKeyboardView != null) {
            Keyboard keyboard = mKeyboardView.getKeyboard();
            if (keyboard != null) {
                DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
                // Both specs are EXACTLY, so the incoming constraints are ignored: a
                // 720-pixel-wide display and a 300-pixel keyboard measure the children against 720
                // by 300.
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(dm.widthPixels, MeasureSpec.EXACTLY);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(keyboard.getHeight(), MeasureSpec.EXACTLY);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
        }
        // Without a view or keyboard the size is padding only, e.g. padding 5 on every side gives
        // 10 by 10.
        setMeasuredDimension(0 + getPaddingLeft() + getPaddingRight(), 
                             0 + getPaddingTop() + getPaddingBottom());
    }
}
