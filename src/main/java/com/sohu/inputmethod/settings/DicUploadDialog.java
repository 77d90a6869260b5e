/*
 * Shows the progress and the result of the user dictionary upload run by DicUploadController,
 * which is built with the saved user name and password. show() only submits the controller to
 * InternetWorksAgent. The controller's transfer callbacks are turned into messages for
 * ProgressHandler, which opens the dialog on START, moves the bar during the transfer and rewrites
 * the message and the button on FINISH. ProgressHandler is created in the constructor, so every
 * dialog change runs on the thread that built this object, and that thread needs a Looper.
 */
package com.sohu.inputmethod.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.sohu.inputmethod.settings.internet.DicUploadController;
import com.sohu.inputmethod.settings.internet.HttpClients;
import com.sohu.inputmethod.settings.internet.InternetConnection;
import com.sohu.inputmethod.settings.internet.InternetWorksAgent;
import com.sohu.inputmethod.settings.SettingManager;
import com.sohu.inputmethod.sogoupad.R;
import com.sohu.inputmethod.ui.AlertProgressDialog;

public class DicUploadDialog {
	private String TAG = "DicUploadDialog";
	private boolean DEBUG = false;
	private Context mCtx;
	private DicUploadController mController;
	private ProgressHandler mHandler;
	/**
	 * Sets how often the bar moves during UPLOADING: it is redrawn only when the reported progress
	 * is an exact multiple of this value.
	 */
	private static final int UPLOAD_BLOCK_SIZE = 100*1024;

	/* Message Process */
	private static final int START = 0;
	private static final int UPLOAD_START = 1;
	private static final int UPLOADING = 2;// in uploader
	private static final int UPLOAD_FINISH = 3;

	private static final int FINISH = 4;// upload has finished
	
	private AlertProgressDialog mProgressDialog;
	
