/*
 * DictBackupController calls start, stop, hide and resume on it; create and destroy are not called
 * there.
 */
package com.sohu.inputmethod.settings.internet;

/**
 * The window that shows a background request's progress while it is in the foreground.
 */
public interface ForegroundWindowListener {
    public void onWindowCreate();

    public void onWindowDestroy();

    public void onWindowHide();

    public void onWindowResume();

    public void onWindowStart();

    public void onWindowStop(int result);
}
