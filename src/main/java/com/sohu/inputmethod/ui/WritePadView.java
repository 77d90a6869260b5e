/*
 * A handwriting pad that draws touch strokes into an offscreen bitmap and records each sampled
 * point as an x,y pair in the flat int array mPoints. Each stroke ends with a -1,0 pair. A release
 * timer follows each stroke and is cancelled by the next touch. When it fires, the handler adds a
 * closing -1,-1 pair and passes the whole array to the keyboard listener as KEYCODE_HW, then
 * clears the pad. Touch handling, drawing and recognition all run through mHandler on the view's
 * thread, so mPoints and the pen anchor mOldCurX/mOldCurY change in sequence. The listener must be
 * set before the first timer fires.
 */
package com.sohu.inputmethod.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.sohu.inputmethod.engine.KeyCode;

public class WritePadView extends View  {
	public final static String TAG = "WritePadView";
	private final static boolean DEBUG = false;
	private Context mContext;
	
	private Bitmap mBitmap;
	private Canvas mCanvas;
	private Paint  mBitmapPaint;
	private Paint  mStrokePaint;
	
	private int    mPenWidth;
	private int    mPenColor = Color.RED;
	private long   mRecognizeDelay;

	private KeyboardView.OnKeyboardActionListener mKeyboardActionListener;
	private KeyboardView mKeyboardView;
	private View mCandidateViewContainer;
	/********************************
	 * 用于控制笔画的座标问题
	 ********************************/
	private int mOldCurX=-1, mOldCurY=-1; //上一个点
	/**
	 * Besides the latest point, mX/mY are the end of the segment that drawPoint draws, whatever
	 * arguments it is passed.
	 */
	private int mX, mY; //现在移动到的点
	private int mClickX, mClickY;
	private int mDownX, mDownY; //Down点
	private boolean isCurDown=false;
	
	/**
	 * mPointCnt counts ints, not points. Each append checks the count against this limit and then
	 * adds two ints, so the count stays at or below 2001. The closing pair then writes at most
	 * indexes 2001 and 2002 of the 4005-slot array.
	 */
	private static final int POINTS_SIZE = 2000;
	private int mPointCnt = 0;
	private int[] mPoints = new int[2*POINTS_SIZE+5];
	
	private ViewConfiguration mViewConfiguration;
	
	/**
	 * One instance is reused by getValidRect, so touch events allocate no rectangle.
	 */
	private Rect mDirtyRC = new Rect();
	
	private final static int MSG_RECOGNIZE = 1;
	private final static int MSG_DRAW_RESULT = 2;
	private final static int MSG_VIEW_LOCATION = 4;

	/**
	 * This holds the window's screen position (screen offset minus in-window offset) once the view
	 * is shown.
	 */
	private int[] mViewLocation = new int[2];
	private int mStrokeNumber = 0;
	
	private final static int IDLE_MODE = 0;
	private int mCurrentMode = IDLE_MODE;

	/**
	 * Pad size as fractions of the display; only its width and height are used here, to size the
	 * bitmap.
	 */
	public Rect mHWRect;
	
	private int mTop = 0;    //Top of view in screen
	private int mLeft = 0;
	private int mRight = 0;
	private int mBottom = 0; 
	
