/*
 * Runs an interactive typing tutorial over the input method's own keyboard and candidate views.
 * onCreate checks that the input method is enabled, is the default, has a running instance and is
 * not paired with an open hardware keyboard, then loads a scripted list of actions from XML. After
 * a start dialog, startGuide grabs the live views and a timed introduction highlights four areas.
 * Each later step puts a focus window over one key or candidate and either forwards the user's
 * touches through it or injects them itself. All timing flows through mHandler, steered by
 * mTitleIndex, mFocusIndex and mChapterEndFlag, and finish restores the theme, preference and
 * input mode it changed.
 */
package com.sohu.inputmethod.settings.guide;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.sohu.inputmethod.settings.SettingManager;
import com.sohu.inputmethod.sogoupad.CandidateGridViewContainer;
import com.sohu.inputmethod.sogoupad.CandidateView;
import com.sohu.inputmethod.sogoupad.Environment;
import com.sohu.inputmethod.sogoupad.KeyboardViewContainer;
import com.sohu.inputmethod.sogoupad.R;
import com.sohu.inputmethod.sogoupad.SogouIME;
import com.sohu.inputmethod.sogoupad.SogouKeyboardView;
import com.sohu.inputmethod.thememanager.UserThemeManager;
import com.sohu.inputmethod.ui.KeyPool;
import com.sohu.inputmethod.ui.Keyboard;
import com.sohu.inputmethod.ui.KeyboardManager;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * startGuide registers this activity as the FocusPositionUpdater of the candidate grid and tab
 * views. The rectangles those views report arrive in onCandidateViewHasDrawn and decide where the
 * focus window goes for candidate actions.
 */
public class Guide extends Activity implements CandidateView.FocusPositionUpdater {

    private static final String TAG = "      Sogou Pinyin Guide Demo";
    /**
     * Public and static, so it can be read without an instance. It is set true by onCreate,
     * onResume and onRestart, and false by onPause and finish. Handler branches test it so that
     * messages still queued after the guide ends show no windows.
     */
    public static boolean INGUIDE = false;
    /**
     * While this is false, LOGD discards every message.
     */
    private static final boolean DEBUG = false;
    private static final float BASE_SCREEN_DENSITY = 1.0f;
    /**
     * Candidate strip height in density-independent pixels. Every use multiplies it by
     * mScreenDensity, so at density 1.5 it spans 60 screen pixels.
     */
    private static final int CANDIDATE_VIEW_HEIGHT = 40;
    /**
     * Set by keyboardHasShown. startGuide does nothing until it is true. Being static, it keeps
     * its value across instances of this activity.
     */
    private static boolean mKeyboardHasShown = false;

    /**
     * Text sizes in density-independent units, scaled by mScreenDensity before being handed to a
     * Paint.
     */
    private static final int LARGE_TEXT_SIZE = 22;
    private static final int MEDIUM_TEXT_SIZE = 18;
    private static final int SMALL_TEXT_SIZE = 14;

    /**
     * Minimum spacing in milliseconds between two toasts from showToast. Requests that arrive
     * sooner are dropped.
     */
    private static final int TIME_SHOW_TOAST_DELAY = 5000;
    private static final int TIME_SHOW_IME_DELAY = 200;
    private static final int TIME_INTRO_SHOW_FOCUS_DELAY = 0;
    private static final int TIME_INTRO_SHOW_MSG_DELAY = 500;
    private static final int TIME_INTRO_CLOSE_MSG_DELAY = 1500;
    private static final int TIME_INTRO_CLOSE_FOCUS_DELAY = 1500;
    private static final int TIME_INDEPENDENTKB_TIPS_SHOW = 4000;
    /**
     * 1500 + 800 = 2300 ms after a chapter ends. This gives the between-chapter title animation
     * time to play before startNextSection runs.
     */
    private static final int TIME_START_NEXT_SECTION_DELAY = TIME_INTRO_CLOSE_MSG_DELAY + 800;
    /**
     * Spacing of the four area introductions, which start at 0, 2000, 4000 and 6000 ms, with the
     * end step at 8000 ms. Each area closes its own windows at 1500 ms, before the next one
     * starts.
     */
    private static final int TIME_BETWEEN_EACH_INTRO_DELAY = 2000;
    private static final int TIME_TEXTVIEW_DISMISS_DELAY = 1000;

    /**
     * Values of Message.what for mHandler. finish removes pending messages whose what is 0 through
     * 10.
     */
    private static final int MSG_SHOW_OVERLAY_WINDOW = 0;
    private static final int MSG_START_INTRODUCTION = 1;
    private static final int MSG_TEXT_HANDLE = 2;
    private static final int MSG_INJECT_EVENT = 3;
    private static final int MSG_START_NEXT_SECTION = 4;
    private static final int MSG_POPUP_FOCUS_WINDOW = 5;
    private static final int MSG_INTRO_SHOW_MSG_WIN = 6;
    private static final int MSG_INTRO_SHOW_FOCUS_WIN = 7;
    private static final int MSG_DISMISS_FOCUS_WINDOW = 8;
    private static final int MSG_DISMISS_MESSAGE_WINDOW = 9;
    private static final int MSG_INTRO_DIFF_AREAS = 10;
    private static final int MSG_START_ANIMATION_BETWEEN_CHAPTERS = 11;
    private static final int MSG_DISMISS_IME_SWITCH_DIALOG = 12;

    /**
     * Sub-codes carried in arg1 rather than in what, used by MSG_TEXT_HANDLE and MSG_INJECT_EVENT.
     */
    private static final int MSG_RESET_TEXT = 100;
    private static final int MSG_SAVE_TEXT = 101;
    private static final int MSG_RESET_SAVEDTEXT = 102;
    private static final int MSG_INJECT_DOWN_EVENT = 103;
    private static final int MSG_INJECT_UP_EVENT = 104;

    /**
     * Sub-codes in arg1 of MSG_INTRO_DIFF_AREAS. Each names the area to introduce, or marks that
     * the introduction is over.
     */
    private static final int MSG_INTRO_CANDIDATE_AREA = 105;
    private static final int MSG_INTRO_INPUT_AREA = 106;
    private static final int MSG_INTRO_SYMBOL_AREA = 107;
    private static final int MSG_INTRO_FUNCTION_AREA = 108;
    private static final int MSG_INTRO_END = 109;

    private Context mContext;
    /**
     * startGuide hands this to the candidate views as their FocusPositionUpdater.
     */
    private Guide mGuide = this;
    private InputMethodManager mInputMethodManager;
    private ImeSwitchDialogController mImeSwitchDialogController;
    /**
     * The input mode in force before the guide changed it. saveCurrentInputMode fills these once,
     * and beforeDestroy hands them back to the input method.
     */
    private int mSavedKeyboardType;
    private int mSavedImeType;
    private boolean mIsFirstChangeImeType = true;
    private boolean mActivityHasInit = false;
    /**
     * True while the current action is of type 4 or 5. focusListener then rejects presses shorter
     * than 800 ms instead of presses longer than 800 ms.
     */
    private boolean mLongPressEnable = false;
    /**
     * Set by focusListener on ACTION_UP and cleared whenever the next focus window is shown.
     * MSG_POPUP_FOCUS_WINDOW acts only after a release, so candidate redraws alone do not advance
     * a step.
     */
    private boolean mKeyUpHasPressed = false;
    /**
     * Set only after showSoftInput in showOverlayWindows. beforeDestroy hides the soft input only
     * when this is true.
     */
    private boolean mImePanelIsShowing = false;
    /**
     * Set by onFloatWindowShown and cleared when MSG_POPUP_FOCUS_WINDOW places a candidate focus
     * window. Each placement therefore waits for a fresh position report.
     */
    private boolean mFloatWindowHasShown = false;
    private float mScreenDensity;
    /**
     * Starts at zero, so the first showToast call always passes the 5000 ms spacing test.
     */
    private long mToastLastShowTime = 0;

    /**
     * Screen position of the candidate grid while the float input window is showing, otherwise 0.
     * It is added to candidate rectangles when placing the focus window for types 1 and 2.
     */
    private int mFloatWindowBiasX;
    private int mFloatWindowBiasY;
    /**
     * Screen y of the candidate grid's visible bottom, computed in onFloatWindowShown. Candidate
     * tab targets (type 2) are shown at this y.
     */
    private int mTopOfTabView;
    private int mScreenWidth;
    private int mScreenHeight;
    /**
     * Screen y of the top of the keyboard container, read in getImeHeight. Key rectangles are
     * relative to the keyboard, so adding this value turns their y into a screen position.
     */
    private int mImeHeight;

    /**
     * Theme name read from preferences before showOverlayWindows switches themes. beforeDestroy
     * switches back to it.
     */
    private String mCurrentTheme;

    /**
     * Popups layered over the activity. The overlay is a full-screen blank view. The message
     * window shows tips, and the focus window sits exactly over the current target and forwards
     * touches. The fliper shows the swipe animation, the gesture window captures swipes over the
     * keyboard, and the title window shows the chapter name.
     */
    private PopupWindow mOverlayWindow;
    private PopupWindow mMessageWindow;
    private PopupWindow mFocusWindow;
    private PopupWindow mFliperWindow;
    private PopupWindow mGestureWindow;
    private PopupWindow mTitleWindow;
    private Animation mAniFliperOut;
    private Animation mAniETOut;
    private Animation mAniETIn;
    private Animation mAniDroidFade;
    private Animation mAniTVIn;
    private Animation mAniTipsIn;
    private Animation mAniTipsOut;
    private Animation mAniBetweenChapter;

    private View mViewInOverlayWindow;
    private TextView mViewInMessageWindow;
    private TextView mViewInFocusWindow;
    private ImageView mViewInFliperWindow;
    private TextView mViewInTitleWindow;
    private View mViewInGestureWindow;

    /**
     * Used only to measure text, never to draw. Its size is set before each measurement.
     */
    private Paint mMessagePaint;
    /**
     * Anchor for every showAtLocation call and the view the soft input is shown for. Its text is
     * saved and then cleared at each chapter end.
     */
    private EditText mInputBox;
    private TextView mHideTextView;
    private ImageView mSogouLogo;
    private TextView mTitleMessage;
    private KeyboardViewContainer mInputView;
    private Keyboard mKeyboard;
    /**
     * Keys of the keyboard that was shown when getKeys last ran. getRectByCode and getKeyByCode
     * search this list by key code.
     */
    private List<KeyPool.Key> mKeys;
    /**
     * Rebuilt by initGestureDetector at each swipe step.
     */
    private GestureDetector mGestureDetector;

    /**
     * Text of the input box at the last chapter end. MSG_SAVE_TEXT stores it and
     * MSG_RESET_SAVEDTEXT puts it back.
     */
    private String mLastSavedText;

