/*
 * Wraps a ViewFlipper of CandidateViews that share a left and a right arrow button. initViews
 * gives the arrows to every flipper child, then routes arrow touches to whichever child the
 * flipper currently shows. During measure, the height is forced to the candidate view's default
 * height times the line count from setLine. setArrowState shows or hides both arrows together.
 * updateArrowStatus is delegated to the child with id candidate_view.
 */
package com.sohu.inputmethod.sogoupad;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.sohu.inputmethod.ui.ButtonImage;
import com.sohu.inputmethod.ui.KeyboardManager;

import java.util.Observable;
import java.util.Observer;

public class CandidateViewContainer extends RelativeLayout implements
        ArrowUpdater, Observer {
    private static final String TAG = "CandidateViewContainer";

    private ImageButton mLeftArrowBtn;
    private ImageButton mRightArrowBtn;
    private ViewFlipper mFlipper;

    private CandidateView mCandidateView  = null;
    private int mLine = 1;
    private SogouIME mService;
    private Context mContext;
    private int mHeight;
    private int mCandidateId;

    public CandidateViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public void initViews() {
        mLeftArrowBtn = (ImageButton) findViewById(R.id.arrow_left_btn);
        mRightArrowBtn = (ImageButton) findViewById(R.id.arrow_right_btn);

        mFlipper = (ViewFlipper) findViewById(R.id.candidate_flipper);
        // Measuring all children keeps the flipper's size from changing when it switches between
        // children of different sizes.
        mFlipper.setMeasureAllChildren(true);

        invalidate();
        requestLayout();

        for (int i = 0; i < mFlipper.getChildCount(); i++) {
            // Every flipper child must be a CandidateView, or this cast throws.
            CandidateView cv = (CandidateView) mFlipper.getChildAt(i);
            cv.initialize(mLeftArrowBtn, mRightArrowBtn);
        }

        mCandidateView = (CandidateView) findViewById(R.id.candidate_view);
        // Each child's initialize took the arrows in turn, leaving them to the last child; they
        // page the child shown instead.
        OnTouchListener arrows = new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Whether the touch is consumed is decided by the child the flipper is showing at
                // that moment.
                return ((CandidateView) mFlipper.getCurrentView()).onTouch(v, event);
            }
        };
        mLeftArrowBtn.setOnTouchListener(arrows);
        mRightArrowBtn.setOnTouchListener(arrows);
    }

    public void setCandidateId(int id) {
        mCandidateId = id;
    }

    public void setTheme(ButtonImage theme) {
        // The theme argument is not used. Only the cached height is refreshed and the padding
        // reset to zero.
        mHeight = mCandidateView.getDefaultHeight();
        Rect padding = new Rect(0, 0, 0, 0);
        setPadding(padding.left, padding.top, padding.right, padding.bottom);
    }

    public void setLine(int line) {
        mLine = line;
    }

    public void recycle() {
        setBackgroundDrawable(null);
    }

    public void update(Observable observable, Object data) {
        if (observable instanceof KeyboardManager) {
            setTheme(KeyboardManager.getInstance(mContext).getButtonImage());
        }
    }

    public void setService(SogouIME service) {
        mService = service;
    }

    /**
     * Both arrows always end up in the same state.
     */
    public void setArrowState(boolean hasCandidates) {
        if (!hasCandidates) {
            showArrow(mLeftArrowBtn, false);
            showArrow(mRightArrowBtn, false);
        } else {
            showArrow(mLeftArrowBtn, true);
            showArrow(mRightArrowBtn, true);
        }

    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mCandidateView != null) {
            mHeight = mCandidateView.getDefaultHeight();
            // EXACTLY overrides whatever the parent offered. For example, a default height of 40
            // with mLine 2 fixes the height at 80.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(mHeight * mLine,
                    MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void showArrow(ImageButton arrowBtn, boolean show) {

        if (show) {
            arrowBtn.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the arrows' layout space, so the candidates do not
            // shift when the arrows hide.
            arrowBtn.setVisibility(View.INVISIBLE);

        }

    }

    public void updateArrowStatus() {
        mCandidateView.updateArrowStatus();

    }

}
