/*
 * A list row that shows a label and a data line and delegates its Checkable state to an embedded
 * CheckBox. The child views are looked up by id only once inflation finishes. The row must
 * therefore be inflated from a layout containing text1, text2, checkbox and right. Calling the
 * setters or the check methods before onFinishInflate fails on null fields.
 */
package com.sohu.inputmethod.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sohu.inputmethod.sogoupad.R;

public class ContactItemView extends LinearLayout implements Checkable {

	private static final String TAG = "ContactItemView";
	private static final boolean DEBUG = false;
	private CheckBox mCheckBox;
	private LinearLayout mRightLayout;
	private TextView mLabelView;
	private TextView mDataView;

	public ContactItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LOGD("2 arg constructor");
	}

	public ContactItemView(Context context) {
		super(context);
		LOGD("1 arg constructor");
	}

	private void initView() {
		// The lookups run here rather than in the constructors, because the children exist only
		// after inflation completes.
		mLabelView = (TextView) findViewById(android.R.id.text1);
		mDataView = (TextView) findViewById(android.R.id.text2);
		mRightLayout = (LinearLayout) findViewById(R.id.right);
		mCheckBox = (CheckBox) findViewById(android.R.id.checkbox);
	}
	
	@Override
	public boolean isChecked() {
		// The check state lives only in the CheckBox, and the row keeps no flag of its own.
		return mCheckBox.isChecked();
	}

	@Override
	public void setChecked(boolean checked) {
		mCheckBox.setChecked(checked);
	}

	@Override
	public void toggle() {
		mCheckBox.toggle();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		LOGD("onDrawwwwwwwwwwwwwwwwwwwww");
		super.onDraw(canvas);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initView();
	}
	
	public void setLabel(String label) {
		mLabelView.setText(label);
	}
	
	public void setData(String data) {
		mDataView.setText(data);
	}

	private static void LOGD(String msg) {
		if (DEBUG) {
			Log.d(TAG, "<<<<<<<<<<<<<" + msg);
		}
	}
}
