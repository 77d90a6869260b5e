/*
 * Asks the server whether a newer build of the app exists and, when the reply carries an
 * "updateurl" message, downloads the package to Environment.APK_FILE_PATH. While downloading, it
 * relays progress to the listener set through setOnSoftwareUpdateListener. It runs either as its
 * own thread or as a Request work item, where onWork calls run directly and onFinish posts a
 * notification if the download succeeded. The outcome is kept in mResult as an InternetConnection
 * status code. getContent, getUpdateURL and getSize read fields of the last server reply held by
 * mIC. checkSoftwareUpdate is a static variant that only checks and never downloads.
 */
package com.sohu.inputmethod.settings.internet;

import android.content.Context;
import android.util.Log;

import com.sohu.inputmethod.internet.NotificationStatus;
import com.sohu.inputmethod.internet.Request;
import com.sohu.inputmethod.sogoupad.Environment;
import com.sohu.inputmethod.sogoupad.R;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.client.HttpClient;

public class SoftwareUpdateController extends Thread implements Request.WorkProcessInterface{
	private static final String TAG = "SOFTWAREUPDATECONTROLLER";
	public static final int NO_SIZE = 0;
	private boolean DEBUG = false;
	
	private Context mCtx;
	private InternetConnection mIC;
	private HttpClients.Interfaces.TransferListener mListener;
	/**
	 * Status code of the last updateSoftware call; it stays 0 until run has finished, so isOK is
	 * false before then.
	 */
	private int mResult;
	
	public SoftwareUpdateController(Context context){
		mCtx = context;
		mIC = new InternetConnection(mCtx, Environment.MESSAGE_FILE_PATH);
	}
	public void setOnSoftwareUpdateListener(HttpClients.Interfaces.TransferListener listener){
		mListener = listener;
	}
	
	@Override
	public void run() {
		// The listener is optional; onStart and onFinish bracket the whole check and download.
		if (mListener != null) {
			mListener.onStart();
		}
		mResult = updateSoftware();
		if (mListener != null) {
			mListener.onFinish(mResult);
		}

	}
	
	private int updateSoftware(){
		int result;
		int result2;

		result = mIC.updateSoftware();
		// Only an HTTP 200 check reply is inspected, and an "updateurl" entry in it means a newer
		// build is offered.
		if (result == 200) {
			HashMap<String, String> messages = mIC.getMessages();
			if (messages != null && messages.containsKey("updateurl")) {
				// The wrapper forwards only the per-transfer events; its onStart and onFinish stay
				// empty so the outer listener receives those once, from run.
				mIC.setDownloadListener(new HttpClients.Interfaces.TransferListener() {
					@Override
					public void onStartTransfer(int size) {
						if (mListener != null) {
							mListener.onStartTransfer(size);
						}
					}

					@Override
					public void onFinishTransfer(int size, int result) {
						if (mListener != null) {
							mListener.onFinishTransfer(size, result);
						}
					}

					@Override
					public void onStart() {

					}

					@Override
					public void onFinish(int result) {

					}

					@Override
					public void onTransfer(int num, int total) {
						if (mListener != null) {
							mListener.onTransfer(num, total);
						}
					}

				});

				result2 = mIC.downloadFile(messages.get("updateurl"), Environment.APK_FILE_PATH);
				if (result2 == 200) {
					try {
						// Makes the downloaded file readable by all users; a failure here is only
						// printed, and the result is still NEED_UPGRADE_SOFTWARE.
						Runtime.getRuntime().exec("chmod 644 " + Environment.APK_FILE_PATH);
					} catch (IOException e) {
						e.printStackTrace();
					}
					result = InternetConnection.NEED_UPGRADE_SOFTWARE;
				} else {
					result = InternetConnection.INTERNET_CONNECTION_FAIL;
				}
			} else {
				result = InternetConnection.NO_NEED_TO_UPGRADE_SOFTWARE;
			}
		} else if (result == InternetConnection.INTERNET_CONNECTION_CANCELED) {
			result = InternetConnection.INTERNET_CONNECTION_CANCELED;
		} else {
			result = InternetConnection.INTERNET_CONNECTION_FAIL;
		}
		
		
		return result;
	}
	
	/**
	 * Same decision as updateSoftware without the download: a 200 reply with "updateurl" gives
	 * NEED_UPGRADE_SOFTWARE, and a 200 reply without it gives NO_NEED_TO_UPGRADE_SOFTWARE.
	 */
	public static int checkSoftwareUpdate(InternetConnection ic) {
		int result;
		boolean update = false;
		int result1 = ic.updateSoftware();
		if (result1 == 200) {
			HashMap<String, String> messages = ic.getMessages();
			if (messages != null && messages.containsKey("updateurl")) {
				update = true;
			}
			if (update) {
				result = InternetConnection.NEED_UPGRADE_SOFTWARE;
			} else {
				result = InternetConnection.NO_NEED_TO_UPGRADE_SOFTWARE;
			}
		} else if (result1 == InternetConnection.INTERNET_CONNECTION_CANCELED) {
			result = InternetConnection.INTERNET_CONNECTION_CANCELED;
		} else {
			result = InternetConnection.INTERNET_CONNECTION_FAIL;
		}
		
		return result;
	}
	
	/**
	 * Stops the download and then the connection; run still finishes and reports whatever code
	 * updateSoftware returns.
	 */
	public void cancel(){
		LOGD("cancel");
		mIC.cancelDownload();
		mIC.disConnect();
	}
	
	public void onPrepare(HttpClient client, Request r) {
	}

	public void onWork(HttpClient client, Request r) {
		// Runs the work on the calling thread instead of starting this Thread.
		run();
	}

	// a downloaded package is offered for installation
	public void onFinish(HttpClient client, Request r) {
		if (mResult == InternetConnection.NEED_UPGRADE_SOFTWARE) {
			NotificationStatus.updateNotifyMessage(mCtx, mCtx.getString(R.string.title_update_software),
					mCtx.getString(R.string.sum_update_software));
		}
	}

	public void onCancel(HttpClient client, Request r) {
		cancel();
	}

	public void onError(HttpClient client, Request r) {
	}

	public void onSwitchToBackground(Request r) {
	}

	public void onSwitchToForeground(Request r) {
	}

	public boolean isOK() {
		return mResult == InternetConnection.NEED_UPGRADE_SOFTWARE;
	}

	public String getResultString() {
		return getContent();
	}

	public void setForegroundWindowListener(ForegroundWindowListener l) {
	}

	public String getContent(){
		String content = null;
		HashMap<String, String> messages = mIC.getMessages();
		if (messages != null && messages.containsKey("content")) {
			content = messages.get("content");
		}
		return content;
	}
	
	public String getUpdateURL(){
		String url = null;
		HashMap<String, String> messages = mIC.getMessages();
		if (messages != null && messages.containsKey("updateurl")) {
			url = messages.get("updateurl");
		}
		return url;
	}
	
	/**
	 * Returns 0 when the reply has no "size"; a value that is not a decimal integer makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	public int getSize(){
		int size = 0;
		HashMap<String, String> messages = mIC.getMessages();
		if (messages != null && messages.containsKey("size")) {
			size = Integer.parseInt(messages.get("size"));
		}
		return size;
	}
	
	private void LOGD(String text){
		if (DEBUG) {
			Log.d(TAG, text);
		}
	}
}
