/*
 * Shows the progress and result dialogs for a dictionary backup that BackgroundService runs as a
 * DICT_BACKUP request. show() either builds a DictBackupController and request and posts them, or
 * attaches this object as the foreground listener of a DICT_BACKUP request that is already queued.
 * The service side reports through the ForegroundWindowListener methods, and each of them only
 * posts a message code. handleMessage then builds, shows or dismisses mProgressDialog and
 * mTipsDialog. mController and mRequest are set in show() and later read by the handler cases and
 * the button listeners.
 */
package com.sohu.inputmethod.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.sohu.inputmethod.internet.BackgroundService;
import com.sohu.inputmethod.internet.Request;
import com.sohu.inputmethod.settings.internet.DictBackupController;
import com.sohu.inputmethod.settings.internet.ForegroundWindowListener;
import com.sohu.inputmethod.settings.internet.InternetConnection;
import com.sohu.inputmethod.sogoupad.R;
import com.sohu.inputmethod.ui.AlertProgressDialog;

/**
 * Front end for the dictionary upload that runs as background request DICT_BACKUP. It receives
 * foreground-window callbacks and routes all dialog work through mHandler, so the dialogs are only
 * touched on the handler's thread.
 */
public class DictBackupDialog implements ForegroundWindowListener {
    
    /**
     * With this false, the guarded LOGD calls are skipped and LOGD itself logs nothing.
     */
    private final static boolean DEBUG = false;
    
    private static final String TAG = "DicUploadDialog";
    
    /**
     * Message codes for mHandler. Each value selects one case in handleMessage, so the values must
     * stay distinct.
     */
    private static final int SHOW_DIALOG = 0;
    
    private static final int UPLOAD_START = 1;
    
    private static final int UPLOADING = 2;
    
    private static final int UPLOAD_FINISH = 3;
    
    private static final int FINISH = 4;
    
    private static final int DIALOG_DISMISS = 5;
    
    private static final int INIT_DIALOG = 6;
    
    private static final int SHOW_WARNING_DIALOG = 7;
    
    /**
     * Used for service lookups, string resources and building dialogs.
     */
    private Context mContext;

    /**
     * Built once by initDialog and reused afterwards, so later setMax and setProgress calls act on
     * the dialog already on screen. It is null until initDialog first runs.
     */
    private AlertProgressDialog mProgressDialog;

    /**
     * Replaced by a fresh dialog on each FINISH or SHOW_WARNING_DIALOG message, and dismissed on
     * hide and on INIT_DIALOG.
     */
    private AlertDialog mTipsDialog;

    /**
     * The request posted by show(), or the one found in the service. The "try later" button
     * cancels this object.
     */
    private Request mRequest;

    /**
     * Built new in show(), or taken from the running request's work process.
     */
    private DictBackupController mController;

