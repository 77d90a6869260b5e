/*
 * Draws a paged list of input-method candidates, either as rows packed word by word or as a grid,
 * and turns taps, long presses, swipes and arrow-button presses into focus, selection and page
 * changes. Callers hand over a CandidatesInfo through showCandidates. The calculatePage methods
 * fill in its mPageStart vector of page bounds lazily, as pages are visited. drawBuffer draws into
 * a FlipperAnimation buffer and records each cell's rectangle in mCandRects for later hit testing.
 * Touch handling reads those rectangles, posts a PressTimer to highlight and preview the touched
 * cell, and reports presses to a CandidateViewListener.
 */
package com.sohu.inputmethod.sogoupad;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;

import com.sohu.inputmethod.engine.IMEInterface;
import com.sohu.inputmethod.ui.CandidatesTheme;
import com.sohu.inputmethod.ui.FlipperAnimation;
import com.sohu.inputmethod.ui.KeyPool;
import com.sohu.inputmethod.ui.KeyboardManager;
import com.sohu.inputmethod.ui.ThemeUtils;

import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

public class CandidateView extends View implements Observer,
        Animation.AnimationListener, View.OnTouchListener {

    /**
     * Selects the paging path in calculatePage and the drawing path in drawBuffer. For this value
     * calculatePage reports success without adding page bounds, and drawBuffer draws nothing.
     */
    public static final int STYLE_GRID_FIXWIDTH = 0;

    /**
     * One or more rows packed left to right with candidates at their natural width. Each row is
     * stored in mPageStart as its own page entry.
     */
    public static final int STYLE_LINE_FITWORD = 1;

    /**
     * Same row packing as the word-fitting style, but leftover row space is spread into each row's
     * side margins through mCandMargin.
     */
    public static final int STYLE_LINE_FITWIDTH = 2;

    /**
     * Grid of mMaxColumns equal cells per row, where a wide candidate spans several adjacent
     * cells.
     */
    public static final int STYLE_GRID_FITWORD = 3;

    /**
     * Grid of equal cells whose column count comes from mColumns or, when that is 0, from
     * calculatePageColumns.
     */
    public static final int STYLE_GRID_FITWIDTH = 4;

    private static final int MAX_AUTO_COLUMNS = 4;

    /**
     * Marker added where getLimitedCandidateForDrawing cuts a candidate. Its measured width is
     * kept in mSuspensionPointsWidth.
     */
    private static final String SUSPENSION_POINTS = "...";

    private static final String TAG = "CandidateView";

    /**
     * Alpha for an arrow button that can page. The disabled value below dims the button without
     * hiding it.
     */
    private static int ARROW_ALPHA_ENABLED = 255;

    private static int ARROW_ALPHA_DISABLED = 64;

    private static final boolean DEBUG = false;

    /**
     * Read from the candidateViewStyle XML attribute in the constructor, falling back to the
     * fit-width line style.
     */
    private int mStyle = STYLE_LINE_FITWIDTH;

    /**
     * Measured size minus padding. Page calculation refuses to run while either value is 0 or
     * less.
     */
    private int mContentWidth, mContentHeight;

    private Drawable mBackgroundCandidate;

    private Paint mCandidatesPaint;

    private Paint mFootnotePaint;

    /**
     * Lower bound on an item's measured width before margins are added. It is replaced by the
     * candidate text size whenever the view is resized.
     */
    private float mMinItemWidth = 24;

    /**
     * Screen position at which the preview popup is shown, rebuilt on each showCandidatePreview
     * call.
     */
    private int[] mHintPositionToInputView = new int[2];

    /**
     * Index into mCandsInfo.mPageStart. In the line styles each row has its own index, so a
     * visible page spans mRows entries.
     */
    private int mPageNo;

    /**
     * Offset of the focused candidate from the start of page mPageNo, not a global index.
     */
    private int mActiveCandInPage;

    private int mSpacingHorizontal;

    private int mSpacingVertical;

    /**
     * Cell rectangles in view coordinates, written while drawing and read by mapToItemInPage and
     * showCandidatePreview. Element i belongs to the i-th candidate drawn on the visible page.
     */
    private Vector<RectF> mCandRects;

    /**
     * Set when the page layout could not be settled yet, so the arrow state is refreshed on the
     * next draw instead of now.
     */
    private boolean mUpdateArrowStatusWhenDraw = false;

    private ArrowUpdater mArrowUpdater;

    /**
     * Last global index reported through onCandidateFocused, so the same candidate is not reported
     * twice in a row.
     */
    private int mPrevActiveCand = -1;

    /**
     * True when the off-screen buffer must be redrawn before the next frame. invalidateAll sets
     * it, and only a drawBuffer that completes clears it.
     */
    private boolean mDrawPending;

    private boolean mShowFootnote;

    /**
     * Width reserved in front of each candidate for its number. It is 0 while footnotes are
     * hidden, so item widths shrink accordingly.
     */
    private float mFootnoteSize;

    private GestureDetector mGestureDetector;

    private CandidatesInfo mCandsInfo;

    private CandidateViewListener mCvListener;

    /**
     * Set by a long press that the listener accepted, so the following ACTION_UP does not also
     * count as a tap.
     */
    private boolean mLongPress;

    private boolean mEnableActiveHighlight = true;

    private boolean mEnablePressedHighlight = false;

    /**
     * Page whose layout was last confirmed, or -1 when none is. drawBuffer draws nothing while it
     * is -1.
     */
    private int mPageNoCalculated = -1;

    private float mCandidateMargin;

    /**
     * Extra space added to each side margin in fit-width rows. Line drawing loads it per row from
     * mCandMargin.
     */
    private float mCandidateMarginExtra;

    private Layout.Alignment mTextAlignment;

    /**
     * Area of the buffer to clear and redraw. invalidateAll grows it, and a completed drawBuffer
     * empties it.
     */
    private Rect mDirtyRect = new Rect();

    private Canvas mBufferCanvas = new Canvas();

    /**
     * Fixed grid column count from setRowColumns. The value 0 lets drawCandidatesGrid and
     * calculatePageGridFitWidth pick a count per page.
     */
    private int mColumns = 0;

    private int mRows;

    /**
     * Upper bound for automatic column counts, and the number of cells in a fit-word grid row.
     */
    private int mMaxColumns = 4;

    /**
     * How many page entries pageForward and pageBackward step over. For the line styles it is set
     * to mRows.
     */
    private int mPageLines;

    private PopupPreview mPopupPreview;

    /**
     * Posts showPagePressed for the cell under the finger. It is started on ACTION_DOWN and moved
     * on ACTION_MOVE.
     */
    private PressTimer mTimer = new PressTimer();

    private Paint.FontMetricsInt mFmiCandidates, mFmiFootnote;

    private float mSuspensionPointsWidth;

    /**
     * Theme height, raised to the candidate font's full line height if that is taller.
     */
    private int mDefaultHeight;

    private FlipperAnimation mFlipper;

    private int[] mLocationTmp = new int[2];

    private int mNormalCandidateColor;

    /**
     * Drawn after any candidate that isContactWord marks, using the footnote paint.
     */
    private String mContactSign;

    private float mContactSignSize;

    /**
     * Gate for isContactWord. While it is false no candidate queries the engine and no sign width
     * is reserved.
     */
    private boolean mDrawContactSign;

    private IMEInterface mSuggest;

    private ImageButton mLeftArrowBtn;

    private ImageButton mRightArrowBtn;

    /**
     * Keeps the arrow buttons for enableArrow and showArrow, and routes their touches to onTouch,
     * where ACTION_DOWN pages backward or forward.
     */
    public void initialize(ImageButton left, ImageButton right) {
        mLeftArrowBtn = left;
        mRightArrowBtn = right;
        mLeftArrowBtn.setOnTouchListener(this);
        mRightArrowBtn.setOnTouchListener(this);
    }

    /**
     * Drops drawing resources. Afterwards drawBuffer finds no buffer canvas and onDraw finds no
     * flipper, so the view draws nothing further.
     */
    public void recycle() {
        mBackgroundCandidate = null;
        setBackgroundDrawable(null);
        mBufferCanvas = null;
        if (mFlipper != null) {
            mFlipper.reset();
            mFlipper = null;
        }
        mPopupPreview.recycle();
    }

    public void setSuggest(IMEInterface suggest) {
        mSuggest = suggest;
    }

    /**
     * Row count starts at 1. Margins and minimum width scale with Environment.FRACTION_BASE, and
     * the minimum width is later replaced by the text size in onSizeChanged. Footnotes start
     * hidden, so no number width is reserved.
     */
    public CandidateView(Context context, AttributeSet attrs) {
        super(context, attrs);

        Resources r = context.getResources();

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.CandidateView, 0, 0);
        mStyle = a.getInteger(R.styleable.CandidateView_candidateViewStyle, STYLE_LINE_FITWIDTH);

        mNormalCandidateColor = r.getColor(R.color.candidate_color);

        mCandidatesPaint = new Paint();
        mCandidatesPaint.setAntiAlias(true);

        mFootnotePaint = new Paint();
        mFootnotePaint.setAntiAlias(true);
        mFootnotePaint.setColor(r.getColor(R.color.footnote_color));
        setFootnoteShown(false);

        mCandRects = new Vector<RectF>();

        mCandidateMargin = Environment.FRACTION_BASE * 0.01875f;
        mMinItemWidth = Environment.FRACTION_BASE * 0.075f;

        mTextAlignment = Layout.Alignment.ALIGN_CENTER;

        mRows = 1;
        mPageLines = 1;
        // mPageLines is copied from mRows only here. setRowColumns changes mRows later without
        // touching it.
        if (mStyle == STYLE_LINE_FITWORD || mStyle == STYLE_LINE_FITWIDTH) {
            mPageLines = mRows;
        }

        mGestureDetector = new GestureDetector(context, new OnGestureListener(
                true));
        mPopupPreview = new PopupPreview(context, this, MeasureSpec.UNSPECIFIED);
        mFlipper = new FlipperAnimation(context);

        mContactSign = "TEL";
        mContactSignSize = Environment.FRACTION_BASE * 0.06875f;
        mDrawContactSign = false;

    }

    /**
     * Recomputes the content area. If candidates are shown, it discards all page bounds and lays
     * out the current page again, because row and cell widths depend on the width. Resetting
     * mPageNoCalculated keeps calculatePage from returning early on the cached page.
     */
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if ((oldw != w) || (oldh != h)) {
            if (w > 0 && h > 0 && mFlipper != null) {
                mFlipper.setSize(w, h);
                mContentWidth = getMeasuredWidth() - getPaddingLeft()
                        - getPaddingRight();
                mContentHeight = getMeasuredHeight() - getPaddingTop()
                        - getPaddingBottom();

                // Keeps even a one-character candidate at least as wide as the current text size.
                mMinItemWidth = mCandidatesPaint.getTextSize();

                if (mCandsInfo != null && !mCandsInfo.isCandidatesListEmpty()) {
                    mPageNoCalculated = -1;
                    mCandsInfo.resetPages();
                    calculatePage(mPageNo);
                    mUpdateArrowStatusWhenDraw = true;
                    invalidateAll();
                    if (mArrowUpdater != null) {
                        mArrowUpdater.updateArrowStatus();
                    }
                }
            }
        }
    }

    public void setIfDrawContactSign(boolean drawContactSign) {
        mDrawContactSign = drawContactSign;
    }

    public boolean willDrawContactSign() {
        return mDrawContactSign;
    }

    /**
     * Reserves footnote width only while footnotes are shown. setTheme later recomputes the size
     * with the same rule.
     */
    public void setFootnoteShown(boolean shown) {
        mShowFootnote = shown;
        mFootnoteSize = shown ? mFootnotePaint.getTextSize() : 0;
    }

    public void setArrowUpdater(ArrowUpdater arrowUpdater) {
        mArrowUpdater = arrowUpdater;
    }

    /** Told where the grid (id 1) and tab (id 2) cells are drawn, and that the float window shows. */
    public interface FocusPositionUpdater {
        void onCandidateViewHasDrawn(Vector<RectF> keys, int id);

        void onFloatWindowShown();
    }

    private FocusPositionUpdater mFocusPositionUpdater;

    public void setFocusPositionUpdater(FocusPositionUpdater updater) {
        mFocusPositionUpdater = updater;
    }

    public void setCandidateViewListener(CandidateViewListener listener) {
        mCvListener = listener;
    }

    public int getDefaultHeight() {
        return mDefaultHeight;
    }

    /**
     * Applies a theme's spacing, padding, fonts and background, then requests a new layout. In
     * portrait (width not greater than height) the text size is cut to four fifths with integer
     * division: size 30 with offset 0 gives 30 in landscape and 24 in portrait. The footnote font
     * is 0.4 of that size, and the contact sign width equals it.
     */
    public void setTheme(CandidatesTheme theme) {
        if (theme != null) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int mDisplayWidth = dm.widthPixels;
            int mDisplayHeight = dm.heightPixels;

            mSpacingHorizontal = theme.getHorizontalSpacing();

            Rect paddings = theme.getPaddings();
            setPadding(paddings.left, paddings.top, paddings.right,
                    paddings.bottom);

            KeyPool.TextStyle ts = theme.getTextStyle();
            int textSize = 0;
            if (mDisplayWidth > mDisplayHeight) {
                textSize = ts.size + theme.getTextSizeOffset();
            } else {
                textSize = (ts.size + theme.getTextSizeOffset()) * 4 / 5;
            }
            mCandidatesPaint.setTextSize(textSize);
            mCandidatesPaint.setTypeface(ts.typeface);

            mFmiCandidates = mCandidatesPaint.getFontMetricsInt();

            mSuspensionPointsWidth = mCandidatesPaint.measureText(
                    SUSPENSION_POINTS, 0, SUSPENSION_POINTS.length());

            float footnoteSize = textSize * 0.4f;
            mFootnotePaint.setTextSize(footnoteSize);
            mFmiFootnote = mFootnotePaint.getFontMetricsInt();

            mContactSignSize = textSize;
            mFootnoteSize = mShowFootnote ? footnoteSize : 0;

            mNormalCandidateColor = ts.color;

            mDefaultHeight = theme.getTotalHeight();

            mContentWidth = getMeasuredWidth() - getPaddingLeft()
                    - getPaddingRight();
            mContentHeight = getMeasuredHeight() - getPaddingTop()
                    - getPaddingBottom();

            setBackgroundDrawable(null);
            mBackgroundCandidate = theme.getCandidateBackground();

            mPopupPreview.setTheme(theme);

            // The default height is never shorter than the font's top-to-bottom extent.
            int realHeight = mFmiCandidates.bottom - mFmiCandidates.top;
            if (realHeight > mDefaultHeight) {
                mDefaultHeight = realHeight;
            }

            invalidate();
            requestLayout();
        }
    }

    public void setTextAlignment(Layout.Alignment align) {
        if (mTextAlignment != align) {
            mTextAlignment = align;
            invalidateAll();
        }
    }

    /**
     * Ignores null. A new list invalidates the confirmed page and cancels any press highlight
     * still pending from the old list.
     */
    private void setCandidatesInfo(CandidatesInfo decInfo) {
        if (decInfo != null) {
            mCandsInfo = decInfo;
            mPageNoCalculated = -1;
            mTimer.removeTimer();
        }
    }

    public int getFirstCandidatePosGlobal() {
        return mCandsInfo != null ? mCandsInfo.getCurrentPageStart(mPageNo) : 0;
    }

    /**
     * The last global index of the current page is one less than the next page's start, so starts
     * 0, 6, 12 with mPageNo 1 give 11. Returns 0 while that next start has not been computed.
     */
    public int getLastCandidatePosGlobal() {
        return (mCandsInfo != null && (mPageNo + 1 < mCandsInfo.mPageStart
                .size())) ? mCandsInfo.getCurrentPageStart(mPageNo + 1) - 1
                : 0;
    }

    public int getCandidateSizeInPage() {
        return mCandsInfo != null ? mCandsInfo.getCurrentPageSize(mPageNo) : 0;
    }

    public int getActiveCandidatePosInPage() {
        return mActiveCandInPage;
    }

    /**
     * Adds the offset to the page start. Returns 0 if that page start is not known yet.
     */
    public int getActiveCandidatePosGlobal() {
        return mCandsInfo != null ? mPageNo >= mCandsInfo.mPageStart.size() ? 0
                : mCandsInfo.mPageStart.get(mPageNo) + mActiveCandInPage : 0;
    }

    /**
     * Sets focus and highlight mode, tries to lay out the page and redraws. If layout is not
     * possible yet, because calculatePage returned false, the arrows are refreshed again on the
     * next draw.
     */
    private void showPage(final int pageNo, final int activeCandInPage,
            final boolean enableActiveHighlight) {
        if (mCandsInfo != null) {
            mActiveCandInPage = activeCandInPage;
            mEnablePressedHighlight = false;
            mEnableActiveHighlight = enableActiveHighlight;

            mUpdateArrowStatusWhenDraw = calculatePage(pageNo) ? false : true;
            mPageNo = pageNo;
            invalidateAll();
            if (mArrowUpdater != null) {
                mArrowUpdater.updateArrowStatus();
            }
        }
    }

    /**
     * Runs from PressTimer. It draws the cell in pressed state and reports focus. It opens a
     * preview, which uses the cell's rectangle from mCandRects, only when calculatePage confirms
     * the page.
     */
    private void showPagePressed(final int activeCandInPage) {

        mEnablePressedHighlight = true;
        mActiveCandInPage = activeCandInPage;
        invalidateAll();

        mEnableActiveHighlight = true;
        onCandidateFocused();

        if (!calculatePage(mPageNo)) {
            mUpdateArrowStatusWhenDraw = true;
        } else {
            mUpdateArrowStatusWhenDraw = false;
            showCandidatePreview(activeCandInPage);
        }
    }

    /**
     * Reports a focus change to the listener only when active highlighting is on and the global
     * index differs from the last one reported.
     */
    private void onCandidateFocused() {
        if (mEnableActiveHighlight) {
            int index = getActiveCandidatePosGlobal();
            if (mPrevActiveCand != index) {
                if (mCvListener != null)
                    mCvListener.onCandidateFocused(index, mCandsInfo
                            .getCandidate(index));
                mPrevActiveCand = index;
            }
        }
    }

    /**
     * Moves focus one cell right within the page. At the last cell, or while the page is not
     * ready, it turns to the next page with the animation, which puts focus on that page's first
     * candidate.
     */
    public boolean activeCursorForward() {
        if (mCandsInfo.pageReady(mPageNo)
                && (mActiveCandInPage + 1 < mCandsInfo.getPageSize(mPageNo))) {
            showPage(mPageNo, mActiveCandInPage + 1, true);
            return true;
        } else {
            return pageForward(true, true);
        }
    }

    /**
     * Moves focus one cell left. At the first cell it turns back with the animation, which puts
     * focus on the previous page's last candidate.
     */
    public boolean activeCursorBackward() {
        if (mCandsInfo.pageReady(mPageNo) && mActiveCandInPage > 0) {
            showPage(mPageNo, mActiveCandInPage - 1, true);
            return true;
        } else {
            return pageBackward(true, true);
        }
    }

    /**
     * Refreshes the arrows from the state before the move, then goes to page 0. pageGoto returns
     * true at once when the view is already there.
     */
    public final boolean pageFirst(boolean animLeftRight,
            boolean enableActiveHighlight, boolean forward) {
        updateArrowStatus();
        return pageGoto(animLeftRight, enableActiveHighlight, forward, 0);
    }

    /**
     * Lays out every page by asking calculatePageGoto for the last candidate counted from page 0,
     * so mPageStart holds all bounds. The last entry is the end bound, so the last page is size
     * minus 2: starts 0, 6, 12, 15 give page 2.
     */
    public final boolean pageEnd(boolean animLeftRight,
            boolean enableActiveHighlight, boolean forward) {
        updateArrowStatus();
        calculatePageGoto(0, mCandsInfo.mCandidatesList.size() - 1);
        int toPage = mCandsInfo.mPageStart.size() - 2;
        return pageGoto(animLeftRight, enableActiveHighlight, forward, toPage);
    }

    /**
     * Steps back mPageLines entries, so in a multi-row line layout a whole screen of rows moves at
     * once.
     */
    public final boolean pageBackward(boolean animLeftRight,
            boolean enableActiveHighlight) {
        updateArrowStatus();
        return pageGoto(animLeftRight, enableActiveHighlight, false, mPageNo
                - mPageLines);
    }

    public final boolean pageForward(boolean animLeftRight,
            boolean enableActiveHighlight) {
        updateArrowStatus();
        return pageGoto(animLeftRight, enableActiveHighlight, true, mPageNo
                + mPageLines);
    }

    /**
     * Fails when there are no candidates or preparePage refuses the target, and returns true
     * without work for the current page. With the left-right animation, focus goes to the first
     * cell when moving forward and the last cell when moving back; otherwise the old offset is
     * kept.
     */
    private boolean pageGoto(boolean animLeftRight,
            boolean enableActiveHighlight, boolean forward, int pageNo) {
        if (mCandsInfo == null) {
            return false;
        }

        if (pageNo == mPageNo) {
            return true;
        }

        if (!mCandsInfo.preparePage(pageNo, true)) {
            return false;
        }

        int activeCandInPage = mActiveCandInPage;
        if (animLeftRight) {
            if (forward) {
                activeCandInPage = 0;
            } else {
                // Last offset on the target page: with starts 10 and 18 it is 18 - 10 - 1 = 7.
                activeCandInPage = mCandsInfo.mPageStart.elementAt(pageNo + 1)
                        - mCandsInfo.mPageStart.elementAt(pageNo) - 1;
            }
        }
        showPage(pageNo, activeCandInPage, enableActiveHighlight);

        // The flipper animation is loaded only after showPage has switched to the new page and
        // marked the buffer for redraw.
        mFlipper.loadAnimation(animLeftRight, forward, this);
        mFlipper.startAnimation();

        return true;
    }

    public boolean pageForwardable() {
        return mCandsInfo != null ? mCandsInfo.pageForwardable(mPageNo) : false;
    }

    public boolean pageBackwardable() {
        return mCandsInfo != null ? mCandsInfo.pageBackwardable(mPageNo)
                : false;
    }

    /**
     * Shows a new list from its first page with focus on the first cell, keeping the current
     * highlight mode.
     */
    public void showCandidates(CandidatesInfo decInfo) {
        showCandidates(decInfo, 0, mEnableActiveHighlight);
    }

    public void showCandidates(CandidatesInfo decInfo,
            boolean enableActiveHighlight) {
        showCandidates(decInfo, 0, enableActiveHighlight);
    }

    /**
     * For an empty list the arrows are hidden, not merely disabled. A running page animation is
     * stopped first. With highlighting, mPrevActiveCand is preset to 0, so focusing the first
     * candidate sends no focus callback; without highlighting, -1 leaves that callback open.
     */
    public void showCandidates(CandidatesInfo decInfo, int activeCandInPage,
            boolean enableActiveHighlight) {
        if (decInfo != null) {
            setCandidatesInfo(decInfo);
            if(decInfo.isCandidatesListEmpty()){
                showArrow(mLeftArrowBtn, false);
                showArrow(mRightArrowBtn, false);
            }
            else{
                showArrow(mLeftArrowBtn, true);
                showArrow(mRightArrowBtn, true);
            }
            
            mFlipper.stopAnimation();
            mPrevActiveCand = enableActiveHighlight ? 0 : -1;
            showPage(0, activeCandInPage, enableActiveHighlight);  
            
            invalidateAll();
        }
    }

    /**
     * Used by calculatePageColumns and the fit-word grid. Page bounds already stored in mPageStart
     * are not recomputed.
     */
    public void setMaxColumns(int columns) {
        mMaxColumns = columns;
    }

    /**
     * A column count of 0 means automatic. Existing page bounds and mPageLines are not recomputed
     * here.
     */
    public void setRowColumns(int lines, int columns) {
        mRows = lines;
        mColumns = columns;
    }

    /**
     * Width a candidate needs: text width plus footnote width plus contact sign width, raised to
     * mMinItemWidth, plus a margin on both sides. Text 40, footnote 0, no sign, minimum 24 and
     * margin 6 give 52. A negative index skips the contact check.
     */
    private float getItemWidth(CharSequence cand, int index) {
        float contactSignSize = 0;
        if (index >= 0) {
            contactSignSize = isContactWord(index) ? mContactSignSize : 0;
        }
        float itemWidth = mCandidatesPaint.measureText(cand, 0, cand.length())
                + mFootnoteSize + contactSignSize;
        itemWidth = itemWidth < mMinItemWidth ? mMinItemWidth : itemWidth;
        itemWidth += mCandidateMargin * 2.0f;
        return itemWidth;
    }

    /**
     * Used where no global index is at hand, so no contact sign width is counted.
     */
    private float getItemWidth(CharSequence cand) {
        return getItemWidth(cand, -1);
    }

    /**
     * Returns false whenever contact signs are off, which also skips the engine query.
     */
    private boolean isContactWord(int globalIndex) {
        if (!willDrawContactSign()) {
            return false;
        }

        CharSequence cand = mCandsInfo.getCandidate(globalIndex);
        // Only candidates longer than one char are checked. The engine is asked with the index
        // relative to the global offset.
        return cand != null && cand.length() > 1 ? IMEInterface
                .getInstance(getContext()).getCandidateInfo(
                        globalIndex - mCandsInfo.getGlobalOffset(), 1) == IMEInterface.IME_CAND_DICT_TYPE_CONTACTS
                : false;
    }

    /**
     * Turns a page number plus a candidate offset counted from that page into the page that
     * actually holds the offset, laying pages out as it walks. An out-of-range offset is reset to
     * 0, and a page number past the known bounds is clamped to the last entry. With starts 0, 6,
     * 12, 18 and one line per page, page 0 with offset 8 becomes page 1 with offset 2.
     */
    private int calculatePageGoto(int pageNo, int candIndex) {
        int perPages = mPageLines;
        if (pageNo >= mCandsInfo.mPageStart.size()) {
            pageNo = mCandsInfo.mPageStart.size() - 1;
        }

        if (candIndex > (mCandsInfo.getCandidateSize() - 1 - mCandsInfo.mPageStart
                .elementAt(pageNo))) {
            candIndex = 0;
        }

        // Each pass needs the current page laid out. If that fails, the confirmed page is cleared
        // and the offset is returned unchanged, which tells drawBuffer to skip drawing.
        while (true) {
            boolean ret = calculatePage(pageNo);
            if (!ret) {
                mPageNoCalculated = -1;
                return candIndex;
            }
            int fromPage = pageNo;
            int toPage = fromPage + perPages;
            // Near the end of the list the step shrinks to the pages that exist. Reaching the
            // final bound returns without confirming a page.
            if (toPage >= mCandsInfo.mPageStart.size()) {
                toPage = mCandsInfo.mPageStart.size() - 1;
                perPages = toPage - fromPage;
                if (toPage == fromPage) {
                    return candIndex;
                }
            }
            int pSize = mCandsInfo.mPageStart.elementAt(toPage)
                    - mCandsInfo.mPageStart.elementAt(fromPage);
            if (candIndex < pSize) {
                break;
            } else {
                candIndex -= pSize;
                pageNo += perPages;
            }
        }

        // The arrows are refreshed on the next draw only when the landing page differs from the
        // last confirmed one.
        mUpdateArrowStatusWhenDraw = (mPageNoCalculated != pageNo) ? true
                : false;
        mPageNoCalculated = pageNo;

        onCandidateFocused();
        return candIndex;
    }

    /**
     * Returns true at once for the confirmed page and false while the content area is empty.
     * Otherwise it dispatches on mStyle. The style methods append bounds to mPageStart from the
     * last known page up to pageNo and always report success.
     */
    private boolean calculatePage(int pageNo) {
        boolean ret = false;
        if (pageNo == mPageNoCalculated) {
            ret = true;
        } else if (mContentWidth <= 0 || mContentHeight <= 0) {
        } else {
            // The row count is kept at 1 or more before any layout uses it.
            if (mRows <= 0) {
                mRows = 1;
            }

            switch (mStyle) {
            case STYLE_GRID_FIXWIDTH:
            default:
                ret = true;
                break;
            case STYLE_LINE_FITWORD:
                ret = calculatePageLineFitWord(pageNo);
                break;
            case STYLE_LINE_FITWIDTH:
                ret = calculatePageLineFitWidth(pageNo);
                break;
            case STYLE_GRID_FITWORD:
                ret = calculatePageGridFitWord(pageNo);
                break;
            case STYLE_GRID_FITWIDTH:
                ret = calculatePageGridFitWidth(pageNo);
                break;
            }
        }
        return ret;
    }

    /**
     * Finds how many equal columns, from 2 up to mMaxColumns, still fit every candidate of a page
     * starting at pStart. Each count checks the candidates that count would place (mRows per
     * column) against that count's cell width. It returns the last count that fit, 1 if even 2
     * columns fail, and mMaxColumns if every count fits.
     */
    private int calculatePageColumns(int pStart) {
        int candSize = mCandsInfo.getCandidateSize();
        boolean isEnd = false;
        int columns = 2;
        int pEnd = pStart + mRows * columns;
        for (; columns <= mMaxColumns; columns++) {
            // Integer division applies here: width 300, spacing 10 and 3 columns give (300 - 20) /
            // 3 = 93.
            float cellWidth = (mContentWidth - (columns - 1)
                    * mSpacingHorizontal)
                    / columns;

            // Near the end of the list the range is clamped. pEnd then stops growing, but later
            // column counts are still checked against their narrower cells.
            if (pEnd >= candSize) {
                pEnd = candSize;
                isEnd = true;
            }

            for (int i = pStart; i < pEnd; i++) {
                if (getItemWidth(mCandsInfo.getCandidate(i), i) > cellWidth) {
                    return columns - 1;
                }
            }

            if (!isEnd) {
                pEnd += mRows;
            }
        }
        return columns - 1;
    }

    /**
     * Each new page holds columns times mRows candidates, cut at the end of the list. With 2 rows,
     * 4 columns, start 16 and 21 candidates, the next bound is 21.
     */
    private boolean calculatePageGridFitWidth(int pageNo) {
        if (mCandsInfo.mPageStart.size() <= pageNo + 1) {
            int fromPage = mCandsInfo.mPageStart.size() - 1;
            int candSize = mCandsInfo.getCandidateSize();
            for (int p = fromPage; p <= pageNo; p++) {
                int pStart = mCandsInfo.mPageStart.get(p);

                int columns = 2;
                int pSize;
                if (mColumns > 0) {
                    columns = mColumns;
                } else {
                    columns = calculatePageColumns(pStart);
                }
                pSize = columns * mRows;

                if (pStart + pSize > candSize) {
                    pSize = candSize - pStart;
                }
                mCandsInfo.mPageStart.add(pStart + pSize);
            }

            // Grid cells get no extra margin.
            mCandidateMarginExtra = 0;
            mPageNoCalculated = pageNo;
        }
        return true;
    }

    /**
     * Smallest number of adjacent cells whose combined width, without spacing, holds the
     * candidate, capped at mMaxColumns. With 70-pixel cells, a 150-pixel item needs 3, since 70
     * and 140 are too small.
     */
    private int getCandCells(CharSequence cand, float cellWidth) {
        int c = 1;
        float width = cellWidth;
        for (; c <= mMaxColumns; c++, width += cellWidth) {
            if (getItemWidth(cand) <= width) {
                break;
            }
        }
        if (c > mMaxColumns) {
            c = mMaxColumns;
        }
        return c;
    }

    /**
     * Fills up to mRows rows per page. Each row takes candidates while their cell spans still fit
     * into the cells left out of mMaxColumns. A candidate that does not fit starts the next row,
     * or the next page after the last row. Cell width always assumes mMaxColumns columns, and
     * mColumns is set to that count for drawing.
     */
    private boolean calculatePageGridFitWord(int pageNo) {
        if (mCandsInfo.mPageStart.size() <= pageNo + 1) {
            int fromPage = mCandsInfo.mPageStart.size() - 1;
            int candSize = mCandsInfo.getCandidateSize();
            float cellWidth = (mContentWidth - (mMaxColumns - 1)
                    * mSpacingHorizontal)
                    / mMaxColumns;
            for (int p = fromPage; p <= pageNo; p++) {
                int pStart = mCandsInfo.mPageStart.get(p);
                int pSize = 0;

                for (int k = 0; k < mRows; k++) {
                    if (pStart + pSize >= candSize) {
                        break;
                    }

                    // pSize advances only after a candidate is taken. break skips the increment,
                    // so a rejected candidate is tried again on the next row.
                    for (int total = 0; total < mMaxColumns; pSize++) {
                        if (pStart + pSize >= candSize) {
                            break;
                        }

                        int c = getCandCells(mCandsInfo.getCandidate(pStart
                                + pSize), cellWidth);

                        if (c > mMaxColumns - total) {
                            break;
                        }
                        total += c;
                    }
                }

                mCandsInfo.mPageStart.add(pStart + pSize);
            }

            mColumns = mMaxColumns;
            mCandidateMarginExtra = 0;
            mPageNoCalculated = pageNo;
        }
        return true;
    }

    private boolean calculatePageLineFitWidth(int pageNo) {
        return calculatePageLine(pageNo, true);
    }

    private boolean calculatePageLineFitWord(int pageNo) {
        return calculatePageLine(pageNo, false);
    }

    /**
     * Row packing shared by both line styles. Each row is appended to mPageStart as its own entry,
     * which is why mPageLines equals mRows for these styles. A candidate joins a row while its
     * right end stays before the content edge, and the first candidate of a row is always taken,
     * even if too wide. xPos counts the spacing after every item.
     */
    private boolean calculatePageLine(int pageNo, boolean fitWidth) {
        int candSize = mCandsInfo.getCandidateSize();
        if (mCandsInfo.mPageStart.size() <= pageNo + 1) {
            int fromPage = mCandsInfo.mPageStart.size() - 1;
            for (int p = fromPage; p <= pageNo; p++) {
                int pStart = mCandsInfo.mPageStart.elementAt(p);
                int pSize = 0;
                float lastItemWidth = 0;
                float xPos = 0;
                for (int i = 0; i < mRows; i++) {
                    while (xPos < mContentWidth) {
                        if ((pStart + pSize) >= candSize) {
                            break;
                        }

                        int itemPos = pStart + pSize;
                        CharSequence itemStr = mCandsInfo
                                .getCandidate(itemPos);
                        float itemWidth = getItemWidth(itemStr, itemPos);

                        if (xPos + itemWidth < mContentWidth || pSize == 0) {
                            xPos += mSpacingHorizontal + itemWidth;
                            lastItemWidth = itemWidth;
                            pSize++;
                        } else {
                            break;
                        }
                    }
                    pStart += pSize;
                    mCandsInfo.mPageStart.add(pStart);
                    if (fitWidth) {
                        // Leftover width is split over both sides of every item: content 300, xPos
                        // 270 and 3 items give 5 extra per side.
                        float marginExtra = (mContentWidth - xPos) / pSize / 2.0f;
                        // When the leftover is wider than the row's last item, the extra is
                        // limited to the previous row's value, so a sparse row is not spread wider
                        // than the row before it. Otherwise a single-item row gets no extra.
                        if (mContentWidth - xPos > lastItemWidth) {
                            marginExtra = mCandidateMarginExtra <= marginExtra ? mCandidateMarginExtra
                                    : marginExtra;
                        } else {
                            marginExtra = pSize == 1 ? 0 : marginExtra;
                        }
                        mCandidateMarginExtra = marginExtra;

                        // Margins are appended in row order and read back by row index in
                        // drawCandidatesLines.
                        mCandsInfo.mCandMargin.add(mCandidateMarginExtra);
                    } else {
                        mCandidateMarginExtra = 0;
                    }
                    pSize = 0;
                    xPos = 0;
                }
            }
            mPageNoCalculated = pageNo;
        }

        return true;
    }

    /**
     * Marks the whole view dirty so the next onDraw rebuilds the buffer. A plain invalidate only
     * repaints the flipper's current frame.
     */
    public void invalidateAll() {
        mDirtyRect.union(0, 0, getWidth(), getHeight());
        mDrawPending = true;
        invalidate();
    }

    /**
     * Renders the buffer when a redraw is pending, then lets the flipper draw; while drawCanvas
     * returns true the view invalidates itself for another frame. Float-window listeners are told
     * on every frame, with the theme id minus 1 as the view id, so ids 2 and 3 become 1 and 2.
     */
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mFlipper != null) {
            if (mDrawPending) {
                drawBuffer(mFlipper.getBuffer(true));
            }

            if (mFlipper.drawCanvas(canvas)) {
                invalidate();
            }

            if (mArrowUpdater != null && mUpdateArrowStatusWhenDraw) {
                mArrowUpdater.updateArrowStatus();
                mUpdateArrowStatusWhenDraw = false;
            }
            // only the float window's grid and tab views (theme ids 2 and 3) get an updater
            if (mFocusPositionUpdater != null) {
                mFocusPositionUpdater.onFloatWindowShown();
                mFocusPositionUpdater.onCandidateViewHasDrawn(mCandRects, mCandidateId - 1);
            }
        }

    }

    /**
     * Clears the dirty part of the buffer bitmap, then confirms the page with calculatePageGoto,
     * which may move mPageNo and clamp the focused offset, and draws it by style. mDrawPending
     * stays true when nothing could be drawn, so the next onDraw tries again.
     */
    protected void drawBuffer(Bitmap buffer) {
        if (buffer != null && mBufferCanvas != null) {
            Canvas canvas = mBufferCanvas;
            canvas.setBitmap(buffer);

            // REPLACE drops any clip left on the reused canvas by an earlier draw.
            canvas.clipRect(mDirtyRect, Region.Op.REPLACE);
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            if (mCandsInfo == null || mCandsInfo.isCandidatesListEmpty()) {
                return;
            }

            mActiveCandInPage = calculatePageGoto(mPageNo, mActiveCandInPage);

            // page could not be calculated, nothing to draw
            if (mPageNoCalculated == -1) {
                return;
            }
            mPageNo = mPageNoCalculated;
            // Grid drawing uses no extra margin. Line drawing loads its own margin for each row.
            mCandidateMarginExtra = 0;
            switch (mStyle) {
            case STYLE_GRID_FIXWIDTH:
                break;
            case STYLE_LINE_FITWORD:
                drawCandidatesLines(canvas, mPageNo);
                break;
            case STYLE_LINE_FITWIDTH:
                drawCandidatesLines(canvas, mPageNo);
                break;
            case STYLE_GRID_FITWORD:
                drawCandidatesGridFitWord(canvas, mPageNo);
                break;
            case STYLE_GRID_FITWIDTH:
                drawCandidatesGridFitWidth(canvas, mPageNo);
                break;
            }

            if (mArrowUpdater != null && mUpdateArrowStatusWhenDraw) {
                mArrowUpdater.updateArrowStatus();
                mUpdateArrowStatusWhenDraw = false;
            }

            mDrawPending = false;
            mDirtyRect.setEmpty();
        }
    }

    private void drawCandidatesGridFitWidth(Canvas canvas, int pageNo) {
        drawCandidatesGrid(canvas, pageNo, false);
    }

    private void drawCandidatesGridFitWord(Canvas canvas, int pageNo) {
        drawCandidatesGrid(canvas, pageNo, true);
    }

    /**
     * Draws one grid page into the buffer and fills mCandRects. Rows are equal height. Columns
     * come from mColumns, or, when that is 0, from calculatePageColumns on the last page and from
     * the page size elsewhere: 7 candidates on 2 rows give (7 + 2 - 1) / 2 = 4 columns.
     */
    private void drawCandidatesGrid(Canvas canvas, int pageNo,
            boolean fitword) {
        if (pageNo + 1 < mCandsInfo.mPageStart.size()) {

            int pStart = mCandsInfo.mPageStart.elementAt(pageNo);
            int pSize = mCandsInfo.mPageStart.elementAt(pageNo + 1) - pStart;

            float candMargin = mCandidateMargin
                    + mCandidateMarginExtra;

            // Focus is clamped so a shorter page never points past its last cell.
            if (mActiveCandInPage > pSize - 1) {
                mActiveCandInPage = pSize - 1;
            }

            mCandRects.removeAllElements();

            int lines = mRows;
            int columns = mColumns;

            if (columns == 0) {
                if (pStart + pSize == mCandsInfo.getCandidateSize()) {
                    columns = calculatePageColumns(pStart);
                } else {
                    columns = (pSize + lines - 1) / lines;
                }
            }

            float cellHeight = (mContentHeight - (lines - 1) * mSpacingVertical)
                    / lines;
            float cellWidth = (mContentWidth - (columns - 1)
                    * mSpacingHorizontal)
                    / columns;

            // Baseline offset that centres the font's top-to-bottom box in the cell: cell 60, top
            // -30 and bottom 8 give (60 - 38) / 2 + 30 = 41. The footnote baseline is placed so
            // its top lines up with the candidate's top.
            float relativeY = ((cellHeight - (mFmiCandidates.bottom - mFmiCandidates.top)) / 2)
                    - mFmiCandidates.top;
            float relativeYFootnote = mFmiCandidates.top + relativeY
                    - mFmiFootnote.top;

            int totalRects = lines * columns;

            Drawable candbg = mBackgroundCandidate;

            mCandidatesPaint.setColor(mNormalCandidateColor);
            mFootnotePaint.setColor(mNormalCandidateColor);

            int index = 0;
            float yPos = getPaddingTop();
            for (int i = 0; i < lines; i++) {
                float xPos = getPaddingLeft();
                // In fit-word mode c is the span of the current candidate and j advances by it.
                // Cells past the candidate count keep the c of the previous cell.
                for (int j = 0, c = 1; j < columns; j += c) {
                    float itemTotalWidth = cellWidth;
                    if (fitword && index < pSize) {
                        CharSequence cand = mCandsInfo
                                .getCandidate(pStart + index);
                        c = getCandCells(cand, cellWidth);
                        if (c > mMaxColumns - j) {
                            break;
                        }
                        itemTotalWidth = cellWidth * c;
                    }

                    // The cell that ends a row takes all the width up to the content edge minus
                    // one spacing, instead of the computed cell width.
                    itemTotalWidth = (j + c == columns) ? mContentWidth
                            - mSpacingHorizontal - xPos : itemTotalWidth;

                    // Rectangles are reused across draws and are only created until lines times
                    // columns exist.
                    if (mCandRects.size() < totalRects)
                        mCandRects.add(new RectF());
                    mCandRects.elementAt(index).set(xPos, yPos,
                            xPos + itemTotalWidth, yPos + cellHeight);

                    if (candbg != null) {
                        candbg.setState(getCandBgState(index));
                        candbg.setBounds((int) xPos, (int) (yPos), (int) (xPos
                                + itemTotalWidth), (int) (yPos + cellHeight));
                        candbg.draw(canvas);
                    }

                    if (index < pSize) {
                        CharSequence cand = mCandsInfo
                                .getCandidate(pStart + index);

                        if (cand == null) {
                            continue;
                        }

                        float candidateWidth = mCandidatesPaint.measureText(
                                cand, 0, cand.length());
                        // Text wider than the cell minus both margins is shortened with an
                        // ellipsis and measured again.
                        float candMaxWidth = itemTotalWidth - candMargin * 2.0f;
                        if (candidateWidth > candMaxWidth) {
                            cand = getLimitedCandidateForDrawing(cand,
                                    candMaxWidth);
                            candidateWidth = mCandidatesPaint.measureText(cand,
                                    0, cand.length());
                        }

                        boolean isContactWord = isContactWord(pStart + index);
                        float contactSignSize = isContactWord ? mContactSignSize
                                : 0;

                        float drawX = 0;
                        // For ALIGN_NORMAL drawX stays 0, so the text starts right after the left
                        // margin.
                        switch (mTextAlignment) {
                        case ALIGN_OPPOSITE:
                            drawX = candMaxWidth - candidateWidth
                                    - contactSignSize;
                            break;
                        case ALIGN_CENTER:
                            drawX = (candMaxWidth - candidateWidth - contactSignSize) / 2.0f;
                            break;
                        }

                        drawX += candMargin + xPos;
                        canvas.drawText(cand, 0, cand.length(), drawX, yPos
                                + relativeY, mCandidatesPaint);

                        if (isContactWord) {
                            mFootnotePaint.setTextAlign(Paint.Align.RIGHT);
                            // With right alignment, the sign's right edge sits at the end of the
                            // text plus the reserved sign width.
                            canvas.drawText(mContactSign, drawX + candidateWidth
                                    + contactSignSize, yPos
                                    + relativeYFootnote, mFootnotePaint);
                            mFootnotePaint.setTextAlign(Paint.Align.LEFT);
                        }
                    }
                    xPos += mSpacingHorizontal + itemTotalWidth;
                    index++;
                }
                yPos += mSpacingVertical + cellHeight;
            }
        }
    }

    /**
     * Draws mRows row entries starting at fromPage, each row with its stored margin, and fills
     * mCandRects in order, so index counts across rows. Items narrower than mMinItemWidth are
     * centred in that width. Items running past the content edge are cut with an ellipsis.
     */
    private void drawCandidatesLines(Canvas canvas, int fromPage) {
        int toPage = fromPage + mRows;

        // Only rows already computed are drawn; a row without a stored margin draws with none.
        if (toPage > mCandsInfo.mPageStart.size() - 1) {
            toPage = mCandsInfo.mPageStart.size() - 1;
        }

        int totalSize = mCandsInfo.mPageStart.get(toPage) - mCandsInfo.mPageStart.get(fromPage);
        if (mActiveCandInPage > totalSize - 1) {
            mActiveCandInPage = totalSize - 1;
        }

        mCandRects.removeAllElements();

        int lines = mRows;
        float cellHeight = (mContentHeight - (lines - 1) * mSpacingVertical)
                / lines;

        float relativeY = ((cellHeight - (mFmiCandidates.bottom - mFmiCandidates.top)) / 2)
                - mFmiCandidates.top;
        float relativeYFootnote = mFmiCandidates.top + relativeY
                - mFmiFootnote.top;

        float yPos = getPaddingTop();

        Drawable candbg = mBackgroundCandidate;

        mCandidatesPaint.setColor(mNormalCandidateColor);
        mFootnotePaint.setColor(mNormalCandidateColor);

        int index = 0;
        for (int i = fromPage; i < toPage; i++) {
            mCandidateMarginExtra = i < mCandsInfo.mCandMargin.size() ? mCandsInfo.mCandMargin
                    .get(i)
                    : 0;
            float candMargin = mCandidateMargin + mCandidateMarginExtra;

            int pStart = mCandsInfo.mPageStart.get(i);
            int pSize = mCandsInfo.mPageStart.get(i + 1) - pStart;
            float xPos = getPaddingLeft();
            for (int j = 0; j < pSize; j++) {
                CharSequence cand = mCandsInfo.getCandidate(pStart + j);

                boolean isContactWord = isContactWord(pStart + j);
                float contactSignSize = isContactWord ? mContactSignSize : 0;

                float itemWidth = cand != null ? mCandidatesPaint.measureText(
                        cand, 0, cand.length())
                        + mFootnoteSize + contactSignSize : 0;
                float centerOffsetX = 0;
                if (itemWidth < mMinItemWidth) {
                    // Centering offset example: minimum 24 and text 16, with no footnote or sign,
                    // give 4 on the left.
                    centerOffsetX = (mMinItemWidth - mFootnoteSize
                            - contactSignSize - itemWidth) / 2.0f;
                    itemWidth = mMinItemWidth;
                }

                float drawX = xPos + candMargin;
                // Fit is checked against the space from the text start to the content edge. An
                // overflowing item is shortened, and its width is set to what remains after one
                // more margin.
                if (itemWidth > (int) (mContentWidth - drawX - centerOffsetX)) {
                    cand = getLimitedCandidateForDrawing(cand, mContentWidth
                            - drawX - centerOffsetX);
                    itemWidth = (int) (mContentWidth - drawX - centerOffsetX - candMargin);
                }
                float itemTotalWidth = itemWidth + candMargin * 2.0f;
                if (mCandRects.size() < totalSize) {
                    mCandRects.add(new RectF());
                }
                mCandRects.elementAt(index).set(xPos, yPos, xPos + itemTotalWidth,
                        yPos + cellHeight);

                if (candbg != null) {
                    candbg.setState(getCandBgState(index));
                    candbg.setBounds((int) xPos, (int) (yPos), (int) (xPos
                            + itemTotalWidth), (int) (yPos + cellHeight));
                    candbg.draw(canvas);
                }

                // (index + 1) % 10 numbers the first nine items 1 to 9 and the tenth 0. Later
                // items get no number.
                if (mShowFootnote && index >= 0 && index <= 9) {
                    String footnote = Integer.toString((index + 1) % 10);
                    canvas.drawText(footnote, drawX, yPos
                            + relativeYFootnote, mFootnotePaint);
                }
                if (cand != null) {
                    canvas.drawText(cand, 0, cand.length(), drawX + mFootnoteSize + centerOffsetX, yPos
                            + relativeY, mCandidatesPaint);
                }

                if (isContactWord) {
                    mFootnotePaint.setTextAlign(Paint.Align.RIGHT);
                    canvas.drawText(mContactSign, drawX + itemWidth,
                            yPos + relativeYFootnote, mFootnotePaint);
                    mFootnotePaint.setTextAlign(Paint.Align.LEFT);
                }

                xPos += itemTotalWidth;
                index++;
            }

            yPos += mSpacingVertical + cellHeight;
        }
    }

    /**
     * Only the focused cell changes state. Pressed takes priority over focused, and with neither
     * highlight on the cell stays normal.
     */
    private int[] getCandBgState(int index) {
        int[] state = ThemeUtils.KeyState.KEY_STATE_NORMAL;
        if (mActiveCandInPage == index) {
            if (mEnablePressedHighlight) {
                state = ThemeUtils.KeyState.KEY_STATE_PRESSED;
            } else if (mEnableActiveHighlight) {
                state = ThemeUtils.KeyState.KEY_STATE_FOCUSED;
            }
        }

        return state;
    }

    /**
     * Drops one character per step until the kept part plus the ellipsis fits, or until one
     * character is left. Text starting with a letter or digit keeps its tail behind a leading
     * ellipsis; other text keeps its head with a trailing one. For "abcdef" this could give
     * "...def". Text of one character is returned unchanged.
     */
    private CharSequence getLimitedCandidateForDrawing(
            CharSequence rawCandidate, float widthToDraw) {
        int len = rawCandidate.length(), subLen = len;
        if (subLen > 1) {
            boolean bFromHead = Character
                    .isLetterOrDigit(rawCandidate.charAt(0));
            do {
                subLen--;
                if (bFromHead) {
                    float width = mCandidatesPaint.measureText(rawCandidate, len
                            - subLen, len);
                    if (width + mSuspensionPointsWidth <= widthToDraw
                            || 1 >= subLen) {
                        return SUSPENSION_POINTS
                                + rawCandidate.subSequence(len - subLen, len);
                    }
                } else {
                    float width = mCandidatesPaint
                            .measureText(rawCandidate, 0, subLen);
                    if (width + mSuspensionPointsWidth <= widthToDraw
                            || 1 >= subLen) {
                        return rawCandidate.subSequence(0, subLen)
                                + SUSPENSION_POINTS;
                    }
                }
            } while (1 < subLen);
        }
        return rawCandidate;
    }

    /**
     * Hit test against the rectangles of the last draw, with the edges excluded. Returns -1 when
     * the page is not ready, nothing was drawn, there are fewer rectangles than candidates, or no
     * cell contains the point.
     */
    private int mapToItemInPage(int x, int y) {
        if (mCandsInfo.pageReady(mPageNo) && mCandRects.size() != 0) {
            int pageStart = mCandsInfo.mPageStart.get(mPageNo);
            int pageSize = mCandsInfo.mPageStart.get(mPageNo + 1) - pageStart;

            if (mCandRects.size() < pageSize) {
                return -1;
            }

            for (int i = 0; i < pageSize; i++) {
                RectF r = mCandRects.elementAt(i);
                if (r.left < x && r.right > x && r.top < y && r.bottom > y) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * A recognised swipe cancels the pending press and closes the preview. Otherwise DOWN
     * schedules the press highlight for the touched cell, MOVE retargets it when the cell or page
     * changes, and UP reports a tap unless a long press was already handled. Always returns true,
     * so the view keeps receiving the rest of the gesture.
     */
    public boolean onTouchEvent(MotionEvent me) {
        if (mCandsInfo != null && mCandsInfo.pageReady(mPageNo)) {
            final int x = (int) me.getX();
            final int y = (int) me.getY();

            if (mGestureDetector.onTouchEvent(me)) {
                mTimer.removeTimer();
                mPopupPreview.delayedDismiss(0);
            } else {
                int clickedItemInPage;
                switch (me.getAction()) {
                case MotionEvent.ACTION_UP:
                    if (mLongPress == false) {
                        clickedItemInPage = mapToItemInPage(x, y);
                        if (clickedItemInPage >= 0) {
                            invalidate();
                            // The page start plus the offset gives the global index that the
                            // listener receives.
                            int index = clickedItemInPage
                                    + mCandsInfo.mPageStart.get(mPageNo);

                            if (mCvListener != null) {
                                boolean done = mCvListener.onCandidatePressed(
                                        index, mCandsInfo.getCandidate(index));
                                // When the listener returns true, the pressed highlight is removed
                                // and the whole page redrawn.
                                if (done) {
                                    mEnablePressedHighlight = false;
                                    invalidateAll();
                                }
                            }
                        }
                        mPopupPreview.delayedDismiss(0);
                    }
                    break;
                case MotionEvent.ACTION_DOWN:
                    mLongPress = false;
                    clickedItemInPage = mapToItemInPage(x, y);
                    if (clickedItemInPage >= 0) {
                        mTimer.startTimer(0, mPageNo, clickedItemInPage);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mLongPress == false) {
                        clickedItemInPage = mapToItemInPage(x, y);
                        if (clickedItemInPage >= 0
                                && (clickedItemInPage != mTimer
                                        .getActiveCandOfPageToShow() || mPageNo != mTimer
                                        .getPageToShow())) {
                            mTimer.startTimer(0, mPageNo, clickedItemInPage);
                        }
                    }
                    break;
                }
            }
        }

        return true;
    }

    /**
     * Sizes the preview to the touched cell and places it centred above the cell on screen. A
     * 60-wide cell at left 100, in a view at screen x 0, with a 100-wide popup lands at x 80, and
     * the popup's bottom meets the cell's top.
     */
    private void showCandidatePreview(int candPos) {
        mPopupPreview.removeTimer();
        RectF r = mCandRects.elementAt(candPos);
        int desired_width = (int) (r.right - r.left);
        int desired_height = (int) (r.bottom - r.top);

        mPopupPreview.setPreviewText(mCandsInfo.getCandidate(mCandsInfo.mPageStart.get(mPageNo) + candPos));
        mPopupPreview.setPreviewSize(desired_width, desired_height);

        getLocationOnScreen(mLocationTmp);

        mHintPositionToInputView[0] = mLocationTmp[0]
                + (int) (r.left - (mPopupPreview.getWidth() - desired_width) / 2);
        mHintPositionToInputView[1] = mLocationTmp[1] + (int) r.top
                - mPopupPreview.getHeight();

        mPopupPreview.dismiss();
        if (!mPopupPreview.isShowing()) {
            mPopupPreview.delayedShow(0, mHintPositionToInputView);
        } else {
            mPopupPreview.delayedUpdate(0, mHintPositionToInputView, -1, -1);
        }
    }

    public void setPopupParent(View parent) {
        mPopupPreview.setParent(parent);
    }

    public void cancelTouchEvent() {
        mPopupPreview.delayedDismiss(0);
    }

    public void onAnimationEnd(Animation animation) {
    }

    public void onAnimationRepeat(Animation animation) {
    }

    public void onAnimationStart(Animation animation) {
    }

    /**
     * Handler that runs showPagePressed for a remembered cell. Touch handling posts it with
     * timeout 0, so it runs on a later pass of the handler's message loop rather than inside the
     * touch event.
     */
    private class PressTimer extends Handler implements Runnable {
        private boolean mTimerPending = false;

        private int mPageNoToShow;

        private int mActiveCandOfPage;

        public PressTimer() {
        }

        public void startTimer(long timeout, int pageNoToShow,
                int activeCandOfPage) {
            // Clears any earlier pending run, so only the latest target is highlighted.
            mTimer.removeTimer();
            postDelayed(this, timeout);
            mTimerPending = true;
            mPageNoToShow = pageNoToShow;
            mActiveCandOfPage = activeCandOfPage;

        }

        public int getPageToShow() {
            return mPageNoToShow;
        }

        public int getActiveCandOfPageToShow() {
            return mActiveCandOfPage;
        }

        public boolean removeTimer() {
            if (mTimerPending) {
                mTimerPending = false;
                removeCallbacks(this);
                return true;
            } else {
                return false;
            }
        }

        public boolean isPending() {
            return mTimerPending;
        }

        /**
         * Negative targets are skipped. The page number is stored, but showPagePressed works on
         * the current page.
         */
        public void run() {
            if (mPageNoToShow >= 0 && mActiveCandOfPage >= 0) {
                showPagePressed(mActiveCandOfPage);
            }
            mTimerPending = false;
        }
    }

    /**
     * Classifies a drag as a swipe from its overall velocity and its latest velocity, in pixels
     * per millisecond. A swipe turns a page, and once one is recognised the rest of the drag is
     * consumed.
     */
    public class OnGestureListener extends GestureDetector.SimpleOnGestureListener {
        private static final int MIN_X_FOR_DRAG = 60;

        private static final int MIN_Y_FOR_DRAG = 40;

        private static final float VELOCITY_THRESHOLD_X1 = 0.3f;

        private static final float VELOCITY_THRESHOLD_X2 = 0.7f;

        private static final float VELOCITY_THRESHOLD_Y1 = 0.2f;

        private static final float VELOCITY_THRESHOLD_Y2 = 0.45f;

        private long mTimeDown;

        private long mTimeLastOnScroll;

        private float mMinVelocityX = Float.MAX_VALUE;

        private float mMinVelocityY = Float.MAX_VALUE;

        private boolean mNotGesture;

        private boolean mGestureRecognized;

        private boolean mRespondToGestures;

        public OnGestureListener(boolean respondToGestures) {
            mRespondToGestures = respondToGestures;
        }

        /**
         * Resets the per-drag state. Returning false leaves the down event unconsumed, so
         * onTouchEvent still handles it.
         */
        public boolean onDown(MotionEvent e) {

            mMinVelocityX = Integer.MAX_VALUE;
            mMinVelocityY = Integer.MAX_VALUE;
            mTimeDown = e.getEventTime();
            mTimeLastOnScroll = mTimeDown;
            mNotGesture = false;
            mGestureRecognized = false;

            return false;
        }

        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                float distanceX, float distanceY) {

            if (null == e1 || null == e2)
                return false;

            // Once the move is judged not to be a gesture, ignore the rest
            if (mNotGesture) {
                return false;
            }

            if (mGestureRecognized) {
                return true;
            }

            // Distance between the two points must reach the drag minimum
            if (Math.abs(e1.getX() - e2.getX()) < MIN_X_FOR_DRAG
                    && Math.abs(e1.getY() - e2.getY()) < MIN_Y_FOR_DRAG) {
                return false;
            }

            long timeNow = e2.getEventTime();
            long spanTotal = timeNow - mTimeDown;
            long spanThis = timeNow - mTimeLastOnScroll;
            if (0 == spanTotal)
                spanTotal = 1;
            if (0 == spanThis)
                spanThis = 1;

            // Each axis's overall velocity times its latest step velocity is positive when the two
            // agree. k1 / k2 is 1 for a straight drag and falls below 0.8 when the direction
            // turns, which ends gesture detection for this drag.
            float vXTotal = (e2.getX() - e1.getX()) / spanTotal;
            float vYTotal = (e2.getY() - e1.getY()) / spanTotal;
            float vXThis = -distanceX / spanThis;
            float vYThis = -distanceY / spanThis;
            float kX = vXTotal * vXThis;
            float kY = vYTotal * vYThis;
            float k1 = kX + kY;
            float k2 = Math.abs(kX) + Math.abs(kY);
            if (k1 / k2 < 0.8) {
                mNotGesture = true;
                return false;
            }
            float absVXTotal = Math.abs(vXTotal);
            float absVYTotal = Math.abs(vYTotal);
            // Slowest overall velocity seen so far on each axis. A drag that was ever slow on both
            // axes at once is treated as no gesture.
            if (absVXTotal < mMinVelocityX)
                mMinVelocityX = absVXTotal;
            if (absVYTotal < mMinVelocityY)
                mMinVelocityY = absVYTotal;

            // If gesture is too slow, think of it as long press
            if (mMinVelocityX < VELOCITY_THRESHOLD_X1
                    && mMinVelocityY < VELOCITY_THRESHOLD_Y1) {
                mNotGesture = true;
                return false;
            }
            // Example: 150 pixels right in 100 ms gives 1.5, above 0.7, with no vertical motion,
            // so the drag counts as a RIGHT swipe.
            if (vXTotal > VELOCITY_THRESHOLD_X2
                    && absVYTotal < VELOCITY_THRESHOLD_Y2) {
                {
                    if (mRespondToGestures) {
                        onDirectionGesture(Gravity.RIGHT);
                    }
                }
                mGestureRecognized = true;
            } else if (vXTotal < -VELOCITY_THRESHOLD_X2
                    && absVYTotal < VELOCITY_THRESHOLD_Y2) {
                {
                    if (mRespondToGestures) {
                        onDirectionGesture(Gravity.LEFT);
                    }
                }
                mGestureRecognized = true;
            } else if (vYTotal > VELOCITY_THRESHOLD_Y2
                    && absVXTotal < VELOCITY_THRESHOLD_X2) {
                {
                    if (mRespondToGestures) {
                        onDirectionGesture(Gravity.BOTTOM);
                    }
                }
                mGestureRecognized = true;
            } else if (vYTotal < -VELOCITY_THRESHOLD_Y2
                    && absVXTotal < VELOCITY_THRESHOLD_X2) {
                if (mRespondToGestures) {
                    onDirectionGesture(Gravity.TOP);
                }
                mGestureRecognized = true;
            }

            mTimeLastOnScroll = timeNow;

            return mGestureRecognized;
        }

        /**
         * Reports a fling as handled only if onScroll has already recognised a swipe.
         */
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                float velocityX, float velocityY) {
            return mGestureRecognized;
        }

        /**
         * Offers the touched cell to the listener. If the listener accepts, the later ACTION_UP is
         * not treated as a tap and the preview closes.
         */
        public void onLongPress(MotionEvent me) {
            final int x = (int) me.getX();
            final int y = (int) me.getY();

            int clickedItemInPage = mapToItemInPage(x, y);
            if (clickedItemInPage >= 0) {
                int index = clickedItemInPage
                        + mCandsInfo.mPageStart.get(mPageNo);
                if (mCvListener != null) {
                    boolean done = mCvListener.onCandidateLongPressed(index,
                            mCandsInfo.getCandidate(index));
                    if (done) {
                        mEnablePressedHighlight = false;
                        invalidateAll();
                        mLongPress = true;
                        mPopupPreview.delayedDismiss(0);
                    }
                }
            }
        }

        /**
         * Right and down swipes page backward; left and up swipes page forward. Horizontal swipes
         * use the left-right animation and vertical ones do not.
         */
        private void onDirectionGesture(int gravity) {
            switch (gravity) {
            case Gravity.TOP:
                pageForward(false, mEnableActiveHighlight);
                break;
            case Gravity.LEFT:
                pageForward(true, mEnableActiveHighlight);
                break;
            case Gravity.RIGHT:
                pageBackward(true, mEnableActiveHighlight);
                break;
            case Gravity.BOTTOM:
                pageBackward(false, mEnableActiveHighlight);
                break;
            }
        }

    }

    private static void LOGD(String msg) {
    }

    /**
     * Theme key passed to KeyboardManager in update. Reduced by 1, it is also the view id sent to
     * the focus updater.
     */
    private int mCandidateId;

    public void setCandidateId(int id) {
        mCandidateId = id;
    }

    /**
     * Reapplies the theme for mCandidateId whenever a KeyboardManager notifies. Other observables
     * are ignored.
     */
    @Override
    public void update(Observable observable, Object data) {
        if (observable instanceof KeyboardManager) {
            setTheme(((KeyboardManager) observable)
                    .getCandidatesTheme(mCandidateId));
        }
    }

    /**
     * Enables each arrow according to whether its direction can page, with alpha 255 when usable
     * and 64 when not. Does nothing until initialize has provided both buttons.
     */
    public void updateArrowStatus() {
        boolean forwardEnabled = pageForwardable();
        boolean backwardEnabled = pageBackwardable();
        if (null == mLeftArrowBtn || null == mRightArrowBtn) {
            return;
        }

        if (backwardEnabled) {
            enableArrow(mLeftArrowBtn, true);
        } else {
            enableArrow(mLeftArrowBtn, false);
        }
        if (forwardEnabled) {
            enableArrow(mRightArrowBtn, true);
        } else {
            enableArrow(mRightArrowBtn, false);
        }
    }

    private void enableArrow(ImageButton arrowBtn,boolean enabled){
        arrowBtn.setEnabled(enabled);
        if(enabled){
            arrowBtn.setAlpha(ARROW_ALPHA_ENABLED);
        }
        else{
            arrowBtn.setAlpha(ARROW_ALPHA_DISABLED);
        }
    }
    
    /**
     * INVISIBLE keeps the arrow's space in the layout.
     */
    private void showArrow(ImageButton arrowBtn,boolean show){
        if(arrowBtn != null){
            if(show){
                arrowBtn.setVisibility(View.VISIBLE);
            }
            else{
                arrowBtn.setVisibility(View.INVISIBLE);
            }
        }
    }
    
    /**
     * Pages on the press itself rather than on release. Returning false lets the button process
     * the event as well.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            if (v == mLeftArrowBtn) {
                pageBackward(true, mEnableActiveHighlight);
            } else if (v == mRightArrowBtn) {

                pageForward(true,  mEnableActiveHighlight);
            }
        }

        return false;
    }

}