	public Rect getHWRect()
	{
		return mHWRect;
	}
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg){
			switch(msg.what) {
			case MSG_RECOGNIZE:
				// The closing pair follows the last stroke's -1,0. One two-point stroke gives
				// x1,y1,x2,y2,-1,0,-1,-1.
				mPoints[mPointCnt++] = -1;
				mPoints[mPointCnt] = -1;
				
				startRecognize();
				break;
			case MSG_DRAW_RESULT:
				DrawResult();
				break;
			case MSG_VIEW_LOCATION:
				getWindowLocationOnScreen();
				
				break;
			default:
				super.handleMessage(msg);
			}
		}
	};
	
	public WritePadView(Context context) {
		super(context);
		mContext = context;
		Init();
	}
	public WritePadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		Init();
	}
	
	public WritePadView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		Init();
	}

	static void LOGE(String msg) {
		Log.e(TAG, msg);
	}
	
	static void LOGD(String msg) {
	}
	
	private void Init() {
		
		DisplayMetrics dm = getResources().getDisplayMetrics();

		mViewConfiguration = ViewConfiguration.get(mContext);
		
		// Portrait case: on 1080x1920 this gives left 226, top 1401, right 864, bottom 1770, so
		// the bitmap is 638x369.
		if (dm.heightPixels > dm.widthPixels) {
			mTop = (int) (dm.heightPixels * 0.73);
			mLeft = (int) (dm.widthPixels * 0.21);
			mRight = (int) (dm.widthPixels * 0.8);
			mBottom = (int)(dm.heightPixels *0.922);
		}else {
			mTop = (int) (dm.heightPixels * 0.58);
			mLeft = (int) (dm.widthPixels * 0.2);
			mRight = (int) (dm.widthPixels * 0.8);
			mBottom = (int)(dm.heightPixels *0.882);
			
		}
		mHWRect = new Rect(mLeft, mTop, mRight, mBottom);
		if (null == mBitmap) {
		    mBitmap = Bitmap.createBitmap(mHWRect.width(), mHWRect.height(), Bitmap.Config.ARGB_8888);
			mCanvas = new Canvas(mBitmap);
			mBitmapPaint = new Paint(Paint.DITHER_FLAG);
			mBitmapPaint.setAntiAlias(false);
			
			mStrokePaint = new Paint();
			mStrokePaint.setAntiAlias(true);
			mStrokePaint.setDither(false);
			// mPenColor is still its red default and mPenWidth 0 here. The setters apply the
			// values given to them, and so does onAttachedToWindow.
			mStrokePaint.setColor(mPenColor);
			mStrokePaint.setStyle(Paint.Style.FILL);
			mStrokePaint.setStrokeJoin(Paint.Join.ROUND);
			mStrokePaint.setStrokeCap(Paint.Cap.ROUND);
			mStrokePaint.setStrokeWidth(mPenWidth);
			// This replaces the colour set above with opaque red. A later setHWColor call or
			// attach replaces it again.
			mStrokePaint.setARGB(255, 255, 0, 0);
		}
		
		// getWindowLocationOnScreen reposts this message every 50 ms until the view is shown and
		// has a window token.
		mHandler.sendEmptyMessage(MSG_VIEW_LOCATION);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (null != mStrokePaint) {
			mStrokePaint.setStrokeWidth(mPenWidth);
			mStrokePaint.setColor(mPenColor);
		}
	}
    

	@Override 
	protected void onDraw(Canvas canvas) {	
		canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
	}

	/**
	 * Resets the point buffer and pen anchor and erases the bitmap. Any pending recognition
	 * message is left in place.
	 */
	public void clearStroke() {
		mOldCurX = -1;
		mOldCurY = -1;
		mPointCnt = 0;

		mStrokeNumber = 0;
		mCurrentMode = IDLE_MODE;
		drawBackground();
        invalidate();
	}
	
	private void touchStart(int x, int y) {
		// Cancelling the timer means strokes that start within the delay are sent together as one
		// batch.
		mHandler.removeMessages(MSG_RECOGNIZE);
		
		isCurDown = true;
		mX = x;
		mClickX = x;
		mY = y;
		mClickY = y;
		mDownX = x;
		mDownY = y;
		// The anchor is -1 here, so this only sets the anchor and draws nothing.
		drawPoint(mX, mY);
		if(POINTS_SIZE > mPointCnt) {
			// Coordinates are narrowed to 16 bits before being stored as ints.
			mPoints[mPointCnt++] = (short)x;
			mPoints[mPointCnt++] = (short)y;
		}
	}
	
	private void touchMove(int x, int y) {
		// Repeated samples at the same spot are neither drawn nor stored.
		if (x == mX && y == mY)
			return;
		isCurDown = true;

		mX = x;
		mY = y;
		drawPoint(mX, mY);
		if(mPointCnt < POINTS_SIZE) {
			mPoints[mPointCnt++] = (short)x;
			mPoints[mPointCnt++] = (short)y;
		}
	}
	
	private void touchUp(int x, int y) {
		// 笔画结束标记
		if (mPointCnt<POINTS_SIZE) {
			mPoints[mPointCnt++] = -1;
			mPoints[mPointCnt++] = 0;
		}
		
		isCurDown = false;
		// With isCurDown false, this draws the final segment and resets the anchor to -1, so the
		// next stroke does not join this one.
		drawPoint(mX, mY);
		invalidate();
		
		mStrokeNumber++;
		// mRecognizeDelay is in milliseconds. Its default of 0 runs recognition on the next
		// handler pass.
		mHandler.sendEmptyMessageDelayed(MSG_RECOGNIZE, mRecognizeDelay);
	}
	
	/**
	 * The corners are normalised and then padded by adjust so that round caps fall inside the
	 * invalidated area. For example, (10,40),(30,20) with adjust 3 gives (7,17,33,43).
	 */
	private void getValidRect(int x1, int y1, int x2, int y2, int adjust) {
		int x, y, mx, my;
		if (x1 < x2) {
			x = x1;
			mx = x2;
		}else {
			x = x2;
			mx = x1;
		}
		
		if (y1 < y2) {
			y = y1;
			my = y2;
		} else {
			y = y2;
			my = y1;
		}
		mDirtyRC.set(x - adjust, y - adjust, mx + adjust, my + adjust);
	}
	
	@Override 
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchStart((int)x, (int)y);
			
			// After touchStart, mX equals x, so this is a pen-sized square around the touch point.
			getValidRect(mX, mY, (int)x, (int)y, mPenWidth / 2);
			invalidate(mDirtyRC);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The stroke ends at the last accepted move point, not at the up event's coordinates.
			touchUp(mX, mY);
			getValidRect(mX, mY, (int)x, (int)y, mPenWidth / 2);
			invalidate(mDirtyRC);
			break;
		case MotionEvent.ACTION_MOVE:
			// The bounding box starts from the current and previous points, so the segment joining
			// them is repainted. Each historical sample is then drawn in order and widens the box.
			int historySize = event.getHistorySize();
			int minX = (int)x;
			int maxX = (int)x;
			int minY = (int)y;
			int maxY = (int)y;
			
			if (minX > mX) {
				minX = mX;
			}
			if (maxX < mX) {
				maxX = mX;
			}
			if (minY > mY) {
				minY = mY;
			}
			if (maxY < mY) {
				maxY = mY;
			}
			
			for (int i=0;i<historySize;i++) {
				int pointX = (int)event.getHistoricalX(i);
				int pointY = (int)event.getHistoricalY(i);
				touchMove(pointX, pointY);
				if (minX > pointX) {
					minX = pointX;
				}
				if (maxX < pointX) {
					maxX = pointX;
				}
				if (minY > pointY) {
					minY = pointY;
				}
				if (maxY < pointY) {
					maxY = pointY;
				}
			}
			touchMove((int)x, (int)y);
			getValidRect(minX, minY, maxX, maxY, mPenWidth / 2);
			invalidate(mDirtyRC);
			break;
		}
		return true;
	}
	
	private void startRecognize() {
        // RecognizeStrokes returns 0 in every case, so a clear is always queued after sending.
        if (0 == RecognizeStrokes()) {
        	mHandler.sendEmptyMessage(MSG_DRAW_RESULT);
        }
	}
	
	private synchronized int RecognizeStrokes() {
		// 手写识别键码
		mKeyboardActionListener.onKey(KeyCode.KEYCODE_HW, mPoints, false);
    	mPointCnt = 0;
		return 0;
	}
	
    
	private void getWindowLocationOnScreen() {
		if (isShown() && null!=getWindowToken()) {
			getWindowLocationOnScreen(mViewLocation);
			mHandler.removeMessages(MSG_VIEW_LOCATION);
			invalidate();
		}else {
			mHandler.sendEmptyMessageDelayed(MSG_VIEW_LOCATION, 50);
		}
	}
	
	private void DrawResult() {
		clearStroke();
	}
	
	/**
	 * Each call joins the anchor to mX,mY. While the pen is down the anchor then advances; on
	 * release it resets.
	 */
	private void drawPoint(int x, int y) {
		if (null==mBitmap || null==mStrokePaint) {
			return;
		}
		if (mOldCurX >=0 && mOldCurY>=0) {
		    mCanvas.drawLine(mOldCurX, mOldCurY, mX, mY, mStrokePaint);
		    
            if (isCurDown) {
            	mOldCurX = mX;
            	mOldCurY = mY;
            }else {
            	mOldCurX = -1;
            	mOldCurY = -1;
            }
		    
		}else {
			mOldCurX = mX;
			mOldCurY = mY;
		}
	}
	
	private void drawBackground() {
		mBitmap.eraseColor(Color.TRANSPARENT);
	}

	public void setKeyBoardView(KeyboardView keyboardView) {
	    mKeyboardView = keyboardView;
	}
	
	public void setCandidateView(View view) {
		mCandidateViewContainer = view;
	}
	
	/**
	 * mStrokePaint must already exist; Init creates it during every constructor.
	 */
	public void setHWColor(int color){
		mPenColor = color;
		mStrokePaint.setColor(color);
	}
	
	public void setHWStrokeWidth(int width) {
		mPenWidth = width;
		mStrokePaint.setStrokeWidth(width);
	}
	
	public void setReleaseTime(long time) {
		mRecognizeDelay = time;
	}
	
	public void setOnKeyboardActionListener(KeyboardView.OnKeyboardActionListener listener) {
	    mKeyboardActionListener = listener;
	}
	
	/**
	 * Subtracting the in-window position from the screen position gives the window's own origin on
	 * screen.
	 */
	private void getWindowLocationOnScreen(int[] viewPosition2) {
		int[] position = new int[2];
		getLocationOnScreen(position);
		
		viewPosition2[0] = position[0];
		viewPosition2[1] = position[1];
		getLocationInWindow(position);
		
		viewPosition2[0] -= position[0];
		viewPosition2[1] -= position[1];
	}
}
