package com.sohu.inputmethod.sogoupad;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sohu.inputmethod.ui.CandidatesTheme;
import com.sohu.inputmethod.ui.KeyPool;
import com.sohu.inputmethod.ui.PopupManager;

/**
 * This class extends the normal PopupWindow class for key preview popup.
 */
public class PopupPreview extends PopupWindow {
	private static final String TAG = "PopupWindow";
	
	TextView mPopupView;
	private Context mContext;
	private PopupTimer mPopupTimer;
	private View mParent;
	
	private int[] mParentLocationInWindow = new int[2];
	private int[] mParentLocationOnScreen = new int[2];
	
	private boolean mForceDismiss;
	private int mMeasureSpecMode;
	private int mIconHeight = 0;
	private int mTextHeight = 0;
	
	/** the background of the popup preview view */
	PopupManager.Popup_Background mPopupBGInfo;
	private static final boolean mPreviewCentered = false;
		
	public static final int TIME_DELAY_SHOW = 70;
	public static final int TIME_DELAY_DISMISS = 60;
	
	/**
	 * This class handles the delay for show, update and hide for PopupWindow
	 */
	private class PopupTimer extends Handler implements Runnable {
		public static final int ACTION_SHOW = 1;
		public static final int ACTION_HIDE = 2;
		public static final int ACTION_UPDATE = 3;
						
		// Note: the width and height for the ACTION_HIDE will always be -1
		private int mAction;
		private int mWidth, mHeight;
		private int mPositionInParent[] = new int[2];
		
		private boolean mTimerPending = false;
		
		/**
		 * Callers remove any pending run first, because this does not cancel an earlier post. For
		 * ACTION_HIDE the position may be null and the last position is kept.
		 */
		public void startTimer(long delay, int action, int[] positionInParent, int width, int height) {
			mAction = action;
			// The position is not changed for ACTION_HIDE
			if (ACTION_HIDE != action) {
				mPositionInParent[0] = positionInParent[0];
				mPositionInParent[1] = positionInParent[1];
			}
			mWidth = width;
			mHeight = height;
			postDelayed(this, delay);
			mTimerPending = true;
		}
		
		public boolean isPending() {
			return mTimerPending;
		}
		
		/**
		 * Returns true only when a run was pending.
		 */
		public boolean removeTimer() {
			boolean res = false;
			if (mTimerPending) {
				mTimerPending = false;
				res = true;
				removeCallbacks(this);
			}
			return res;
		}
		
		public int getAction() {
			return mAction;
		}
		
		/**
		 * This is also called directly by delayedDismiss, not only by the handler.
		 */
		public void run() {
			switch (mAction) {
				case ACTION_SHOW:
					// The delta is read at run time, so parent movement during the delay is taken
					// into account.
					showAtLocation(mParent, Gravity.LEFT | Gravity.TOP, 
								   mPositionInParent[0], mPositionInParent[1] + getDeltaY());
					break;
				case ACTION_HIDE:
					dismiss();
					break;
				case ACTION_UPDATE:
					update(mPositionInParent[0], mPositionInParent[1] + getDeltaY(), mWidth, mHeight);
					break;
			}
			mTimerPending = false;
		}
	}

	/**
	 * Constructor for PopupPreview
	 * @param context, the activity's context
	 * @param parent, the container view
	 * @param mode, set the measure mode to the preview view
	 */
	public PopupPreview(Context context, View parent, int mode) {
		super(context);
		mParent = parent;
		mContext = context;
		mMeasureSpecMode = mode;
		setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
		setTouchable(false);
		setBackgroundDrawable(null);
		// Inflate the view
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		mPopupView = (TextView)inflater.inflate(R.layout.candidate_preview, null);
		mPopupView.setClickable(false);
		setContentView(mPopupView);				
		mPopupTimer = new PopupTimer();		
	}
	
	public void setPreviewBackground(PopupManager.Popup_Background background) {
		if (null != background) {
			mPopupBGInfo = background;
			Drawable bk = background.popupBG;
			if (null != bk) {
				bk.setBounds(0, 0, bk.getIntrinsicWidth(), bk.getIntrinsicHeight());
				// Only apply a non-default alpha value
				if (background.alpha != -1) {
					bk.setAlpha(background.alpha);
				}
			}
			mPopupView.setBackgroundDrawable(bk);
			Rect rect = background.paddings;
			mPopupView.setPadding(rect.left, rect.top, rect.right, rect.bottom);
		}
	}
	
	public void setTextStyle(KeyPool.TextStyle ts) {
		if (null != ts) {
			mTextHeight = ts.size;
			mPopupView.setTextSize(ts.size);
			mPopupView.setTextColor(ts.color);
			mPopupView.setTypeface(ts.typeface);
		}
	}
	
	public void setTheme(CandidatesTheme theme) {
		if (null != theme) {
			setPreviewBackground(theme.getPopupInfo());
			setTextStyle(theme.getPopupTextStyle());
		}
	}
	
	public void recycle() {
		mPopupView.setBackgroundDrawable(null);
	}
	
	public void setParent(View parent) {
		mParent = parent;
	}
	
	/**
	 * Resetting mIconHeight to 0 stops setPreviewSize from applying icon centering to text.
	 */
	public void setPreviewText(CharSequence text) {
		mPopupView.setCompoundDrawables(null, null, null, null);
		mPopupView.setText(text);
		mPopupView.setTextSize(mTextHeight);
		mIconHeight = 0;
	}
	