    private UserThemeManager mThemeManager;
    /**
     * Target of the current action, in the coordinates of the view that owns it. For types 0, 4
     * and 5 it is a key rectangle; for types 1 and 2 it is a reported candidate rectangle. It is
     * set empty for swipe steps, which makes showMessageWindow use its fixed position. The focus
     * window is sized to it, so touch coordinates in that window are offsets within the target.
     */
    private Rect mCurrentRect;
    /**
     * Bounds of the keys with codes 49 and 57, in keyboard coordinates, set in introInputArea.
     * startAnimationToNextChapter places the chapter title over this area, so it depends on
     * introInputArea having run.
     */
    private Rect mTitleWinRect;

    /**
     * Rectangles reported by the candidate grid (id 1) and the candidate tab (id 2). Types 1 and 2
     * use the action code as an index into these. The two flags record that both reports have
     * arrived since the last focus placement.
     */
    private Vector<RectF> mGridKeys;
    private Vector<RectF> mTabKeys;
    private boolean mCandidateGridHasDrawn = false;
    private boolean mCandidateTabHasDrawn = false;

    /**
     * mTitleIndex is the current chapter, an index into the title and chapter message arrays.
     * mFocusIndex is the current action, an index into the action lists. It starts at -1, so the
     * first increment in startNextSection selects action 0.
     */
    private int mTitleIndex;
    private int mFocusIndex;

    /**
     * Parallel lists with one entry per GuideAction in XML order, all read with mFocusIndex. The
     * types handled are: 0 a key tap, 1 a candidate grid cell, 2 a candidate tab, 3 a swipe, and 4
     * and 5 a key held for at least 800 ms. End 1 closes the chapter on release. Auto 1 makes
     * autoRun inject the press after the given down and up delays in milliseconds. A non-empty msg
     * is shown as a tip.
     */
    private List<Integer> mActionCode;
    private List<Integer> mActionType;
    private List<Integer> mActionEnd;
    private List<Integer> mActionAuto;
    private List<Integer> mActionDownDelay;
    private List<Integer> mActionUpDelay;
    private List<String> mActionMsg;

    /**
     * Chapter titles shown in the title window between chapters, indexed by mTitleIndex. An index
     * past the end of this array shows no title.
     */
    private CharSequence[] mTitleMessageArray;
    private CharSequence[] mChapterMessageArray;
    /**
     * True before the first chapter and between chapters. While it is set, MSG_POPUP_FOCUS_WINDOW
     * places no focus window.
     */
    private boolean mChapterEndFlag;

    private SogouKeyboardView mSogouKeyboardView;
    private CandidateGridViewContainer mCandidateGridViewContainer;

    /**
     * The user's space-commit preference. showOverlayWindows saves it before forcing it off, and
     * beforeDestroy writes it back.
     */
    private boolean mPrefSpaceCommit;

    /**
     * Receives callbacks from the running input method; onCreate registers it.
     */
    private class ImeSwitchDialogController implements SogouIME.ImeSwitchDialogListener {
        /**
         * After the input method's switch dialog closes, this puts the overlay back and moves to
         * the next chapter the same way a chapter-ending release does. The title animation runs at
         * once and the next section follows after 2300 ms.
         */
        public void onImeSwitchDialogDismiss() {
            LOGD("guide demo try show overlay windows");
            mOverlayWindow.showAtLocation((View) findViewById(R.id.guide_reference_text), Gravity.NO_GRAVITY,
                    0, 0);
            mTitleIndex++;
            mHandler.sendEmptyMessageDelayed(MSG_START_ANIMATION_BETWEEN_CHAPTERS, 0);
            mHandler.sendEmptyMessageDelayed(MSG_START_NEXT_SECTION, TIME_START_NEXT_SECTION_DELAY);
        }

        /**
         * Keeps only the first mode reported, so later switches made during the guide do not
         * overwrite what beforeDestroy restores.
         */
        public void saveCurrentInputMode(int keyboard_type, int ime_type) {
            if (mIsFirstChangeImeType) {
                mSavedImeType = ime_type;
                mSavedKeyboardType = keyboard_type;
                mIsFirstChangeImeType = false;
            }
        }
    }
    
    /**
     * Building one appends its seven values to the parallel action lists at the same index; the
     * object itself is not kept. Missing ints read as 0.
     */
    private class GuideAction {
        private int actionCode;
        private int actionType;
        private int actionEnd;
        private int actionAuto;
        private int actionDownDelay;
        private int actionUpDelay;
        private String actionMsg;

        /**
         * Runs while the parser sits on a GuideAction start tag and reads that tag's attributes.
         * The lists must already exist; initArrays creates them before parsing.
         */
        public GuideAction(Resources res, XmlResourceParser parser) {
            TypedArray typedArray = res.obtainAttributes(Xml.asAttributeSet(parser),
                    R.styleable.GuideAction);

            actionCode = typedArray.getInt(R.styleable.GuideAction_code, 0);
            mActionCode.add(actionCode);
            LOGD("get GuideAction code: " + actionCode);

            actionType = typedArray.getInt(R.styleable.GuideAction_type, 0);
            mActionType.add(actionType);
            LOGD("get GuideAction type: " + actionType);

            actionEnd = typedArray.getInt(R.styleable.GuideAction_end, 0);
            mActionEnd.add(actionEnd);
            LOGD("get GuideAction end: " + actionEnd);

            actionAuto = typedArray.getInt(R.styleable.GuideAction_auto, 0);
            mActionAuto.add(actionAuto);
            LOGD("get GuideAction auto: " + actionAuto);

            actionDownDelay = typedArray.getInt(R.styleable.GuideAction_downDelay, 0);
            mActionDownDelay.add(actionDownDelay);
            LOGD("get GuideAction down delay: " + actionDownDelay);

            actionUpDelay = typedArray.getInt(R.styleable.GuideAction_upDelay, 0);
            mActionUpDelay.add(actionUpDelay);
            LOGD("get GuideAction up delay: " + actionUpDelay);

            actionMsg = typedArray.getString(R.styleable.GuideAction_msg);
            mActionMsg.add(actionMsg);
            LOGD("get GuideAction msg string: " + actionMsg);
        }
    }

    /**
     * Hook for the managed showDialog(0) call in showMyDialog, which builds mDialog first. Any
     * other id yields no dialog. The activity keeps the dialog it receives for an id and reuses it
     * on later showDialog calls.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {

            case 0:
                dialog = mDialog;
                break;
            default:
                dialog = null;
                break;
        }
        return dialog;
    }

    /**
     * Reads the message code and does nothing else, so anything posted here is dropped.
     */
    public static Handler guideHandler = new Handler() {
        public void handleMessage(Message msg) {
            int action = msg.what;
        }
    };

