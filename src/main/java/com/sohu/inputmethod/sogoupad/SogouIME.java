/*
 * Turns soft keys, mapped hard keys, gestures and handwriting strokes into text for the focused
 * editor. In engine modes a key goes to mIME.handleInput, and updateStatus acts on the returned
 * status bits: it commits text, asks for associations, and refreshes the composing display, the
 * word bar and the spelling (code) view. mComposingInfo, mCandidatesInfo and mCodesInfo hold the
 * state those views share, and mOwnCandidates marks a bar list that was set directly and not built
 * by the engine. onCreate loads the engine, theme, settings and plug-ins. The input and candidates
 * views are built next, and onStartInputView applies changed settings and chooses the input type
 * through switchIMETo, which always drops the composing text. Usage counters in
 * UpgradeDictionary.StatisticsData and SettingManager are bumped along the way.
 */
package com.sohu.inputmethod.sogoupad;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.inputmethodservice.InputMethodService;
import android.media.AudioManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.gesture.Prediction;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.sohu.inputmethod.engine.IMEInterface;
import com.sohu.inputmethod.engine.KeyCode;
import com.sohu.inputmethod.engine.ThemeExtract;
import com.sohu.inputmethod.gesture.Gesture;
import com.sohu.inputmethod.gesture.GestureLibraries;
import com.sohu.inputmethod.gesture.GestureLibrary;
import com.sohu.inputmethod.gesture.GestureOverlayView;
import com.sohu.inputmethod.hardkeyboard.KeyMap;
import com.sohu.inputmethod.plugin.PluginInterfaceTypeInvokeHelper;
import com.sohu.inputmethod.plugin.PluginManager;
import com.sohu.inputmethod.settings.ContactDialog;
import com.sohu.inputmethod.settings.SettingManager;
import com.sohu.inputmethod.settings.guide.Guide;
import com.sohu.inputmethod.settings.internet.UpgradeDictionary;
import com.sohu.inputmethod.thememanager.UserThemeManager;
import com.sohu.inputmethod.ui.KeyboardManager;
import com.sohu.inputmethod.ui.KeyboardView;
import com.sohu.inputmethod.ui.WritePadView;
import com.sohu.util.StringPool;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The input method service: keys go to the engine, whose composing text, candidates and
 * committed text are shown and sent to the editor.
 */
