package com.sohu.inputmethod.sogoupad;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.inputmethodservice.InputMethodService;
import android.media.AudioManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.Toast;

import com.sohu.inputmethod.engine.IMEInterface;
import com.sohu.inputmethod.engine.KeyCode;
import com.sohu.inputmethod.engine.ThemeExtract;
import com.sohu.inputmethod.settings.SettingManager;
import com.sohu.inputmethod.thememanager.UserThemeManager;
import com.sohu.inputmethod.ui.KeyboardManager;
import com.sohu.inputmethod.ui.KeyboardView;
import com.sohu.util.StringPool;

import java.io.File;
import java.io.InputStream;
import java.util.List;

/**
 * The input method service: keys go to the engine, whose composing text, candidates and
 * committed text are shown and sent to the editor.
 */
public class SogouIME extends InputMethodService implements
        KeyboardView.OnKeyboardActionListener, CandidateViewListener {
    private static final String TAG = "SogouIME";

    /** Candidate theme section index of the word bar (KeyboardManager's CANDIDATES_SECTION). */
    private static final int CANDIDATE_WORD_ID = 1;

    private IMEInterface mIME;
    private StringPool mStringPool;
    private KeyboardManager mKeyboardManager;
    private UserThemeManager mThemeManager;
    private SharedPreferences mPrefs;

    private KeyboardViewContainer mInputView;
    private SogouKeyboardView mKeyboardView;
    private CandidateViewContainer mCandidateViewContainer;
    private CandidateView mCandidateView;
    private FloatingWindow mFloatingWindow;

    ComposingInfo mComposingInfo;
    CandidatesInfo mCandidatesInfo;
    CandidatesInfo mCodesInfo;
    private LatinCapitalizer mLatinCapitalizer;
    private int mCaseMode = LatinCapitalizer.INDEX_USER;
    private CharSequence mCommitOverride;

    int mIMEType = IMEInterface.IME_TYPE_PINYIN;
    int mIMEMode;

    private Vibrator mVibrator;
    private AudioManager mAudioManager;

    @Override
    public void onCreate() {
        super.onCreate();
        Environment.initInstance(this);
        mStringPool = new StringPool();
        mIME = IMEInterface.getInstance(this);
        mIME.setPool(mStringPool);
        if (!new File(Environment.SYSTEM_THEME_PATH + "theme.ini").exists()) {
            ExtractSystemTheme.extract(this, Environment.SYSTEM_RESOLUTION);
        }
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        mThemeManager = UserThemeManager.Builder.build(Environment.SYSTEM_THEME_PATH,
                Environment.THEME_MANAGER_PATH);
        mThemeManager.switchThemeTo(mPrefs.getString(getString(R.string.pref_theme_current_used),
                SettingManager.DEFAULT_PREF_THEME_NAME));
        mKeyboardManager = KeyboardManager.getInstance(this);

        mComposingInfo = new ComposingInfo();
        mComposingInfo.setSource(mIME.mComposingSource);
        mCandidatesInfo = new CandidatesInfo(IMEInterface.MAX_CANDS);
        mCodesInfo = new CandidatesInfo(IMEInterface.MAX_CODES);
        mLatinCapitalizer = new LatinCapitalizer(mStringPool);

        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public View onCreateInputView() {
        mInputView = (KeyboardViewContainer) getLayoutInflater().inflate(R.layout.sogou_input, null);
        mInputView.initViews();
        mKeyboardView = (SogouKeyboardView) mInputView.findViewById(R.id.keyboardView);
        mKeyboardManager.setKeyboardView(mKeyboardView);
        mKeyboardView.setOnKeyboardActionListener(this);
        switchIMETo(mIMEType);
        return mInputView;
    }

    @Override
    public View onCreateCandidatesView() {
        mCandidateViewContainer = (CandidateViewContainer) getLayoutInflater().inflate(
                R.layout.sogou_candidates, null);
        mCandidateViewContainer.initViews();
        mCandidateViewContainer.setService(this);
        mCandidateView = (CandidateView) mCandidateViewContainer.findViewById(R.id.candidate_view);
        mCandidateView.setCandidateId(CANDIDATE_WORD_ID);
        mCandidateView.setCandidateViewListener(this);
        mCandidateView.setArrowUpdater(mCandidateViewContainer);
        mCandidateView.setTheme(mKeyboardManager.getCandidatesTheme(CANDIDATE_WORD_ID));
        mCandidateViewContainer.setTheme(mKeyboardManager.getButtonImage());
        mKeyboardManager.addObserverView(mCandidateView);
        mKeyboardManager.addObserverView(mCandidateViewContainer);

        mFloatingWindow = new FloatingWindow(this, mCandidateViewContainer);
        mFloatingWindow.setTheme(mKeyboardManager.getComposingTheme());
        mKeyboardManager.addObserverView(mFloatingWindow.getComposingView());
        return mCandidateViewContainer;
    }

    @Override
    public void onStartInputView(EditorInfo attribute, boolean restarting) {
        super.onStartInputView(attribute, restarting);
        int imeType = mIMEType;
        switch (attribute.inputType & InputType.TYPE_MASK_CLASS) {
            case InputType.TYPE_CLASS_NUMBER:
            case InputType.TYPE_CLASS_PHONE:
            case InputType.TYPE_CLASS_DATETIME:
                imeType = IMEInterface.IME_TYPE_DIGIT;
                break;
        }
        switchIMETo(imeType);
    }

    @Override
    public void onFinishInput() {
        super.onFinishInput();
        resetComposing();
    }

    /**
     * Switches the engine mode and the keyboard; the keyboard type follows the orientation's
     * preference, wrapped into the ones the theme has for this input type.
     */
    private void switchIMETo(int imeType) {
        mIMEType = imeType;
        resetComposing();
        boolean landscape = getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        String type = landscape
                ? mPrefs.getString(getString(R.string.pref_keyboard_landscape),
                        SettingManager.DEFAULT_PREF_KEYBOARD_TYPE_LANDSCAPE)
                : mPrefs.getString(getString(R.string.pref_keyboard_portrait),
                        SettingManager.DEFAULT_PREF_KEYBOARD_TYPE_PROTRAIT);
        int keyboardType = mThemeManager.getKeyboardType(Integer.parseInt(type), imeType, 0);
        mIMEMode = IMEInterface.makeIMEMode(keyboardType, imeType);
        mIME.setMode(mIMEMode);
        if (mKeyboardView != null) {
            EditorInfo ei = getCurrentInputEditorInfo();
            mKeyboardManager.switchKeyboardTo(mThemeManager.getKeyboardName(keyboardType, imeType),
                    ei != null ? ei.imeOptions : 0);
            mKeyboardView.setPreviewEnabled(mPrefs.getBoolean(
                    getString(R.string.pref_show_popup_preview),
                    SettingManager.DEFAULT_PREF_SHOW_POPUP_PREVIEW));
        }
    }

    private boolean isEngineMode() {
        return mIMEType > IMEInterface.IME_TYPE_RAW;
    }

    private void resetComposing() {
        mIME.reset();
        mComposingInfo.reset();
        showComposing();
        mCandidatesInfo.reset();
        mCodesInfo.reset();
        showCandidates(false);
        mCaseMode = LatinCapitalizer.INDEX_USER;
    }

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
                if (mCandidateView != null) mCandidateView.pageBackward(true, true);
                return;
            case KeyCode.KEYCDDE_PAGEDOWN:
                if (mCandidateView != null) mCandidateView.pageForward(true, true);
                return;
            case KeyCode.KEYCODE_PICK_CAND:
                if (mCandidateView != null) {
                    int index = mCandidateView.getActiveCandidatePosGlobal();
                    onCandidatePressed(index, mCandidatesInfo.getCandidate(index));
                }
                return;
            case KeyCode.KEYCODE_SHIFT:
            case KeyCode.KEYCODE_CAPSLOCK:
                if (IMEInterface.isEnglishIME(mIMEType)) {
                    mCaseMode = (mCaseMode + 1) % (LatinCapitalizer.INDEX_AB + 1);
                    Toast.makeText(this, getResources().getStringArray(
                            R.array.latin_case_mode)[mCaseMode], Toast.LENGTH_SHORT).show();
                    showCandidates(true);
                }
                return;
        }
        if (isEngineMode() && handleEngineInput(primaryCode)) {
            return;
        }
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) {
            return;
        }
        if (primaryCode == KeyCode.KEYCODE_BACKSPACE) {
            if (TextUtils.isEmpty(ic.getSelectedText(0))) {
                ic.deleteSurroundingText(1, 0);
            } else {
                ic.commitText("", 1);
            }
        } else if (primaryCode == KeyCode.KEYCODE_ENTER) {
            EditorInfo ei = getCurrentInputEditorInfo();
            int action = ei != null ? ei.imeOptions & EditorInfo.IME_MASK_ACTION : 0;
            if (action > EditorInfo.IME_ACTION_NONE
                    && (ei.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) == 0) {
                ic.performEditorAction(action);
            } else {
                sendKeyChar('\n');
            }
        } else if (KeyCode.isPhoneCode(primaryCode)) {
            sendKeyChar((char) KeyCode.phoneCode2Number(primaryCode));
        } else if (primaryCode > 0) {
            if (replace) {
                ic.deleteSurroundingText(1, 0);
            }
            sendKeyChar((char) primaryCode);
        }
    }

    /**
     * Hands a key to the engine; space, enter and backspace only while composing. Returns false
     * when the editor should get the key.
     */
    private boolean handleEngineInput(int code) {
        boolean composing = !mComposingInfo.isEmpty() || !mCandidatesInfo.isCandidatesListEmpty();
        if (!composing && (code == KeyCode.KEYCODE_SPACE || code == KeyCode.KEYCODE_ENTER
                || code == KeyCode.KEYCODE_BACKSPACE || code == KeyCode.KEYCODE_APOSTROPHE)) {
            return false;
        }
        if (code < 0 && code != KeyCode.KEYCODE_BACKSPACE && code != KeyCode.KEYCODE_APOSTROPHE) {
            return false;
        }
        int status = mIME.handleInput(code, 1);
        if (status == 0) {
            return false;
        }
        updateStatus(status);
        if (code == KeyCode.KEYCODE_SPACE && IMEInterface.isEnglishIME(mIMEType)
                && (status & IMEInterface.IME_COMMITTED_TEXT) != 0
                && !mComposingInfo.getCommittedText().toString().endsWith(" ")) {
            sendKeyChar(' ');
        }
        return true;
    }

    private void updateStatus(int status) {
        if ((status & (IMEInterface.IME_COMPOSING_TEXT | IMEInterface.IME_COMMITTED_TEXT)) != 0) {
            mComposingInfo.update();
            if ((status & IMEInterface.IME_COMMITTED_TEXT) != 0) {
                InputConnection ic = getCurrentInputConnection();
                if (ic != null) {
                    ic.commitText(mCommitOverride != null ? mCommitOverride
                            : mComposingInfo.getCommittedText(), 1);
                }
            }
            showComposing();
        }
        mCommitOverride = null;
        if ((status & IMEInterface.IME_CANDIDATE_WORD) != 0) {
            showCandidates(true);
        } else if ((status & IMEInterface.IME_COMMITTED_TEXT) != 0) {
            mCandidatesInfo.reset();
            showCandidates(false);
        }
        if ((status & IMEInterface.IME_CANDIDATE_CODE) != 0) {
            mCodesInfo.setSource(mIME.mCodeSource);
            mCodesInfo.preparePage(0);
        }
    }

    private void showComposing() {
        if (mFloatingWindow == null) {
            return;
        }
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
            boolean english = IMEInterface.isEnglishIME(mIMEType);
            InputConnection ic = getCurrentInputConnection();
            if (english && mCaseMode == LatinCapitalizer.INDEX_USER && ic != null
                    && mPrefs.getBoolean(getString(R.string.pref_auto_cap),
                            SettingManager.DEFAULT_PREF_AUTO_CAP)
                    && ic.getCursorCapsMode(getCurrentInputEditorInfo().inputType) != 0) {
                mCaseMode = LatinCapitalizer.INDEX_Ab;
            }
            mCandidatesInfo.setSource(mIME.mWordSource);
            mCandidatesInfo.setFilter(english ? mCaseFilter : null);
            mCandidatesInfo.preparePage(0);
        }
        if (mCandidateView != null) {
            mCandidateView.showCandidates(mCandidatesInfo);
            setCandidatesViewShown(!mCandidatesInfo.isCandidatesListEmpty());
        }
    }

    private final CandidatesInfo.CandidatesFilter mCaseFilter = new CandidatesInfo.CandidatesFilter() {
        public void setCandidates(List<CharSequence> list) {
            mLatinCapitalizer.setList(list);
        }

        public CharSequence getCandidate(int index) {
            return mLatinCapitalizer.getList(mCaseMode).get(index);
        }
    };

    public boolean onCandidatePressed(int id, CharSequence text) {
        if (text == null) {
            return false;
        }
        playKeyClick(0);
        if (IMEInterface.isEnglishIME(mIMEType)) {
            mCommitOverride = text;
        }
        updateStatus(mIME.handleInput(KeyCode.KEYCODE_PICK_CAND, id));
        return true;
    }

    public boolean onCandidateFocused(int id, CharSequence text) {
        return false;
    }

    public boolean onCandidateLongPressed(int id, CharSequence text) {
        return false;
    }

    public void onText(CharSequence text) {
        InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            ic.commitText(text, 1);
        }
    }

    public void onSwitchKeyboard(CharSequence name) {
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
        public static synchronized boolean extract(Context context, String resolution) {
            boolean result = false;
            try {
                InputStream in = context.getAssets().open(Environment.SYSTEM_THEME_PACKAGE);
                int size = in.available();
                byte[] blob = new byte[size];
                in.read(blob, 0, size);
                in.close();
                String[] split = resolution.split(Environment.RESOLUTION_SEPRATOR);
                if (ThemeExtract.nativeOpenThemeData(blob, size, Integer.parseInt(split[0]),
                        Integer.parseInt(split[1]))) {
                    ThemeExtract.nativeSetTargetPath(context.getFilesDir().getAbsolutePath(),
                            Environment.SYSTEM_THEME_PATH);
                    result = ThemeExtract.nativeBeginExtract();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            ThemeExtract.nativeRelease();
            return result;
        }
    }
}
