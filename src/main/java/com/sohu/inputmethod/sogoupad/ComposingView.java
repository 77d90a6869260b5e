/*
 * Shows the composing string as a horizontally scrollable strip. The committed prefix and the rest
 * are drawn in their own text styles, and the same text can be pushed, with spans, to an
 * InputConnection. showComposing(info) stores the lengths, measures to get the full width
 * (mTotalWidth) and the committed width, then picks a scroll target. onDraw moves the scroll by
 * mScrollPixels toward mTargetScrollX each frame and invalidates until the target is reached. A
 * fling sets a target, a drag scrolls directly, and a release pulls the view back into range.
 * Theme changes arrive through the Observer update from KeyboardManager, and setTheme creates the
 * background and foreground spans.
 */
package com.sohu.inputmethod.sogoupad;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputConnection;

import com.sohu.inputmethod.ui.ComposingTheme;
import com.sohu.inputmethod.ui.KeyPool;
import com.sohu.inputmethod.ui.KeyboardManager;

import java.util.Observable;
import java.util.Observer;

public class ComposingView extends View implements Observer {
    private static final String TAG = "ComposingView";

    private SpannableStringBuilder mSpannedComposing = new SpannableStringBuilder();
    
    // underline
    private static final UnderlineSpan mUlSpan = new UnderlineSpan();
    
    // background highlight
    private BackgroundColorSpan mBGColorSpan;
    
    // foreground color
    private ForegroundColorSpan mFGColorSpan;
    
    // spanned flags
    private static final int SPANNED_FLAGS = Spanned.SPAN_COMPOSING | Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
    
    // default background color
    private static final int DEFAULT_BG_COLOR = 0xFFFFFFFF;

    private ComposingInfo mComposingInfo;

    private int mTextSize;
    private int mTextColor;
    private Typeface mTypeface;

    private KeyPool.TextStyle mTextStyle;
    private KeyPool.TextStyle mCommittedTextStyle;

    private Paint mPaint;
    private Paint.FontMetricsInt mFmi;

    private int mCommittedLength;
    private int mComposingLength;
    
    private float mTotalWidth; // measured width
    private float mCommittedWidth; // committed width
    
    /**
     * These statics are overwritten in every constructor from Environment.FRACTION_BASE.
     * Environment.initInstance must therefore run first, or they become 0. Example: a base of 320
     * gives a margin of 6 and edge and step values of 20.
     */
    private static int LEFT_RIGHT_MARGIN = 6;
    private static int LEFT_RIGHT_SCROLL_EDGE = 20;
    private static int SCROLL_PIXELS = 20;
    
    /**
     * Pixels moved per frame by scrollToTarget; a fling replaces it with a value derived from
     * velocity.
     */
    private int mScrollPixels = 20;
    private GestureDetector mGestureDetector;
    /**
     * The scroll position that onDraw steps toward; when it equals getScrollX, no animation runs.
     */
    private int mTargetScrollX;
    
