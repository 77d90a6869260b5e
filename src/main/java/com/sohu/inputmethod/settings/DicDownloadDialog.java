/*
 * Logs a user in and then downloads that user's dictionary archive, showing progress in a single
 * progress dialog. show submits the login controller to InternetWorksAgent. The login and download
 * listeners turn each event into a Message for ProgressHandler, which updates the dialog. On login
 * success the credentials are saved to SettingManager, and if the server gave a download URL, a
 * DicDownloadController is submitted the same way. Login error codes instead close the progress
 * dialog and open an alert.
 */
package com.sohu.inputmethod.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.sohu.inputmethod.settings.internet.DicDownloadController;
import com.sohu.inputmethod.settings.internet.HttpClients;
import com.sohu.inputmethod.settings.internet.InternetConnection;
import com.sohu.inputmethod.settings.internet.InternetWorksAgent;
import com.sohu.inputmethod.settings.internet.LoginController;
import com.sohu.inputmethod.settings.SettingManager;
import com.sohu.inputmethod.sogoupad.R;
import com.sohu.inputmethod.ui.AlertProgressDialog;

import java.io.File;

public class DicDownloadDialog {
	/* constant for download and progress notification */
	private static final int DOWNLOAD_BLOCK = 1024 * 100;

	private String mUserDicPath;
	private String mUsername;
	private String mPassword;
	private Context mCtx;
	private int mCategory;
	private AlertProgressDialog mProgressDialog;
	private AlertDialog mDialog;
	private ProgressHandler mHandler;
	private LoginController mLoginController;
	private DicDownloadController mDownloadController;

	/**
	 * Message codes for ProgressHandler. START and LOGIN_FINISH are received there but change
	 * nothing.
	 */
	private static final int START = 0;
	private static final int DOWNLOAD_START = 1;
	private static final int DOWNLOADING = 2;
	private static final int DOWNLOAD_FINISH = 3;
	private static final int FINISH = 4;
	private static final int LOGIN_START = 5;
	private static final int LOGIN_FINISH = 6;
	private static final int NO_USER_DICT = 7;
	
	private boolean DEBUG = false;
	private String TAG = "DicDownloadDialog";
	/**
	 * Set true by the download listener when the transfer finishes and false when it starts; the
	 * cancel button only cancels while it is false.
	 */
	private boolean mDownloadFinished = false;