    /**
     * Created on the thread that constructs the activity. Every delayed step below therefore runs
     * on the UI thread, in the order of its due time.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            int action = msg.what;
            switch (action) {
                case MSG_SHOW_OVERLAY_WINDOW: {
                    showOverlayWindows();
                    break;
                }

                // Text operations on mInputBox, chosen by arg1: clear it, save it into
                // mLastSavedText, or put the saved text back.
                case MSG_TEXT_HANDLE: {
                    switch (msg.arg1) {
                        case MSG_RESET_TEXT: {
                            mInputBox.setText("");
                            break;
                        }
                        case MSG_SAVE_TEXT: {
                            mLastSavedText = mInputBox.getText().toString();
                            LOGD("save last text: " + mLastSavedText);
                            break;
                        }
                        case MSG_RESET_SAVEDTEXT: {
                            mInputBox.setText(mLastSavedText);
                            LOGD("reset saved text: " + mLastSavedText);
                            break;
                        }
                    }
                    break;
                }

                // Hides the reference text, shows the current chapter title (chapter 0 on the
                // first run) and schedules the area introductions.
                case MSG_START_INTRODUCTION: {
                    mHideTextView.setVisibility(View.GONE);
                    mTitleMessage.setText(mTitleMessageArray[mTitleIndex]);
                    showIntroduction();
                    break;
                }

                // Replays a press on the focus window for auto actions. autoRun posts the down
                // event and then the up event.
                case MSG_INJECT_EVENT: {
                    switch (msg.arg1) {
                        case MSG_INJECT_DOWN_EVENT: {
                            // The down event is at (5, 5) inside the focus window, with down and
                            // event times both 0. focusListener therefore sees a 0 ms press and
                            // moves the point to the target's centre, provided the target is at
                            // least 5 pixels wide and high.
                            MotionEvent mDownEvent = MotionEvent.obtain(0, 0,
                                    MotionEvent.ACTION_DOWN, 5.0f,
                                    5.0f, 0);
                                    // Skipped once the guide has ended or the focus window was
                                    // dismissed before this message arrived. The listener's return
                                    // value is not used.
                                    if (INGUIDE == true && mFocusWindow.isShowing() == true
                                            && focusListener.onTouch(mViewInFocusWindow, mDownEvent) == false) {

                                    }
                                    break;
                        }
                        case MSG_INJECT_UP_EVENT: {
                            MotionEvent mUpEvent = null;
                            // Type 4 needs a long press. An up with event time 1000 against down
                            // time 0 gives 1000 ms, over the 800 ms limit in focusListener. Other
                            // types get 0 ms, a short press.
                            if (mActionType.get(mFocusIndex) == 4) {
                                mUpEvent = MotionEvent.obtain(0,
                                        1000, MotionEvent.ACTION_UP, 5.0f, 5.0f, 0);
                            } else {
                                mUpEvent = MotionEvent.obtain(0,
                                        0, MotionEvent.ACTION_UP, 5.0f, 5.0f, 0);
                            }
                            // Delivered only while the guide runs and the focus window is still
                            // up.
                            if (INGUIDE == true && mFocusWindow.isShowing() == true) {
                                focusListener.onTouch(mViewInFocusWindow, mUpEvent);
                            }
                            break;
                        }
                    }
                    break;
                }

                // Ignored once the guide has ended, since this message can fall due after the user
                // has left.
                case MSG_START_NEXT_SECTION: {
                    if (INGUIDE == true) {
                        startNextSection();
                    }
                    break;
                }

                // onCandidateViewHasDrawn sends this once both candidate views have reported. It
                // acts only after a release, after a fresh float window report, and outside a
                // chapter break. It clears the three flags, so the next placement needs new
                // reports.
                case MSG_POPUP_FOCUS_WINDOW: {
                    if (mKeyUpHasPressed == true && mFloatWindowHasShown == true
                            && mChapterEndFlag == false) {
                        mCandidateGridHasDrawn = false;
                        mCandidateTabHasDrawn = false;
                        mFloatWindowHasShown = false;

                        // Types 1 and 2 are the candidate targets. Each has an auto branch that
                        // injects the press and a manual branch that waits for the user and shows
                        // the tip.
                        if (mActionType.get(mFocusIndex) == 1) {
                            if (mActionAuto.get(mFocusIndex) == 1) {
                                mFocusWindow.setTouchable(false);
                                LOGD(">>>> auto running mode");
                                LOGD("");
                                mCurrentRect = getRectByCode(mActionType.get(mFocusIndex), mActionCode
                                            .get(mFocusIndex));
                                mFocusWindow.setHeight(mCurrentRect.bottom - mCurrentRect.top);
                                mFocusWindow.setWidth(mCurrentRect.right - mCurrentRect.left);
                                // For a grid cell, x is the cell's left edge plus the grid's
                                // screen x. The y adds the grid's screen y, subtracts an eighth of
                                // the screen width and adds the strip height. With top 10, bias
                                // 300, width 800 and density 1.5, that is 10 + 300 - 100 + 60 =
                                // 270.
                                mFocusWindow.showAtLocation(mInputBox, Gravity.NO_GRAVITY,
                                        mFloatWindowBiasX + mCurrentRect.left, (int)(mCurrentRect.top + mFloatWindowBiasY
                                            - mScreenWidth / 8 + CANDIDATE_VIEW_HEIGHT * mScreenDensity));
                                
                                // Cleared so this placement cannot repeat until the injected or
                                // real press is released.
                                mKeyUpHasPressed = false;
                                autoRun();
                            } else {
                                mFocusWindow.setTouchable(true);
                                LOGD(">>>> manual operation mode!");
                                LOGD("");
                                mCurrentRect = getRectByCode(mActionType.get(mFocusIndex), mActionCode
                                            .get(mFocusIndex));
                                mFocusWindow.setHeight(mCurrentRect.bottom - mCurrentRect.top);
                                mFocusWindow.setWidth(mCurrentRect.right - mCurrentRect.left);
                                mFocusWindow.showAtLocation(mInputBox, Gravity.NO_GRAVITY,
                                        mFloatWindowBiasX + mCurrentRect.left, (int)(mCurrentRect.top + mFloatWindowBiasY
                                            - mScreenWidth / 8 + CANDIDATE_VIEW_HEIGHT * mScreenDensity));
                                
                                mKeyUpHasPressed = false;
                                showMessageWindow();
                            }
                        } else if (mActionType.get(mFocusIndex) == 2) {
                            if (mActionAuto.get(mFocusIndex) == 1) {
                                mFocusWindow.setTouchable(false);
                                LOGD(">>>> auto running mode");
                                LOGD("");
                                mCurrentRect = getRectByCode(mActionType.get(mFocusIndex), mActionCode
                                            .get(mFocusIndex));
                                mFocusWindow.setHeight(mCurrentRect.bottom - mCurrentRect.top);
                                mFocusWindow.setWidth(mCurrentRect.right - mCurrentRect.left);
                                // For a tab target, x is shifted right by a seventh of the screen
                                // width, and y is always mTopOfTabView, whatever the tab's own top
                                // is.
                                mFocusWindow.showAtLocation(mInputBox, Gravity.NO_GRAVITY,
                                        mFloatWindowBiasX + mCurrentRect.left + mScreenWidth / 7, mTopOfTabView);
                                
                                mKeyUpHasPressed = false;
                                autoRun();
                            } else {
                                mFocusWindow.setTouchable(true);
                                LOGD(">>>> manual operation mode!");
                                LOGD("");
                                mCurrentRect = getRectByCode(mActionType.get(mFocusIndex), mActionCode
                                            .get(mFocusIndex));
                                mFocusWindow.setHeight(mCurrentRect.bottom - mCurrentRect.top);
                                mFocusWindow.setWidth(mCurrentRect.right - mCurrentRect.left);
                                mFocusWindow.showAtLocation(mInputBox, Gravity.NO_GRAVITY,
                                        mFloatWindowBiasX + mCurrentRect.left + mScreenWidth / 7, mTopOfTabView);
                                
                                mKeyUpHasPressed = false;
                                showMessageWindow();
                            }
                        }
                    } else if (mActionType.get(mFocusIndex) == 0 || mChapterEndFlag == true) {
                        // For a key action or a chapter break, the reports are discarded.
                        // Otherwise, when only the release or the float report is missing, the
                        // draw flags stay set and the next report from either view runs this check
                        // again.
                        mCandidateGridHasDrawn = false;
                        mCandidateTabHasDrawn = false;
                        mFloatWindowHasShown = false;
                    }
                    break;
                }

                // arg1 and arg2 are the screen position and obj is the text. The width is set to
                // half the screen only for this show and then reset to wrap content, so later tips
                // placed by showMessageWindow are not held to that width.
                case MSG_INTRO_SHOW_MSG_WIN: {
                    mViewInMessageWindow.setText(msg.obj.toString());
                    mMessageWindow.setWidth(mScreenWidth / 2);
                    if (INGUIDE == true) {
                        mMessageWindow.showAtLocation(mInputBox, Gravity.NO_GRAVITY,
                                msg.arg1, msg.arg2);
                    }
                    mMessageWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
                    break;
                }

                // The Rect carries left, top, width and height rather than two corners. right is
                // used as the width and bottom as the height, which is how the intro methods build
                // it.
                case MSG_INTRO_SHOW_FOCUS_WIN: {
                    Rect rect = (Rect) msg.obj;
                    mFocusWindow.setWidth(rect.right);
                    mFocusWindow.setHeight(rect.bottom);
                    LOGD("introduction: show focus window at: (" + rect.left + ", " + rect.top
                            + " " + rect.right + " " + rect.bottom + ")");
                    
                    if (INGUIDE == true) {
                        mFocusWindow.showAtLocation(mInputBox, Gravity.NO_GRAVITY, rect.left,
                            rect.top);
                        
                    }
                    break;
                }

                case MSG_DISMISS_FOCUS_WINDOW: {
                    if (mFocusWindow.isShowing() == true) {
                        mFocusWindow.dismiss();
                    }
                    break;
                }

                // Dispatches the timed introduction steps. The end step advances the chapter,
                // plays the title animation and starts the next section 2300 ms later.
                case MSG_INTRO_DIFF_AREAS: {
                    switch (msg.arg1) {
                        case MSG_INTRO_CANDIDATE_AREA: {
                            introCandidateArea();
                            break;
                        }
                        case MSG_INTRO_INPUT_AREA: {
                            introInputArea();
                            break;
                        }
                        case MSG_INTRO_SYMBOL_AREA: {
                            introSymbolArea();
                            break;
                        }
                        case MSG_INTRO_FUNCTION_AREA: {
                            introFuncArea();
                            break;
                        }
                        case MSG_INTRO_END: {
                            // Moves from the introduction, chapter 0, to chapter 1 before the
                            // title animation reads the index.
                            mTitleIndex++;
                            if (INGUIDE == true) {
                                startAnimationToNextChapter();
                                mHandler.sendEmptyMessageDelayed(MSG_START_NEXT_SECTION,
                                        TIME_START_NEXT_SECTION_DELAY);
                            }
                            break;
                        }
                    }
                    break;
                }

                case MSG_START_ANIMATION_BETWEEN_CHAPTERS: {
                    if (INGUIDE == true) {
                        startAnimationToNextChapter();
                    }
                    break;
                }

                case MSG_DISMISS_MESSAGE_WINDOW: {
                    if (mMessageWindow.isShowing() == true) {
                        mMessageWindow.dismiss();
                    }
                    break;
                }

            }
        }
    };

    /**
     * Starts the guide only when the input method is enabled, is the default, has a running
     * instance and no hardware keyboard is open. Each failed check ends the activity. For the
     * first two checks, the user is first sent to where the setting can be changed.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        INGUIDE = true;

        mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        if (checkSelected() == true) {
            if (checkDefault() == true) {
                if (SogouIME.mSogouIME == null) {
                    // input method service is not running
                    finish();
                } else {
                    if (getResources().getConfiguration().hardKeyboardHidden
                            == Configuration.HARDKEYBOARDHIDDEN_NO) {
                        // hardware keyboard is open
                        finish();
                    } else {
                        // Lets the input method report its current mode, kept for beforeDestroy,
                        // and the dismissal of its switch dialog.
                        mImeSwitchDialogController = new ImeSwitchDialogController();
                        SogouIME.mSogouIME.setImeSwitchDialogHandle(mImeSwitchDialogController);

                        // The guide ends here if the action list is empty or the title array is
                        // missing. finish then runs beforeDestroy, whose window dismissals skip
                        // the still-null popups. No soft input is hidden because none has been
                        // shown yet.
                        if (initArrays() == false) {
                            LOGD("array init error, exit tutorial");
                            finish();
                            return;
                        }

                        // Density is read before setScreenNoTitle, which tests it. Both window
                        // changes come before setContentView, because Android requires window
                        // features to be requested before content is added.
                        getScreenDensity();
                        setScreenNoTitle();
                        LOGD("------->> build view");
                        setContentView(R.layout.guide);

                        initViews();
                        initAnimations();
                        initPopupWindows();

                        // The keyboard, overlay and start dialog follow 200 ms later, through
                        // showOverlayWindows.
                        mHandler.sendEmptyMessageDelayed(MSG_SHOW_OVERLAY_WINDOW,
                                TIME_SHOW_IME_DELAY);
                    }
                }
            } else {
                // Enabled but not the default: the toast explains this, and the system input
                // method picker opens before the activity closes.
                showToast(R.string.guide_sogou_not_default, Toast.LENGTH_LONG);
                mInputMethodManager.showInputMethodPicker();
                finish();
            }
        } else {
            // Not enabled at all: the system language settings screen is opened by its component
            // name so the user can enable the input method.
            showToast(R.string.guide_sogou_not_selected, Toast.LENGTH_LONG);
            Intent startImeSettings = new Intent();
            startImeSettings.setAction(Intent.ACTION_MAIN);
            ComponentName component = new ComponentName("com.android.settings",
                    "com.android.settings.LanguageSettings");
            startImeSettings.setComponent(component);
            startActivity(startImeSettings);
            finish();
        }
    }

    /**
     * Scans the enabled input methods for an id containing the searched substring. The loop stops
     * at the first hit, so i equals the list size only when nothing matched, which includes an
     * empty list.
     */
    public boolean checkSelected() {
        boolean isSelected = false;
        List<InputMethodInfo> imeList = mInputMethodManager.getEnabledInputMethodList();
        int i = 0;
        for (; i < imeList.size(); i++) {
            if (imeList.get(i).getId().contains("sogou")) {
                break;
            }
        }
        if (i != imeList.size()) {
            LOGD("selected");
            isSelected = true;
        } else {
            LOGD("not selected");
        }
        return isSelected;
    }

