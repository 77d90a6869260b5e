/*
 * Draws a Keyboard's keys and turns touches into calls on an OnKeyboardActionListener. A touch
 * down or slide picks a key with getKey and presses it, which starts either a repeat timer or a
 * long-press timer on the Handler. Lifting the finger releases the key and sends it unless a timer
 * has already acted. The handler, touch callbacks and multitap fields share mCurrentKey and
 * mKeySent, and every exit from a press goes through releaseKey, which clears both timers.
 */
package com.sohu.inputmethod.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.sohu.inputmethod.sogoupad.PopupPreview;

import java.util.List;

/**
 * Draws the keys of a Keyboard and turns touches into key actions.
 */
public class KeyboardView extends View {

    public interface OnKeyboardActionListener {
        void onPress(int primaryCode);

        void onRelease(int primaryCode);

        /**
         * replace is true when a multitap key is tapped again: the code replaces the one sent
         * by the tap before.
         */
        void onKey(int primaryCode, int[] keyCodes, boolean replace);

        void onText(CharSequence text);

        /** A key with a KEYBOARD target, an IME name such as "12" or "PY", was tapped. */
        void onSwitchKeyboard(CharSequence name);
    }

    private static final int MSG_REPEAT = 1;
    private static final int MSG_LONGPRESS = 2;
    private static final int REPEAT_START_DELAY = 400;
    private static final int REPEAT_INTERVAL = 50;
    /**
     * A second tap on the same multitap key within this many milliseconds advances to its next
     * code instead of starting over.
     */
    private static final int MULTITAP_INTERVAL = 800;
    private static final int LONGPRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();

    private Keyboard mKeyboard;
    private List<KeyPool.Key> mKeys;
    private OnKeyboardActionListener mListener;
    private boolean mPreviewEnabled;
    private PopupPreview mPreview;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private KeyPool.Key mCurrentKey;
    /** The current touch already acted (repeat or long press), so the release sends nothing. */
    private boolean mKeySent;
    /**
     * The last key actually sent, with its uptime timestamp and the index into its codes used for
     * multitap cycling.
     */
    private KeyPool.Key mLastTapKey;
    private long mLastTapTime;
    private int mTapIndex;