	public DicDownloadDialog(String username, String password, Context ctx) {
		mUsername = username;
		mPassword = password;
		mCtx = ctx;
		mHandler = new ProgressHandler();
		// initialize progress dialog
		mProgressDialog = new AlertProgressDialog(mCtx);
		mProgressDialog.setTitle(R.string.title_dict_download);
		mProgressDialog.setIcon(R.drawable.logo);
		mProgressDialog.setMessage(mCtx
				.getString(R.string.msg_dict_downloading));
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setIndeterminate(false);
		// Cancel only acts once a download controller exists. During login that controller is
		// still null, so cancel does nothing.
		mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mCtx.getString(R.string.cancel),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					LOGD("onClick");
					if (!mDownloadFinished  && mDownloadController != null) {
						LOGD("cancel download");
						mDownloadController.cancelDownload();
						mProgressDialog.dismiss();
					}
				}
			});
		// initialize login controller
		mLoginController = new LoginController(username, password, mCtx);
		mLoginController.setOnLoginListener(new LoginController.OnLoginListener() {
			public void onFinish(int returnCode) {
				// obtainMessage takes a pooled Message from the handler; the null check falls back
				// to a new one.
				Message m = mHandler.obtainMessage();
				if (m == null)
					m = new Message();
				// LOGIN_FINISH is queued before the Runnable below, so the handler takes it first.
				m.what = LOGIN_FINISH;
				mHandler.sendMessage(m);

				LOGD("finish result:" + returnCode);
				// 1 means a newer version is required, 0 means the connection failed, 11 shows the
				// server's message, and 10 means success. Any other code takes no action here.
				// The dialogs are made on the handler's thread, as the login thread has no looper.
				mHandler.post(new Runnable() { public void run() {
				switch (returnCode) {
					case InternetConnection.NEED_UPGRADE_SOFTWARE: {
						// a newer software version is required
						AlertDialog dialog = new AlertDialog.Builder(mCtx)
						.setTitle(mCtx.getString(R.string.title_login)).setIcon(R.drawable.logo)
						.setMessage(mCtx.getString(R.string.msg_new_sw))
						.setPositiveButton(R.string.btn_upgrade_sw,
								new DialogInterface.OnClickListener() {

									public void onClick(
											DialogInterface dialog,
											int which) {
										SoftwareUpdateDialog d = new SoftwareUpdateDialog(
												mCtx);
										d.show();
									}
								})
						.setNegativeButton(R.string.btn_upgrade_sw_cancel, null)
						.show();
						mProgressDialog.dismiss();
					} break;
					case InternetConnection.INTERNET_CONNECTION_FAIL: {
						// no internet or connect fail
						AlertDialog dialog = new AlertDialog.Builder(mCtx)
						.setNegativeButton(R.string.ok, null)
						.setTitle(mCtx.getString(R.string.title_login)).setIcon(R.drawable.logo)
						.setMessage(mCtx.getString(R.string.msg_internet_fail))
						.show();
						mProgressDialog.dismiss();
					} break;
					case InternetConnection.LOGIN_FAIL: {
						String msg = mLoginController.getErrorMessage();
						AlertDialog dialog = new AlertDialog.Builder(mCtx)
						.setNegativeButton(R.string.ok, null)
						.setTitle(mCtx.getString(R.string.title_login)).setIcon(R.drawable.logo)
						.setMessage(msg).show();
						mProgressDialog.dismiss();
					} break;
					case InternetConnection.LOGIN_SUCCESS: {
						// login must save setting data
						SettingManager sm = SettingManager.getInstance(mCtx);
						sm.setLogon(true);
						sm.setUser(mUsername);
						sm.setPassword(mPassword);
						
						LOGD("success:" + mLoginController.getContent());
						if (mLoginController.getDownloadURL() == null) {
							// With no download URL the progress dialog stays up and only its
							// message changes.
							mHandler.sendMessage(retrieveMessage(mHandler, NO_USER_DICT, 0, 0));
						} else
							startDownload(mLoginController.getDownloadURL());
					}
				break;
				default:
				}
				}});
			}

			@Override
			public void onStart() {
				Message m = mHandler.obtainMessage();
				if (m == null)
					m = new Message();
				m.what = LOGIN_START;
				mHandler.sendMessage(m);
				LOGD("loginProgressDialog shown");
			}
		});

	}
	
	/**
	 * Returns at once. The progress dialog appears only when the login controller reports onStart.
	 */
	public void show() {
		InternetWorksAgent.getInstance().submit(mLoginController);
	}
	
	
	/**
	 * Downloads to dict.zip in the app's files directory, first making the files/dict directory if
	 * it is missing. A null URL does nothing.
	 */
	private void startDownload(String url) {
		if (url != null) {
			mUserDicPath = mCtx.getFilesDir().getAbsolutePath() + "/dict"
					+ ".zip";
			File newDir = new File(mCtx.getFilesDir().getAbsolutePath() + "/dict/");
			if (!newDir.exists()) {
				try {
					newDir.mkdirs();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			mDownloadController = new DicDownloadController(mCtx,
					mUserDicPath, url);
			// Each callback below only queues a message for the handler to apply to the dialog,
			// except that mDownloadFinished is written here directly.
			mDownloadController.setUserDicDownloadListener(new HttpClients.Interfaces.TransferListener() {

				@Override
				public void onFinishTransfer(int progress, int max) {
					Message m = mHandler.obtainMessage();
					if (m == null)
						m = new Message();
					m.what = DOWNLOAD_FINISH;
					m.arg1 = progress;
					m.arg2 = max;
					mHandler.sendMessage(m);
					
					mDownloadFinished = true;
				}

				@Override
				public void onStart() {
					Message m = mHandler.obtainMessage();
					if (m == null)
						m = new Message();
					m.what = START;
					mHandler.sendMessage(m);
					mDownloadFinished = false;
				}

				@Override
				public void onStartTransfer(int max) {
					Message m = mHandler.obtainMessage();
					if (m == null)
						m = new Message();
					m.what = DOWNLOAD_START;
					m.arg1 = max;
					mHandler.sendMessage(m);
				}

				@Override
				public void onTransfer(int progress, int max) {
					Message m = mHandler.obtainMessage();
					if (m == null)
						m = new Message();
					m.what = DOWNLOADING;
					m.arg1 = progress;
					m.arg2 = max;
					mHandler.sendMessage(m);
				}

				@Override
				public void onFinish(int returnCode) {
					Message m = mHandler.obtainMessage();
					if (m == null)
						m = new Message();
					m.what = FINISH;
					m.arg1 = returnCode;
					mHandler.sendMessage(m);
				}
				
			});

			InternetWorksAgent.getInstance().submit(mDownloadController);
		}
	}
	
	
	/**
	 * Fills a Message from the handler's pool with the given fields. Returns null when the handler
	 * is null.
	 */
	private Message retrieveMessage(Handler handler, int what, int arg1, int arg2) {
		if (handler == null)
			return null;
		
		Message m = handler.obtainMessage();
		if (m == null)
			m = new Message();
		m.what = what;
		m.arg1 = arg1;
		m.arg2 = arg2;
		return m;
	}
	private void LOGD(String message) {
		if (DEBUG)
			Log.d(TAG, message);
	}

	/**
	 * Made with the no-argument Handler constructor, so it runs on the looper of the thread that
	 * constructed the dialog.
	 */
	class ProgressHandler extends Handler {

		/**
		 * Set by DOWNLOAD_FINISH and read by FINISH, so FINISH picks its message from the last
		 * finished transfer.
		 */
		boolean downloadAll;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOGIN_START:
				mProgressDialog.show();
				break;
			case LOGIN_FINISH:
				break;
			case START:
				break;
			case NO_USER_DICT: {
				mProgressDialog.setMessage(mCtx.getString(R.string.msg_no_user_dict));	
				} break;
				case DOWNLOAD_START:
					// The max from onStartTransfer becomes the bar's maximum; later progress
					// values use the same scale.
					mProgressDialog.setMax(msg.arg1);
					break;
				case DOWNLOADING:
					// Progress is shown only at exact multiples of DOWNLOAD_BLOCK, which is
					// 102400. A value of 204800 updates the bar and 150000 does not. The final
					// value still arrives through DOWNLOAD_FINISH.
					if (msg.arg1 % DOWNLOAD_BLOCK == 0) {
						mProgressDialog.setProgress(msg.arg1);
					}
					break;
				case DOWNLOAD_FINISH: {
				
					// A full transfer needs progress equal to max and above zero. 5000 of 5000
					// counts, 0 of 0 does not, and 3000 of 5000 later picks the partial message.
					downloadAll = (msg.arg1 == msg.arg2 && msg.arg1 != 0);
					mProgressDialog.setProgress(msg.arg1);
					break;
				}
				case FINISH: {
					// 17 means the download succeeded
					if (msg.arg1 != InternetConnection.DOWNLOAD_USER_DICT_SUCCESS) {
						mProgressDialog.setMessage(mCtx
								.getString(R.string.msg_internet_fail));
					} else if (downloadAll) {
						mProgressDialog.setMessage(mCtx.getString(R.string.msg_user_dict_download));
					} else {
						mProgressDialog.setMessage(mCtx.getString(R.string.msg_user_dict_download_parts));
					}
					// The cancel button's label becomes OK, but its click handler still only
					// cancels while mDownloadFinished is false.
					mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(R.string.ok);
				}
				break;
			default:
				break;
			}
		}
	}
}
