/*
 * Collects a user name and password, checks them locally, then runs a LoginController on the
 * InternetWorksAgent and reports its outcome in dialogs. Controller callbacks never touch the UI
 * directly: they post messages to ProgressHandler, which shows or hides the waiting dialog, and to
 * mLoginResultHandler, which maps the result code to an error, upgrade or success dialog. On
 * success the credentials are stored through SettingManager, the optional LoginInterface is
 * notified, and the activity finishes with result 10. username and password are kept in fields so
 * that a configuration change can rebuild the layout without losing typed text.
 */
package com.sohu.inputmethod.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.sohu.inputmethod.settings.internet.DicDownloadController;
import com.sohu.inputmethod.settings.internet.HttpClients;
import com.sohu.inputmethod.settings.internet.InternetConnection;
import com.sohu.inputmethod.settings.internet.InternetWorksAgent;
import com.sohu.inputmethod.settings.internet.LoginController;
import com.sohu.inputmethod.sogoupad.R;
import com.sohu.inputmethod.ui.AlertProgressDialog;

import java.io.File;

/**
 * 用户登录
 */
public class LoginActivity extends Activity {
	private LoginController mLoginController;
	private EditText mEditUserName;
	private EditText mEditPassword;
	private String username;
	private String password;
	private Handler mLoginResultHandler;
	/**
	 * mLoginProgressDialog shows while a login request runs; mProgressDialog tracks a dictionary
	 * download in horizontal style.
	 */
	private AlertProgressDialog mProgressDialog, mLoginProgressDialog;
	private ProgressHandler mHandler;
	private String mUserDicPath;
	private int mCategory;
	private DicDownloadController mDownloadController;
	private LoginInterface mLoginInterface;
	private String TAG = "LoginActivity";
	private boolean DEBUG = false;
	
	private int mSpinnerSelectedIndex = 0;

	public interface LoginInterface {
		void onLogin();
	}

	public void setLoginInterface(LoginInterface loginInterface) {
		mLoginInterface = loginInterface;
	}

	/**
	 * Progress is pushed to the bar only when the transfer counter is an exact multiple of this
	 * value.
	 */
	private static final int DOWNLOAD_BLOCK = 102400;

	/**
	 * Message codes for ProgressHandler. Codes 0 to 4 track the download, and 5 and 6 show and
	 * hide the login waiting dialog.
	 */
	private static final int START = 0;
	private static final int DOWNLOAD_START = 1;
	private static final int DOWNLOADING = 2;
	private static final int DOWNLOAD_FINISH = 3;
	private static final int FINISH = 4;
	private static final int LOGIN_START = 5;
	private static final int LOGIN_FINISH = 6;