    public boolean checkDefault() {
        boolean isDefault = false;
        // Reads the id of the system's current default input method from secure settings, then
        // applies the same substring test as checkSelected.
        String defaultIme = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD);
        if (defaultIme.contains("sogou")) {
            isDefault = true;
            LOGD("default ime");
        } else {
            LOGD("not default ime");
        }
        return isDefault;
    }

    /**
     * Throttled: a call within 5000 ms of the last toast shown is dropped. For example, after a
     * toast at t, a call at t+3000 is dropped and a call at t+5000 is shown. The message goes into
     * a custom layout that replaces the toast's default view.
     */
    public void showToast(int resID, int length) {
        LOGD("show toast");
        long currentShowTime = System.currentTimeMillis();
        if (currentShowTime - mToastLastShowTime >= TIME_SHOW_TOAST_DELAY) {
            mToastLastShowTime = currentShowTime;
            LOGD("mToastLastShowTime=" + mToastLastShowTime);
            View toastView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.guide_toast_view, null);

            TextView textView = (TextView) toastView.findViewById(R.id.guide_toast_text);
            textView.setText(resID);

            // makeText only supplies a toast with the requested duration; setView then provides
            // the real content.
            Toast mToast = Toast.makeText(this, "", length);
            mToast.setView(toastView);
            mToast.show();
        }
    }

    public void getScreenDensity() {
        LOGD("get screen density");
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mScreenDensity = metrics.density;
    }

    public void setScreenNoTitle()
    {
        LOGD("mScreenDensity = " + mScreenDensity);

        // On screens with density below 1.0 the window also goes full screen. The title bar is
        // removed on every screen.
        if (mScreenDensity < BASE_SCREEN_DENSITY) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public void initViews() {
        mHideTextView = (TextView) findViewById(R.id.guide_reference_text);
        mInputBox = (EditText) findViewById(R.id.guide_input_text);

        mTitleMessage = (TextView) findViewById(R.id.guide_tips);
        mInputBox.setClickable(false);
    }

    /**
     * Creates the action lists, fills them from the XML script and loads the two text arrays.
     * Returns false when the title array is missing or any integer list is empty. The messages and
     * chapter texts are not part of that test.
     */
    public boolean initArrays() {
        mActionCode = new ArrayList<Integer>();
        mActionType = new ArrayList<Integer>();
        mActionEnd = new ArrayList<Integer>();
        mActionAuto = new ArrayList<Integer>();
        mActionDownDelay = new ArrayList<Integer>();
        mActionUpDelay = new ArrayList<Integer>();
        mActionMsg = new ArrayList<String>();

        loadGuideActions(this, getResources().getXml(R.xml.guideactions));

        mTitleMessageArray = getResources().getTextArray(R.array.guide_title_message);
        mChapterMessageArray = getResources().getTextArray(R.array.guide_chapter_message);

        if (mTitleMessageArray == null
                || mActionType.isEmpty() == true
                || mActionCode.isEmpty() == true
                || mActionEnd.isEmpty() == true
                || mActionAuto.isEmpty() == true
                || mActionDownDelay.isEmpty() == true
                || mActionUpDelay.isEmpty() == true) {
            LOGD(mActionType.isEmpty() + " " + mActionEnd.isEmpty() + " ");
            LOGD("one or more arrays are empty!");
            return false;
        } else {
            // Start state: chapter 0, no action selected yet, and flagged as a chapter break so no
            // focus window is placed before the first section.
            mTitleIndex = 0;
            mFocusIndex = -1;
            mChapterEndFlag = true;
            return true;
        }
    }

    /**
     * Pull-parses the whole document and builds one GuideAction for each start tag named
     * GuideAction; other tags are skipped. Any exception ends parsing and is logged, leaving the
     * actions read so far in the lists. A partly read script therefore still passes initArrays if
     * at least one action was read.
     */
    public void loadGuideActions(Context ctx, XmlResourceParser parser) {
        final Resources res = ctx.getResources();

        try {
            while (true) {
                int event = parser.next();
                if (event == XmlPullParser.END_DOCUMENT) {
                    break;
                }
                if (event == XmlPullParser.START_TAG) {
                    final String tag = parser.getName();
                    if (tag.equals("GuideAction")) {
                        new GuideAction(res, parser);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Parse error:" + e);
            e.printStackTrace();
        }
    }

    /**
     * Loads the animations used later. Fill-after makes the swipe hint and the chapter title stay
     * at their final frame when their animations end.
     */
    public void initAnimations() {
        mAniTVIn = AnimationUtils.loadAnimation(mContext, R.anim.guide_tv_in);
        mAniBetweenChapter = AnimationUtils.loadAnimation(mContext, R.anim.guide_chapter_ani);
        mAniETIn = AnimationUtils.loadAnimation(mContext, R.anim.guide_et_in);
        mAniDroidFade = AnimationUtils.loadAnimation(mContext, R.anim.guide_droid_fade);
        mAniFliperOut = AnimationUtils.loadAnimation(mContext, R.anim.guide_fliper);

        mAniFliperOut.setFillAfter(true);
        mAniBetweenChapter.setFillAfter(true);
    }

    /**
     * Builds the title, focus, message, overlay and gesture popups with the same setup: no
     * background, no clipping, touchable, not focusable and no outside touches. The fliper popup
     * is built later, in initGestureGuideWindow.
     */
    public void initPopupWindows() {
        View tmpTitleWinView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.guide_title_window, null);
        mViewInTitleWindow = (TextView) tmpTitleWinView.findViewById(R.id.guide_title_window_text);

        mTitleWindow = new PopupWindow(tmpTitleWinView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        mTitleWindow.setBackgroundDrawable(null);
        mTitleWindow.setClippingEnabled(false);
        mTitleWindow.setOutsideTouchable(false);
        mTitleWindow.setTouchable(true);
        mTitleWindow.setFocusable(false);

        LayoutInflater mImageInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View tmpViewFocus = mImageInflater.inflate(R.layout.guide_focus_window, null);
        mViewInFocusWindow = (TextView) tmpViewFocus.findViewById(R.id.guide_window_focus);
        mFocusWindow = new PopupWindow(tmpViewFocus, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        mFocusWindow.setBackgroundDrawable(null);
        mFocusWindow.setClippingEnabled(false);
        mFocusWindow.setOutsideTouchable(false);
        mFocusWindow.setTouchable(true);
        mFocusWindow.setFocusable(false);
        // The focus view fades while it waits and passes every touch to focusListener, which
        // forwards it to the real keyboard or candidate view.
        mViewInFocusWindow.startAnimation(mAniDroidFade);
        mViewInFocusWindow.setOnTouchListener(focusListener);

        mMessagePaint = new Paint();
        View tmpViewFloat = mImageInflater.inflate(R.layout.guide_message_window, null);
        mViewInMessageWindow = (TextView) tmpViewFloat.findViewById(R.id.float_window_text);
        mMessageWindow = new PopupWindow(tmpViewFloat, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mMessageWindow.setBackgroundDrawable(null);
        mMessageWindow.setClippingEnabled(false);
        mMessageWindow.setOutsideTouchable(false);
        mMessageWindow.setTouchable(true);
        mMessageWindow.setFocusable(false);
        mViewInMessageWindow.setOnTouchListener(messageWindowListener);

        mViewInOverlayWindow = new View(this);
        mViewInOverlayWindow.setBackgroundDrawable(null);
        mOverlayWindow = new PopupWindow(mViewInOverlayWindow, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        mOverlayWindow.setBackgroundDrawable(null);
        mOverlayWindow.setClippingEnabled(false);
        mOverlayWindow.setOutsideTouchable(false);
        mOverlayWindow.setTouchable(true);
        mOverlayWindow.setFocusable(false);

        mViewInGestureWindow = new View(this);
        mViewInGestureWindow.setBackgroundDrawable(null);
        // Touches in the gesture window go to gestureWindowListener, which feeds the fling
        // detector.
        mViewInGestureWindow.setOnTouchListener(gestureWindowListener);
        mGestureWindow = new PopupWindow(mViewInGestureWindow, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        mGestureWindow.setBackgroundDrawable(null);
        mGestureWindow.setClippingEnabled(false);
        mGestureWindow.setOutsideTouchable(false);
        mGestureWindow.setTouchable(true);
        mGestureWindow.setFocusable(false);
    }

    /**
     * Highlights the candidate strip with a full-width focus window that starts one strip height
     * above mImeHeight and is slightly taller than the strip. With mImeHeight 500 and density 1.5,
     * it spans y 440 to 503. The tip follows at 500 ms, a quarter of the screen in and two strip
     * heights above the keyboard, and both close at 1500 ms.
     */
    public void introCandidateArea() {
        mHandler.sendMessageDelayed(Message.obtain(mHandler, MSG_INTRO_SHOW_FOCUS_WIN,
                new Rect(0, (int) (mImeHeight - CANDIDATE_VIEW_HEIGHT * mScreenDensity), mScreenWidth,
                        (int) ((CANDIDATE_VIEW_HEIGHT + 2) * mScreenDensity))), TIME_INTRO_SHOW_FOCUS_DELAY);

        mHandler.sendMessageDelayed(Message.obtain(mHandler, MSG_INTRO_SHOW_MSG_WIN,
                mScreenWidth / 4, (int) (mImeHeight - mScreenDensity * CANDIDATE_VIEW_HEIGHT
                        - mScreenDensity * CANDIDATE_VIEW_HEIGHT),
                getString(R.string.guide_intro_candidate)), TIME_INTRO_SHOW_MSG_DELAY);

        mHandler.sendEmptyMessageDelayed(MSG_DISMISS_MESSAGE_WINDOW, TIME_INTRO_CLOSE_MSG_DELAY);
        mHandler.sendEmptyMessageDelayed(MSG_DISMISS_FOCUS_WINDOW, TIME_INTRO_CLOSE_FOCUS_DELAY);
    }

    /**
     * Highlights the block from the top-left of the key with code 49 to the bottom-right of the
     * key with code 57, moved to screen y by mImeHeight. The same block is kept in keyboard
     * coordinates as mTitleWinRect for the chapter titles. A code missing from the keyboard yields
     * an empty rectangle, so that corner falls to 0.
     */
    public void introInputArea() {
        mHandler.sendMessageDelayed(Message.obtain(mHandler, MSG_INTRO_SHOW_FOCUS_WIN,
                new Rect(getRectByCode(0, 49).left,
                        getRectByCode(0, 49).top + mImeHeight,
                        getRectByCode(0, 57).right
                                - getRectByCode(0, 49).left,
                        getRectByCode(0, 57).bottom
                                - getRectByCode(0, 49).top)), 0);

        mTitleWinRect = new Rect(getRectByCode(0, 49).left,
                getRectByCode(0, 49).top,
                getRectByCode(0, 57).right,
                getRectByCode(0, 57).bottom);

        mHandler.sendMessageDelayed(Message.obtain(mHandler, MSG_INTRO_SHOW_MSG_WIN,
                mScreenWidth / 4, (int) (mImeHeight - mScreenDensity * CANDIDATE_VIEW_HEIGHT
                        - mScreenDensity * CANDIDATE_VIEW_HEIGHT),
                getString(R.string.guide_intro_input)), TIME_INTRO_SHOW_MSG_DELAY);

        mHandler.sendEmptyMessageDelayed(MSG_DISMISS_MESSAGE_WINDOW, TIME_INTRO_CLOSE_MSG_DELAY);
        mHandler.sendEmptyMessageDelayed(MSG_DISMISS_FOCUS_WINDOW, TIME_INTRO_CLOSE_FOCUS_DELAY);
    }

    /**
     * Same pattern for the keys with codes -10001 and -10005. The width comes from -10001 alone,
     * and the height runs from its top to the bottom of -10005.
     */
    public void introSymbolArea() {
        mHandler.sendMessageDelayed(Message.obtain(mHandler, MSG_INTRO_SHOW_FOCUS_WIN,
                new Rect(getRectByCode(0, -10001).left,
                        getRectByCode(0, -10001).top + mImeHeight,
                        getRectByCode(0, -10001).right
                                - getRectByCode(0, -10001).left,
                        getRectByCode(0, -10005).bottom
                                - getRectByCode(0, -10001).top)), 0);

        mHandler.sendMessageDelayed(Message.obtain(mHandler, MSG_INTRO_SHOW_MSG_WIN,
                mScreenWidth / 4, (int) (mImeHeight - mScreenDensity * CANDIDATE_VIEW_HEIGHT
                        - mScreenDensity * CANDIDATE_VIEW_HEIGHT),
                getString(R.string.guide_intro_symbol)), TIME_INTRO_SHOW_MSG_DELAY);

        mHandler.sendEmptyMessageDelayed(MSG_DISMISS_MESSAGE_WINDOW, TIME_INTRO_CLOSE_MSG_DELAY);
        mHandler.sendEmptyMessageDelayed(MSG_DISMISS_FOCUS_WINDOW, TIME_INTRO_CLOSE_FOCUS_DELAY);

    }

    /**
     * Same pattern for the keys with codes -5 and 10. The width comes from -5, and the height runs
     * down to the bottom of 10.
     */
    public void introFuncArea() {
        mHandler.sendMessageDelayed(Message.obtain(mHandler, MSG_INTRO_SHOW_FOCUS_WIN,
                new Rect(getRectByCode(0, -5).left,
                        getRectByCode(0, -5).top + mImeHeight,
                        getRectByCode(0, -5).right
                                - getRectByCode(0, -5).left,
                        getRectByCode(0, 10).bottom
                        - getRectByCode(0, -5).top)), 0);

        mHandler.sendMessageDelayed(Message.obtain(mHandler, MSG_INTRO_SHOW_MSG_WIN,
                mScreenWidth / 4, (int) (mImeHeight - mScreenDensity * CANDIDATE_VIEW_HEIGHT
                        - mScreenDensity * CANDIDATE_VIEW_HEIGHT),
                getString(R.string.guide_intro_function)), TIME_INTRO_SHOW_MSG_DELAY);

        mHandler.sendEmptyMessageDelayed(MSG_DISMISS_MESSAGE_WINDOW, TIME_INTRO_CLOSE_MSG_DELAY);
        mHandler.sendEmptyMessageDelayed(MSG_DISMISS_FOCUS_WINDOW, TIME_INTRO_CLOSE_FOCUS_DELAY);
    }

    /**
     * Makes the tip background fully opaque and posts the four area steps and the end step all at
     * once. Because they are queued up front, leaving the guide depends on finish removing what 10
     * to stop them.
     */
    public void showIntroduction() {
        mViewInMessageWindow.getBackground().setAlpha(255);

        mHandler.sendMessageDelayed(Message.obtain(mHandler, MSG_INTRO_DIFF_AREAS,
                MSG_INTRO_CANDIDATE_AREA, 0), 0);
        mHandler.sendMessageDelayed(Message.obtain(mHandler, MSG_INTRO_DIFF_AREAS,
                MSG_INTRO_INPUT_AREA, 0), TIME_BETWEEN_EACH_INTRO_DELAY);
        mHandler.sendMessageDelayed(Message.obtain(mHandler, MSG_INTRO_DIFF_AREAS,
                MSG_INTRO_SYMBOL_AREA, 0), TIME_BETWEEN_EACH_INTRO_DELAY
                + TIME_BETWEEN_EACH_INTRO_DELAY);
        mHandler.sendMessageDelayed(Message.obtain(mHandler, MSG_INTRO_DIFF_AREAS,
                MSG_INTRO_FUNCTION_AREA, 0), TIME_BETWEEN_EACH_INTRO_DELAY
                + TIME_BETWEEN_EACH_INTRO_DELAY + TIME_BETWEEN_EACH_INTRO_DELAY);
        mHandler.sendMessageDelayed(Message.obtain(mHandler, MSG_INTRO_DIFF_AREAS,
                MSG_INTRO_END, 0), TIME_BETWEEN_EACH_INTRO_DELAY + TIME_BETWEEN_EACH_INTRO_DELAY
                + TIME_BETWEEN_EACH_INTRO_DELAY + TIME_BETWEEN_EACH_INTRO_DELAY);
    }

    /**
     * Prepares the input method and shows it. It saves the user's space-commit setting and forces
     * it off, flags the settings as changed, remembers the current theme and switches themes, and
     * resets the keyboard manager. Then it shows the soft input, the overlay and the start dialog.
     * beforeDestroy undoes the preference and theme changes.
     */
    public void showOverlayWindows() {
        LOGD("Guide: show IME");
        
        Context context = getApplicationContext();
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        mPrefSpaceCommit = sp.getBoolean(context
                .getString(R.string.pref_space_commit_association),
                SettingManager.DEFAULT_PREF_SPACE_COMMIT_ASSOCIATION);
        editor.putBoolean(context
                .getString(R.string.pref_space_commit_association), false);
        
        editor.putBoolean(context.getString(R.string.pref_setting_changed),
                true);
        editor.commit();
        // switch to the default theme, remembering the current one
        mThemeManager = UserThemeManager.Builder.build(Environment.SYSTEM_THEME_PATH,
                Environment.THEME_MANAGER_PATH);
        mCurrentTheme = sp.getString(
                context.getString(R.string.pref_theme_current_used), "");
        mThemeManager.switchThemeTo("");

        // reset(true) followed by notifyChanged, which beforeDestroy repeats on the way out.
        KeyboardManager.getInstance(getApplicationContext()).reset(true);
        KeyboardManager.getInstance(getApplicationContext()).notifyChanged();
        mInputMethodManager.showSoftInput(mInputBox, 0);
        mImePanelIsShowing = true;

        // A PopupWindow needs its anchor to be attached to a window, so the overlay is skipped
        // while the reference view has no window token.
        if (findViewById(R.id.guide_reference_text).getWindowToken() != null) {
            mOverlayWindow.showAtLocation((View) findViewById(R.id.guide_reference_text),
                    Gravity.NO_GRAVITY, 0, 0);
        }
        showMyDialog();
    }

    private Dialog mDialog;

    /**
     * Builds the start dialog. The positive button starts the guide; the negative one opens the
     * settings screen and ends the guide. The dialog blurs what is behind it and is shown through
     * the managed showDialog(0).
     */
    public void showMyDialog() {
        mDialog = new AlertDialog.Builder(this).setIcon(R.drawable.logo)
                .setMessage(R.string.guide_start)
                .setPositiveButton(R.string.guide_start_ok,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                // The result is not used. When startGuide's conditions are not
                                // met, the dialog closes and nothing further is scheduled.
                                startGuide();
                            }
                        }).setNegativeButton(R.string.guide_start_skip,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                /* User skipped the guide, go to the settings */
                                Intent intent = new Intent(Guide.this,
                                        GuideSettingsBasic.class);
                                startActivity(intent);
                                finish();
                            }
                        }).create();
        mDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
                WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            // Consumes every key outside the D-pad range. The back key (code 4, below DPAD_UP at
            // 19) therefore cannot cancel the dialog, while keys from DPAD_UP to DPAD_CENTER (23)
            // get normal handling.
            public boolean onKey(DialogInterface dialog, int keyCode,
                    KeyEvent event) {
                // only the D-pad keys reach the dialog
                if (keyCode > KeyEvent.KEYCODE_DPAD_CENTER || keyCode < KeyEvent.KEYCODE_DPAD_UP) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        showDialog(0);

    }

    /**
     * Re-anchors the overlay on the input box. It is dismissed first so showAtLocation places it
     * anew instead of finding it already showing.
     */
    public void adjustOverlayWindow() {
        if (mOverlayWindow.isShowing() == true) {
            mOverlayWindow.dismiss();
        }
        mOverlayWindow.showAtLocation((View) findViewById(R.id.guide_input_text), Gravity.NO_GRAVITY,
                0, 0);
    }

    /**
     * Caches the key list of the keyboard currently shown. It is called before each key step so
     * lookups use whichever keyboard is up at the time. Without a keyboard view, it ends the guide
     * instead.
     */
    public void getKeys() {
        if (mSogouKeyboardView == null) {
            guideFinish();
            return;
        }
        mKeyboard = mSogouKeyboardView.getKeyboard();
        mKeys = mKeyboard.getKeys();
    }

    /**
     * Full display size in pixels, taken from the resources' metrics.
     */
    public void getScreenSize() {
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;
        LOGD("screen width = " + mScreenWidth + " height = " + mScreenHeight);
    }

    /**
     * Static, so it can be set without a reference to this activity; it feeds mKeyboardHasShown.
     */
    public static void keyboardHasShown() {
        mKeyboardHasShown = true;
    }

    /**
     * Takes the on-screen position of the keyboard container and keeps only the y, as mImeHeight.
     * Requires mInputView, which startGuide sets.
     */
    public void getImeHeight() {
        int[] location = new int[2];
        location[0] = 0;
        location[1] = 0;
        mInputView.getLocationOnScreen(location);
        mImeHeight = location[1];
        LOGD("ime height = " + mImeHeight);
    }

    /**
     * Height of one tip line at the given size: the bounds of the first character of the candidate
     * intro string, plus 20 dp. With size 18 at density 1.5 the paint uses 27 px, and a glyph 20
     * px tall gives 20 + 30 = 50.
     */
    public int measureHeight(int textSize) {
        Rect textLabelArea = new Rect();
        mMessagePaint.setTextSize(textSize * mScreenDensity);

        mMessagePaint.getTextBounds(getString(R.string.guide_intro_candidate), 0, 1,
                textLabelArea);
        int textHeight = textLabelArea.bottom - textLabelArea.top;
        return (int) (textHeight + 20 * mScreenDensity);
    }

    /**
     * Linear search with no early exit, so when several keys share a code the last one wins.
     * Returns null when none match.
     */
    public KeyPool.Key getKeyByCode(int keyCode) {
        KeyPool.Key mKey = null;
        for (int i = 0; i < mKeys.size(); i++) {
            if (mKeys.get(i).code == keyCode) {
                mKey = mKeys.get(i);
            }
        }
        return mKey;
    }

    /**
     * Finds the rectangle of an action's target. Types 0, 4 and 5 take the first key with that
     * code and turn x, y, width and height into corners. Any other type, an out-of-range index or
     * an unknown code leaves the rectangle empty.
     */
    public Rect getRectByCode(int actionType, int actionCode) {
        Rect result = new Rect();
        switch (actionType) {
            case 1: {
                // Walks the list only to compare positions with the code, so the result is the
                // element at index actionCode if it exists. Needs the rectangles from
                // onCandidateViewHasDrawn.
                for (int i = 0; i < mGridKeys.size(); i++) {
                    if (i == actionCode) {
                        result.set((int) mGridKeys.get(i).left, (int) mGridKeys.get(i).top,
                                (int) mGridKeys.get(i).right, (int) mGridKeys.get(i).bottom);
                        break;
                    }
                }
                break;
            }
            case 2: {
                for (int i = 0; i < mTabKeys.size(); i++) {
                    if (i == actionCode) {
                        result.set((int) mTabKeys.get(i).left, (int) mTabKeys.get(i).top,
                                (int) mTabKeys.get(i).right, (int) mTabKeys.get(i).bottom);
                        break;
                    }
                }
                break;
            }
            case 0:
            case 4:
            case 5: {
                for (int i = 0; i < mKeys.size(); i++) {
                    if (mKeys.get(i).code == actionCode) {
                        result.set(mKeys.get(i).x, mKeys.get(i).y, mKeys.get(i).width
                                + mKeys.get(i).x, mKeys.get(i).height
                                + mKeys.get(i).y);
                        break;
                    }
                }
                break;
            }
        }
        return result;
    }

    /**
     * Shows the current action's tip above its target, or at a fixed spot when mCurrentRect is
     * empty. An empty message shows nothing.
     */
    public void showMessageWindow() {
        if (mActionMsg.get(mFocusIndex).equals("") == false) {
            String messageStr = mActionMsg.get(mFocusIndex);
            Rect msgRect = new Rect();
            int numOfLines = 1;
            int widthOfLines = 0;
            int widthPadding = 20;
            int gapInHeight = 30;
            int paddingEdge = 5;

            // Counts lines and finds the longest line in characters. For "ab\ncdef", the first
            // break is at index 2, giving width 2 and two lines. The remaining "cdef" has length
            // 4, so the width ends at 4.
            while (messageStr.indexOf("\n") != -1) {
                int index = messageStr.indexOf("\n");
                numOfLines++;
                if (index > widthOfLines) {
                    widthOfLines = index;
                }
                messageStr = messageStr.substring(index + 1);
            }

            if (widthOfLines < messageStr.length()) {
                widthOfLines = messageStr.length();
            }
            // Reached when every segment is empty, as with "\n". The whole message length is then
            // used.
            if (widthOfLines == 0) {
                widthOfLines = mActionMsg.get(mFocusIndex).length();
            }

            mMessagePaint.setTextSize(MEDIUM_TEXT_SIZE * mScreenDensity);
            // Measures the first widthOfLines characters of the full message at 18 dp; for
            // "ab\ncdef" that is "ab\nc". The tip is taken to be that width plus 20 dp.
            mMessagePaint.getTextBounds(mActionMsg.get(mFocusIndex), 0, widthOfLines, msgRect);
            int widthOfMsg = (int) (msgRect.right - msgRect.left + widthPadding * mScreenDensity);

            int xpos, ypos;

            // No target: the tip goes at the left edge, one strip height above the keyboard.
            if (mCurrentRect.isEmpty()) {
                xpos = 0;
                ypos = (int) (mImeHeight - CANDIDATE_VIEW_HEIGHT * mScreenDensity);
            } else {
                // Centres the tip over the target. With target left 100 and width 60, text width
                // 200 and density 1: x = 100 - (10 + 200 - 60) / 2 = 25. The y puts the text lines
                // plus a 30 dp gap above the target's top on screen.
                xpos = (int) (mCurrentRect.left
                        - (10 * mScreenDensity + (msgRect.right - msgRect.left)
                                - (mCurrentRect.right - mCurrentRect.left)) / 2.0f);
                ypos = (int) (mImeHeight + mCurrentRect.top
                        - (msgRect.bottom - msgRect.top) * numOfLines - gapInHeight
                        * mScreenDensity);
            }
            
            // Keeps the tip on screen. An x below 5 dp becomes 5 dp, and a tip that would pass the
            // right edge is moved so it ends 10 dp before that edge.
            if (xpos < paddingEdge * mScreenDensity) {
                xpos = (int)(paddingEdge * mScreenDensity);
            } else if (xpos + widthOfMsg + paddingEdge * mScreenDensity > mScreenWidth) {
                xpos = (int) (mScreenWidth - widthOfMsg - paddingEdge * 2 * mScreenDensity);
            }

            mViewInMessageWindow.setText(mActionMsg.get(mFocusIndex));
            mMessageWindow.showAtLocation(mInputBox, Gravity.NO_GRAVITY,
                    xpos, ypos);

        }
    }

    public void dismissMessageWindow() {
        if (mMessageWindow.isShowing() == true) {
            mMessageWindow.dismiss();
        }
    }

    /**
     * Takes every touch on the focus window. It enforces the press length the action needs and
     * maps the point onto the real target. It forwards down and up to the keyboard, grid or tab
     * view according to the action type. On release it closes the step and moves to the next
     * action or chapter.
     */
    private OnTouchListener focusListener = new OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {

            LOGD(mCurrentRect.left + "," + mCurrentRect.top + " focus listener on touch : x = " + event.getX()
                    + "       y = " + event.getY() + "          " + event.getAction() + "   "
                    + event.getDownTime() + "    " + event.getEventTime());
            // Short-press actions: a press held over 800 ms is swallowed. For key actions, the
            // keyboard and candidate views cancel their touch. On release, the tip and a
            // short-press toast are shown again.
            if (mLongPressEnable == false) {
                if ((event.getEventTime() - event.getDownTime()) > 800) {
                    if (mActionType.get(mFocusIndex) == 0) {
                        LOGD("not allow long press, cancle touch event");
                        mSogouKeyboardView.cancelTouchEvent();
                        mCandidateGridViewContainer.getCandidateGridView().cancelTouchEvent();
                        mCandidateGridViewContainer.getCandidateTabView().cancelTouchEvent();
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        showMessageWindow();
                        showToast(R.string.guide_short_press, Toast.LENGTH_SHORT);
                    }
                    return true;
                }
            } else {
                // Long-press actions: a release under 800 ms re-shows the tip, cancels the views'
                // touches and returns before the step can advance.
                if (mLongPressEnable == true) {
                    if ((event.getEventTime() - event.getDownTime()) < 800) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            showMessageWindow();
                            mSogouKeyboardView.cancelTouchEvent();
                            mCandidateGridViewContainer.getCandidateGridView().cancelTouchEvent();
                            mCandidateGridViewContainer.getCandidateTabView().cancelTouchEvent();
                            return true;
                        }
                    }
                }
            }

            int mXpos = (int) (event.getX());
            int mYpos = (int) (event.getY());

            // The focus window matches the target's size, so (x, y) is an offset within the
            // target. A point inside is moved to the target's centre: target (100, 20)-(160, 80)
            // gives (130, 50). A point outside keeps its offset from the target's corner.
            if (mXpos >= 0 && mXpos <= (mCurrentRect.right - mCurrentRect.left)
                    && mYpos >= 0 && mYpos <= (mCurrentRect.bottom - mCurrentRect.top)) {
                event.setLocation((mCurrentRect.left + mCurrentRect.right) / 2,
                        (mCurrentRect.top + mCurrentRect.bottom) / 2);
            } else {
                event.setLocation(mCurrentRect.left + mXpos, mCurrentRect.top + mYpos);
            }

            // There is no break after ACTION_UP. It sets mKeyUpHasPressed and falls into the
            // ACTION_DOWN case, so both down and up reach the target view. Moves are not
            // forwarded.
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP: {
                    mKeyUpHasPressed = true;
                }
                case MotionEvent.ACTION_DOWN: {
                    dismissMessageWindow();
                    if (mActionType.get(mFocusIndex) == 0) {
                        LOGD(">>>>>>>>>>>>>>>>>>>> mSogouKeyboardView is " + (mSogouKeyboardView == null));
                        mSogouKeyboardView.onTouchEvent(event);
                    } else if (mActionType.get(mFocusIndex) == 1) {
                        LOGD(">>>>>>>>>>> focus listener type 1");
                        mCandidateGridViewContainer.getCandidateGridView().onTouchEvent(event);
                    } else if (mActionType.get(mFocusIndex) == 2) {
                        LOGD(">>>>>>>>>>> focus listener type 2");
                        mCandidateGridViewContainer.getCandidateTabView().onTouchEvent(event);
                    } else if (mActionType.get(mFocusIndex) == 4 || mActionType.get(mFocusIndex) == 5) {
                        LOGD(">>>>>>>>>>> focus listener type 4 or 5");
                        // On the last chapter, releasing a long press opens the settings screen.
                        // The press itself still goes to the keyboard.
                        if (mTitleIndex == mTitleMessageArray.length - 1) {
                            if (mKeyUpHasPressed == true) {
                                mSogouKeyboardView.cancelTouchEvent();
                                startGuideSettings();
                                return true;
                            } else {
                                mSogouKeyboardView.onTouchEvent(event);
                            }
                        } else {
                            mSogouKeyboardView.onTouchEvent(event);
                        }
                    }
                }
            }

            // A release closes this step: both windows go away, and then either the chapter ends
            // or the next action is set up.
            if (event.getAction() == MotionEvent.ACTION_UP && mFocusWindow != null) {
                LOGD(">>>>>>>>>>> focus listener mFocusWindow dismiss !!!!!!!!!!!!!!  "
                        + mFocusWindow.isShowing());
                dismissMessageWindow();
                mFocusWindow.dismiss();
                if (mActionEnd.get(mFocusIndex) == 1) {
                    mChapterEndFlag = true;
                    // MSG_SAVE_TEXT is queued before MSG_RESET_TEXT, so the typed text is saved
                    // before the box is cleared.
                    mHandler.sendMessage(Message.obtain(mHandler, MSG_TEXT_HANDLE, MSG_SAVE_TEXT, 0));
                    mHandler.sendMessageDelayed(Message.obtain(mHandler, MSG_TEXT_HANDLE,
                            MSG_RESET_TEXT, 0), 0);

                    // A type 5 end dismisses only the overlay and schedules no next section.
                    if (mActionType.get(mFocusIndex) == 5) {
                        if (mOverlayWindow.isShowing()) {
                            mOverlayWindow.dismiss();
                        }
                    } else {
                        // Any other end advances the chapter: the title animation runs now and the
                        // next section follows after 2300 ms.
                        mTitleIndex++;
                        mHandler.sendEmptyMessageDelayed(MSG_START_ANIMATION_BETWEEN_CHAPTERS, 0);
                        mHandler.sendEmptyMessageDelayed(MSG_START_NEXT_SECTION,
                                TIME_START_NEXT_SECTION_DELAY);
                    }
                } else {
                    // Same chapter: select the next action and refresh the keys before looking up
                    // its target.
                    mFocusIndex++;
                    getKeys();
                    if (mActionType.get(mFocusIndex) == 4 || mActionType.get(mFocusIndex) == 5) {
                        mLongPressEnable = true;
                    } else {
                        mLongPressEnable = false;
                    }
                    // Swipe step: no target rectangle, a gesture window over the keyboard, the tip
                    // at its fixed spot, and the animated swipe hint.
                    if (mActionType.get(mFocusIndex) == 3) {
                        LOGD("focus on gesture window");
                        
                        mCurrentRect.setEmpty();
                        showGestureWindow();
                        initGestureGuideWindow();
                        showMessageWindow();
                        mFliperWindow.showAtLocation(mInputBox, Gravity.NO_GRAVITY,
                                mScreenWidth / 5, (mScreenHeight + mImeHeight) / 2 );
                        
                        mViewInFliperWindow.startAnimation(mAniFliperOut);
                    }
                    // candidate targets (types 1 and 2) are shown once the candidate views are drawn
                    if (mActionType.get(mFocusIndex) == 0 || mActionType.get(mFocusIndex) == 4) {
                        // Key actions 0 and 4 are placed at once at the key's screen position.
                        // Auto ones inject the press; manual ones wait with the tip shown.
                        if (mActionAuto.get(mFocusIndex) == 1) {
                            mFocusWindow.setTouchable(false);
                            LOGD(">>>> auto running mode");
                            LOGD("");
                            mCurrentRect = getRectByCode(mActionType.get(mFocusIndex), mActionCode
                                            .get(mFocusIndex));
                            mFocusWindow.setHeight(mCurrentRect.bottom - mCurrentRect.top);
                            mFocusWindow.setWidth(mCurrentRect.right - mCurrentRect.left);
                            mFocusWindow.showAtLocation(mInputBox, Gravity.NO_GRAVITY,
                                    mCurrentRect.left, mCurrentRect.top + mImeHeight);
                            
                            mKeyUpHasPressed = false;
                            autoRun();

                        } else {
                            mFocusWindow.setTouchable(true);
                            LOGD(">>>> manual operation mode!");
                            LOGD("");
                            mCurrentRect = getRectByCode(mActionType.get(mFocusIndex), mActionCode
                                            .get(mFocusIndex));
                            mFocusWindow.setHeight(mCurrentRect.bottom - mCurrentRect.top);
                            mFocusWindow.setWidth(mCurrentRect.right - mCurrentRect.left);
                            mFocusWindow.showAtLocation(mInputBox, Gravity.NO_GRAVITY,
                                    mCurrentRect.left, mCurrentRect.top + mImeHeight);
                            
                            mKeyUpHasPressed = false;
                            showMessageWindow();
                        }
                    }
                }
            }
            return true;
        }
    };

    /**
     * Returns true for every event, so touches on a tip stop there.
     */
    private OnTouchListener messageWindowListener = new OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    };

    /**
     * Builds the swipe detector for type 3 steps. A fling counts only if it moves right faster
     * than 500 dp per second, is more horizontal than vertical and covers over half the screen
     * width. At density 1.5 on an 800 px screen, that means over 750 px/s and over 400 px.
     */
    private void initGestureDetector() {
        final int swipeThreshold = (int) (500 * getResources().getDisplayMetrics().density);
        mGestureDetector = new GestureDetector(mContext, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent me1, MotionEvent me2, float velocityX,
                    float velocityY) {
                boolean result = false;
                final float absX = Math.abs(velocityX);
                final float absY = Math.abs(velocityY);
                float deltaX = me2.getX() - me1.getX();
                float deltaY = me2.getY() - me1.getY();
                float travelX = mScreenWidth / 2f,
                travelY = (mScreenHeight - mImeHeight) / 2f;

                // only a long swipe to the right is taken in the guide
                if (velocityX > swipeThreshold && absY < absX && deltaX > travelX) {
                    // The input method performs the swipe, and its result decides whether the
                    // gesture window treats the step as done.
                    result = SogouIME.mSogouIME.swipeRight();
                }
                return result;
            }
        });
        // Holding a finger still produces no long-press event.
        mGestureDetector.setIsLongpressEnabled(false);
    }

    /**
     * Each accepted swipe either ends the chapter (end 1) or moves on to the next action,
     * re-showing the tip at its fixed spot and replaying the swipe hint. Rejected input returns
     * false.
     */
    private OnTouchListener gestureWindowListener = new OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            boolean result;
            if (mGestureDetector.onTouchEvent(event)) {
                dismissMessageWindow();
                if (mActionEnd.get(mFocusIndex) == 1) {
                    mGestureWindow.dismiss();
                    // Chapter end: the title animation runs now and the next section follows 2300
                    // ms later, as after a tap.
                    mTitleIndex++;
                    if (INGUIDE == true && !mActionMsg.get(mFocusIndex).equals("")) {
                        mViewInMessageWindow.setText(mActionMsg.get(mFocusIndex));
                    }
                    mHandler.sendEmptyMessageDelayed(MSG_START_ANIMATION_BETWEEN_CHAPTERS, 0);
                    mHandler.sendEmptyMessageDelayed(MSG_START_NEXT_SECTION,
                            TIME_START_NEXT_SECTION_DELAY);
                    mChapterEndFlag = true;
                    result = true;
                } else {
                    // The gesture window stays up and no focus window is placed, so the next
                    // action is handled as another swipe.
                    mFocusIndex++;
                    mCurrentRect.setEmpty();
                    showMessageWindow();
                    mFliperWindow.showAtLocation(mInputBox, Gravity.NO_GRAVITY,
                            mScreenWidth / 5, (mScreenHeight + mImeHeight) / 2);
                    
                    mViewInFliperWindow.startAnimation(mAniFliperOut);
                    result = true;
                }
            } else {
                result = false;
            }
            return result;
        }
    };

    private void showGestureWindow() {
        LOGD("enter show gesture window");
        // A new detector is built for each swipe step. The window covers the keyboard area, from
        // mImeHeight down to the bottom of the screen.
        initGestureDetector();
        
        mGestureWindow.setWidth(mScreenWidth);
        mGestureWindow.setHeight(mScreenHeight - mImeHeight);
        mGestureWindow.showAtLocation(mInputBox, Gravity.NO_GRAVITY, 0, mImeHeight);
    }

    public void initGestureGuideWindow() {

        // Builds a new fliper popup on each call, replacing the reference to any earlier one. It
        // is set up like the other popups.
        View gesGuideView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.guide_fliper_layout, null);
        mViewInFliperWindow = (ImageView) gesGuideView.findViewById(R.id.fliper);

        
        mFliperWindow = new PopupWindow(gesGuideView, LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT);
        
        mFliperWindow.setBackgroundDrawable(null);
        mFliperWindow.setClippingEnabled(false);
        mFliperWindow.setOutsideTouchable(false);
        mFliperWindow.setTouchable(true);
        mFliperWindow.setFocusable(false);
    }

    /**
     * Leaves the guide for the settings screen. The activity is not finished here, but starting
     * another activity pauses this one, and onPause calls finish.
     */
    public void startGuideSettings() {
        dismissPopupWindows();

        Intent intent = new Intent(this, GuideSettingsBasic.class);
        startActivity(intent);
    }

    public void autoRun() {
        // Posts the injected down after the action's down delay and the up after its up delay.
        // Type 4 adds 700 ms to the up delay, so a type 4 action with up delay 300 releases at
        // 1000 ms.
        Message downMsg = Message.obtain();
        downMsg.what = MSG_INJECT_EVENT;
        downMsg.arg1 = MSG_INJECT_DOWN_EVENT;
        mHandler.sendMessageDelayed(downMsg, mActionDownDelay.get(mFocusIndex));

        Message upMsg = Message.obtain();
        upMsg.what = MSG_INJECT_EVENT;
        upMsg.arg1 = MSG_INJECT_UP_EVENT;
        mHandler.sendMessageDelayed(upMsg, (mActionType.get(mFocusIndex) == 4
                ? (mActionUpDelay.get(mFocusIndex) + 700) : mActionUpDelay.get(mFocusIndex)));
    }

    /**
     * Runs once per activity, and only when the input method is running and its keyboard has been
     * shown. Otherwise it returns false and does nothing.
     */
    public boolean startGuide() {
        boolean result = false;

        if (mActivityHasInit == false
                && SogouIME.mSogouIME != null
                && mKeyboardHasShown == true) {
            // Takes the live keyboard and candidate views from the input method and registers as
            // the candidates' updater, so drawn candidates are reported here.
            mInputView = SogouIME.mSogouIME.getKeyboardViewContainer();
            mCandidateGridViewContainer = SogouIME.mSogouIME.getCandidateGridViewContainer();
            mSogouKeyboardView = (SogouKeyboardView) mInputView.findViewById(R.id.keyboardView);
            mCandidateGridViewContainer.getCandidateGridView().setFocusPositionUpdater(mGuide);
            mCandidateGridViewContainer.getCandidateTabView().setFocusPositionUpdater(mGuide);
            mActivityHasInit = true;

            // Keys, screen size and keyboard top are read now, while the keyboard is on screen.
            // The focus window is made untouchable for the timed introduction.
            getKeys();
            getScreenSize();
            getImeHeight();
            mFocusWindow.setTouchable(false);

            // Hidden during the introduction; startAnimationToNextChapter makes it visible again.
            mInputBox.setVisibility(View.GONE);

            // The introduction starts 1000 ms later.
            mHandler.sendEmptyMessageDelayed(MSG_START_INTRODUCTION, TIME_TEXTVIEW_DISMISS_DELAY);
            result = true;
        }
        return result;
    }

    /**
     * Clears the tip and focus windows. While the input box is attached to a window, it shows the
     * current chapter's title over the mTitleWinRect key area, inset 3 dp from its left, and
     * animates it. No title is shown past the end of the chapter array.
     */
    public void startAnimationToNextChapter() {
        int tmpShowPaddings = (int) (3 * mScreenDensity);
        if (mMessageWindow != null) {
            mMessageWindow.dismiss();
        }
        if (mFocusWindow != null) {
            mFocusWindow.dismiss();
        }

        if (mInputBox.getWindowToken() != null) {
            mInputBox.setVisibility(View.VISIBLE);
            if (mTitleIndex < mChapterMessageArray.length) {
                mViewInTitleWindow.setText(mChapterMessageArray[mTitleIndex]);
                mTitleWindow.setWidth(mTitleWinRect.right - mTitleWinRect.left - tmpShowPaddings);
                mTitleWindow.setHeight(mTitleWinRect.bottom - mTitleWinRect.top);
                mTitleWindow.showAtLocation(mInputBox, Gravity.NO_GRAVITY, mTitleWinRect.left
                        + tmpShowPaddings, mTitleWinRect.top + mImeHeight);
                mViewInTitleWindow.startAnimation(mAniBetweenChapter);
            }
        }
    }

    /**
     * Begins the chapter at mTitleIndex by selecting the next action and placing its window. If no
     * chapter is left, the guide ends. If the action index runs past the list, only the title
     * changes.
     */
    public void startNextSection() {
        if (mTitleWindow.isShowing() == true) {
            mTitleWindow.dismiss();
        }

        if (mTitleIndex < mTitleMessageArray.length) {
            mTitleMessage.setText(mTitleMessageArray[mTitleIndex]);
            mChapterEndFlag = false;
            mFocusIndex++;
            if (mFocusIndex < mActionType.size()) {
                if (mActionType.get(mFocusIndex) == 4 || mActionType.get(mFocusIndex) == 5) {
                    mLongPressEnable = true;
                } else {
                    mLongPressEnable = false;
                }
                // A swipe as the chapter's first action gets the same setup as in focusListener.
                // mCurrentRect is still null if no target has been placed yet, hence the check.
                if (mActionType.get(mFocusIndex) == 3) {
                    LOGD("focus on gesture window");
                    if (mCurrentRect != null) {
                        mCurrentRect.setEmpty();
                    }
                    showGestureWindow();
                    initGestureGuideWindow();
                    showMessageWindow();
                    
                    mFliperWindow.showAtLocation(mInputBox, Gravity.NO_GRAVITY,
                            mScreenWidth / 5, (mScreenHeight + mImeHeight) / 2);
                    
                    mViewInFliperWindow.startAnimation(mAniFliperOut);
                } else {
                    if (mActionType.get(mFocusIndex) == 4 || mActionType.get(mFocusIndex) == 5) {
                        LOGD("focus on allowing long press");
                        mLongPressEnable = true;
                        if (mActionCode.get(mFocusIndex) == -25) {

                        }
                    }
                    // Every other type is looked up and placed at once with the keyboard offset.
                    // Auto actions inject the press; manual ones show the tip.
                    getKeys();
                    if (mActionAuto.get(mFocusIndex) == 1) {
                        mFocusWindow.setTouchable(false);
                        LOGD(">>>> auto running mode");
                        LOGD("");
                        mCurrentRect = getRectByCode(mActionType.get(mFocusIndex), mActionCode
                                        .get(mFocusIndex));
                        mFocusWindow.setHeight(mCurrentRect.bottom - mCurrentRect.top);
                        mFocusWindow.setWidth(mCurrentRect.right - mCurrentRect.left);
                        mFocusWindow.showAtLocation(mInputBox, Gravity.NO_GRAVITY,
                                mCurrentRect.left, mCurrentRect.top + mImeHeight);
                        
                        mKeyUpHasPressed = false;
                        autoRun();
                    } else {
                        mFocusWindow.setTouchable(true);
                        LOGD(">>>> manual operation mode!");
                        LOGD("");
                        mCurrentRect = getRectByCode(mActionType.get(mFocusIndex), mActionCode
                                        .get(mFocusIndex));
                        mFocusWindow.setHeight(mCurrentRect.bottom - mCurrentRect.top);
                        mFocusWindow.setWidth(mCurrentRect.right - mCurrentRect.left);
                        mFocusWindow.showAtLocation(mInputBox, Gravity.NO_GRAVITY,
                                mCurrentRect.left, mCurrentRect.top + mImeHeight);
                        
                        mKeyUpHasPressed = false;
                        showMessageWindow();
                    }
                }
            }
        } else {
            // All chapters are done.
            mChapterEndFlag = true;
            guideFinish();
        }
    }

    /**
     * Called by the candidate views after drawing, id 1 for the grid and id 2 for the tab, with
     * their cell rectangles. Once both have reported, a focus placement is requested. The flags
     * are cleared there, not here.
     */
    public void onCandidateViewHasDrawn(Vector<RectF> keys, int id) {
        switch (id) {
            case 1: {
                LOGD("candidate grid has drawn");
                mGridKeys = keys;
                mCandidateGridHasDrawn = true;
                break;
            }
            case 2: {
                LOGD("candidate tab has drawn");
                mTabKeys = keys;
                mCandidateTabHasDrawn = true;
                break;
            }
        }
        if (mCandidateGridHasDrawn == true && mCandidateTabHasDrawn == true) {
            mHandler.sendEmptyMessage(MSG_POPUP_FOCUS_WINDOW);
        }
    }

    public void onFloatWindowShown() {
        int[] location = new int[2];
        // Records where the candidate grid sits on screen while the float input window is showing,
        // or (0, 0) otherwise. Marks the report as received for MSG_POPUP_FOCUS_WINDOW.
        if (SogouIME.mSogouIME.getFloatInputWindow().isShowing() == true) {
            LOGD("float input window has shown " + (mCandidateGridViewContainer == null));
            mCandidateGridViewContainer.getCandidateGridView().getLocationOnScreen(location);
            mFloatWindowBiasX = location[0];
            mFloatWindowBiasY = location[1];
            LOGD("mFloatWindowBiasX = " + mFloatWindowBiasX);
            LOGD("mFloatWindowBiasY = " + mFloatWindowBiasY);
        } else {
            mFloatWindowBiasX = 0;
            mFloatWindowBiasY = 0;
        }
        mFloatWindowHasShown = true;

        Rect r = new Rect();
        mCandidateGridViewContainer.getCandidateGridView().getLocalVisibleRect(r);
        // The visible bottom in the grid's own coordinates plus its screen y. For example, y 300
        // and bottom 120 give 420.
        mTopOfTabView = mFloatWindowBiasY + r.bottom;
        LOGD("top of tab view = " + mTopOfTabView);
    }

    public boolean onTouchEvent(MotionEvent event) {
        float mTouchX = event.getX();
        float mTouchY = event.getY();
        LOGD("x = " + mTouchX + "    y = " + mTouchY);
        LOGD("touch event action = " + event.getAction());

        // Only logs the touch before normal handling.
        return super.onTouchEvent(event);
    }

    public void guideFinish() {
        LOGD("guide finish!");

        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LOGD("config changed");
        super.onConfigurationChanged(newConfig);
        
        // Any configuration change delivered here ends the guide rather than re-laying out its
        // windows.
        finish(); 
    }

    @Override
    protected void onPause() {
        LOGD("on pause");
        // Leaving the foreground ends the guide. onStop is then called directly, and it calls
        // onDestroy, so both also run here in addition to when the system calls them.
        INGUIDE = false;
        finish();
        super.onPause();
        onStop();
    }

    @Override
    protected void onStop() {
        LOGD("on stop");
        super.onStop();
        onDestroy();
    }

    @Override
    protected void onDestroy() {
        LOGD("on destroy ");
        
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        LOGD("on restart");
        // Returning to the activity marks the guide active again.
        INGUIDE = true;
        super.onRestart();
    }

    @Override
    protected void onResume() {
        LOGD("on resume");
        INGUIDE = true;
        super.onResume();
    }

    @Override
    public void finish() {
        // INGUIDE is cleared first so handler branches that fall due afterwards show nothing.
        // Pending messages with what 0 to 10 are then dropped, and the changed settings are
        // restored before the activity finishes. This can run several times, for example from
        // guideFinish and again from onPause.
        INGUIDE = false;

        for (int i = 0; i < 11; i++) {
            mHandler.removeMessages(i);
        }

        beforeDestroy();
        super.finish();
    }

    public void dismissPopupWindows() {
        // The null checks let this run before initPopupWindows or initGestureGuideWindow have
        // built the windows.
        if (mMessageWindow != null) {
            mMessageWindow.dismiss();
        }
        if (mFliperWindow != null) {
            mFliperWindow.dismiss();
        }
        if (mGestureWindow != null) {
            mGestureWindow.dismiss();
        }
        if (mOverlayWindow != null) {
            mOverlayWindow.dismiss();
        }
        if (mFocusWindow != null) {
            mFocusWindow.dismiss();
        }
    }

    /**
     * Can run more than once; each step restores a saved value or dismisses a window. It restores
     * the input mode, and the theme and space-commit preference once showOverlayWindows has saved
     * them, and hides the soft input if this activity showed it.
     */
    public void beforeDestroy() { /* when activity being finished */
        LOGD("in before destroyed ");
        dismissPopupWindows();

        // Hands back the input mode captured by saveCurrentInputMode. The controller exists only
        // if onCreate got past its checks.
        if (mImeSwitchDialogController != null && SogouIME.mSogouIME != null) {
            SogouIME.mSogouIME.resetSavedIMEType(mSavedKeyboardType, mSavedImeType);
        }
        
        // mThemeManager is set only in showOverlayWindows, so the theme is restored only when it
        // was changed.
        if (mThemeManager != null) {
            mThemeManager.switchThemeTo(mCurrentTheme);
        }
        Context context = getApplicationContext();
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        if (mThemeManager != null) { // showOverlayWindows ran and saved the preference
            editor.putBoolean(
                    context
                            .getString(R.string.pref_space_commit_association),
                    mPrefSpaceCommit);
        }
        // Marks the settings as changed again, as showOverlayWindows did when it changed them.
        editor.putBoolean(context.getString(R.string.pref_setting_changed),
                true);
        editor.commit();

        // The soft input is hidden only if showOverlayWindows showed it.
        if (mImePanelIsShowing == true) {
            mInputMethodManager.hideSoftInputFromWindow(mInputBox.getWindowToken(), 0);
        }
        // The same keyboard manager reset as in showOverlayWindows, now with the restored
        // settings.
        KeyboardManager.getInstance(getApplicationContext()).reset(true);
        KeyboardManager.getInstance(getApplicationContext()).notifyChanged();
    }

    private void LOGD(String log) {
        // Writes to the debug log under TAG only when DEBUG is true.
        if (DEBUG) {
            Log.d(TAG, log);
        }
    }
}
