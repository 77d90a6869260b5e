/*
 * Extends the platform progress dialog so the progress bar can be hidden. The visibility choice is
 * stored, then applied once onCreate has built the views and again on every later change.
 */
package com.sohu.inputmethod.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

/**
 * A ProgressDialog whose progress bar can be hidden, leaving only the message and buttons.
 */
public class AlertProgressDialog extends ProgressDialog {

    private boolean mProgressBarVisible = true;
    /**
     * Stays false until onCreate runs. Before then the progress view does not exist, so
     * setProgressBarVisible only records the choice.
     */
    private boolean mCreated = false;

    public AlertProgressDialog(Context context) {
        super(context);
    }

    /**
     * May be called before the dialog is first shown; the setting is applied once its views exist.
     */
    public void setProgressBarVisible(boolean visible) {
        mProgressBarVisible = visible;
        if (mCreated) {
            applyProgressBarVisible();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCreated = true;
        applyProgressBarVisible();
    }

    /**
     * Does nothing if no view with the platform progress id is found.
     */
    private void applyProgressBarVisible() {
        View bar = findViewById(android.R.id.progress);
        if (bar != null) {
            bar.setVisibility(mProgressBarVisible ? View.VISIBLE : View.GONE);
        }
    }
}
