/*
 * Checks for a newer version of the app and shows download progress in a horizontal progress
 * dialog. show() hands the SoftwareUpdateController to InternetWorksAgent. The controller reports
 * through a TransferListener whose callbacks only post messages to ProgressHandler, and only the
 * handler touches the dialog. Each message kind carries its numbers in arg1 and arg2: start shows
 * the dialog, start-transfer sets the maximum, transfer updates progress, and finish replaces the
 * message text and relabels the negative button. mProgress is state shared between the transfer
 * callbacks and is used to throttle progress messages.
 */
package com.sohu.inputmethod.settings;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.widget.Button;

import com.sohu.inputmethod.settings.internet.HttpClients;
import com.sohu.inputmethod.settings.internet.InternetConnection;
import com.sohu.inputmethod.settings.internet.InternetWorksAgent;
import com.sohu.inputmethod.settings.internet.SoftwareUpdateController;
import com.sohu.inputmethod.sogoupad.Environment;
import com.sohu.inputmethod.sogoupad.R;
import com.sohu.inputmethod.ui.AlertProgressDialog;

import java.io.File;

/**
 * 软件升级弹出框
 */
public class SoftwareUpdateDialog {
    private static final String TAG = "SOFTWAREUPDATEDIALOG";
    private static final boolean DEBUG = false;
    /**
     * Message what codes passed from the listener to ProgressHandler; createMessage drops pending
     * messages that have the same code.
     */
    private static final int START = 0;
    private static final int FINISH = 1;
    private static final int STARTDOWNLOAD = 2;
    private static final int DOWNLOADING = 3;
    private static final int FINISHDOWNLOAD = 4;

    private Context mCtx;
    private AlertProgressDialog mProgressDialog;
    private SoftwareUpdateController mController;
    private ProgressHandler mHandler;
    /**
     * Fraction (0 to 1) of the download last reported to the handler; it is reset to 0 when a
     * transfer starts and compared with each new fraction to throttle updates.
     */
    private double mProgress;
    private static final int BLOCK_SIZE = 1024 * 10;

    public SoftwareUpdateDialog(Context context) {
        mCtx = context;
        // The handler must exist before initController, because every listener callback posts
        // through it; it binds to the looper of the thread running this constructor, so the dialog
        // is only updated on that thread.
        mHandler = new ProgressHandler();
        initProgressDialog();
        initController();
    }

    public void show() {
        // the setting is read, but its value does not gate the update
        Settings.Secure.getInt(
                mCtx.getContentResolver(),
                Settings.Secure.INSTALL_NON_MARKET_APPS, 0);
        // The controller runs through InternetWorksAgent, and all feedback arrives through the
        // listener set in initController.
        InternetWorksAgent.getInstance().submit(mController);
    }

