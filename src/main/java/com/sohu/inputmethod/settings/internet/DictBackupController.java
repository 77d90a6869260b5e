/*
 * Puts the inherited dictionary upload into the Request lifecycle, so a queue can run it and move
 * it between background and foreground. The constructor's upload listener keeps the final result
 * in mResult; onPrepare makes this controller the current user and dictionary source, onWork runs
 * the upload, and onFinish reports mResult to a foreground window. isOK and getResultString turn
 * mResult into a verdict and a message.
 */
package com.sohu.inputmethod.settings.internet;

import android.content.Context;

import com.sohu.inputmethod.internet.Request;
import com.sohu.inputmethod.settings.SettingManager;
import com.sohu.inputmethod.sogoupad.Environment;
import com.sohu.inputmethod.sogoupad.R;

import org.apache.http.client.HttpClient;

/**
 * DicUploadController's upload run as a background request (type 1). A foreground window is told
 * when it starts and stops; its result codes are InternetConnection's.
 */
public class DictBackupController extends DicUploadController implements Request.WorkProcessInterface {
    private Context mCtx;

    private Request mRequest;

    private ForegroundWindowListener mWindow;

    private int mResult;

    public DictBackupController(Context ctx, String username, String password) {
        this(ctx, username, password, Environment.MESSAGE_FILE_PATH);
    }

    public DictBackupController(Context ctx, String username, String password, String msgTmpFile) {
        super(ctx, username, password, msgTmpFile);
        mCtx = ctx;
        // Only onFinish stores anything; the progress callbacks are ignored, so progress is not
        // shown through this controller.
        setOnUploadListener(new HttpClients.Interfaces.TransferListener() {
            public void onStart() {
            }

            public void onFinish(int result) {
                // Read by onFinish, isOK and getResultString; until the upload reports, it stays
                // at its default of 0.
                mResult = result;
            }

            public void onStartTransfer(int total) {
            }

            public void onTransfer(int done, int total) {
            }

            public void onFinishTransfer(int done, int total) {
            }
        });
    }

    /**
     * Both setters write the same single field, so a later call replaces the earlier window.
     */
    public void setForegroundWindow(ForegroundWindowListener l) {
        mWindow = l;
    }

    public void setForegroundWindowListener(ForegroundWindowListener l) {
        mWindow = l;
    }

    public void bindRequest(Request r) {
        mRequest = r;
    }

    public void cancel() {
        // mRequest is used without a check, so bindRequest must have been called before cancel.
        mRequest.setFlags(Request.FLAG_CANCELED);
        interruptUpload();
    }

    public void onPrepare(HttpClient client, Request r) {
        // other requests may have taken the shared user and dictionary slots since this was made
        SettingManager.NetWorkSettingInfoManager.getInstance(mCtx).setUserInfoInterface(this);
        SettingManager.NetWorkSettingInfoManager.getInstance(mCtx).setDictInfoInterface(this);
        // Only a request running in the foreground tells the window it started, and onFinish keeps
        // the same rule for stop.
        if (mWindow != null && !r.isBackground()) {
            mWindow.onWindowStart();
        }
    }

    public void onWork(HttpClient client, Request r) {
        run();
    }

    public void onFinish(HttpClient client, Request r) {
        if (mWindow != null && !r.isBackground()) {
            mWindow.onWindowStop(mResult);
        }
    }

    public void onCancel(HttpClient client, Request r) {
        // Ends the upload like cancel, without setting FLAG_CANCELED on the request.
        interruptUpload();
    }

    public void onError(HttpClient client, Request r) {
    }

    /**
     * Hide and resume reach the window whatever the request's background flag is.
     */
    public void onSwitchToBackground(Request r) {
        if (mWindow != null) {
            mWindow.onWindowHide();
        }
    }

    public void onSwitchToForeground(Request r) {
        if (mWindow != null) {
            mWindow.onWindowResume();
        }
    }

    public boolean isOK() {
        // A partial upload and an already uploaded user dictionary both count as success.
        return mResult == InternetConnection.UPLOAD_SUCCESS || mResult == InternetConnection.UPLOAD_PARTIAL
                || mResult == InternetConnection.USER_DICTIONARY_UPLOADED;
    }

    public String getResultString() {
        switch (mResult) {
            case InternetConnection.INTERNET_CONNECTION_FAIL: return mCtx.getString(R.string.msg_internet_fail);
            case InternetConnection.NEED_UPGRADE_SOFTWARE: return mCtx.getString(R.string.msg_new_sw);
            case InternetConnection.UPLOAD_SUCCESS: return mCtx.getString(R.string.msg_upload_all);
            // Failure text comes from the server's error message, not from a resource.
            case InternetConnection.UPLOAD_FAIL: return getErrorMessage();
            case InternetConnection.UPLOAD_PARTIAL: return mCtx.getString(R.string.msg_upload_partial);
            case InternetConnection.USER_DICTIONARY_UPLOADED: return mCtx.getString(R.string.msg_user_dict_uploaded);
            case InternetConnection.USER_DICTIONARY_ERROR: return mCtx.getString(R.string.msg_user_dict_error);
        }
        // Any other code, including 0 before the upload has finished, gives null.
        return null;
    }
}
