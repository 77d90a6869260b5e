/*
 * Sends a feedback text and a contact string to the server on its own thread and reports a mapped
 * result code to a listener. run() calls onStart, sendFeedback() and onFinish in that order. On
 * success it keeps the server's "content" reply for getContent(). The setters must be called
 * before start(), and cancel() disconnects the underlying InternetConnection.
 */
package com.sohu.inputmethod.settings.internet;

import android.content.Context;
import android.util.Log;

import com.sohu.inputmethod.sogoupad.Environment;

import java.util.HashMap;
import java.util.Map;

public class FeedBackController extends Thread {
	private final static String TAG = "FEEDBACKCONTROLLER";
	private boolean DEBUG = false;
	
	private String mFeedback;
	private String mContact;
	private String mContent;
	
	private onFeedBackListener mListener;

	private Context mCtx;
	private InternetConnection mIC;

	public FeedBackController(String fb, String ct, Context ctx) {
		mCtx = ctx;
		mFeedback = fb;
		mContact = ct;
		mIC = new InternetConnection(mCtx, Environment.MESSAGE_FILE_PATH);
	}
	
	public void setOnFeedBackListener(onFeedBackListener listener){
		mListener = listener;
	}
	
	public FeedBackController(Context ctx){
		// Feedback and contact stay null until the setters are called.
		this(null, null, ctx);
	}
	
	public void setFeedback(String fb){
		mFeedback = fb;
	}

	public void setContact(String ct){
		mContact = ct;
	}

	@Override
	public void run() {
		if(mListener!=null) mListener.onStart();
		
		int result = sendFeedback();
		
		if(mListener!=null) mListener.onFinish(result);
	}

	/**
	 * 上传用户反馈
	 */
	private int sendFeedback() {
		int result = 0;
		
		// Null values are put into the map as they are; what the request does with them depends on
		// InternetConnection.feedBack.
		Map<String, String> map = new HashMap<String, String>();
		map.put("feedback", mFeedback);
		map.put("contact", mContact);
		result = mIC.feedBack(map);

		// HTTP 200 counts as success even when there is no "content" message, in which case
		// mContent keeps its earlier value.
		if (result == 200) {
			HashMap<String, String> MSGs = mIC.getMessages();
			if (MSGs != null && MSGs.containsKey("content"))
				mContent = MSGs.get("content");
			return InternetConnection.INTERNET_CONNECTION_SUCCESS;
		}else if (result == InternetConnection.INTERNET_CONNECTION_CANCELED){
			return InternetConnection.INTERNET_CONNECTION_CANCELED;
		}else
			return InternetConnection.INTERNET_CONNECTION_FAIL;
	}
	
	public void cancel(){
		mIC.disConnect();
	}
	
	/**
	 * mContent is written on the worker thread, so read it after onFinish has reported success.
	 */
	public String getContent(){
		return mContent;
	}
	
	/**
	 * onFinish receives one of INTERNET_CONNECTION_SUCCESS, INTERNET_CONNECTION_CANCELED or
	 * INTERNET_CONNECTION_FAIL.
	 */
	public interface onFeedBackListener{
		public void onStart();
		public void onFinish(int returnCode);
	}
	
	private void LOGD(String text){
		if(DEBUG) Log.d(TAG, text);
	}

}