    /**
     * Reads mCurrentKey when each message is delivered, so a message arriving after release finds
     * null and does nothing.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            KeyPool.Key key = mCurrentKey;
            if (key == null) {
                return;
            }
            if (msg.what == MSG_REPEAT) {
                sendKey(key, key.code, false);
                sendEmptyMessageDelayed(MSG_REPEAT, REPEAT_INTERVAL);
            } else if (msg.what == MSG_LONGPRESS && key.longPressKey != null
                    && key.longPressKey != key) {
                // Marks the touch as handled so lifting the finger does not also send the key's
                // own code. A long-press key equal to the key itself is ignored.
                mKeySent = true;
                sendKey(key.longPressKey, key.longPressKey.code, false);
            }
        }
    };

    public KeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnKeyboardActionListener(OnKeyboardActionListener listener) {
        mListener = listener;
    }

    public void setKeyboard(Keyboard keyboard) {
        // Releases any held key without sending it, so a pending repeat or long press from the old
        // keyboard cannot fire against the new one.
        cancelTouchEvent();
        mKeyboard = keyboard;
        mKeys = keyboard != null ? keyboard.getKeys() : null;
        setBackgroundDrawable(keyboard != null ? keyboard.getBackground() : null);
        requestLayout();
        invalidate();
    }

    public Keyboard getKeyboard() {
        return mKeyboard;
    }

    public void setPreviewEnabled(boolean enabled) {
        mPreviewEnabled = enabled;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mKeyboard == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            setMeasuredDimension(mKeyboard.getDisplayWidth(), mKeyboard.getHeight());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mKeys == null) {
            return;
        }
        for (KeyPool.Key key : mKeys) {
            canvas.save();
            canvas.translate(key.x, key.y);
            if (key.background != null) {
                key.background.setState(key.getCurrentDrawableState());
                key.background.setBounds(0, 0, key.width, key.height);
                key.background.draw(canvas);
            }
            Drawable icon = key.getCurrentIcon();
            KeyPool.Foreground fg = key.keyForeStyle;
            if (icon != null) {
                // The icon is clamped to the key and centred. For a 100x80 key and a 48x48 icon,
                // the bounds are 26,16 to 74,64.
                int w = Math.min(icon.getIntrinsicWidth(), key.width);
                int h = Math.min(icon.getIntrinsicHeight(), key.height);
                icon.setBounds((key.width - w) / 2, (key.height - h) / 2,
                        (key.width + w) / 2, (key.height + h) / 2);
                icon.draw(canvas);
            } else if (fg != null) {
                if (fg.labelVisible && key.label != null) {
                    drawLabel(canvas, key, key.label, fg.labelX, fg.labelY, fg.labelStyle, fg);
                }
                if (fg.label1Visible && key.label1 != null) {
                    drawLabel(canvas, key, key.label1, fg.label1X, fg.label1Y, fg.label1Style, fg);
                }
            }
            canvas.restore();
        }
    }

    /** The label's centre is at (x, y) of the foreground box, scaled to the key. */
    private void drawLabel(Canvas canvas, KeyPool.Key key, CharSequence label, int x, int y,
            KeyPool.TextStyle style, KeyPool.Foreground fg) {
        mPaint.setTextSize(style.size);
        mPaint.setColor(style.color);
        mPaint.setTypeface(style.typeface);
        mPaint.setTextAlign(style.align);
        // Scales the position from the foreground box to the key: with fg.width 60, key.width 90
        // and x 30, cx is 45. A zero box size falls back to the key centre.
        float cx = fg.width > 0 ? (float) x * key.width / fg.width : key.width / 2;
        float cy = fg.height > 0 ? (float) y * key.height / fg.height : key.height / 2;
        // Shifts the baseline so the text's middle sits on cy. With ascent -20 and descent 6, cy
        // grows by 7.
        cy -= (mPaint.ascent() + mPaint.descent()) / 2;
        canvas.drawText(label, 0, label.length(), cx, cy, mPaint);
    }

    /**
     * Returns the first enabled key in list order that contains the point, so overlapping keys
     * resolve by list order. Otherwise it returns the enabled key with the smallest squared
     * distance, or null when there are no keys or none are enabled.
     */
    private KeyPool.Key getKey(int x, int y) {
        KeyPool.Key nearest = null;
        int best = Integer.MAX_VALUE;
        if (mKeys != null) {
            for (KeyPool.Key key : mKeys) {
                if (key.disabled) {
                    continue;
                }
                if (key.isInside(x, y)) {
                    return key;
                }
                int dist = key.squaredDistanceFrom(x, y);
                if (dist < best) {
                    best = dist;
                    nearest = key;
                }
            }
        }
        return nearest;
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        int x = (int) me.getX();
        int y = (int) me.getY();
        switch (me.getAction()) {
        case MotionEvent.ACTION_DOWN:
            cancelTouchEvent();
            pressKey(getKey(x, y));
            break;
        case MotionEvent.ACTION_MOVE:
            KeyPool.Key key = getKey(x, y);
            // Sliding to another key re-presses it only while nothing has been sent. Once a repeat
            // or long press fires, the touch stays bound to the first key.
            if (key != mCurrentKey && !mKeySent) {
                cancelTouchEvent();
                pressKey(key);
            }
            break;
        case MotionEvent.ACTION_UP:
            releaseKey(true);
            break;
        case MotionEvent.ACTION_CANCEL:
            cancelTouchEvent();
            break;
        }
        // Always consumes the event so later moves and the up event keep arriving.
        return true;
    }

    public void cancelTouchEvent() {
        releaseKey(false);
    }

