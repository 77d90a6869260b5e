/*
 * Displays an integer preference as a seek bar whose range comes from the maxValue XML attribute,
 * with a label showing the value plus one. onSetInitialValue sets the stored value from the
 * persisted or default value before binding, onBindView pushes it into the seek bar, and every
 * progress change persists it again. When the causeKBDCreate attribute is set, each change also
 * stores true under a separate keyboard-change preference key.
 */
package com.sohu.inputmethod.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sohu.inputmethod.sogoupad.R;

public class VolumeBarPreference extends Preference {

	private static final String TAG = "VolumeBarPreference";
	private static final boolean DEBUG = false;
	private Context mContext;
	private SeekBar mSeekBar;
	private boolean mCauseKBDCreate;
	private int mMaxValue;
	private int mSeekValue;
	private TextView mValueView;
	
	public VolumeBarPreference(Context context) {
		this(context, null);
	}
	
	public VolumeBarPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		LOGD("VolumeBarPreference");
		mContext = context;
		// Reads the custom attributes; a missing maxValue gives 0 and a missing causeKBDCreate
		// gives false.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VolumeBarPreference, 
				0, 0);
		mMaxValue = a.getInt(R.styleable.VolumeBarPreference_maxValue, 0);
		mCauseKBDCreate = a.getBoolean(R.styleable.VolumeBarPreference_causeKBDCreate, false);
		a.recycle();
	}
	
	public VolumeBarPreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	@Override 
	protected void onBindView(View view) {
		LOGD("onBindView,mSeekValue="+mSeekValue);
		super.onBindView(view);
		
		mValueView = (TextView)view.findViewById(R.id.value);
		mSeekBar = (SeekBar) view.findViewById(R.id.seekbar);
		
		// Sets the range before the progress, since the seek bar clamps a progress above its
		// current max.
		if (mSeekBar.getMax() != mMaxValue) {
			mSeekBar.setMax(mMaxValue);
		}
		mSeekBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
		mSeekBar.setProgress(mSeekValue);
		// The label counts from 1, so progress 0 shows "1".
		mValueView.setText(String.valueOf(mSeekValue + 1));
	}
	
	@Override
	protected View onCreateView(ViewGroup parent) {
		LOGD("onCreateView");
		
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		return inflater.inflate(R.layout.volume_bar, parent, false);
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		LOGD("onGetDefaultValue");
		// The XML default is read as an int, 0 if absent.
		return a.getInt(index, 0);
	}
	
	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		LOGD("onSetInitialValue,restorePersistedValue="+restorePersistedValue+"&defaultValue="+defaultValue);
		// Uses the saved value when one is to be restored, otherwise the XML default; the cast
		// expects the Integer from onGetDefaultValue.
		if (restorePersistedValue) {
			mSeekValue = getPersistedInt(0);
			LOGD("mSeekValue"+mSeekValue);
		} else {
			mSeekValue = (Integer)defaultValue;
		}
	}
	
	private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekbar, int progress, boolean fromuser) {
			LOGD("onProgressChanged, mseekvalue="+mSeekValue);
			mSeekValue = progress;
			// Persists under this preference's key on every change, including changes not made by
			// the user.
			persistInt(mSeekValue);
			mValueView.setText(String.valueOf(mSeekValue + 1));
			
			// flag a keyboard setting change under the kbd setting change key
			if (mCauseKBDCreate) {
				// persistBoolean writes under the current key, so the key is switched to the
				// change key for that one write and then restored so later writes go to this
				// preference again.
				String key = getKey();
				setKey(mContext.getString(R.string.pref_kbd_setting_change));
				persistBoolean(true);
				setKey(key);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekbar) {
			LOGD("onStartTrackingTouch");
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekbar) {
			LOGD("onStopTrackingTouch");
		}
	};
	
	private void LOGD(String msg) {
	}
}
