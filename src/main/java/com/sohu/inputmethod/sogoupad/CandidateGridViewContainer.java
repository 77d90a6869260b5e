/*
 * Hosts an expanded candidate area made of a tab CandidateView and a grid CandidateView, with
 * close, lock, page-up, page-down, tab-left and tab-right buttons. initViews must run after the
 * child views exist. It wires click handlers that call into the SogouIME given by setService and
 * page one of the two candidate views. As a KeyboardManager observer, it reapplies button images,
 * backgrounds and minimum sizes when notified. updateArrowStatus copies each view's paging ability
 * into the buttons' enabled state. recycle drops the drawables, which stay empty until the next
 * theme update.
 */
package com.sohu.inputmethod.sogoupad;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.sohu.inputmethod.ui.ButtonImage;
import com.sohu.inputmethod.ui.KeyboardManager;

import java.util.Observable;
import java.util.Observer;

public class CandidateGridViewContainer extends RelativeLayout implements ArrowUpdater,
        Observer {
    private static final String TAG = "CandidateGridViewContainer";
    private View mTabViewContainer;
    private View mButtonsContainer;
    private ImageButton mButtonBack;
    private ImageButton mButtonPageUp;
    private ImageButton mButtonPageDown;
    private ImageButton mButtonLeft;
    private ImageButton mButtonRight;
    private ImageButton mButtonLock;
    private Context mContext;
    private CandidateView mCandidateTabView;
    private CandidateView mCandidateGridView;
    private int mCandidateId;
    private SogouIME mService;

    private static final boolean DEBUG = false;

    public CandidateGridViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public void initViews() {
        // The grid view reference doubles as an init marker, so later calls neither look up views
        // again nor add listeners twice.
        if (null == mCandidateGridView) {
            mCandidateTabView = (CandidateView) findViewById(R.id.candidateTabView);
            mCandidateGridView = (CandidateView) findViewById(R.id.candidateGridView);
            mTabViewContainer = findViewById(R.id.candidates_tabview_parent);
            mButtonsContainer = findViewById(R.id.candidates_buttons_parent);

            this.mButtonBack = (ImageButton) findViewById(R.id.button_close);
            if (null != mButtonBack) {
                this.mButtonBack.setFocusable(false);
                this.mButtonBack.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        if (null != mService) {
                            // Clearing the selection before dismissing means the lock button does
                            // not show as locked when the window reappears.
                            mButtonLock.setSelected(false);
                            mService.playKeyClick(0);
                            mService.dismissFloatInputWindow();
                        }
                    }
                });
            }

            this.mButtonLock = (ImageButton) findViewById(R.id.button_lock);
            if (this.mButtonLock != null) {
                this.mButtonLock.setFocusable(false);
                this.mButtonLock.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        if (null != mService) {
                            mService.playKeyClick(0);
                            // The toggle's return value is the new lock state, and the button's
                            // selected state follows it.
                            boolean isLock = mService.toggleFloatInputWindowLocked();
                            mButtonLock.setSelected(isLock);
                        }
                    }
                });
            }

            this.mButtonPageDown = (ImageButton) findViewById(R.id.button_pagedown);
            if (mButtonPageDown != null) {
                this.mButtonPageDown.setFocusable(false);
                this.mButtonPageDown.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        // Unlike the close and lock handlers, this one does not check mService for
                        // null, so setService must be called before these buttons can be clicked.
                        mService.playKeyClick(0);
                        mCandidateGridView.pageForward(false, false);
                    }
                });
            }
            this.mButtonPageUp = (ImageButton) findViewById(R.id.button_pageup);
            if (mButtonPageUp != null) {
                this.mButtonPageUp.setFocusable(false);
                this.mButtonPageUp.setOnClickListener(new OnClickListener() {

                    public void onClick(View v) {
                        mService.playKeyClick(0);
                        mCandidateGridView.pageBackward(false, false);
                    }
                });
            }

            this.mButtonLeft = (ImageButton) findViewById(R.id.button_left);
            if (mButtonLeft != null) {
                this.mButtonLeft.setFocusable(false);
                this.mButtonLeft.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        mService.playKeyClick(0);
                        // If the tab row cannot go back, it jumps to its last page, so the left
                        // button wraps around.
                        if (!mCandidateTabView.pageBackward(true, true)) {
                            mCandidateTabView.pageEnd(true, true, false);
                        }
                    }
                });
            }

            this.mButtonRight = (ImageButton) findViewById(R.id.button_right);
            if (mButtonRight != null) {
                this.mButtonRight.setFocusable(false);
                this.mButtonRight.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        mService.playKeyClick(0);
                        // If the tab row cannot go forward, it wraps to the first page.
                        if (!mCandidateTabView.pageForward(true, true)) {
                            mCandidateTabView.pageFirst(true, true, true);
                        }
                    }
                });
            }
        }
    }

    public void setCandidateId(int id) {
        mCandidateId = id;
    }

    public CandidateView getCandidateGridView() {
        return mCandidateGridView;
    }

    public CandidateView getCandidateTabView() {
        return mCandidateTabView;
    }

    private void setTheme(ButtonImage theme) {
        // image indices: 0 page up, 1 page down, 2 left, 3 right, 4 close, 5 lock
        mButtonPageUp.setImageDrawable(theme.getImage(0));
        mButtonPageDown.setImageDrawable(theme.getImage(1));
        mButtonLeft.setImageDrawable(theme.getImage(2));
        mButtonRight.setImageDrawable(theme.getImage(3));
        mButtonBack.setImageDrawable(theme.getImage(4));
        mButtonLock.setImageDrawable(theme.getImage(5));

        mButtonLeft.setBackgroundDrawable(theme.getBackground(2));
        mButtonRight.setBackgroundDrawable(theme.getBackground(3));
        mButtonBack.setBackgroundDrawable(theme.getBackground(4));
        mButtonLock.setBackgroundDrawable(theme.getBackground(5));
        mButtonPageUp.setBackgroundDrawable(theme.getBackground(0));
        mButtonPageDown.setBackgroundDrawable(theme.getBackground(1));

        // The container background comes from KeyboardManager's candidates theme at index 2,
        // separate from the button theme passed in.
        Drawable bgImage = KeyboardManager.getInstance(mService)
                .getCandidatesTheme(2).getBackground();
        setBackgroundDrawable(bgImage);
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();

        int width = 0;
        Configuration config = mContext.getResources().getConfiguration();
        // Landscape takes heightPixels, so the sizes follow the shorter screen side in either
        // orientation, assuming the height is the shorter side in landscape.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            width = metrics.heightPixels;
        } else {
            width = metrics.widthPixels;
        }

        // Integer division truncates. With a 480 px side, the height is 480/8 = 60 and the tab
        // width is 480/7 = 68.
        int height = width / 8;
        int tabwidth = width / 7;
        mTabViewContainer.setMinimumHeight(height);
        mButtonsContainer.setMinimumWidth(tabwidth);
        mButtonLeft.setMinimumWidth(tabwidth);
        mButtonRight.setMinimumWidth(tabwidth);

        mButtonLeft.setMinimumHeight(height);
        mButtonRight.setMinimumHeight(height);

        // An all-zero Rect clears any padding the background drawable or layout may have set.
        Rect padding = new Rect(0, 0, 0, 0);
        setPadding(padding.left, padding.top, padding.right, padding.bottom);

    }

    public void recycle() {
        // Every button image and background is set to null. The view stays blank until setTheme
        // runs again through update.
        mButtonPageUp.setImageDrawable(null);
        mButtonPageDown.setImageDrawable(null);
        mButtonLeft.setImageDrawable(null);
        mButtonRight.setImageDrawable(null);
        mButtonBack.setImageDrawable(null);
        mButtonLock.setImageDrawable(null);

        mButtonLeft.setBackgroundDrawable(null);
        mButtonRight.setBackgroundDrawable(null);
        mButtonBack.setBackgroundDrawable(null);
        mButtonLock.setBackgroundDrawable(null);
        mButtonPageUp.setBackgroundDrawable(null);
        mButtonPageDown.setBackgroundDrawable(null);

        setBackgroundDrawable(null);
    }

    public void update(Observable observable, Object data) {
        if (observable instanceof KeyboardManager) {
            // The notification data is ignored, and the current button theme is fetched from
            // KeyboardManager again.
            setTheme(KeyboardManager.getInstance(mContext).getButtonImage());
        }
    }

    public void updateArrowStatus() {
        setPageUpEnabled(mCandidateGridView.pageBackwardable());
        setPageDownEnabled(mCandidateGridView.pageForwardable());
        // Left and right are enabled together whenever the tab row can move either way, because
        // each button wraps around at the ends.
        boolean tabMovable = mCandidateTabView.pageBackwardable()
                || mCandidateTabView.pageForwardable();
        setTabLeftEnabled(tabMovable);
        setTabRightEnabled(tabMovable);
    }

    public void setService(SogouIME service) {
        mService = service;
    }

    public void setLocked(boolean locked) {
        mButtonLock.setSelected(locked);
    }

    public void setLockEnabled(boolean enable) {
        mButtonLock.setEnabled(enable);
    }

    private void setPageUpEnabled(boolean enabled) {
        mButtonPageUp.setEnabled(enabled);
    }

    private void setPageDownEnabled(boolean enabled) {
        mButtonPageDown.setEnabled(enabled);
    }

    private void setTabLeftEnabled(boolean enabled) {
        this.mButtonLeft.setEnabled(enabled);
        // Focusable is reset to false on every enable change, matching what initViews set.
        this.mButtonLeft.setFocusable(false);
    }

    private void setTabRightEnabled(boolean enabled) {
        this.mButtonRight.setEnabled(enabled);
        this.mButtonRight.setFocusable(false);
    }

    static void LOGD(String string) {
    }
}