public class SogouIME extends InputMethodService implements
        KeyboardView.OnKeyboardActionListener, CandidateViewListener, SogouExportFunction.Service {
    /** Theme section indexes (KeyboardManager's CANDIDATES_SECTION): code view, word bar, grid, tabs. */
    private static final int CANDIDATE_CODE_ID = 0;
    private static final int CANDIDATE_WORD_ID = 1;
    private static final int CANDIDATE_GRID_ID = 2;
    private static final int CANDIDATE_TAB_ID = 3;

    /**
     * The engine behind every mode change, key, pick, association and handwriting recognition; its
     * sources feed the three info objects below.
     */
    private IMEInterface mIME;
    private StringPool mStringPool;
    private KeyboardManager mKeyboardManager;
    private UserThemeManager mThemeManager;
    private SharedPreferences mPrefs;

    private KeyboardViewContainer mInputView;
    private SogouKeyboardView mKeyboardView;
    private CandidateViewContainer mCandidateViewContainer;
    private CandidateView mCandidateView;
    private CandidateView mCodeView;
    private FloatingWindow mFloatingWindow;
    private PopupWindow mFloatInputWindow;
    private CandidateGridViewContainer mCandidateGridViewContainer;
    private boolean mFloatInputWindowLocked;
    private boolean mShowingSymbols;
    private SogouSymbols mSymbols;
    private CloseWindow mCloseWindow;
    private WritePadView mWritePadView;
    private ContactDialog mContactDialog;
    private KeyMap mKeyMap;
    private GestureLibrary mGestureLibrary;
    /** Keyboard type kept per input mode (IMEInterface.getIMEIndexByType), 0 where none was chosen. */
    private final int[] mPortraitStatus = new int[IMEInterface.IME_NAMES.length];
    /**
     * Landscape counterpart of mPortraitStatus. onCreate fills both arrays, and
     * mKeyboardTypeListener saves both together.
     */
    private final int[] mLandscapeStatus = new int[IMEInterface.IME_NAMES.length];
    /** The bar holds candidates the service set itself (handwriting, plug-ins): a pick commits them. */
    private boolean mOwnCandidates;

    /**
     * Reads the engine's composing source, set in onCreate. update() is called after handleInput
     * reports composing or committed text, and isEmpty() tells whether a word is in progress.
     */
    ComposingInfo mComposingInfo;
    /**
     * Word bar data, paged from mIME.mWordSource, or a plain list given to setCandidates; its
     * capacity is IMEInterface.MAX_CANDS.
     */
    CandidatesInfo mCandidatesInfo;
    /**
     * Spelling choices from mIME.mCodeSource, filled only while the engine reports
     * IME_CANDIDATE_CODE and otherwise kept empty.
     */
    CandidatesInfo mCodesInfo;
    private LatinCapitalizer mLatinCapitalizer;
    /**
     * Index into LatinCapitalizer's lists for English words. Shift cycles it from 0 up to INDEX_AB
     * and wraps, and resetComposing returns it to INDEX_USER.
     */
    private int mCaseMode = LatinCapitalizer.INDEX_USER;
    /** The field asked for a capital where this word began (pref_auto_cap); shown while Shift chose no case. */
    private boolean mAutoCap;
    /** The edit keyboard's select key is on: the arrows extend the field's selection. */
    private boolean mSelecting;
    /**
     * When set, updateStatus commits this in place of the engine's committed text and then clears
     * it. English picks and English space commits set it.
     */
    private CharSequence mCommitOverride;

    /**
     * Current input type. Values above IME_TYPE_RAW route keys through the engine (isEngineMode).
     */
    int mIMEType = IMEInterface.IME_TYPE_PINYIN;
    /**
     * Keyboard type and input type packed by makeIMEMode; it is passed to mIME.setMode, and
     * getKeyboardType reads the keyboard type back out of it.
     */
    int mIMEMode;

    private Vibrator mVibrator;
    private AudioManager mAudioManager;

    /** The running service, null when it is not running; the guide drives it. */
    public static SogouIME mSogouIME;

    /** The guide's handle: told the input mode to restore and when the switch dialog closes. */
    public interface ImeSwitchDialogListener {
        void onImeSwitchDialogDismiss();

        void saveCurrentInputMode(int keyboard_type, int ime_type);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Done first, before the Environment theme, keymap and resolution values below are read.
        Environment.initInstance(this);
        mStringPool = new StringPool();
        mIME = IMEInterface.getInstance(this);
        // The engine builds its strings in this pool, and the LatinCapitalizer created below
        // shares it.
        mIME.setPool(mStringPool);
        // The system theme is unpacked from the assets only when its theme.ini is missing, so
        // normally just on the first start.
        if (!new File(Environment.SYSTEM_THEME_PATH + "theme.ini").exists()) {
            ExtractSystemTheme.extract(this, Environment.SYSTEM_RESOLUTION);
        }
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        mThemeManager = UserThemeManager.Builder.build(Environment.SYSTEM_THEME_PATH,
                Environment.THEME_MANAGER_PATH);
        mThemeManager.switchThemeTo(mPrefs.getString(getString(R.string.pref_theme_current_used),
                SettingManager.DEFAULT_PREF_THEME_NAME));
        mKeyboardManager = KeyboardManager.getInstance(this);
        // Both per-mode arrays are filled before the listener registered next can write into them.
        SettingManager.getInstance(this).loadPerImeStatus(mPortraitStatus, mLandscapeStatus);
        mPrefs.registerOnSharedPreferenceChangeListener(mKeyboardTypeListener);

        mComposingInfo = new ComposingInfo();
        mComposingInfo.setSource(mIME.mComposingSource);
        mCandidatesInfo = new CandidatesInfo(IMEInterface.MAX_CANDS);
        mCodesInfo = new CandidatesInfo(IMEInterface.MAX_CODES);
        mLatinCapitalizer = new LatinCapitalizer(mStringPool);

        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The hard-key map is set up again only after a version change, while the gesture files
        // are set up on every start.
        if (SettingManager.getInstance(this).isNewVersion()) {
            SettingManager.getInstance(this).initKeyMap();
        }
        SettingManager.getInstance(this).initGestures();
        // Not loaded here; loadSettings, called just after, loads it, and it is loaded again
        // whenever the settings change.
        mGestureLibrary = GestureLibraries.fromFile(new File(getFilesDir(), "gestures"));
        loadSettings();
        // pref_plugin_enabled holds package names joined by ';'. With the empty default, split
        // gives one empty name, so the set is never empty.
        PluginManager.getInstance(this).loadPackages(new HashSet<String>(Arrays.asList(mPrefs
                .getString(getString(R.string.pref_plugin_enabled), "").split(";"))), true);
        // Registered last, once the candidate state exists, so plug-in calls posted from here on
        // reach this service.
        SogouExportFunction.getInstance().setService(this);
        mSogouIME = this;
    }

    @Override
    public void onDestroy() {
        // The static handle is dropped and the export function unhooked first, so the guide and
        // queued plug-in calls stop reaching a dying service.
        mSogouIME = null;
        mPrefs.unregisterOnSharedPreferenceChangeListener(mKeyboardTypeListener);
        SogouExportFunction.getInstance().setService(null);
        PluginManager.getInstance(this).unloadAllPlugin();
        super.onDestroy();
    }

    /** A keyboard type chosen in the settings is kept for the input mode in use. */
    private final SharedPreferences.OnSharedPreferenceChangeListener mKeyboardTypeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // Only the portrait and landscape keyboard keys matter. Any other key leaves status
            // null, and the change is ignored.
            int[] status = getString(R.string.pref_keyboard_portrait).equals(key) ? mPortraitStatus
                    : getString(R.string.pref_keyboard_landscape).equals(key) ? mLandscapeStatus : null;
            if (status != null) {
                // Stored under the input type in use. For example, a portrait change while pinyin
                // is active writes mPortraitStatus at pinyin's index, and then both arrays are
                // saved.
                status[IMEInterface.getIMEIndexByType(mIMEType)] = Integer.parseInt(prefs.getString(key, "0"));
                SettingManager.getInstance(SogouIME.this).saveCurrentPerImeStatus(mPortraitStatus,
                        mLandscapeStatus);
            }
        }
    };

    /** Re-reads what the settings screens change: engine parameters, theme, keymap, gestures. */
    private void loadSettings() {
        mIME.setParameter(IMEInterface.IME_PARAM_FUZZY,
                mPrefs.getInt(getString(R.string.pref_fuzzy_status), 0));
        // pref_enable_cht is stored as a string, so it is parsed into the int the engine parameter
        // takes.
        mIME.setParameter(IMEInterface.IME_PARAM_ENABLE_CHT, Integer.parseInt(mPrefs.getString(
                getString(R.string.pref_enable_cht), SettingManager.DEFAULT_PREF_ENABLE_CHT)));
        String keymap = SettingManager.getInstance(this).loadKeyMapSettings();
        // An empty saved keymap falls back to the default keymap file.
        mKeyMap = KeyMap.getInstance(keymap.length() > 0 ? keymap : Environment.KEYMAP_DEFAULT_FILE_PATH);
        mGestureLibrary.load();
        // The write pad is removed so that switchIMETo builds a new one with the new colour,
        // stroke width and release time.
        if (mWritePadView != null) {
            ((ViewGroup) mWritePadView.getParent()).removeView(mWritePadView);
            mWritePadView = null;
        }
    }

    @Override
    public View onCreateInputView() {
        mInputView = (KeyboardViewContainer) getLayoutInflater().inflate(R.layout.sogou_input, null);
        mInputView.initViews();
        mKeyboardView = (SogouKeyboardView) mInputView.findViewById(R.id.keyboardView);
        mKeyboardManager.setKeyboardView(mKeyboardView);
        mKeyboardView.setOnKeyboardActionListener(this);
        mCodeView = (CandidateView) mInputView.findViewById(R.id.code_view);
        // The code view is set to 4 and 1 through setRowColumns, and it gets no arrow updater.
        mCodeView.setRowColumns(4, 1);
        initCandidateView(mCodeView, CANDIDATE_CODE_ID, mCodeListener, null);
        GestureOverlayView overlay = (GestureOverlayView) mInputView.findViewById(R.id.gestures_overlay);
        overlay.addOnGesturePerformedListener(new GestureOverlayView.OnGesturePerformedListener() {
            public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
                List<Prediction> predictions = mGestureLibrary.recognize(gesture);
                // Only the best prediction counts, and only when its score is above 1.0. The code
                // of the first gesture stored under that name is then performed.
                if (!predictions.isEmpty() && predictions.get(0).score > 1.0) {
                    performGesture(mGestureLibrary.getGestures(predictions.get(0).name).get(0).getCode());
                }
            }
        });
        // Applies the current input type again now that the keyboard view exists, so the keyboard
        // is switched as well as the engine mode.
        switchIMETo(mIMEType);
        return mInputView;
    }

    /**
     * Indexed by gesture code, so the order must follow the KeyCode.GESTURE_CODE_* values. For
     * example, code 4 gives KEYCODE_BACKSPACE. Index 0 is never read, because performGesture needs
     * code > 0.
     */
    private static final int[] GESTURE_KEYS = {0, KeyCode.KEYCODE_SPACE, KeyCode.KEYCODE_ENTER,
            KeyCode.KEYCODE_APOSTROPHE, KeyCode.KEYCODE_BACKSPACE, KeyCode.KEYCODE_CLEAR,
            KeyCode.KEYCODE_KEYBOARD_EDIT, '.', ',', KeyCode.KEYCODE_SYMBOLTABLE,
            KeyCode.KEYCODE_PAGEUP, KeyCode.KEYCODE_PAGEDOWN, KeyCode.KEYCODE_MORE_CAND,
            KeyCode.KEYCODE_RETURN, 0, KeyCode.KEYCODE_IME_CHANGE, KeyCode.KEYCODE_SYSTEM_IME_CHANGE};

    /** Performs a KeyCode.GESTURE_CODE_*; while composing only if the gesture may pick. */
    private void performGesture(int code) {
        // With the pick preference off, gestures are ignored while a word is being composed. With
        // nothing composed they always act.
        if (!mComposingInfo.isEmpty() && !mPrefs.getBoolean(getString(R.string.pref_gesture_action_can_selected), true)) {
            return;
        }
        // The settings screen is started by class name in this package, with
        // FLAG_ACTIVITY_NEW_TASK because a service has no task of its own.
        if (code == KeyCode.GESTURE_CODE_SETTINGS) {
            startActivity(new Intent().setClassName(this, SogouIME.class.getPackage().getName()
                    + ".SogouIMESettings").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else if (code > 0 && code < GESTURE_KEYS.length) {
            // Other gesture codes act like a tap on the mapped key, and codes outside the table
            // are ignored.
            onKey(GESTURE_KEYS[code], null, false);
        }
    }

    @Override
    public View onCreateCandidatesView() {
        mCandidateViewContainer = (CandidateViewContainer) getLayoutInflater().inflate(
                R.layout.sogou_candidates, null);
        mCandidateViewContainer.initViews();
        mCandidateViewContainer.setService(this);
        mCandidateView = (CandidateView) mCandidateViewContainer.findViewById(R.id.candidate_view);
        // The word bar reports picks to this service, and its container draws the paging arrows.
        initCandidateView(mCandidateView, CANDIDATE_WORD_ID, this, mCandidateViewContainer);
        mCandidateViewContainer.setTheme(mKeyboardManager.getButtonImage());
        mKeyboardManager.addObserverView(mCandidateViewContainer);

        mCandidateGridViewContainer = (CandidateGridViewContainer) getLayoutInflater().inflate(
                R.layout.sogou_candidate_gridview, null);
        mCandidateGridViewContainer.initViews();
        mCandidateGridViewContainer.setService(this);
        mCandidateGridViewContainer.update(mKeyboardManager, null);
        mKeyboardManager.addObserverView(mCandidateGridViewContainer);
        // The grid and tab views of the floating window share one container, which updates the
        // arrows for both.
        initCandidateView(mCandidateGridViewContainer.getCandidateGridView(), CANDIDATE_GRID_ID,
                mGridListener, mCandidateGridViewContainer);
        initCandidateView(mCandidateGridViewContainer.getCandidateTabView(), CANDIDATE_TAB_ID,
                mTabListener, mCandidateGridViewContainer);
        // The popup holds the symbol and more-candidates grid and is marked as not needing the
        // input method.
        mFloatInputWindow = new PopupWindow(mCandidateGridViewContainer);
        mFloatInputWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        mCloseWindow = new CloseWindow(this, mCandidateViewContainer);
        mCloseWindow.setService(this);

        // Shows the composing text when it is not drawn inline. Its composing view is registered
        // for theme changes like the other views.
        mFloatingWindow = new FloatingWindow(this, mCandidateViewContainer);
        mFloatingWindow.setTheme(mKeyboardManager.getComposingTheme());
        mKeyboardManager.addObserverView(mFloatingWindow.getComposingView());
        return mCandidateViewContainer;
    }

    /** Gives a candidate view its theme section id, listener and arrows, and theme changes. */
    private void initCandidateView(CandidateView view, int id, CandidateViewListener listener,
            ArrowUpdater arrows) {
        view.setCandidateId(id);
        view.setCandidateViewListener(listener);
        view.setArrowUpdater(arrows);
        view.setTheme(mKeyboardManager.getCandidatesTheme(id));
        mKeyboardManager.addObserverView(view);
    }

    @Override
    public void onStartInputView(EditorInfo attribute, boolean restarting) {
        super.onStartInputView(attribute, restarting);
        // The settings screens set pref_setting_changed. It is cleared first, then the theme,
        // keyboards and settings are reloaded once.
        String changed = getString(R.string.pref_setting_changed);
        if (mPrefs.getBoolean(changed, false)) {
            mPrefs.edit().putBoolean(changed, false).commit();
            mThemeManager.switchThemeTo(mPrefs.getString(getString(R.string.pref_theme_current_used),
                    SettingManager.DEFAULT_PREF_THEME_NAME));
            mKeyboardManager.reset(true);
            mKeyboardManager.notifyChanged();
            loadSettings();
        }
        // The overlay exists only after onCreateInputView. Its preferences are read at every
        // start, so changes apply without rebuilding the view.
        if (mInputView != null) {
            GestureOverlayView overlay = (GestureOverlayView) mInputView.findViewById(R.id.gestures_overlay);
            overlay.setEnabled(mPrefs.getBoolean(getString(R.string.pref_gesture_enabled),
                    SettingManager.DEFAULT_PREF_GESTURE_ENABLED));
            // Long.decode accepts hex such as 0xFF00FF00, and intValue keeps the low 32 bits, so
            // an opaque ARGB colour above Integer.MAX_VALUE still fits.
            overlay.setGestureColor(Long.decode(mPrefs.getString(getString(R.string.pref_gesture_color),
                    SettingManager.DEFAULT_PREF_GESTURE_COLOR)).intValue());
            overlay.setGestureStrokeWidth(Integer.parseInt(mPrefs.getString(getString(
                    R.string.pref_gesture_stroke_width), SettingManager.DEFAULT_PREF_GESTURE_WIDTH)));
            overlay.setFadeOffset(mPrefs.getLong(getString(R.string.pref_gesture_release_time),
                    SettingManager.DEFAULT_PREF_GESTURE_RELEASE_TIME));
        }
        // Number, phone and date fields switch to the digit input. Other field classes keep the
        // input type in use, which switchIMETo still re-applies, dropping any composing text.
        int imeType = mIMEType;
        switch (attribute.inputType & InputType.TYPE_MASK_CLASS) {
            case InputType.TYPE_CLASS_NUMBER:
            case InputType.TYPE_CLASS_PHONE:
            case InputType.TYPE_CLASS_DATETIME:
                imeType = IMEInterface.IME_TYPE_DIGIT;
                break;
        }
        switchIMETo(imeType);
        Guide.keyboardHasShown();
    }

    /**
     * Hands the guide the current keyboard type and input type, so it can restore them later
     * through resetSavedIMEType.
     */
    public void setImeSwitchDialogHandle(ImeSwitchDialogListener listener) {
        listener.saveCurrentInputMode(IMEInterface.getKeyboardType(mIMEMode), mIMEType);
    }

    /** Restores the input the guide saved; the keyboard type follows the preference. */
    public void resetSavedIMEType(int keyboardType, int imeType) {
        switchIMETo(imeType);
    }

    /** A swipe to the right: from digits to pinyin, else on to the next input like the mode key. */
    public boolean swipeRight() {
        switchIMETo(mIMEType == IMEInterface.IME_TYPE_DIGIT ? IMEInterface.IME_TYPE_PINYIN
                : IMEInterface.getNextIMEType(mIMEType));
        return true;
    }

    public KeyboardViewContainer getKeyboardViewContainer() {
        return mInputView;
    }

    @Override
    public void onFinishInput() {
        super.onFinishInput();
        // The composing text is dropped, not committed, when the field goes away. The user
        // dictionary and the statistics are saved on every finish.
        resetComposing();
        mIME.saveUserDict();
        UpgradeDictionary.StatisticsData.getInstance(this).save();
    }

    /** The close button sits at the right, above the candidates, while the window shows. */
    @Override
    public void onWindowShown() {
        super.onWindowShown();
        // Posted so that the container is laid out and its window location is known before the
        // close button is placed.
        mCandidateViewContainer.post(new Runnable() {
            public void run() {
                int[] location = new int[2];
                mCandidateViewContainer.getLocationInWindow(location);
                // The y offset puts the button's bottom at the container's top. For example, a
                // container top of 300 and a button height of 40 give y = 260.
                mCloseWindow.showAtLocation(mCandidateViewContainer, Gravity.RIGHT | Gravity.TOP, 0,
                        location[1] - mCloseWindow.getHeight());
            }
        });
    }

    @Override
    public void onWindowHidden() {
        super.onWindowHidden();
        // Dismissed along with the input window, so the close button never outlives it.
        mCloseWindow.dismiss();
    }

    /**
     * Switches the engine mode and the keyboard; the keyboard type follows the orientation's
     * preference (or, with pref_keyboard_mode_per_ime, the one kept for this input type), wrapped
     * into the ones the theme has for this input type.
     */
    private void switchIMETo(int imeType) {
        // Set first so that the keyboard-type listener and later key handling see the new type.
        // Text composed in the old mode is dropped without committing.
        mIMEType = imeType;
        resetComposing();
        boolean landscape = getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        // Preferences hold the keyboard type as a decimal string. The portrait default is
        // val_kbd_qwerty.
        String type = landscape
                ? mPrefs.getString(getString(R.string.pref_keyboard_landscape),
                        SettingManager.DEFAULT_PREF_KEYBOARD_TYPE_LANDSCAPE)
                : mPrefs.getString(getString(R.string.pref_keyboard_portrait),
                        getString(R.string.val_kbd_qwerty));
        // A kept value of 0 means none was chosen for this input type. For example, with per-IME
        // on and mPortraitStatus holding 0 for pinyin, the portrait preference is used.
        int kept = mPrefs.getBoolean(getString(R.string.pref_keyboard_mode_per_ime),
                SettingManager.DEFAULT_PREF_KEYBOARD_MODE_PER_IME)
                ? (landscape ? mLandscapeStatus : mPortraitStatus)[IMEInterface.getIMEIndexByType(imeType)] : 0;
        // The theme manager turns the requested type into one the theme has for this input type.
        int keyboardType = mThemeManager.getKeyboardType(kept != 0 ? kept : Integer.parseInt(type), imeType, 0);
        mIMEMode = IMEInterface.makeIMEMode(keyboardType, imeType);
        mIME.setMode(mIMEMode);
        // English and Chinese inputs have separate prediction preferences, and both default to on.
        mIME.setParameter(IMEInterface.IME_PARAM_PREDICTION, mPrefs.getBoolean(getString(
                IMEInterface.isEnglishIME(imeType) ? R.string.pref_en_prediction
                        : R.string.pref_cn_prediction), true) ? 1 : 0);
        // The write pad is built lazily, the first time a handwriting input is chosen after the
        // input view exists. loadSettings drops it so it can be rebuilt.
        if (mWritePadView == null && mInputView != null && IMEInterface.isHandwritingIME(imeType)) {
            mWritePadView = new WritePadView(this);
            mWritePadView.setOnKeyboardActionListener(this);
            mWritePadView.setHWColor(Long.decode(mPrefs.getString(getString(R.string.pref_hw_color),
                    getString(R.string.val_hw_color))).intValue());
            mWritePadView.setHWStrokeWidth(Integer.parseInt(mPrefs.getString(
                    getString(R.string.pref_hw_stroke_width), getString(R.string.val_hw_stroke_width))));
            // The release time defaults to 500 when the preference was never set.
            mWritePadView.setReleaseTime(mPrefs.getLong(getString(R.string.pref_hw_release_time), 500));
            mInputView.addView(mWritePadView, new RelativeLayout.LayoutParams(
                    mWritePadView.getHWRect().width(), mWritePadView.getHWRect().height()));
        }
        // The pad is shown for handwriting inputs and hidden for all others.
        if (mWritePadView != null) {
            mWritePadView.setVisibility(IMEInterface.isHandwritingIME(imeType) ? View.VISIBLE : View.GONE);
        }
        // Before onCreateInputView there is no keyboard view, so only the engine mode is set;
        // onCreateInputView calls this again.
        if (mKeyboardView != null) {
            EditorInfo ei = getCurrentInputEditorInfo();
            // The keyboard receives the editor's imeOptions, or 0 when there is no editor.
            mKeyboardManager.switchKeyboardTo(mThemeManager.getKeyboardName(keyboardType, imeType),
                    ei != null ? ei.imeOptions : 0);
            mKeyboardView.setPreviewEnabled(mPrefs.getBoolean(
                    getString(R.string.pref_show_popup_preview),
                    SettingManager.DEFAULT_PREF_SHOW_POPUP_PREVIEW));
        }
    }

    private boolean isEngineMode() {
        // Types up to IME_TYPE_RAW send keys straight to the editor, and every higher type tries
        // the engine first.
        return mIMEType > IMEInterface.IME_TYPE_RAW;
    }

    private void resetComposing() {
        // The engine is reset before the infos are cleared and shown, so no view keeps stale text.
        // Shift's case choice goes back to INDEX_USER as well.
        mIME.reset();
        mComposingInfo.reset();
        showComposing();
        mCandidatesInfo.reset();
        mCodesInfo.reset();
        showCodes();
        showCandidates(false);
        mCaseMode = LatinCapitalizer.INDEX_USER;
    }

    /**
     * Function keys are handled by the switch and return. Any other code goes to the engine in
     * engine mode, and if the engine does not take it, to the editor.
     */
    public void onKey(int primaryCode, int[] keyCodes, boolean replace) {
        switch (primaryCode) {
            case KeyCode.KEYCODE_IME_CHANGE:
                switchIMETo(IMEInterface.getNextIMEType(mIMEType));
                return;
            case KeyCode.KEYCODE_IME_CHINESE_CHANGE:
                switchIMETo(IMEInterface.IME_TYPE_PINYIN);
                return;
            case KeyCode.KEYCODE_IME_ENGLISH_CHANGE:
                switchIMETo(IMEInterface.IME_TYPE_ENGLISH);
                return;
            case KeyCode.KEYCODE_IME_DIGITS:
                switchIMETo(IMEInterface.IME_TYPE_DIGIT);
                return;
            case KeyCode.KEYCODE_PAGEUP:
                // Paging acts on the word bar only, and does nothing until the candidates view
                // exists.
                if (mCandidateView != null) mCandidateView.pageBackward(true, true);
                return;
            case KeyCode.KEYCODE_PAGEDOWN:
                if (mCandidateView != null) mCandidateView.pageForward(true, true);
                return;
            case KeyCode.KEYCODE_PICK_CAND:
                if (mCandidateView != null) {
                    // The active position is global across pages, so it indexes mCandidatesInfo
                    // directly.
                    int index = mCandidateView.getActiveCandidatePosGlobal();
                    onCandidatePressed(index, mCandidatesInfo.getCandidate(index));
                }
                return;
            case KeyCode.KEYCODE_HW:
                // The strokes arrive in keyCodes. The recognised characters replace the bar as own
                // candidates, so a pick commits them.
                setCandidates(recognize(keyCodes));
                return;
            case KeyCode.KEYCODE_SYMBOLTABLE:
                showSymbols();
                return;
            case KeyCode.KEYCODE_MORE_CAND:
                // The grid shows a copy of the word bar's whole list, with the symbol tabs hidden.
                mShowingSymbols = false;
                showFloatInputWindow(new CandidatesInfo().setCandidates(
                        new ArrayList<CharSequence>(mCandidatesInfo.mCandidatesList)));
                return;
            case KeyCode.KEYCODE_CLEAR:
                resetComposing();
                return;
            case KeyCode.KEYCODE_KEYBOARD_EDIT:
                // Switches to the input type that getIMETypeByName finds for the name EDIT.
                onSwitchKeyboard("EDIT");
                return;
            case KeyCode.KEYCODE_RETURN:
                switchIMETo(IMEInterface.IME_TYPE_PINYIN);
                return;
            case KeyCode.KEYCODE_SYSTEM_IME_CHANGE:
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showInputMethodPicker();
                return;
            case KeyCode.KEYCODE_SHIFT:
            case KeyCode.KEYCODE_CAPSLOCK:
                if (IMEInterface.isEnglishIME(mIMEType)) {
                    // English only. Each press moves the case mode one step, for example from
                    // INDEX_AB back to 0, names it in a toast from latin_case_mode, and refetches
                    // the bar so mCaseFilter applies the new case.
                    mCaseMode = (mCaseMode + 1) % (LatinCapitalizer.INDEX_AB + 1);
                    Toast.makeText(this, getResources().getStringArray(
                            R.array.latin_case_mode)[mCaseMode], Toast.LENGTH_SHORT).show();
                    showCandidates(true);
                }
                return;
            case KeyCode.KEYCODE_TEXTSELECT:
                // Toggles whether the arrow keys extend the selection; moveCursor reads this flag.
                mSelecting = !mSelecting;
                return;
            case KeyCode.KEYCODE_COPY:
                editText(android.R.id.copy);
                return;
            case KeyCode.KEYCODE_PASTE:
                editText(android.R.id.paste);
                return;
            case KeyCode.KEYCODE_CUT:
                editText(android.R.id.cut);
                return;
            case KeyCode.KEYCODE_COPYALL:
                // Selects all and then copies, in that order, through the field's context menu
                // actions.
                editText(android.R.id.selectAll, android.R.id.copy);
                return;
            case KeyCode.KEYCODE_CUTALL:
                editText(android.R.id.selectAll, android.R.id.cut);
                return;
            case KeyCode.KEYCODE_LEFT:
            case KeyCode.KEYCODE_RIGHT:
                // While composing, left and right move the cursor inside the composing text, and
                // the field's cursor stays put.
                if (!mComposingInfo.isEmpty()) {
                    mComposingInfo.setCursor(mComposingInfo.getCursor()
                            + (primaryCode == KeyCode.KEYCODE_LEFT ? -1 : 1));
                    mComposingInfo.update();
                    showComposing();
                    return;
                }
                // fall through: the field's cursor moves
            case KeyCode.KEYCODE_UP:
            case KeyCode.KEYCODE_DOWN:
                moveCursor(primaryCode);
                return;
        }
        // Keys the engine does not take fall through to the plain editor handling below.
        if (isEngineMode() && handleEngineInput(primaryCode)) {
            return;
        }
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) {
            return;
        }
        if (primaryCode == KeyCode.KEYCODE_BACKSPACE) {
            // With nothing selected, one character before the cursor is deleted. A selection is
            // replaced by an empty commit.
            if (TextUtils.isEmpty(ic.getSelectedText(0))) {
                ic.deleteSurroundingText(1, 0);
            } else {
                ic.commitText("", 1);
            }
        } else if (primaryCode == KeyCode.KEYCODE_ENTER) {
            EditorInfo ei = getCurrentInputEditorInfo();
            // Enter runs the editor's action unless the field sets IME_FLAG_NO_ENTER_ACTION. With
            // no action, or with that flag set, a newline is sent.
            int action = ei != null ? ei.imeOptions & EditorInfo.IME_MASK_ACTION : 0;
            if (action > EditorInfo.IME_ACTION_NONE
                    && (ei.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) == 0) {
                ic.performEditorAction(action);
            } else {
                sendKeyChar('\n');
            }
        } else if (KeyCode.isPhoneCode(primaryCode)) {
            // Phone keys are sent as the characters phoneCode2Number gives for them.
            sendKeyChar((char) KeyCode.phoneCode2Number(primaryCode));
        } else if (primaryCode > 0 && primaryCode < 0xf000) { // codes from 0xf000 are function keys
            // Digits typed on a QWERTY keyboard are counted for the statistics.
            if (primaryCode >= '0' && primaryCode <= '9' && IMEInterface.isQwertyKeyboard(mIMEMode)) {
                UpgradeDictionary.StatisticsData.getInstance(this).numCommitCountsUnderQwerty++;
            }
            // With replace set, the character before the cursor is deleted before the new one is
            // sent.
            if (replace) {
                ic.deleteSurroundingText(1, 0);
            }
            sendKeyChar((char) primaryCode);
        }
    }

    /** Moves the field's cursor, or with select on the selection's moving end, a character or a line. */
    private void moveCursor(int arrow) {
        InputConnection ic = getCurrentInputConnection();
        ExtractedText et = ic == null ? null : ic.getExtractedText(new ExtractedTextRequest(), 0);
        if (et == null || et.text == null) {
            return;
        }
        String text = et.text.toString();
        // Works from selectionEnd, the moving end. line is the start of its line, and next is the
        // newline ending that line, or -1 on the last line.
        int focus = et.selectionEnd;
        int line = text.lastIndexOf('\n', focus - 1) + 1;
        int next = text.indexOf('\n', focus);
        if (arrow == KeyCode.KEYCODE_LEFT || arrow == KeyCode.KEYCODE_RIGHT) {
            // Left and right step one character, clamped to the range 0 to the text length.
            focus = Math.max(0, Math.min(text.length(), focus + (arrow == KeyCode.KEYCODE_LEFT ? -1 : 1)));
        } else if (arrow == KeyCode.KEYCODE_UP) {
            // Up keeps the column, capped at the end of the previous line, and the first line goes
            // to 0. For example, in "abc\nde" with focus 6: line is 4, the column is 2, and the
            // previous line starts at 0, so focus becomes 2.
            focus = line == 0 ? 0 : Math.min(text.lastIndexOf('\n', line - 2) + 1 + focus - line, line - 1);
        } else if (next < 0) {
            focus = text.length();
        } else {
            int end = text.indexOf('\n', next + 1);
            focus = Math.min(next + 1 + focus - line, end < 0 ? text.length() : end);
        }
        // With select on, the anchor selectionStart stays and only the moving end goes to focus.
        ic.setSelection(mSelecting ? et.selectionStart : focus, focus);
    }

    /** Context menu actions (android.R.id.copy, paste...) done by the field in this order. */
    private void editText(int... actions) {
        InputConnection ic = getCurrentInputConnection();
        // Stops at once without a connection, and each action is handed to the field in turn.
        for (int i = 0; ic != null && i < actions.length; i++) {
            ic.performContextMenuAction(actions[i]);
        }
    }

    /**
     * Hands a key to the engine; space, enter and backspace only while composing. Returns false
     * when the editor should get the key.
     */
    private boolean handleEngineInput(int code) {
        if (mComposingInfo.isEmpty() && !mOwnCandidates && !mCandidatesInfo.isCandidatesListEmpty()) {
            // the bar shows the associations with the word just committed
            if (code == KeyCode.KEYCODE_SPACE && mCandidateView != null && mPrefs.getBoolean(getString(
                    R.string.pref_space_commit_association), SettingManager.DEFAULT_PREF_SPACE_COMMIT_ASSOCIATION)) {
                // Space picks the first candidate on the bar's current page as the association,
                // and updateStatus handles it like a tap.
                updateStatus(mIME.handleInput(KeyCode.KEYCODE_PICK_CAND, mCandidateView.getFirstCandidatePosGlobal()));
                return true;
            }
            // Any other key drops the associations, so the key starts a new word.
            mIME.reset();
            mCandidatesInfo.reset();
            showCandidates(false);
        }
        // A non-empty bar counts as composing even when no text is composed, as after handwriting
        // or a plug-in set the list.
        boolean composing = !mComposingInfo.isEmpty() || !mCandidatesInfo.isCandidatesListEmpty();
        // With nothing in progress, space, enter, backspace and apostrophe go to the editor as
        // plain keys.
        if (!composing && (code == KeyCode.KEYCODE_SPACE || code == KeyCode.KEYCODE_ENTER
                || code == KeyCode.KEYCODE_BACKSPACE || code == KeyCode.KEYCODE_APOSTROPHE)) {
            return false;
        }
        // Other negative codes are function keys that the engine does not take.
        if (code < 0 && code != KeyCode.KEYCODE_BACKSPACE && code != KeyCode.KEYCODE_APOSTROPHE) {
            return false;
        }
        InputConnection ic = getCurrentInputConnection();
        if (!composing) {
            // Sampled once at the start of a word, from the field's caps mode and pref_auto_cap.
            // mAutoCap then holds for the whole word.
            mAutoCap = ic != null && mPrefs.getBoolean(getString(R.string.pref_auto_cap),
                    SettingManager.DEFAULT_PREF_AUTO_CAP)
                    && ic.getCursorCapsMode(getCurrentInputEditorInfo().inputType) != 0;
        } else if (code == KeyCode.KEYCODE_SPACE && IMEInterface.isEnglishIME(mIMEType)
                && !mComposingInfo.isEmpty() && mCandidateView != null) {
            // An English space commits the bar's first candidate as the bar reads it, so any case
            // filter still applies.
            mCommitOverride = mCandidatesInfo.getCandidate(mCandidateView.getFirstCandidatePosGlobal());
        }
        // A zero status means the engine ignored the key, so it goes to the editor.
        int status = mIME.handleInput(code, 1);
        if (status == 0) {
            return false;
        }
        UpgradeDictionary.StatisticsData data = UpgradeDictionary.StatisticsData.getInstance(this);
        if (IMEInterface.isPinyinIME(mIMEType)) {
            data.pyTotalInputCounts++;
        }
        // Space and Enter commits are counted separately. The pinyin counter above counts every
        // key the engine took.
        if ((status & IMEInterface.IME_COMMITTED_TEXT) != 0 && code == KeyCode.KEYCODE_SPACE) {
            data.spaceCommitCounts++;
        } else if ((status & IMEInterface.IME_COMMITTED_TEXT) != 0 && code == KeyCode.KEYCODE_ENTER) {
            data.enterCommitCounts++;
        }
        updateStatus(status);
        // A space follows an English space commit unless the engine's committed text already ends
        // with one.
        if (code == KeyCode.KEYCODE_SPACE && IMEInterface.isEnglishIME(mIMEType)
                && (status & IMEInterface.IME_COMMITTED_TEXT) != 0
                && !mComposingInfo.getCommittedText().toString().endsWith(" ")) {
            sendKeyChar(' ');
        }
        return true;
    }

    /**
     * Each status bit is checked on its own, so one call can commit, refresh composing, and
     * refetch both the words and the codes.
     */
    private void updateStatus(int status) {
        if ((status & (IMEInterface.IME_COMPOSING_TEXT | IMEInterface.IME_COMMITTED_TEXT)) != 0) {
            mComposingInfo.update();
            if ((status & IMEInterface.IME_COMMITTED_TEXT) != 0) {
                CharSequence text = mCommitOverride != null ? mCommitOverride : mComposingInfo.getCommittedText();
                InputConnection ic = getCurrentInputConnection();
                if (ic != null) {
                    ic.commitText(text, 1);
                }
                // Pinyin commits are counted by length. For example, a three-character word adds
                // to threeWordCommitCounts, and five or more characters share one counter.
                if (IMEInterface.isPinyinIME(mIMEType)) {
                    UpgradeDictionary.StatisticsData data = UpgradeDictionary.StatisticsData.getInstance(this);
                    data.pyCommitCounts++;
                    switch (text.length()) {
                        case 1: data.oneWordCommitCounts++; break;
                        case 2: data.twoWordCommitCounts++; break;
                        case 3: data.threeWordCommitCounts++; break;
                        case 4: data.fourWordCommitCounts++; break;
                        default: data.fiveWordAndMoreCommitCounts++;
                    }
                }
                // the engine's associations with the committed word, none while prediction is off
                char[] chars = text.toString().toCharArray();
                // Only the association call's IME_CANDIDATE_WORD bit is merged in, so the bar is
                // refetched only when associations exist.
                status |= mIME.legendWordNoPy(chars, chars.length, IMEInterface.IME_PREDICTION_ONCE)
                        & IMEInterface.IME_CANDIDATE_WORD;
            }
            showComposing();
        }
        // Cleared on every call, so an override is used for at most one commit.
        mCommitOverride = null;
        if ((status & IMEInterface.IME_CANDIDATE_WORD) != 0) {
            showCandidates(true);
        } else if (mComposingInfo.isEmpty()) {
            mCandidatesInfo.reset();
            showCandidates(false);
        }
        if ((status & IMEInterface.IME_CANDIDATE_CODE) != 0) {
            mCodesInfo.setSource(mIME.mCodeSource);
            // The codes are always shown from their first page.
            mCodesInfo.preparePage(0);
        } else {
            mCodesInfo.reset();
        }
        showCodes();
    }

    private void showCodes() {
        if (mCodeView != null) {
            mCodeView.showCandidates(mCodesInfo);
            // The code view takes up space only while there are codes.
            mCodeView.setVisibility(mCodesInfo.isCandidatesListEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    private void showComposing() {
        // Nothing is shown until onCreateCandidatesView has built the floating window.
        if (mFloatingWindow == null) {
            return;
        }
        // Inline mode draws through the composing view using the editor's connection. Otherwise
        // the floating window shows the composing text.
        if (mPrefs.getBoolean(getString(R.string.pref_show_composing_inline),
                SettingManager.DEFAULT_PREF_SHOW_COMPOSING_INLINE)) {
            mFloatingWindow.getComposingView().showComposing(mComposingInfo,
                    getCurrentInputConnection());
        } else {
            mFloatingWindow.showComposing(mComposingInfo);
        }
    }

    /**
     * fetch reads the first page from the engine; otherwise the bar shows what it holds.
     */
    private void showCandidates(boolean fetch) {
        if (fetch) {
            // English words pass through mCaseFilter, while other inputs show the engine's words
            // unchanged.
            boolean english = IMEInterface.isEnglishIME(mIMEType);
            mCandidatesInfo.setSource(mIME.mWordSource);
            mCandidatesInfo.setFilter(english ? mCaseFilter : null);
            mCandidatesInfo.preparePage(0);
            // Fetching engine words ends any own-candidates list.
            mOwnCandidates = false;
        }
        if (mCandidateView != null) {
            mCandidateView.showCandidates(mCandidatesInfo);
            // The candidates area is shown only while the list has entries.
            setCandidatesViewShown(!mCandidatesInfo.isCandidatesListEmpty());
        }
    }

    /**
     * Hands each page's list to LatinCapitalizer and reads words back in the chosen case. While
     * Shift is at INDEX_USER and mAutoCap is set, the INDEX_Ab list is used.
     */
    private final CandidatesInfo.CandidatesFilter mCaseFilter = new CandidatesInfo.CandidatesFilter() {
        public void setCandidates(List<CharSequence> list) {
            mLatinCapitalizer.setList(list);
        }

        public CharSequence getCandidate(int index) {
            return mLatinCapitalizer.getList(mCaseMode == LatinCapitalizer.INDEX_USER && mAutoCap
                    ? LatinCapitalizer.INDEX_Ab : mCaseMode).get(index);
        }
    };

    public boolean onCandidatePressed(int id, CharSequence text) {
        // A null text is ignored, and the engine is not told.
        if (text == null) {
            return false;
        }
        playKeyClick(0);
        // Own candidates from handwriting or plug-ins are committed as they are and the bar is
        // cleared. The engine never sees the pick.
        if (mOwnCandidates) {
            onText(text);
            mCandidatesInfo.reset();
            showCandidates(false);
            return true;
        }
        SettingManager sm = SettingManager.getInstance(this);
        UpgradeDictionary.StatisticsData data = UpgradeDictionary.StatisticsData.getInstance(this);
        boolean pinyin = IMEInterface.isPinyinIME(mIMEType);
        // id is global: 0 is the very first candidate, and inPage(id, 0) tells whether the pick is
        // on the first page.
        sm.addTotalHit(1);
        if (id == 0) {
            sm.addFirstWordHit(1);
            if (pinyin) {
                data.firstCandidateCommitCounts++;
            }
        }
        if (mCandidatesInfo.inPage(id, 0)) {
            sm.addFirstPageHit(1);
            if (pinyin) {
                data.firstPageCommitCounts++;
            }
        }
        if (IMEInterface.isEnglishIME(mIMEType)) {
            // For English, the shown word is committed, followed by a space when pref_auto_space
            // is on; updateStatus uses it in place of the engine's text.
            mCommitOverride = mPrefs.getBoolean(getString(R.string.pref_auto_space),
                    SettingManager.DEFAULT_PREF_AUTO_SPACE) ? text + " " : text;
        }
        updateStatus(mIME.handleInput(KeyCode.KEYCODE_PICK_CAND, id));
        return true;
    }

    public boolean onCandidateFocused(int id, CharSequence text) {
        return false;
    }

    public boolean onCandidateLongPressed(int id, CharSequence text) {
        // Only engine candidates from the contacts dictionary open the dialog. id is global, so
        // the page offset is removed before asking the engine.
        if (mOwnCandidates || mIME.getCandidateInfo(id - mCandidatesInfo.getGlobalOffset(), 1)
                != IMEInterface.IME_CAND_DICT_TYPE_CONTACTS) {
            return false;
        }
        if (mContactDialog == null) {
            // Created once and reused. A dismiss with DISMISS_COMMIT picks the active candidate,
            // as KEYCODE_PICK_CAND does.
            mContactDialog = new ContactDialog(this, mInputView.getWindowToken(), this);
            mContactDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    if (mContactDialog.getDismissAction() == ContactDialog.DISMISS_COMMIT) {
                        onKey(KeyCode.KEYCODE_PICK_CAND, null, false);
                    }
                }
            });
        }
        return mContactDialog.show(text.toString());
    }

    /** Shows candidates the engine did not make; a pick commits the text itself. */
    public void setCandidates(List<CharSequence> list) {
        // The case filter is removed, so the list shows exactly as given, even in English.
        mCandidatesInfo.setFilter(null);
        mCandidatesInfo.setCandidates(list);
        mOwnCandidates = true;
        showCandidates(false);
    }

    /** Handwriting points as WritePadView sends them, recognized by the plug-in or the engine. */
    @SuppressWarnings("unchecked")
    private List<CharSequence> recognize(int[] points) {
        // The points come as x, y pairs ending with a (-1, -1) pair, and n counts the values
        // including that end pair. For example, [3, 4, -1, -1] gives n = 4.
        int n = 0;
        while (points[n] != -1 || points[n + 1] != -1) {
            n += 2;
        }
        n += 2;
        // A loaded handwriting plug-in gets the points as shorts, and its non-null result is used
        // as the list.
        PluginInterfaceTypeInvokeHelper helper = PluginManager.getInstance(this)
                .getInvokeHelperByTypeName(PluginManager.SOGOU_HW_PLUGIN_TYPE);
        if (helper != null) {
            short[] strokes = new short[n];
            for (int i = 0; i < n; i++) {
                strokes[i] = (short) points[i];
            }
            Object result = helper.invokeMethod("onHandleStroke", strokes);
            if (result != null) {
                return (List<CharSequence>) result;
            }
        }
        // Otherwise the engine writes up to MAX_CANDS characters into chars and returns the count.
        // Each character becomes a one-character candidate.
        char[] chars = new char[IMEInterface.MAX_CANDS];
        List<CharSequence> cands = new ArrayList<CharSequence>();
        for (int i = 0, k = mIME.Recognize(points, n, chars); i < k; i++) {
            cands.add(String.valueOf(chars[i]));
        }
        return cands;
    }

    private void showSymbols() {
        // Symbols are reloaded on every open: the built-in XML resource first, then symuser.xml
        // from the files folder.
        mSymbols = new SogouSymbols();
        mSymbols.loadSymbolsRes(getResources().getXml(R.xml.sogou_symbols));
        mSymbols.loadSymbolsXml(getFilesDir() + "/symuser.xml");
        mShowingSymbols = true;
        // The tabs list the category names, and the grid starts with category 0.
        mCandidateGridViewContainer.getCandidateTabView().showCandidates(
                new CandidatesInfo().setCandidates(mSymbols.getCategoryNames()));
        showFloatInputWindow(new CandidatesInfo().setCandidates(mSymbols.getSymbols(0)));
    }

    private void showFloatInputWindow(CandidatesInfo info) {
        // The tabs are made INVISIBLE and not GONE for word lists, so the grid's layout does not
        // shift.
        mCandidateGridViewContainer.getCandidateTabView().setVisibility(
                mShowingSymbols ? View.VISIBLE : View.INVISIBLE);
        mCandidateGridViewContainer.getCandidateGridView().showCandidates(info);
        // Opened only once, covering the input view from its bottom, and only while that view has
        // a window. Later calls just replace the grid's content.
        if (!mFloatInputWindow.isShowing() && mInputView != null && mInputView.getWindowToken() != null) {
            mFloatInputWindow.setWidth(mInputView.getWidth());
            mFloatInputWindow.setHeight(mInputView.getHeight());
            mFloatInputWindow.showAtLocation(mInputView, Gravity.BOTTOM, 0, 0);
        }
        mCandidateGridViewContainer.setLocked(mFloatInputWindowLocked);
    }

    public void dismissFloatInputWindow() {
        // Also unlocks, so the next open starts unlocked.
        mFloatInputWindowLocked = false;
        if (mFloatInputWindow != null) {
            mFloatInputWindow.dismiss();
        }
    }

    public boolean toggleFloatInputWindowLocked() {
        // While locked, grid picks leave the window open (see mGridListener).
        mFloatInputWindowLocked = !mFloatInputWindowLocked;
        return mFloatInputWindowLocked;
    }

    public PopupWindow getFloatInputWindow() {
        return mFloatInputWindow;
    }

    public CandidateGridViewContainer getCandidateGridViewContainer() {
        return mCandidateGridViewContainer;
    }

    /** A tapped spelling narrows the keys typed to it. */
    private final CandidateViewListener mCodeListener = new CandidateViewListener() {
        public boolean onCandidatePressed(int id, CharSequence text) {
            playKeyClick(0);
            // KEYCODE_SELECT with the tapped index lets the engine narrow the keys, and the result
            // goes through updateStatus.
            updateStatus(mIME.handleInput(KeyCode.KEYCODE_SELECT, id));
            return true;
        }

        public boolean onCandidateFocused(int id, CharSequence text) {
            return false;
        }

        public boolean onCandidateLongPressed(int id, CharSequence text) {
            return false;
        }
    };

    private final CandidateViewListener mTabListener = new CandidateViewListener() {
        public boolean onCandidatePressed(int id, CharSequence text) {
            playKeyClick(0);
            // The tab's text names the category whose symbols fill the grid.
            mCandidateGridViewContainer.getCandidateGridView().showCandidates(
                    new CandidatesInfo().setCandidates(mSymbols.getSymbols(text)));
            return true;
        }

        public boolean onCandidateFocused(int id, CharSequence text) {
            return false;
        }

        public boolean onCandidateLongPressed(int id, CharSequence text) {
            return false;
        }
    };

    /** Grid picks: a symbol is committed (closed pairs as pref_symbol_pair says), a word picked. */
    private final CandidateViewListener mGridListener = new CandidateViewListener() {
        public boolean onCandidatePressed(int id, CharSequence text) {
            if (text == null) {
                return false;
            }
            SogouSymbols.Property pair = mShowingSymbols ? mSymbols.getProperty(text) : null;
            if (!mShowingSymbols) {
                // Grid ids are counted within the page, so the bar's global offset is added before
                // the normal pick.
                SogouIME.this.onCandidatePressed(id + mCandidatesInfo.getGlobalOffset(), text);
            } else {
                UpgradeDictionary.StatisticsData.getInstance(SogouIME.this).symbolsCommitCounts++;
                playKeyClick(0);
                if (pair != null && pair.right != null && mPrefs.getBoolean(
                        getString(R.string.pref_symbol_pair), SettingManager.DEFAULT_PREF_AUTO_SYMBOL_PAIR)) {
                    // left is committed before the cursor and right with position 0, so the cursor
                    // ends up between the pair.
                    onText(pair.left);
                    getCurrentInputConnection().commitText(pair.right, 0);
                } else {
                    onText(text);
                }
            }
            // Unless locked, the window closes after any pick.
            if (!mFloatInputWindowLocked) {
                dismissFloatInputWindow();
            }
            return true;
        }

        public boolean onCandidateFocused(int id, CharSequence text) {
            return false;
        }

        public boolean onCandidateLongPressed(int id, CharSequence text) {
            return SogouIME.this.onCandidateLongPressed(id, text);
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Hard keys with no mapping, a target of 0, or no editor connection get the default
        // handling.
        KeyMap.HardKey key = mKeyMap.getHardKey(keyCode);
        if (key == null || key.target == 0 || getCurrentInputConnection() == null) {
            return super.onKeyDown(keyCode, event);
        }
        // Shift chooses the shifted code and Alt the alted one when these are non-zero; otherwise
        // target is used. For example, Shift with shifted 0 still sends target.
        onKey(event.isShiftPressed() && key.shifted != 0 ? key.shifted
                : event.isAltPressed() && key.alted != 0 ? key.alted : key.target, null, false);
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        KeyMap.HardKey key = mKeyMap.getHardKey(keyCode);
        // Key-ups of mapped keys are consumed, matching the key-downs that onKeyDown took.
        return key != null && key.target != 0 || super.onKeyUp(keyCode, event);
    }

    /**
     * Commits straight to the editor without the engine. It also serves plug-ins through
     * SogouExportFunction and own-candidate picks.
     */
    public void onText(CharSequence text) {
        InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            ic.commitText(text, 1);
        }
    }

    public void onSwitchKeyboard(CharSequence name) {
        // The name is mapped to an input type by getIMETypeByName. For example, the edit key
        // passes EDIT.
        switchIMETo(IMEInterface.getIMETypeByName(name));
    }

    public void onPress(int primaryCode) {
        if (mPrefs.getBoolean(getString(R.string.pref_vibrate),
                SettingManager.DEFAULT_PREF_KEY_VIBRATION)) {
            mVibrator.vibrate(getResources().getInteger(R.integer.vibrate_duration_ms));
        }
        playKeyClick(primaryCode);
    }

    public void onRelease(int primaryCode) {
    }

    public void playKeyClick(int primaryCode) {
        if (mPrefs.getBoolean(getString(R.string.pref_sound),
                SettingManager.DEFAULT_PREF_KEY_SOUND)) {
            // Candidate taps pass 0 and get the standard click, like any key without its own
            // sound.
            int effect = AudioManager.FX_KEYPRESS_STANDARD;
            if (primaryCode == KeyCode.KEYCODE_BACKSPACE) {
                effect = AudioManager.FX_KEYPRESS_DELETE;
            } else if (primaryCode == KeyCode.KEYCODE_SPACE) {
                effect = AudioManager.FX_KEYPRESS_SPACEBAR;
            } else if (primaryCode == KeyCode.KEYCODE_ENTER) {
                effect = AudioManager.FX_KEYPRESS_RETURN;
            }
            mAudioManager.playSoundEffect(effect);
        }
    }

    /**
     * Unpacks the theme package shipped in the assets into the system theme folder.
     */
    public static class ExtractSystemTheme {
        /**
         * Synchronized on the class, so only one extraction uses the native extractor at a time.
         */
        public static synchronized boolean extract(Context context, String resolution) {
            boolean result = false;
            try {
                InputStream in = context.getAssets().open(Environment.SYSTEM_THEME_PACKAGE);
                // The whole asset is read into one buffer sized by available().
                int size = in.available();
                byte[] blob = new byte[size];
                in.read(blob, 0, size);
                in.close();
                // The resolution holds two numbers split by RESOLUTION_SEPRATOR, and both are
                // parsed as ints for nativeOpenThemeData.
                String[] split = resolution.split(Environment.RESOLUTION_SEPRATOR);
                if (ThemeExtract.nativeOpenThemeData(blob, size, Integer.parseInt(split[0]),
                        Integer.parseInt(split[1]))) {
                    ThemeExtract.nativeSetTargetPath(context.getFilesDir().getAbsolutePath(),
                            Environment.SYSTEM_THEME_PATH);
                    // The result of the extraction is returned. It stays false if the data did not
                    // open or anything threw.
                    result = ThemeExtract.nativeBeginExtract();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Released on every path, after a success, a failure or an exception.
            ThemeExtract.nativeRelease();
            return result;
        }
    }
}