	public DicUploadDialog(Context context) {
		mCtx = context;
		SettingManager setting = SettingManager.getInstance(mCtx);
		mController = new DicUploadController(mCtx,
				setting.getUserName(),
				setting.getPassword());
		// The handler must exist before the listener below is registered, because every callback
		// sends its message through mHandler.
		mHandler = new ProgressHandler();
		// set dialog
		mProgressDialog = new AlertProgressDialog(context);
		mProgressDialog.setTitle(R.string.title_dict_upload);
		mProgressDialog.setIcon(R.drawable.logo);
		mProgressDialog.setMax(100);
		mProgressDialog.setProgress(0);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setCancelable(true);
		mProgressDialog.setMessage(mCtx.getString(R.string.msg_uploading));
		// Cancel stops the running upload and closes the dialog. After FINISH the same button is
		// relabelled OK, but its listener still calls interruptUpload before dismissing.
		mProgressDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
				mCtx.getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mController.interruptUpload();
						mProgressDialog.dismiss();
					}
				});

		// Each callback copies its arguments into the what, arg1 and arg2 fields of a message and
		// posts it, so the handler processes them in the order they were sent. If obtainMessage
		// gives null, a new Message is used instead.
		mController.setOnUploadListener(new HttpClients.Interfaces.TransferListener() {
			@Override
			public void onStart() {
				Message msg = mHandler.obtainMessage();				
				if (msg == null) msg = new Message(); 
				msg.what = START;
				mHandler.sendMessage(msg);
			}

			@Override
			public void onStartTransfer(int max) {
				Message msg = mHandler.obtainMessage();				
				if (msg == null) msg = new Message(); 
				msg.what = UPLOAD_START;
				msg.arg1 = max;
				mHandler.sendMessage(msg);
			}
			@Override
			public void onTransfer(int progress, int max) {
				Message msg = mHandler.obtainMessage();				
				if (msg == null) msg = new Message(); 
				msg.what = UPLOADING;
				msg.arg1 = progress;
				msg.arg2 = max;
				mHandler.sendMessage(msg);
			}

			@Override
			public void onFinishTransfer(int progress,int max) {
				Message msg = mHandler.obtainMessage();				
				if (msg == null) msg = new Message(); 
				msg.what = UPLOAD_FINISH;
				msg.arg1 = progress;
				msg.arg2 = max;
				mHandler.sendMessage(msg);
			}

			@Override
			public void onFinish(int aResult) {
				Message msg = mHandler.obtainMessage();				
				if (msg == null) msg = new Message(); 
				msg.what = FINISH;
				msg.arg1 = aResult;
				mHandler.sendMessage(msg);
			}
		});
	}

	/**
	 * Shows nothing by itself: the dialog opens only when the controller reports onStart and the
	 * START message is handled.
	 */
	public void show() {
		InternetWorksAgent.getInstance().submit(mController);
	}

	class ProgressHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case START:
					mProgressDialog.show();
					break;
					
				case UPLOAD_START:
					mProgressDialog.setMax(msg.arg1); 
					break;
					
				case UPLOADING:
					// Limits redraws. With a block size of 102400, a progress of 204800 updates
					// the bar (remainder 0), while 150000 is skipped.
					if (msg.arg1%UPLOAD_BLOCK_SIZE == 0) {
						mProgressDialog.setMax(msg.arg2);
						mProgressDialog.setProgress(msg.arg1);
					}
					break;
				// Sets max and progress without the block check, so the bar ends at the right
				// value even when the last UPLOADING value was not a block multiple.
				case UPLOAD_FINISH:
					mProgressDialog.setMax(msg.arg2); //avoide some conditions which miss uploading
					mProgressDialog.setProgress(msg.arg1);
					break;
				case FINISH:
					// Each known result replaces the message and hides the bar, and
					// USER_DICTIONARY_UPLOADED fills the bar first. An unknown result leaves the
					// dialog as it was, apart from the button label.
					switch (msg.arg1) {
					
					case InternetConnection.UPLOAD_SUCCESS:
						LOGD("success:");
						mProgressDialog.setMessage(mCtx.getString(R.string.msg_upload_all));
						mProgressDialog.setProgressBarVisible(false);
						break;
					case InternetConnection.USER_DICTIONARY_UPLOADED:
						mProgressDialog.setMessage(mCtx.getString(R.string.msg_user_dict_uploaded));
						mProgressDialog.setProgress(mProgressDialog.getMax());
						mProgressDialog.setProgressBarVisible(false);
						
						break;

					case InternetConnection.UPLOAD_PARTIAL:
						mProgressDialog.setMessage(mCtx.getString(R.string.msg_upload_partial));
						mProgressDialog.setProgressBarVisible(false);
						break;
					case InternetConnection.UPLOAD_FAIL:
						mProgressDialog.setMessage(mController.getErrorMessage());
						mProgressDialog.setProgressBarVisible(false);
						break;
					case InternetConnection.INTERNET_CONNECTION_FAIL:
						mProgressDialog.setMessage(mCtx.getString(R.string.msg_internet_fail));
						mProgressDialog.setProgressBarVisible(false);
						break;

					case InternetConnection.USER_DICTIONARY_ERROR:
						mProgressDialog.setMessage(mCtx.getString(R.string.msg_user_dict_error));
						mProgressDialog.setProgressBarVisible(false);
						break;
					// Closes the progress dialog and shows a separate prompt. Its positive button
					// opens SoftwareUpdateDialog, and its negative button only closes the prompt.
					case InternetConnection.NEED_UPGRADE_SOFTWARE:
						new AlertDialog.Builder(mCtx)
								.setTitle(mCtx.getString(R.string.title_dict_upload))
								.setIcon(R.drawable.logo)
								.setMessage(mCtx.getString(R.string.msg_new_sw))
								.setPositiveButton(R.string.btn_upgrade_sw, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										new SoftwareUpdateDialog(mCtx).show();
									}
								})
								.setNegativeButton(R.string.btn_upgrade_sw_cancel, null)
								.show();
						mProgressDialog.dismiss();
						break;
					default :
						break;
					}
					// Runs for every result, so the finished dialog's button reads OK.
					mProgressDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText(R.string.ok);
					break;
				default :
					break;
			}
		}
	}

	/**
	 * Logs only when DEBUG is true, and the field is initialised to false.
	 */
	private void LOGD(String text){
		if(DEBUG)
			Log.d(TAG,text);
	}
}
