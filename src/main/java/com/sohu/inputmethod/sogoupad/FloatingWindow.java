/*
 * Keeps a composing-text popup pinned just above a parent view. showComposing passes the info to
 * the inflated ComposingView, and through the inner PopupTimer handler it either posts a layout
 * pass or, for empty info, dismisses the popup. The posted run measures the container, sizes the
 * popup to fit and places it at the parent's top edge, showing it or moving it if already visible.
 * The handler and the popup share the parent view, the container and one location buffer.
 */
package com.sohu.inputmethod.sogoupad;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.sohu.inputmethod.ui.ComposingTheme;

/**
 * This class manages the composing floating window.
 */
public class FloatingWindow extends PopupWindow {
    private static final String TAG = "FloatingWindow";
    private ComposingView mComposingView;
    private ViewGroup mFloatingContainer;    
    private Context mContext;    
    private View mParent;
    private PopupTimer mFloatingWindowTimer;

    /** 
     * Create a composing floating window.
     * @param context, attached context
     * @param parent, the parent view to attach, mostly the view of input method.
     */
    public FloatingWindow(Context context, View parent) {
        super(context);
        mFloatingWindowTimer = new PopupTimer();
        
        mContext = context;
        mParent = parent;
        
        // Clipping is off so the popup may extend past the window edge; it has no background and
        // does not interact with the soft input area.
        setClippingEnabled(false);
        setBackgroundDrawable(null);
        setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        
        // Create the popup view
        LayoutInflater  inflate = 
            (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);        
        // The layout is inflated without a root, so the window size comes from the measurement in
        // run() rather than from layout parameters.
        mFloatingContainer = (ViewGroup)inflate.inflate(R.layout.floating_window, null);
        mComposingView = (ComposingView)mFloatingContainer.findViewById(R.id.composing_view);
        setContentView(mFloatingContainer);
    }  
    
    public ComposingView getComposingView() {
        return mComposingView;
    }
    
    public void showComposing(ComposingInfo info) {
        if (info.isEmpty())
            mFloatingWindowTimer.cancelShowing();
        else
            mFloatingWindowTimer.postShowFloatingWindow();

        // The view is refreshed even for empty info, after the popup has already been hidden.
        mComposingView.showComposing(info);
    }
    
    public void cancelShowing() {
        mFloatingWindowTimer.cancelShowing();
    }
    
    public void setTheme(ComposingTheme theme) {
        mComposingView.setTheme(theme);
    }
    
    /**
     * Handle the timing and posting for the floating window
     */
    private class PopupTimer extends Handler implements Runnable {
        private int mParentLocation[] = new int[2];
        
        void postShowFloatingWindow() {
            // Posting defers the layout until the handler reaches it, by which time the view holds
            // the new info.
            post(this);
        }
        
        void cancelShowing() {
            if (isShowing())
                dismiss();
            // Dropping a queued run keeps a pending show from reopening the popup after it was
            // cancelled.
            removeCallbacks(this);
        }
        
        // The runnable for launching and updating.
        public void run() {
            mFloatingContainer.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            setWidth(mFloatingContainer.getMeasuredWidth());
            setHeight(mFloatingContainer.getMeasuredHeight());
            
            mParent.getLocationInWindow(mParentLocation);
                        
            // Example: a parent at (0, 800) in its window and a measured height of 60 put the
            // popup at (0, 740), so its bottom meets the parent's top.
            if (!isShowing()) {
                // Show the floating window
                showAtLocation(mParent, Gravity.LEFT | Gravity.TOP, mParentLocation[0], mParentLocation[1] - getHeight());
            } else {
                // Update the floating window
                update(mParentLocation[0], mParentLocation[1] - getHeight(), getWidth(), getHeight());
            }
        }
    }
}
