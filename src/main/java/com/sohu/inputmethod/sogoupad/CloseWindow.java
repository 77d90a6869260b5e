/*
 * Shows a small popup with a close button that dismisses itself and hides the input method. The
 * constructor inflates the layout, wires the click handler and sizes the popup to the measured
 * content. Clicks do nothing until setService has supplied the service, because the handler checks
 * it for null first.
 */
package com.sohu.inputmethod.sogoupad;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.PopupWindow;

public class CloseWindow extends PopupWindow {
    private static final boolean DEBUG = false;
    private static final String TAG = "CloseWindow";
    private Context mContext;
    private View mParent;
    private ViewGroup mCloseContainer;
    private ImageButton mCloseButton;
    private SogouIME mService;

    public CloseWindow(Context context, View parent) {
        super(context);
        mContext = context;
        mParent = parent;

        // With clipping off, the popup window may extend past the screen edges, and the null
        // background leaves only the inflated layout visible.
        setClippingEnabled(false);
        setBackgroundDrawable(null);
        // INPUT_METHOD_NOT_NEEDED lets the popup sit over the keyboard without interacting with
        // the input method.
        setInputMethodMode(INPUT_METHOD_NOT_NEEDED);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mCloseContainer = (ViewGroup) inflater.inflate(R.layout.close_window,
                null);

        setContentView(mCloseContainer);
        setTouchable(true);

        mCloseButton = (ImageButton) mCloseContainer
                .findViewById(R.id.close_button);
        // The layout may lack close_button; then no listener is set and the popup is inert.
        if (mCloseButton != null) {
            mCloseButton.setFocusable(false);
            mCloseButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mService != null) {
                        // The popup is dismissed before the candidates are hidden and the service
                        // asks to hide itself, so it does not linger over the closing keyboard.
                        dismiss();
                        mService.playKeyClick(0);
                        mService.setCandidatesViewShown(false); // hide candidates, then close input method
                        mService.requestHideSelf(0);
                    }

                }
            });
        }

        // The popup has no size of its own, so it takes the measured size of the inflated content.
        mCloseContainer.measure(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        setWidth(mCloseContainer.getMeasuredWidth());
        setHeight(mCloseContainer.getMeasuredHeight());
        LOGD("CloseWindow setWidth: " + mCloseContainer.getMeasuredWidth() + "setHeight: " + mCloseContainer.getMeasuredHeight());
    }
    
    public void setService(SogouIME service) {
        mService = service;
    }

    /**
     * With DEBUG false, this never logs.
     */
    private static void LOGD(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
    
}
