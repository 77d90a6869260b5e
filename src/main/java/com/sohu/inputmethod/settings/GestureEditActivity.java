package com.sohu.inputmethod.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;

import com.sohu.inputmethod.gesture.Gesture;
import com.sohu.inputmethod.gesture.GestureLibrary;
import com.sohu.inputmethod.gesture.GestureOverlayView;
import com.sohu.inputmethod.sogoupad.R;

/**
 * Draws a gesture and binds it to the action picked in mSpinner. CATAGORY 1 creates a new gesture;
 * any other value edits the one from GestureListActivity.getGesture().
 */
public class GestureEditActivity extends Activity {
	private Gesture mGesture;
	private GestureOverlayView mOverlayView;
	private Button mSaveButton;
	private Button mCancelButton;
	private Spinner mSpinner;
	//Edit mode(new or edit old).1 is new
	private int mMode;
	private String[] mNameArray;
	private int[] mCodeArray;
	// gesture being edited
	private Gesture mEditGesture;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gesture_edit);
		// keep code mapping array
		mCodeArray = this.getResources().getIntArray(R.array.gesture_code);
		// keep spinner corresponding strings
		mNameArray = getResources().getStringArray(R.array.gesture_key_name);
	
		mOverlayView = (GestureOverlayView) findViewById(R.id.gestures_overlay);
		
		mOverlayView.addOnGestureListener(new GestureProcessor());
		// Strokes stay visible for 2000 ms after drawing ends.
		mOverlayView.setFadeOffset(2000);
		mOverlayView.setHorizontalScrollBarEnabled(true);
		mSpinner = (Spinner) findViewById(R.id.action);
		
		mSaveButton = (Button) findViewById(R.id.save);
		mCancelButton = (Button) findViewById(R.id.cancel);
		
		mSaveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveGesture(null);		
			}
		});
		mCancelButton.setOnClickListener(new View.OnClickListener () {
			@Override
			public void onClick(View v) {
				cancelGesture(null);
			}
		});
		// choose edit mode from the gesture category
		Intent i = getIntent();
		// The extra key is spelled CATAGORY, and senders must use the same spelling. A missing
		// extra defaults to 1, which is new mode.
		int category = i.getIntExtra(GestureListActivity.INTENT_CATEGORY, 1);
		// new mode
		if(category == 1)
		{
			// Save stays disabled until onGestureStarted enables it.
			mSaveButton.setEnabled(false);
			mMode=1;
		}
		else{
			mSaveButton.setEnabled(true);
			mEditGesture = GestureListActivity.getGesture();
			
			Log.d("GestureEditActivity", "overlayview width="+mOverlayView.getWidth());
			//here don't need to copy the gesture this time
			mGesture = mEditGesture;
			if(mEditGesture == null)
			{
				Log.d("GestureEditActivity", "null gestureeeeeeeeeeeeeeeeee");
				finish();
				return;
			}
			Log.d("GestureEditActivity", "rectf,centerX="+ mEditGesture.getBoundingBox().centerX() + "&y=" + mEditGesture.getBoundingBox().centerY());
			//set this gesture to the image view
			mOverlayView.setGesture(mEditGesture);
			// get gesture sequence in the spinner
			int seq = mEditGesture.getSeq();
			// set the selected spinner item
			mSpinner.setSelection(seq);
			
			mMode=2;
		}
	}
	/**
	 * Set this corresponding code to the gesture and save it to gesture directory.
	 * @param v
	 */
	public void saveGesture(View v) {
		// In new mode mGesture stays null until onGestureEnded sets it. Save before then stores
		// nothing but still finishes.
		if(mGesture!=null)
		{
			// Reread from the overlay so the strokes currently shown are what gets stored.
			mGesture = mOverlayView.getGesture(); 
			// if user wind up without paint anything
			if(mGesture.getStrokes().size() == 0)
			{
				return;
			}
			Log.d("GestureEditActivity", "rectf1,centerX="+ mGesture.getBoundingBox().centerX() + "&y=" + mGesture.getBoundingBox().centerY());
			Log.d("GestureEditActivity", "getwidth()="+mOverlayView.getWidth());
			// get spinner item selected sequence
			int sequence = mSpinner.getSelectedItemPosition();
			// set gesture code in gesture database
			mGesture.setSeq(sequence);
			// The same position indexes gesture_code here and gesture_key_name when adding.
			mGesture.setCode(mCodeArray[sequence]);
			GestureLibrary store = GestureListActivity.getStore();
			// judge operation mode
			if(mMode==1)
			{
				store.addGesture(mNameArray[sequence], mGesture);
			}
			else {
				//old gesture must be removed firstly,otherwise there may be 2 gesture lying in the store 
				store.removeGesture(getIntent().getStringExtra(GestureListActivity.INTENT_GESTURE_NAME), mEditGesture);
				store.addGesture(mNameArray[sequence], mGesture);
			}
			// Persists the whole store once, after the add or remove-and-add.
			store.save();
		}
		finish();
	}

	public void cancelGesture(View v) {
		finish();
	}
	
	private class GesturePerformedListener implements GestureOverlayView.OnGesturePerformedListener {

		@Override
		public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
		}
		
	}
	private class GestureProcessor implements GestureOverlayView.OnGestureListener{
	
		@Override
		public void onGesture(GestureOverlayView overlay, MotionEvent event) {
		}

		@Override
		public void onGestureCancelled(GestureOverlayView overlay, MotionEvent event) {
		}

		@Override
		public void onGestureEnded(GestureOverlayView overlay, MotionEvent event) {
			mGesture = overlay.getGesture();
			Log.d("GestureEditActivity", "rectf1,centerX="+ mGesture.getBoundingBox().centerX() + "&y=" + mGesture.getBoundingBox().centerY());
		}

		@Override
		public void onGestureStarted(GestureOverlayView overlay, MotionEvent event) {
			mSaveButton.setEnabled(true);
		}
		
	}
}