	public void setPreviewIcon(Drawable icon) {
		if (null != icon) {
			icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
			mIconHeight = icon.getIntrinsicHeight();
		}
		mPopupView.setCompoundDrawables(null, null, null, icon);
		mPopupView.setText(null);
		// Text size 1 keeps the empty text line from adding noticeable height under the bottom
		// icon.
		mPopupView.setTextSize(1.f);
	}
	
	public boolean needForceDismiss() {
		return mForceDismiss;
	}
	
	/** 
	 * get the delta Y between the normal window and screen client area, we need to do this because:
	 * The showAtLocation will get the Y position on the screen client.
	 * The relative position calculation for parent will be based on the normal window.
	 *
	 * @return delta Y between the client area and window area
	 */
	private int getDeltaY() {
		mParent.getLocationInWindow(mParentLocationInWindow);
		mParent.getLocationOnScreen(mParentLocationOnScreen);
		return (mParentLocationInWindow[1] - mParentLocationOnScreen[1]);
	}
	
	/** 
	 * Shows the popup immediately or after the given delay.
	 * The x and y are relative positions (not in the container but parent).
	 */
	public void delayedShow(long delay, int[] pos) {
		if (mPopupTimer.isPending()) {
			mPopupTimer.removeTimer();
		}
		if (delay <= 0) { 
			showAtLocation(mParent, Gravity.LEFT | Gravity.TOP, pos[0], pos[1] + getDeltaY());
		} else {
			mPopupTimer.startTimer(delay, PopupTimer.ACTION_SHOW, pos, -1, -1);
		}
	}
	
	public void delayedUpdate(long delay, int[] pos, int w, int h) {
		// Invalidate so the new icon is drawn instead of the old one
		mPopupView.invalidate();
		if (mPopupTimer.isPending()) {
			mPopupTimer.removeTimer();
		}
		if (delay <= 0) {
			update(pos[0], pos[1] + getDeltaY(), w, h);
		} else {
			mPopupTimer.startTimer(delay, PopupTimer.ACTION_UPDATE, pos, w, h);
		}
	}
	
	/**
	 * With a non-zero delay, a pending show or update is run at once so it is not lost, and then
	 * the hide is scheduled. With a delay of 0 the pending action is simply dropped.
	 */
	public void delayedDismiss(long delay) {
		if (mPopupTimer.isPending()) {
			mPopupTimer.removeTimer();
			int pendingAction = mPopupTimer.getAction();
			if (0 != delay) {
				if (PopupTimer.ACTION_HIDE != pendingAction) {
					// Run the pending show/update before scheduling the dismiss
					mPopupTimer.run();
				} 
			} 
		}
		if (delay <= 0) {
			dismiss();
		} else {
			mPopupTimer.startTimer(delay, PopupTimer.ACTION_HIDE, null, -1, -1);
		}
	}
	
	public void removeTimer() {
		if (mPopupTimer.isPending()) {
			mPopupTimer.removeTimer();
		}
	}
	
	/**
	 * Returns the previous mode so the caller can restore it.
	 */
	public int setMeasureSpecMode(int mode) {
		int oldMode = mMeasureSpecMode;
		mMeasureSpecMode = mode;
		return oldMode;
	}
	
	/**
	 * A non-null background must have been set first, because mPopupBGInfo is read here. The size
	 * is the measured text plus paddings, raised to the minimum. For example, measured 40 plus
	 * paddings of 10 and 10 gives 60, and a minWidth of 80 makes it 80.
	 */
	public void setPreviewSize(int w, int h) {
		// Reapply the background so the paddings are up to date
		setPreviewBackground(mPopupBGInfo);
		
		Rect pad = mPopupBGInfo.paddings;
		int xPaddings = pad.left + pad.right;
		int yPaddings = pad.top + pad.bottom;
				
		int measuredWidth = View.MeasureSpec.makeMeasureSpec(w, mMeasureSpecMode);
		int measuredHeight = View.MeasureSpec.makeMeasureSpec(h, mMeasureSpecMode);
		
		// The text may use at most the screen width minus the horizontal paddings.
		int maxWidth = mContext.getResources().getDisplayMetrics().widthPixels - xPaddings;
		mPopupView.setMaxWidth(maxWidth);
		mPopupView.measure(measuredWidth, measuredHeight);
		int oldWidth = getWidth();
		int oldHeight = getHeight();
		int newWidth = mPopupView.getMeasuredWidth() + xPaddings;
		int newHeight = mPopupView.getMeasuredHeight() + yPaddings;
		
		if (newWidth < mPopupBGInfo.minWidth)
			newWidth = mPopupBGInfo.minWidth;
		if (newHeight < mPopupBGInfo.minHeight)
			newHeight = mPopupBGInfo.minHeight;
		setWidth(newWidth);
		setHeight(newHeight);

		if (mIconHeight > 0) {
			// Center the icon vertically, taking the minimum height into account
			int newBottom = pad.bottom + (newHeight - yPaddings - mIconHeight) / 2;
			mPopupView.setPadding(pad.left, pad.top, pad.right, newBottom);
		} 
				
		mForceDismiss = false;
		// The flag is set only while the popup is showing and the width changed by 2 px or more. A
		// 1 px change is tolerated.
		if (isShowing()) {			
			// Force a dismiss when the width changes by more than one pixel
			mForceDismiss = ((oldWidth - newWidth) > 1) || ((newWidth - oldWidth) > 1);
		}
	}	
}