	/**
	 * Set by the transfer listener. While it is false, cancelling the download dialog also aborts
	 * the transfer and the connection.
	 */
	private boolean mDownloadFinished = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCategory = 0;
		mHandler = new ProgressHandler();
		mLoginProgressDialog = new AlertProgressDialog(this);
		mLoginProgressDialog.setTitle(R.string.title_login);
		mLoginProgressDialog.setIcon(R.drawable.logo);
		mLoginProgressDialog.setMessage(getString(R.string.msg_wait));
		mLoginProgressDialog.setCancelable(true);
		// Cancelling the wait dialog drops the connection. mLoginController is always set before
		// LOGIN_START can show this dialog.
		mLoginProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mLoginController.disConnect();
					}
				});
		
		mProgressDialog = new AlertProgressDialog(LoginActivity.this);
		mProgressDialog.setTitle(R.string.sogou_ime_name);
		mProgressDialog.setIcon(R.drawable.logo);
		mProgressDialog.setMessage(getString(R.string.msg_downloading));
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						LOGD("onClick");
						// Once the transfer has finished, the button only closes the dialog, since
						// ProgressHandler relabels it OK.
						if (!mDownloadFinished) {
							LOGD("cancel download");
							mDownloadController.cancelDownload();
							mLoginController.disConnect();
						}
					}
				});
		resetViewComponents();
	}

	/**
	 * Inflates the layout and rebuilds all view references and listeners. It runs on create and
	 * again on every configuration change, so it refills the fields from the saved username and
	 * password and recreates the result handler.
	 */
	private void resetViewComponents() {
		setContentView(R.layout.login);
		mEditUserName = (EditText) findViewById(R.id.log_username);
		mEditPassword = (EditText) findViewById(R.id.log_password);
		mEditUserName.setText(username);
		mEditPassword.setText(password);
		mEditUserName.requestFocus();
		mLoginResultHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// msg.what is the result code from LoginController.onFinish, forwarded unchanged;
				// codes with no case are ignored.
				switch (msg.what) {
				case InternetConnection.INTERNET_CONNECTION_FAIL:
					new AlertDialog.Builder(LoginActivity.this)
							.setIcon(R.drawable.logo).setNegativeButton(
									R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											mLoginController.disConnect();
										}
									}).setTitle(getString(R.string.title_login))
							.setMessage(getString(R.string.msg_internet_fail))
							.show();
					break;
				case InternetConnection.NEED_UPGRADE_SOFTWARE:
					new AlertDialog.Builder(LoginActivity.this)
							.setTitle(getString(R.string.title_login))
							.setIcon(R.drawable.logo)
							.setMessage(getString(R.string.msg_new_sw))
							.setPositiveButton(
									R.string.btn_upgrade_sw,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											new SoftwareUpdateDialog(
													LoginActivity.this).show();
										}
									}).setNegativeButton(
									R.string.btn_upgrade_sw_cancel, null)
							.show();
					break;
				case InternetConnection.LOGIN_SUCCESS:
					SettingManager sm = SettingManager
							.getInstance(LoginActivity.this);
					// Credentials are saved only for LOGIN_SUCCESS and before the success dialog
					// appears, so they persist even if the user never taps OK.
					sm.setLogon(true);
					sm.setUser(username);
					sm.setPassword(password);
					LOGD("success:" + mLoginController.getContent());
					new AlertDialog.Builder(LoginActivity.this).setIcon(
							R.drawable.logo).setNegativeButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									if(mLoginInterface != null) {
										mLoginInterface.onLogin();
									}
									// Result 10 tells the caller that login succeeded. The
									// callback runs first, so listeners see the logon before the
									// activity closes.
									setResult(10);
									finish();
								}
							}).setTitle(getString(R.string.title_login))
							.setMessage(mLoginController.getContent()).show();
					break;
				case InternetConnection.LOGIN_FAIL:
					// Uses the controller's error message when there is one, otherwise the generic
					// login error text.
					String error = mLoginController.getErrorMessage();
					new AlertDialog.Builder(LoginActivity.this).setIcon(
							R.drawable.logo).setNegativeButton(R.string.ok,
							null).setTitle(getString(R.string.title_login))
							.setMessage(error != null ? error : getString(R.string.msg_login_error))
							.show();
					break;
				}
			}
		};

		Button btnLogin = (Button) findViewById(R.id.btn_login);
		Button btnRegister = (Button) findViewById(R.id.btn_register);
		Button btnCancel = (Button) findViewById(R.id.btn_log_cancel);

		btnLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				processLogin();
			}
		});

		btnRegister.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), RegisterActivity.class);
				// Request code 0. Whatever RegisterActivity returns is passed on by
				// onActivityResult.
				startActivityForResult(intent, 0);
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Reads the fields and validates them. It then starts a new login, or, if the previous
	 * controller is still connected, disconnects it instead, so a second press during a login acts
	 * as a cancel.
	 */
	private void processLogin() {
		LOGD("processLogin");
		username = mEditUserName.getText().toString();
		password = mEditPassword.getText().toString();

		if (checkInput(username, password) == true) {
			if (mLoginController != null && mLoginController.getConnected()) {
				mLoginController.disConnect();
				LOGD("disconnect");					
			} else {
				mLoginController = new LoginController(username, password,
						LoginActivity.this);
				mLoginController
						.setOnLoginListener(new LoginController.OnLoginListener() {

							public void onStart() {
								// The listener only posts messages, so dialog work runs on the
								// thread that created mHandler, whichever thread calls back.
								Message msg = mHandler.obtainMessage();
								if (msg == null) {
									msg = new Message();
								}
								msg.what = LOGIN_START;
								mHandler.sendMessage(msg);								
								LOGD("loginProgressDialog shown");							
							}

							public void onFinish(int result) {
								Message msg = mHandler.obtainMessage();
								if (msg == null) {
									msg = new Message();
								}
								msg.what = LOGIN_FINISH;
								mHandler.sendMessage(msg);
								LOGD("finish result:" + result);
								// LOGIN_FINISH is queued before the result, so the wait dialog is
								// dismissed before the outcome dialog is built.
								mLoginResultHandler.sendEmptyMessage(result);
							}

						});

				InternetWorksAgent.getInstance().submit(mLoginController);
			}
		}
	}

	/**
	 * Checks in order: empty or blank user name, then checkUsername, then empty or blank password.
	 * Only the first failure is toasted; for example, a blank name with an empty password shows
	 * just the user-name message.
	 */
	private boolean checkInput(String username, String password) {
		boolean isSuccess = true;
		if (username == null || username.equals("")
				|| username.trim().equals("")) {
			Toast
					.makeText(getApplicationContext(),
							R.string.txt_empty_username, Toast.LENGTH_SHORT)
					.show();
			isSuccess = false;
		}
		else if (!checkUsername(username)) {
			Toast.makeText(getApplicationContext(),
					R.string.txt_illegal_username, Toast.LENGTH_SHORT).show();
			isSuccess = false;
		} else if (password == null || password.equals("")
				|| password.trim().equals("")) {
			Toast.makeText(getApplicationContext(),
					R.string.txt_empty_password, Toast.LENGTH_SHORT).show();
			isSuccess = false;
		}
		return isSuccess;
	}

	/**
	 * Returns true for any non-null name; no format rule is applied.
	 */
	private boolean checkUsername(String name) {
		boolean isSuccess = false;
		if (name != null) {
			isSuccess = true;
		}
		return isSuccess;
	}

	/**
	 * Downloads the dictionary archive to files/dict.zip after making sure files/dict/ exists; a
	 * null URL does nothing. Every listener callback posts a ProgressHandler message.
	 * mDownloadFinished is cleared on start and set once the transfer completes.
	 */
	private void startDownload(String downloadURL) {
		if (downloadURL != null) {
			mUserDicPath = getFilesDir().getAbsolutePath() + "/dict.zip";
			File f = new File(getFilesDir().getAbsolutePath() + "/dict/");
			if (!f.exists()) {
				try {
					f.mkdirs();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			mDownloadController = new DicDownloadController(this,
					mUserDicPath, downloadURL);
			mDownloadController
					.setUserDicDownloadListener(new HttpClients.Interfaces.TransferListener() {
						public void onStart() {
							Message msg = mHandler.obtainMessage();
							if (msg == null) {
								msg = new Message();
							}
							msg.what = START;
							mHandler.sendMessage(msg);
							mDownloadFinished = false;
						}

						public void onStartTransfer(int total) {
							Message msg = mHandler.obtainMessage();
							if (msg == null) {
								msg = new Message();
							}
							msg.what = DOWNLOAD_START;
							msg.arg1 = total;
							mHandler.sendMessage(msg);
						}

						public void onTransfer(int counter, int total) {
							Message msg = mHandler.obtainMessage();
							if (msg == null) {
								msg = new Message();
							}
							msg.what = DOWNLOADING;
							msg.arg1 = counter;
							msg.arg2 = total;
							mHandler.sendMessage(msg);
						}

						public void onFinishTransfer(int counter, int total) {
							Message msg = mHandler.obtainMessage();
							if (msg == null) {
								msg = new Message();
							}
							msg.what = DOWNLOAD_FINISH;
							msg.arg1 = counter;
							msg.arg2 = total;
							mHandler.sendMessage(msg);
							mDownloadFinished = true;
						}

						public void onFinish(int result) {
							Message msg = mHandler.obtainMessage();
							if (msg == null) {
								msg = new Message();
							}
							msg.what = FINISH;
							msg.arg1 = result;
							mHandler.sendMessage(msg);
						}

					});
			InternetWorksAgent.getInstance().submit(mDownloadController);
		}
	}

	/**
	 * Handles every progress message on the thread that created it. downloadAll carries the
	 * complete-or-partial outcome from DOWNLOAD_FINISH to FINISH.
	 */
	class ProgressHandler extends Handler {
		boolean downloadAll = false;

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case START:
				mProgressDialog.show();
				break;
			case DOWNLOAD_START:
				mProgressDialog.setMax(msg.arg1);
				break;
			case DOWNLOADING:
				int counter = msg.arg1;
				// Example: with a total of 250000, the bar moves at 102400 and 204800, then
				// DOWNLOAD_FINISH sets the final 250000.
				if (counter % DOWNLOAD_BLOCK == 0) {
					mProgressDialog.setProgress(counter);
				}
				break;
			case DOWNLOAD_FINISH:
				// A transfer counts as complete only when the counter equals the total reported
				// with it.
				downloadAll = msg.arg1 == msg.arg2;
				mProgressDialog.setProgress(msg.arg1);
				break;
			case FINISH:
				if (msg.arg1 != InternetConnection.DOWNLOAD_USER_DICT_SUCCESS) {
					mProgressDialog.setMessage(getString(R.string.msg_internet_fail));
				} else if (downloadAll) {
					mProgressDialog.setMessage(getString(R.string.msg_user_dict_download));
				} else {
					mProgressDialog.setMessage(getString(R.string.msg_user_dict_download_parts));
				}
				// The negative button is relabelled OK; its listener still checks
				// mDownloadFinished before cancelling anything.
				mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
						.setText(R.string.ok);
				break;
			case LOGIN_START:
				mLoginProgressDialog.show();
				break;
			case LOGIN_FINISH:
				mLoginProgressDialog.dismiss();
				break;
			}

		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The typed text is saved first, so the re-inflated layout is refilled with what the user
		// had entered.
		username = mEditUserName.getText().toString();
		password = mEditPassword.getText().toString();
		resetViewComponents();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result from the register screen, including a cancel, is passed up, and this screen
		// closes too.
		setResult(resultCode);
		finish();
	}

	/**
	 * Writes to the log only when DEBUG is true.
	 */
	private void LOGD(String text) {
		if (DEBUG)
			Log.d(TAG, text);
	}
}