    public ComposingView(Context context, AttributeSet attrs) {
        super(context, attrs);

        Resources r = context.getResources();

        mTextSize = r.getDimensionPixelSize(R.dimen.composing_height);
        mTextColor = r.getColor(R.color.composing_color);
        mTypeface = Typeface.DEFAULT;

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(mTextColor);
        mPaint.setTextSize(mTextSize);

        // The cached metrics give the line height in onMeasure and the baseline in drawText.
        mFmi = mPaint.getFontMetricsInt();
        
        // scale sizes to the screen's short side
        LEFT_RIGHT_MARGIN = (int) (Environment.FRACTION_BASE * 0.01875f);
        LEFT_RIGHT_SCROLL_EDGE = (int) (Environment.FRACTION_BASE * 0.0625f);
        SCROLL_PIXELS = (int) (Environment.FRACTION_BASE * 0.0625f);

        mGestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A rightward fling (positive velocity) targets the start, a leftward one targets
                // the end (total width minus view width). The step is 1% of the speed, so 1500
                // px/s moves 15 px per frame.
                if (velocityX > 0) {
                    mTargetScrollX = 0;
                    mScrollPixels = (int) (velocityX * 0.01f);
                } else {
                    mTargetScrollX = (int) (mTotalWidth) - getMeasuredWidth();
                    mScrollPixels = (int) (-velocityX * 0.01f);
                }
                
                int sx = getScrollX();
                
                // If the current position is already in range and the step is nonzero,
                // invalidating starts the onDraw animation; otherwise the view first animates back
                // into range.
                if (mScrollPixels != 0 && sx == getScrollXInRange(sx)) { 
                    invalidate();
                } else {
                    scrollToInRange();
                }
                
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Dragging moves the view directly and sets the target to match, so onDraw does
                // not animate. Positions outside the text are allowed here and are pulled back by
                // scrollToInRange when the release reaches the ACTION_UP branch.
                int sx = getScrollX();
                sx += (int) (distanceX);
                mTargetScrollX = sx;
                scrollTo(sx, getScrollY());
                invalidate();
                
                return true;
            }
        });
        
        // Fading edges show that text continues off-screen; setWillNotDraw(false) makes sure
        // onDraw runs.
        setHorizontalFadingEdgeEnabled(true);
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        
        mTargetScrollX = 0;
        scrollTo(0, getScrollY());
    }

    public void setTheme(ComposingTheme theme) {
        // New span objects are created on each theme change. A theme without a background drawable
        // falls back to white.
        mBGColorSpan = new BackgroundColorSpan(theme.getBackgroundColor());
        Drawable d = theme.getBackground();

        if (d != null) {
            setBackgroundDrawable(theme.getBackground());
        } else {
            setBackgroundColor(DEFAULT_BG_COLOR);
        }

        mTextStyle = theme.getTextStyle();
        mCommittedTextStyle = theme.getCommittedTextStyle();

        // Size, color and typeface from resources are kept unless the theme supplies a text style.
        if (mTextStyle != null) {
            mTextSize = mTextStyle.size;
            mTextColor = mTextStyle.color;
            mTypeface = mTextStyle.typeface;
        }

        mFGColorSpan = new ForegroundColorSpan(theme.getForegroundColor());

        mPaint.setTextSize(mTextSize);
        mPaint.setColor(mTextColor);
        mPaint.setTypeface(mTypeface);
        mFmi = mPaint.getFontMetricsInt();
    }
    
    /**
     * Underline and foreground color cover the whole text, and the background covers only the part
     * after the committed prefix. Example: "abcd" with committed length 2 highlights "cd".
     */
    private final void setTextStyleInline(SpannableStringBuilder ssb, int committedlen) {
        int len = ssb.length();
        ssb.setSpan(mUlSpan, 0, len, SPANNED_FLAGS);
        ssb.setSpan(mBGColorSpan, committedlen, len, SPANNED_FLAGS);
        ssb.setSpan(mFGColorSpan, 0, len, SPANNED_FLAGS);
    }
    
    /**
     * This overload only updates the spanned copy for the editor and does not measure or scroll
     * the view. A newCursorPosition of 1 puts the editor cursor just after the composing text.
     */
    public void showComposing(ComposingInfo info, InputConnection ic) {
        setComposingInfo(info);

        CharSequence composingText = info.getComposingText();
        mSpannedComposing.replace(0, mSpannedComposing.length(), composingText);
        setTextStyleInline(mSpannedComposing, mCommittedLength);
        
        if (ic != null) {
            ic.setComposingText(mSpannedComposing, 1);
        }
    }
    
    public void showComposing(ComposingInfo info) {
        // Both comparisons must happen before setComposingInfo overwrites the stored lengths.
        boolean committedLengthChanged = (mCommittedLength != info.getCommittedLength()) ? true : false;
        boolean composingLengthChanged = (mComposingLength != info.getComposingText().length()) ? true : false;
        
        setComposingInfo(info);
        
        if (!info.isEmpty()) {
            // onMeasure also refreshes mTotalWidth and mCommittedWidth, which the target below
            // depends on.
            measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); 
            requestLayout();
            int width = getMeasuredWidth(); 
            // When only the composing length changed, as in typing, it scrolls to show the end;
            // otherwise it centres the committed boundary. Example: total 500, width 320 gives 180
            // while typing; committed width 300 gives 300 − 160 = 140. The result is clamped next.
            int targetScrollX = composingLengthChanged && !committedLengthChanged 
                ? (int) (mTotalWidth - width) 
                : (int) (mCommittedWidth - width / 2);
            
            mTargetScrollX = getScrollXInRange(targetScrollX);
            scrollTo(mTargetScrollX, getScrollY());
            
            setVisibility(VISIBLE);
            invalidate();
        } else {
            // Empty text hides the view and resets the scroll to the start.
            setVisibility(INVISIBLE);
            mTargetScrollX = 0;
            scrollTo(0, getScrollY());
        }
    }
    
    private void setComposingInfo(ComposingInfo info) {
        mComposingInfo = info;
        mCommittedLength = info.getCommittedLength();
        mComposingLength = info.getComposingText().length();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // measureText switches the paint style, so mFmi holds the committed style's metrics at the
        // first height and the composing style's at the second. The height is the larger of the
        // two.
        float width = 0f;
        int height = 0;
        
        if (mComposingInfo != null) {
            CharSequence text = mComposingInfo.getComposingText();
            float committedwidth = measureText(text, 0, mCommittedLength, mCommittedTextStyle);
            height = mFmi.bottom - mFmi.top + getPaddingTop() + getPaddingBottom();
            float composingwidth = measureText(text, mCommittedLength, text.length(), mTextStyle);
            height = Math.max(height, mFmi.bottom - mFmi.top + getPaddingTop() + getPaddingBottom());
            mCommittedWidth = committedwidth;
            width = committedwidth + composingwidth;
        }

        // Padding and margins are added only when there is text. mTotalWidth keeps the full width,
        // while the measured width is capped at the screen width.
        if (width != 0) {
            width += getPaddingLeft() + getPaddingRight() + LEFT_RIGHT_MARGIN * 2;
            mTotalWidth = width;
            int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
            if (width > screenWidth) {
                width = screenWidth;
            }
        }

        // Adding 0.5 before the cast rounds to the nearest pixel.
        setMeasuredDimension((int) (width + 0.5f), height);
    }

    @Override
    protected void onDraw(Canvas can) {
        drawText(can); 
        
        // Each draw advances the scroll one step; scrollToTarget invalidates again, so frames
        // repeat until the target is reached.
        if (mTargetScrollX != getScrollX()) {
            scrollToTarget();
        }
    }
    
    /**
     * Moves mScrollPixels toward the target and lands exactly on it once it would overshoot.
     * Example: from 0 to 50 in steps of 20 goes 20, 40, 50.
     */
    private void scrollToTarget() {
        int x = getScrollX();
        if (mTargetScrollX > x) {
            x += mScrollPixels;
            if (x >= mTargetScrollX) {
                x = mTargetScrollX;
                scrollTo(x, getScrollY());
                requestLayout();
            } else {
                scrollTo(x, getScrollY());
            }
        } else {
            x -= mScrollPixels;
            if (x <= mTargetScrollX) {
                x = mTargetScrollX;
                scrollTo(x, getScrollY());
                requestLayout();
            } else {
                scrollTo(x, getScrollY());
            }
        }

        // With a zero step the view cannot move, so the target is set to the current position; the
        // next onDraw then stops calling this method.
        if (mScrollPixels == 0) {
            mTargetScrollX = x;
        }
        invalidate();
    }
    
    /**
     * A null style leaves the paint as the previous call set it.
     */
    private void setTextStyle(KeyPool.TextStyle ts) {
        if (ts != null) {
            mPaint.setTextSize(ts.size);
            mPaint.setColor(ts.color);
            mPaint.setTypeface(ts.typeface);
            mFmi = mPaint.getFontMetricsInt();
        }
    }
    
    private void drawText(Canvas can, CharSequence text, int start, int end, float x, float y, KeyPool.TextStyle ts) {
        setTextStyle(ts);
        can.drawText(text, start, end, x, y, mPaint);    
    }

    /**
     * The baseline is −top plus top padding, because the font's top is negative. The committed
     * prefix is drawn first and the composing part starts where it ends.
     */
    private void drawText(Canvas can) {
        if (mComposingInfo != null) {
            float x = getPaddingLeft() + LEFT_RIGHT_MARGIN;
            float y = -mFmi.top + getPaddingTop();

            CharSequence rawtext = mComposingInfo.getComposingText();
            drawText(can, rawtext, 0, mCommittedLength, x, y, mCommittedTextStyle);
            // The paint still holds the committed style here, so this advance matches the
            // committed width measured in onMeasure.
            x += mPaint.measureText(rawtext, 0, mCommittedLength);
            
            drawText(can, rawtext, mCommittedLength, rawtext.length(), x, y, mTextStyle);
        }
    }
    
    private float measureText(CharSequence cs, int start, int end, KeyPool.TextStyle ts) {
        setTextStyle(ts);
        return mPaint.measureText(cs, start, end);  
    }
    
    /**
     * Clamps x to 0..(mTotalWidth − view width), applying the upper bound last. Example: total
     * 500, width 320: 250 becomes 180 and −10 becomes 0.
     */
    private int getScrollXInRange(int x) {
        int width = getMeasuredWidth();
        if (x < 0) {
            x = 0;
        }
        if (x + width > mTotalWidth) {
            x = (int) (mTotalWidth - width);
        }
        return x;
    }
    
    /**
     * Does not scroll immediately; it sets the target and the default step and lets onDraw animate
     * the move.
     */
    private void scrollToWithAnimation(int x, int y) {
        mScrollPixels = SCROLL_PIXELS;
        mTargetScrollX = x;
        invalidate();
    }
    
    /**
     * Animates only when the current position lies outside the valid range.
     */
    private void scrollToInRange() {
        int x = getScrollX();
        int newx = getScrollXInRange(x);
        
        if (newx != x) {
            scrollToWithAnimation(newx, getScrollY());
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent me) {
        // Events consumed by the gesture detector skip the switch. Returning true keeps the rest
        // of the gesture coming to this view.
        if (!mGestureDetector.onTouchEvent(me)) {
            final int action = me.getAction();
            final int x = (int) me.getX();
            final int y = (int) me.getY();
            
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // Setting the target to the current position stops any running scroll
                    // animation when a finger touches down.
                    int sx = getScrollX();
                    if (mTargetScrollX != sx) {
                        mTargetScrollX = sx;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
                case MotionEvent.ACTION_UP:
                    scrollToInRange();   
                    break;
                default:
                    Log.d(TAG, "ACTION = " + action);
            }
        }
        
        return true;
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only KeyboardManager notifications change the theme; other observables are ignored.
        if (observable instanceof KeyboardManager) {
            KeyboardManager km = (KeyboardManager) observable;
            setTheme(km.getComposingTheme());
        }
    }
}