    /**
     * Shared by buttons that only need to close their dialog, since AlertDialog closes itself
     * after the click.
     */
    private DialogInterface.OnClickListener mNULLClickListener = new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int which) {
            // do nothing
        }

    };

    /**
     * Only stores the context. Nothing starts until show() is called.
     */
    public DictBackupDialog(Context ctx) {
        mContext = ctx;
    }

    public void show() {
        // -1 means no backup request exists yet. In that case a new controller and request are
        // built and posted. Otherwise this instance attaches to the one already running.
        if (BackgroundService.getInstance(mContext).findRequest(
                Request.DICT_BACKUP) == -1) {
            // The stored user name and password go to the controller that does the upload.
            SettingManager sm = SettingManager.getInstance(mContext);
            mController = new DictBackupController(mContext, sm.getUserName(),
                    sm.getPassword());
            // Lets the controller report window events back to this object.
            mController.setForegroundWindow(this);
            // Builds mProgressDialog before the request is posted, so SHOW_DIALOG or FINISH
            // messages from the request find it non-null.
            initDialog();
            mRequest = Request.Builder.build(Request.DICT_BACKUP, null, null,
                    null, mController, false);
            mController.bindRequest(mRequest);
            // Only a position greater than 0 makes show() post dialog messages. With 0 or less,
            // show() itself shows nothing.
            int pos = BackgroundService.getInstance(mContext).postRequest(1, mRequest);
            if (pos > 0) {
                // a running SOFTWARE_UPDATE request makes the user choose to wait or retry later
                if (BackgroundService.getInstance(mContext)
                        .getBackgroundRunningRequestType() != Request.SOFTWARE_UPDATE) {
                    // INIT_DIALOG is queued before SHOW_DIALOG, so an old tips dialog is dismissed
                    // and the progress dialog exists before it is shown.
                    mHandler.sendEmptyMessage(INIT_DIALOG);
                    mHandler.sendEmptyMessage(SHOW_DIALOG);
                } else {
                    mHandler.sendEmptyMessage(SHOW_WARNING_DIALOG);
                }
            }
        } else {
            mRequest = BackgroundService.getInstance(mContext).getRequest(
                    Request.DICT_BACKUP);
            if (mRequest != null) {
                // The cast relies on DICT_BACKUP requests carrying a DictBackupController, as
                // built in the branch above. Any other type would throw ClassCastException.
                mController = (DictBackupController) mRequest
                        .getWorkProcess();
                // The listener is set before setForeground, so this instance, not an earlier
                // dialog, receives the request's window callbacks.
                mRequest.setForegroundWindowListener(this);
                mRequest.setForeground();
            }
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs this object, so
     * that thread must have a Looper or construction throws.
     */
    private Handler mHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
            case SHOW_DIALOG:
                mProgressDialog.show();
                break;
            case UPLOAD_START:
                // arg1 carries the total.
                mProgressDialog.setMax(msg.arg1);
                break;
            case UPLOADING:
                // arg1 is the amount done and arg2 the total. The total is set first, so the new
                // progress is measured against the new maximum.
                mProgressDialog.setMax(msg.arg2);
                mProgressDialog.setProgress(msg.arg1);
                break;
            case UPLOAD_FINISH:
                mProgressDialog.setMax(msg.arg2);
                mProgressDialog.setProgress(msg.arg1);
                break;
            // arg1 is the result passed to onWindowStop. A code not listed below leaves the
            // message unset, but the dialog still shows with its OK button. UPLOAD_FAIL reads the
            // controller's error text, so mController must be set.
            case FINISH:
                // Each result gets its own new dialog from SettingManager.
                mTipsDialog = SettingManager
                        .getInstance(mContext).getAlertDialog(mContext);
                mTipsDialog
                        .setTitle(mContext.getString(R.string.title_dict_upload));
                // The spinner is closed before the result dialog appears.
                mProgressDialog.dismiss();
                // This is the default OK button. The NEED_UPGRADE_SOFTWARE case replaces it.
                mTipsDialog
                        .setButton(AlertDialog.BUTTON_POSITIVE, mContext
                                .getString(R.string.ok), mNULLClickListener);
                switch (msg.arg1) {
                case InternetConnection.INTERNET_CONNECTION_FAIL:
                    mTipsDialog.setMessage(mContext
                            .getString(R.string.msg_internet_fail));
                    break;
                case InternetConnection.UPLOAD_SUCCESS: {
                    mTipsDialog.setMessage(mContext
                            .getString(R.string.msg_upload_all));
                    LOGD("success:");
                }
                    break;
                case InternetConnection.UPLOAD_PARTIAL:
                    mTipsDialog.setMessage(mContext
                            .getString(R.string.msg_upload_partial));
                    break;
                case InternetConnection.UPLOAD_FAIL:
                    mTipsDialog.setMessage(mController.getErrorMessage());
                    break;
                case InternetConnection.USER_DICTIONARY_UPLOADED:
                    mTipsDialog.setMessage(mContext
                            .getString(R.string.msg_user_dict_uploaded));
                    break;
                case InternetConnection.NEED_UPGRADE_SOFTWARE:
                    mTipsDialog.setMessage(mContext
                            .getString(R.string.msg_new_sw));
                    // NEED_UPGRADE_SOFTWARE swaps the plain OK for an upgrade button that opens
                    // SoftwareUpdateDialog, plus a cancel button.
                    mTipsDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                            mContext.getString(R.string.btn_upgrade_sw),
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    new SoftwareUpdateDialog(mContext).show();
                                }
                            });
                    mTipsDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                            mContext.getString(R.string.btn_upgrade_sw_cancel),
                            mNULLClickListener);
                    mTipsDialog.show();
                    break;
                case InternetConnection.USER_DICTIONARY_ERROR:
                    mTipsDialog.setMessage(mContext
                            .getString(R.string.msg_user_dict_error));
                    break;
                }
                mTipsDialog.show();
                break;
            case DIALOG_DISMISS:
                // A hide can come before either dialog was ever built, so both are null-checked.
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                if (mTipsDialog != null) {
                    mTipsDialog.dismiss();
                }
                break;
            case INIT_DIALOG:
                if (mTipsDialog != null) {
                    mTipsDialog.dismiss();
                }
                // initDialog builds only when mProgressDialog is null, so repeated INIT_DIALOG
                // messages keep the same progress dialog.
                initDialog();
                break;
            // Shown when a SOFTWARE_UPDATE request is running. "Wait" shows the progress dialog
            // and leaves the request queued. "Try later" cancels the request posted in show().
            case SHOW_WARNING_DIALOG:  
                mTipsDialog = SettingManager
                    .getInstance(mContext).getAlertDialog(mContext);
                mTipsDialog
                        .setTitle(mContext.getResources().getString(
                                R.string.title_upgrade_dict));
                mTipsDialog.setMessage(mContext.getResources().getString(
                        R.string.msg_warning_tips));
                mTipsDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                        mContext.getString(R.string.btn_wait),
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // Uses the same INIT-then-SHOW order as show().
                                mHandler.sendEmptyMessage(INIT_DIALOG);
                                mHandler.sendEmptyMessage(SHOW_DIALOG);
                            }
                        });
                mTipsDialog.setButton(AlertDialog.BUTTON_NEGATIVE, mContext
                        .getString(R.string.btn_try_later),
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // cancel
                                BackgroundService.getInstance(mContext)
                                        .cancelRequest(mRequest);
                            }
                        });
                mTipsDialog.show();
                break;
            default:
                break;
            }
        }
    };

    /**
     * Builds a spinner-style progress dialog that the back key cannot close
     * (setCancelable(false)). Its Cancel button is the user's way out, and that button also stops
     * the controller.
     */
    private void initDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = SettingManager
                    .getInstance(mContext).getAlertProgressDialog(mContext);
            mProgressDialog.setTitle(R.string.title_dict_upload);
            mProgressDialog.setIcon(R.drawable.logo);
            mProgressDialog
                    .setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage(mContext.getString(R.string.msg_uploading));
            mProgressDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                    mContext.getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            // The controller is told to stop before the dialog goes away, so
                            // cancelling also ends the upload work.
                            mController.cancel();
                            mProgressDialog.dismiss();
                        }
                    });
        }
    }

    /**
     * Creation only prepares the dialogs and does not show them.
     */
    public void onWindowCreate() {
        if (DEBUG)
            LOGD("onWindowCreate");
        mHandler.sendEmptyMessage(INIT_DIALOG);
    }

    /**
     * Nothing is held that needs release here.
     */
    public void onWindowDestroy() {
    }

    /**
     * Hiding dismisses both dialogs but leaves the request running.
     */
    public void onWindowHide() {
        mHandler.sendEmptyMessage(DIALOG_DISMISS);
    }

    /**
     * Resuming resets the dialogs and then shows the progress dialog again.
     */
    public void onWindowResume() {
        if (DEBUG)
            LOGD("onWindowResume");
        mHandler.sendEmptyMessage(INIT_DIALOG);
        mHandler.sendEmptyMessage(SHOW_DIALOG);
    }

    /**
     * Shows without INIT_DIALOG, so it relies on mProgressDialog having been built by show() or by
     * an earlier INIT_DIALOG.
     */
    public void onWindowStart() {
        if (DEBUG)
            LOGD("onWindowStart");
        mHandler.sendEmptyMessage(SHOW_DIALOG);
    }

    /**
     * The result code rides in arg1 to the FINISH case. For example, UPLOAD_PARTIAL ends with the
     * partial-upload message and an OK button.
     */
    public void onWindowStop(int result) {
        Message msg = new Message();
        msg.what = FINISH;
        msg.arg1 = result;
        mHandler.sendMessage(msg);
    }

    /**
     * Writes to the log only when DEBUG is true.
     */
    private static void LOGD(String text) {
        if (DEBUG)
            Log.d(TAG, text);
    }
}