    private void initProgressDialog() {
        mProgressDialog = new AlertProgressDialog(mCtx);
        mProgressDialog.setTitle(mCtx.getString(R.string.title_update_software));
        mProgressDialog.setIcon(R.drawable.logo);
        mProgressDialog.setMessage(mCtx.getString(R.string.msg_software_downloading));
        mProgressDialog.setCancelable(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Until a FINISH message relabels it, the negative button cancels the controller; for
        // statuses other than NEED_UPGRADE_SOFTWARE this listener stays and only its text changes.
        mProgressDialog.setButton(Dialog.BUTTON_NEGATIVE, mCtx.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mController.cancel();
                    }
                });
    }

    private void initController() {
        mController = new SoftwareUpdateController(mCtx);
        mController
                .setOnSoftwareUpdateListener(new HttpClients.Interfaces.TransferListener() {
                    @Override
                    public void onFinish(int status) {
                        mHandler.sendMessage(createMessage(FINISH, status, 0));
                    }

                    @Override
                    public void onStart() {
                        mHandler.sendMessage(createMessage(START, 0, 0));
                    }

                    @Override
                    public void onTransfer(int transferedSize, int totalSize) {
                        // Posts only when the fraction has grown by more than 0.05 since the last
                        // report. For example, with 10000 bytes in total and mProgress at 0, 600
                        // bytes (0.06) posts and sets mProgress to 0.06, and nothing more posts
                        // until over 1100 bytes (0.11).
                        if ((((double) transferedSize / totalSize) > (mProgress + 0.05))) {
                            mHandler.sendMessage(createMessage(DOWNLOADING,
                                    transferedSize, totalSize));
                            mProgress = ((double) transferedSize) / totalSize;
                        }
                    }

                    @Override
                    public void onFinishTransfer(int downloadSize, int totalSize) {
                        mHandler.sendMessage(createMessage(FINISHDOWNLOAD,
                                downloadSize, totalSize));
                    }

                    @Override
                    public void onStartTransfer(int totalSize) {
                        // arg1 carries the total size, which the handler uses as the dialog
                        // maximum.
                        mHandler.sendMessage(createMessage(STARTDOWNLOAD,
                                totalSize, 0));
                        mProgress = 0;
                    }
                });
    }

    private Message createMessage(int what, int arg1, int arg2) {
        // Removing queued messages of the same kind first means a busy UI thread sees only the
        // newest value instead of a backlog.
        mHandler.removeMessages(what);
        Message msg = mHandler.obtainMessage(what, arg1, arg2);
        // Fallback that builds the message by hand if obtainMessage yields null.
        if (msg == null) {
            msg = new Message();
            msg.what = what;
            msg.arg1 = arg1;
            msg.arg2 = arg2;
        }
        return msg;
    }

    class ProgressHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case START:
                    mProgressDialog.show();
                    break;
                case DOWNLOADING:
                    // arg1 is the number of bytes transferred and arg2 the total, so the maximum
                    // is refreshed with every update.
                    mProgressDialog.setProgress(msg.arg1);
                    mProgressDialog.setMax(msg.arg2);
                    break;
                case FINISH:
                    // arg1 is the status passed to onFinish.
                    if (msg.arg1 == InternetConnection.NEED_UPGRADE_SOFTWARE) {
                        mProgressDialog.setMessage(mCtx
                                .getString(R.string.msg_newsw_available));
                        // Swaps the cancel action for one that opens the downloaded package at
                        // APK_FILE_PATH in the system installer, using the package-archive MIME
                        // type.
                        mProgressDialog.setButton(Dialog.BUTTON_NEGATIVE,
                                mCtx.getString(R.string.ok),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        Intent intent = new Intent(
                                                Intent.ACTION_VIEW);
                                        File upgradeFile = new File(
                                                Environment.APK_FILE_PATH);
                                        intent.setDataAndType(
                                                Uri.fromFile(upgradeFile),
                                                "application/vnd.android.package-archive");
                                        mCtx.startActivity(intent);
                                    }

                                });
                    } else if (msg.arg1 == InternetConnection.NO_NEED_TO_UPGRADE_SOFTWARE) {
                        mProgressDialog.setMessage(mController.getContent());
                    } else if (msg.arg1 == InternetConnection.INTERNET_CONNECTION_FAIL) {
                        mProgressDialog.setMessage(mCtx
                                .getString(R.string.msg_internet_fail));
                    }
                    // Runs for every status, including unmatched ones whose message is left
                    // unchanged, so the button always reads OK after the check ends.
                    Button button = mProgressDialog
                            .getButton(Dialog.BUTTON_NEGATIVE);
                    button.setText(R.string.ok);
                    break;
                case STARTDOWNLOAD:
                    mProgressDialog.setMax(msg.arg1);
                    break;
                case FINISHDOWNLOAD:
                    mProgressDialog.setProgress(msg.arg1);
                    break;
            }
        }
    }

    /**
     * Writes to the debug log only when DEBUG is true.
     */
    private static void LOGD(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
