/*
 * Settings row that sets how long a handwritten gesture stays on screen before it fades, stored as
 * milliseconds from 0 to 1000. A seek bar from 0 to the maxValue attribute is mapped onto that
 * range. Each change is persisted, written into the title and tip text, and applied as the fade
 * offset of an embedded GestureOverlayView, so the user can draw and see the effect. A drawn
 * gesture is rendered into the image view. Colour and stroke width are kept in fields and pushed
 * to the overlay on every bind.
 */
package com.sohu.inputmethod.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sohu.inputmethod.gesture.Gesture;
import com.sohu.inputmethod.gesture.GestureOverlayView;
import com.sohu.inputmethod.sogoupad.R;

/**
 * 手势字消失时间的radio，测试时可以开启debug LOG
 */
public class GestureReleasePreference extends Preference {
	private static final String TAG = "GestureReleasePreference";
	private static final boolean DEBUG = false;
	
    private Context mContext;
    
    /**
     * Seek bar maximum from the maxValue attribute of the VolumeBarPreference styleable; both
     * conversions scale by it, so it needs a positive value.
     */
    private int mMaxValue;
    
    // The preference value in milliseconds. Range: [0~1000]
    private long mRealValue;
    
    // The seekbar's progress. Range: [0~mMaxValue]
    private int mSeekValue;

    private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener;    
    private GestureOverlayView.OnGesturePerformedListener mOnGesturePerformedListener;
    
    private TextView mValueView;
    private GestureOverlayView mOverlayView;
    
    private int mGestureColor;
    private int mGestureStrokeWidth;
    
    private SeekBar mSeekBar;
    private TextView mTipView;
    private ImageView mImageView; 
    
    public GestureReleasePreference(Context context) {
        this(context, null);
    }

    public GestureReleasePreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GestureReleasePreference(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mContext = context;

        final TypedArray a = context.obtainStyledAttributes(
            attrs, R.styleable.VolumeBarPreference, 0, 0);
        mMaxValue = a.getInt(R.styleable.VolumeBarPreference_maxValue, 0);
        a.recycle();

        mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(final SeekBar seekBar, int progress, boolean fromUser) {
            	LOGD("onProgressChanged");
                //转换成long时候，注意不能先除以最大进度mMaxValue,否则精度不够，没有效果
                mSeekValue = progress;
                // Example: maxValue 20 and progress 7 give 7 / 20 = 0.35, times 1000 = 350 ms,
                // shown as 0.35.
                mRealValue = (long)((float)mSeekValue / mMaxValue * 1000.0f);
             
                // Every step of the bar is written to the preferences, not only the value left
                // when tracking stops.
                persistLong(mRealValue); 
                if (mValueView != null) {
                    mValueView.setText(context.getString(R.string.title_hw_release_time) + " " 
                        + String.valueOf(mRealValue/1000.0) + context.getString(R.string.txt_gesture_release_tiem2));
                }
                
                if (mTipView != null) {
                	mTipView.setText(context.getString(R.string.txt_gesture_release_tiem1) + " " 
                		+ mRealValue/1000.0f + context.getString(R.string.txt_gesture_release_tiem2));
                }
                
                // mOverlayView is assigned in onBindView, the only place this listener is attached
                // to a bar, so it is set whenever this runs.
                mOverlayView.setFadeOffset(mRealValue);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            	LOGD("onStartTrackingTouch");
            	
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            	LOGD("onStopTrackingTouch");
            }
        };
        
        mOnGesturePerformedListener = new GestureOverlayView.OnGesturePerformedListener() {
            public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
                // The thumbnail is sized to the image view's current width and height, so it fits
                // the laid-out view.
                final Bitmap bitmap = gesture.toBitmap(mImageView.getWidth(), mImageView.getHeight(),
                    (int) mContext.getResources().getDimension(R.dimen.gesture_thumbnail_inset), 
                    Color.YELLOW);
                mImageView.setImageBitmap(bitmap);
                mTipView.setText(mContext.getString(R.string.txt_gesture_release_tiem1) + " " 
                        + mRealValue/1000.0f + context.getString(R.string.txt_gesture_release_tiem2));
            }
        };
    }

    /**
     * Looks up the child views again on every bind. setProgress can fire onProgressChanged, which
     * then persists and redisplays the value derived from the stored progress.
     */
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // Initialize the state of the seekbar based on the current value
        mValueView = (TextView) view.findViewById(R.id.title);
        mSeekBar = (SeekBar) view.findViewById(R.id.seekbar);
        mOverlayView = (GestureOverlayView) view.findViewById(R.id.overlay);
        mTipView = (TextView) view.findViewById(R.id.tip);
        mImageView = (ImageView) view.findViewById(R.id.image);
        
        if (mSeekBar.getMax() != mMaxValue) {
            mSeekBar.setMax(mMaxValue);
        }
        mSeekBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
        mSeekBar.setProgress(mSeekValue);
        
        if (mValueView != null) {
            mValueView.setText(mContext.getString(R.string.title_hw_release_time) + " " 
                + String.valueOf(mRealValue/1000.0) + mContext.getString(R.string.txt_gesture_release_tiem2));
        }
        mOverlayView.setFadeOffset(mRealValue);
        mOverlayView.addOnGesturePerformedListener(mOnGesturePerformedListener);
        mOverlayView.setGestureColor(mGestureColor);
        mOverlayView.setGestureStrokeWidth(mGestureStrokeWidth);

    }

    @Override
    protected View onCreateView(ViewGroup parent) {
    	LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(R.layout.gesture_release, parent, false);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Returned as an Integer, which onSetInitialValue unboxes when there is no persisted
        // value.
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            // Restore existing state
            mRealValue = this.getPersistedLong(0);
        } else {
            // Set default state from the XML attribute
            mRealValue = ((Integer) defaultValue).intValue();
        }
        // Inverse of the mapping in onProgressChanged: 350 ms with maxValue 20 gives 0.35 × 20 =
        // 7; the cast truncates, so values between steps round down.
        mSeekValue = (int)(mRealValue / 1000.0f * mMaxValue);
    }
    
    /**
     * Stores the colour for the next bind and applies it now if the overlay view already exists.
     */
    public void setGestureColor(int color)
    {
    	mGestureColor = color;
    	
    	if (mOverlayView != null)
    	{
    		mOverlayView.setGestureColor(mGestureColor);
    	}
    }
    
    public void setGestureWidth(int strokeWidth)
    {
    	mGestureStrokeWidth = strokeWidth;
    	
    	if (mOverlayView != null)
    	{
    		mOverlayView.setGestureStrokeWidth(mGestureStrokeWidth);
    	}
    }
    
    private void LOGD(String msg)
    {
    	if (DEBUG) Log.d(TAG, msg);
    }      

}