    private void pressKey(KeyPool.Key key) {
        mCurrentKey = key;
        mKeySent = false;
        if (key == null) {
            return;
        }
        key.onPressed();
        if (mListener != null) {
            mListener.onPress(key.code);
        }
        // Repeatable keys skip the long-press timer and send at once, and mKeySent stops the
        // release from sending a second time.
        if (key.repeatable) {
            mKeySent = true;
            sendKey(key, key.code, false);
            mHandler.sendEmptyMessageDelayed(MSG_REPEAT, REPEAT_START_DELAY);
        } else {
            mHandler.sendEmptyMessageDelayed(MSG_LONGPRESS, LONGPRESS_TIMEOUT);
        }
        showPreview(key);
        invalidate();
    }

    private void releaseKey(boolean send) {
        mHandler.removeMessages(MSG_REPEAT);
        mHandler.removeMessages(MSG_LONGPRESS);
        KeyPool.Key key = mCurrentKey;
        mCurrentKey = null;
        if (key == null) {
            return;
        }
        // A key already sent by repeat or long press still gets its release callbacks, but no
        // second key event.
        send = send && !mKeySent;
        if (send) {
            long now = SystemClock.uptimeMillis();
            if (key.multitap) {
                // With three codes, taps within the interval go to index 0, 1, 2, then back to 0,
                // and each tap after the first is sent with replace true. A different key or a
                // longer pause restarts at 0.
                boolean again = key == mLastTapKey && now - mLastTapTime < MULTITAP_INTERVAL;
                mTapIndex = again ? (mTapIndex + 1) % key.codes.length : 0;
                sendKey(key, key.getCode(mTapIndex), again);
            } else {
                sendKey(key, key.code, false);
            }
            // Updated for every sent key, multitap or not, so tapping any other key in between
            // breaks the multitap chain.
            mLastTapKey = key;
            mLastTapTime = now;
        }
        key.onReleased(send, !send);
        if (mListener != null) {
            mListener.onRelease(key.code);
        }
        if (mPreview != null) {
            mPreview.delayedDismiss(key.popupBGInfo != null ? key.popupBGInfo.delayBeforeHide : 0);
        }
        invalidate();
    }

    /**
     * Text keys send their text, keyboard-switch keys send their target name, and only other keys
     * send a code. The code argument matters only in that last case, where multitap may pass a
     * code other than key.code.
     */
    private void sendKey(KeyPool.Key key, int code, boolean replace) {
        if (mListener == null) {
            return;
        }
        if (key.text != null) {
            mListener.onText(key.text);
        } else if (key.targetKeyboard != null) {
            mListener.onSwitchKeyboard(key.targetKeyboard);
        } else {
            mListener.onKey(code, key.codes, replace);
        }
    }

    private void showPreview(KeyPool.Key key) {
        PopupManager.Popup_Background bg = key.popupBGInfo;
        // No preview is shown until the view has a window token.
        if (!mPreviewEnabled || bg == null || getWindowToken() == null) {
            return;
        }
        if (mPreview == null) {
            mPreview = new PopupPreview(getContext(), this, MeasureSpec.UNSPECIFIED);
        }
        mPreview.setPreviewBackground(bg);
        if (key.popupFGInfo != null) {
            mPreview.setTextStyle(key.popupFGInfo.labelStyle);
        }
        Drawable icon = key.getCurrentIconPreview();
        if (icon != null) {
            mPreview.setPreviewIcon(icon);
        } else {
            mPreview.setPreviewText(key.label);
        }
        mPreview.setPreviewSize(key.width, key.height);
        int[] pos = new int[2];
        getLocationInWindow(pos);
        // Centres the preview over the key with its bottom at the key's top, then shifts it by the
        // background offset and the keyboard popup gap. A key at x 100 of width 80 with a preview
        // 120 wide gives x 80 plus the view's window x.
        pos[0] += key.x + (key.width - mPreview.getWidth()) / 2;
        pos[1] += key.y - mPreview.getHeight() + bg.offset + mKeyboard.getPopupGap();
        // A visible preview is moved in place. Otherwise any old one is dismissed and the new one
        // is shown after the background's show delay.
        if (mPreview.isShowing() && !mPreview.needForceDismiss()) {
            mPreview.delayedUpdate(0, pos, mPreview.getWidth(), mPreview.getHeight());
        } else {
            mPreview.dismiss();
            mPreview.delayedShow(bg.delayBeforeShow, pos);
        }
    }
}
