/*
 * Collects a feedback text and an optional contact entry, checks the text, and sends both through
 * a new FeedBackController submitted to InternetWorksAgent. The controller's onStart and onFinish
 * callbacks become START and FINISH messages for ProgressHandler. The handler opens the shared
 * progress dialog in a waiting state, then shows the server reply or a connection error with an OK
 * button. Hints are shown through one reused Toast, so a new hint replaces the one before it.
 */
package com.sohu.inputmethod.settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.sohu.inputmethod.settings.internet.FeedBackController;
import com.sohu.inputmethod.settings.internet.InternetConnection;
import com.sohu.inputmethod.settings.internet.InternetWorksAgent;
import com.sohu.inputmethod.sogoupad.R;
import com.sohu.inputmethod.ui.AlertProgressDialog;

public class FeedBackActivity extends Activity {
	private static final String TAG = "FeedBackActivity";
	private FeedBackController mController = null;
	private EditText mFeedbackText;
	private EditText mContactText;
	private Button mCommit;
	private String mFeedback;
	private String mContact;
	private AlertProgressDialog mProgressDialog;
	private Toast mToast;
	/**
	 * The limit is checked twice: by the input filter while typing, and again on commit.
	 */
	private static final int MAX_WORDS = 500; 
	private static final boolean DEBUG = false;
	private ProgressHandler mHandler;
	
	private static final int START = 0;
	private static final int FINISH = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		// Builds the dialog before any callback can reach the handler, because ProgressHandler
		// uses mProgressDialog without a null check.
		initProgressDialog(); // init progress dialog

		mHandler = new ProgressHandler();
		
		setContentView(R.layout.feedback);
		mFeedbackText = (EditText) findViewById(R.id.feedback);
		mContactText = (EditText) findViewById(R.id.contact);
		mCommit = (Button) findViewById(R.id.feedback_commit);
		// set feedback text length
		InputFilter[] filter = { new MyInputFilter(MAX_WORDS)};

		mFeedbackText.setFilters(filter);

		mCommit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				LOGD("commit click");
				mFeedback = mFeedbackText.getText().toString();
				mContact = mContactText.getText().toString();
				LOGD("Feedback:" + mFeedback + "&contact:" + mContact);
				
				// Rejects text that is empty or only whitespace. trim() strips spaces at both
				// ends, so "   " is refused.
				if (mFeedback == null || mFeedback.equals("") || mFeedback.trim().equals("")) {
					LOGD("empty feedback");
					showTips(getString(R.string.txt_empty_feedback));
				} else if(mFeedback.length()>MAX_WORDS){
					showTips(getString(R.string.txt_max_words));
				}
				else {
					// Builds a new controller for each commit, so the cancel button and the FINISH
					// handling always refer to the latest request.
					initController();
					mController.setFeedback(mFeedback);
					mController.setContact(mContact);
					InternetWorksAgent.getInstance().submit(mController);
					if(mToast != null)
					{
						mToast.cancel();
					}
				}
			}
		});
		
	}

	/**
	 * LengthFilter still truncates as usual. This subclass also shows the max-words hint when an
	 * edit reaches the limit.
	 */
	private class MyInputFilter extends InputFilter.LengthFilter{ 
		public MyInputFilter(int maxLength) { 
			super(maxLength);
		}
			 
		@Override
		public CharSequence filter(CharSequence source, int start, int end, 
				Spanned dest, int dstart, int dend){
			CharSequence temp = super.filter(source, start, end, dest, dstart, dend);
			/*the real length after this edit: dest length minus the replaced range plus the new source range*/
			int length = dest.length() - (dend - dstart) + (end - start);
			// The hint also fires at exactly MAX_WORDS. With 498 characters and 2 typed, length is
			// 500, so the hint shows although nothing is cut. Typing 5 instead gives 503, and
			// LengthFilter keeps only 2 of them.
			if(length>=MAX_WORDS)
			{
				showTips(getString(R.string.txt_max_words));
			}
			return temp;
		}
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		// Hides a hint that is still on screen once the activity is no longer visible.
		if(mToast != null)
			mToast.cancel();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The progress dialog's window goes with the activity.
		if(mProgressDialog != null)
			mProgressDialog.dismiss();
	}
	
	private void initController() {
		mController = new FeedBackController(this);
		mController.setOnFeedBackListener(new FeedBackController.onFeedBackListener() {
			@Override
			public void onStart() {
				// The callbacks only post messages. All dialog work happens in handleMessage, on
				// the thread where onCreate created the handler.
				mHandler.sendMessage(createMessage(START, 0, 0));
			}

			/*
			 * @param type Indicate result of feedback
			 */
			@Override
			public void onFinish(int type) {
				mHandler.sendMessage(createMessage(FINISH, type, 0));
			}
		});
	}
	private void initProgressDialog() {
		mProgressDialog = new AlertProgressDialog(this);
		mProgressDialog.setTitle(getResources().getString(R.string.title_feedback));
		mProgressDialog.setIcon(R.drawable.logo);
		mProgressDialog.setMessage(getResources().getString(R.string.msg_wait));
		mProgressDialog.setCancelable(true);
		mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// mController is set by this point, because the dialog only opens after a
						// controller's START message.
						mController.cancel();
						if (mController.isAlive())
							LOGD("Thread alive");
					}
				});
	}
	
	class ProgressHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case START:
					mProgressDialog.show();
					mProgressDialog.setMessage(getResources().getString(R.string.msg_wait));
					// An earlier FINISH left OK and a full bar; a new request shows cancel and waits.
					mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(R.string.cancel);
					mProgressDialog.setIndeterminate(true);
					break;
				// Any other result keeps the waiting message. In every case the button becomes OK
				// and the bar changes from indeterminate to full.
				case FINISH:	
					if (msg.arg1 == InternetConnection.INTERNET_CONNECTION_SUCCESS) {
						mProgressDialog.setMessage(mController.getContent());
					} 
					else if (msg.arg1 == InternetConnection.INTERNET_CONNECTION_FAIL) {
						mProgressDialog.setMessage(getResources().getString(
								R.string.msg_internet_fail));
					}
					mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(R.string.ok);
					mProgressDialog.setIndeterminate(false);
			        mProgressDialog.setProgress(mProgressDialog.getMax());
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Uses the handler's pooled message. If that is null, it builds one with the same three
	 * fields, so callers always get a filled message.
	 */
	private Message createMessage(int what, int arg1, int arg2) {
		Message msg = mHandler.obtainMessage(what, arg1, arg2);
		if (msg == null) {
			msg = new Message();
			msg.what = what;
			msg.arg1 = arg1;
			msg.arg2 = arg2;
		}
		return msg;
	}
	/**
	 * Cancels a visible toast before showing the new text, so rapid hints replace each other
	 * instead of queuing.
	 */
	private void showTips(CharSequence text){
		if (mToast != null) {
			mToast.cancel();
			mToast.setDuration(Toast.LENGTH_SHORT);
			mToast.setText(text);
			mToast.show();
		} else {
			mToast = Toast.makeText(getApplicationContext(), 
					text, Toast.LENGTH_SHORT);
			mToast.show();
		}
	}
	private void LOGD(String text) {
		if (DEBUG)
		Log.d(TAG, text);
	}
}
