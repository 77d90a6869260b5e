/*
 * Wraps a native input-method engine behind one process-wide instance: static helpers pack and
 * unpack int mode words (keyboard type in bits 16 to 23, IME type in the low 8 bits), and instance
 * methods forward keys and settings to JNI calls. Every key call stores the engine's status flags
 * in mStatus, which the composing source later reads to decide whether to fetch committed or
 * composing text. Candidate words and codes come back packed in the shared mOutputChars buffer and
 * are split into list entries through a StringPool, which must be set with setPool first. Paging
 * keeps a local offset in step with the engine's page position. The nested DictionaryManager opens
 * dictionaries once, when getInstance first builds the instance.
 */
package com.sohu.inputmethod.engine;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.util.Log;

import com.sohu.inputmethod.sogoupad.CandidatesInfo;
import com.sohu.inputmethod.sogoupad.ComposingInfo;
import com.sohu.inputmethod.sogoupad.R;
import com.sohu.util.StringPool;
import com.sohu.util.ZipUtil;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

@SuppressWarnings("unused")
public class IMEInterface {

    private static final String TAG = "SogouIME API";
    private static final boolean DEBUG = false;
    private static final String EMPTY_TEXT = "";

    // Type of input
    public static final int IME_TYPE_NONE = 0xFF; // Exception, drop down
    public static final int IME_TYPE_DIGIT = -1; // 12 key keyboard
    public static final int IME_TYPE_EDIT = -2; // Edit field, drop down

    public static final int IME_TYPE_ENGLISH = 1; // EN IME
    public static final int IME_TYPE_PINYIN = 2; // PY IME
    public static final int IME_TYPE_BIHUA = 3; // bihua IME
    public static final int IME_TYPE_HANDWRITING = 4; // handwriting IME

    public static final int IME_TYPE_RAW = 0; // Integrated mode

    /**
     * Masks the low 8 bits of a mode word; a negative type such as IME_TYPE_DIGIT (-1) therefore
     * reads back as 0xFF, the same value as IME_TYPE_NONE.
     */
    public static final int IME_TYPE_MASK = 0x000000FF;

    /**
     * Lowest type value (-2); IME_NAMES and the index helpers count from here, so index = type +
     * 2.
     */
    public static final int IME_TYPE_MIN = IME_TYPE_EDIT;
    /**
     * Latin types span 0 (raw) to 1 (English), so the Latin cycle in getNextIMEType alternates
     * between these two values.
     */
    private static final int IME_TYPE_LATIN_START = IME_TYPE_DIGIT + 1;
    private static final int IME_TYPE_LATIN_END = IME_TYPE_ENGLISH; //  Latin IME
    private static final int IME_TYPE_CHINESE_START = IME_TYPE_PINYIN;
    private static final int IME_TYPE_CHINESE_END = IME_TYPE_BIHUA;

    /**
     * Indexed by type - IME_TYPE_MIN: "EDIT" is -2, "12" is -1, "AB" is 0, "EN" is 1, "PY" is 2,
     * "BH" is 3, "HW" is 4; reordering entries changes every lookup.
     */
    public static final CharSequence[] IME_NAMES = {"EDIT", "12", "AB", "EN", "PY", "BH", "HW"};


    /**
     * Bit shift that places the keyboard type above the IME type in a mode word.
     */
    private static final int IME_OFFSET_KEYBOARD = 16;

    public static final int IME_KEYBOARD_ANY = 0;
    public static final int IME_KEYBOARD_PHONE = 1;
    public static final int IME_KEYBOARD_QWERTY = 2;
    public static final int IME_KEYBOARD_COMPACT_QWERTY = 3;
    public static final int IME_KEYBOARD_QWERTY_PHONE = 4;

    public static final int IME_KEYBOARDS = 2;

    public static final int IME_KEYBOARD_MIN = IME_KEYBOARD_PHONE;
    /**
     * Equals 0x00FF0000, so getKeyboardType reads bits 16 to 23 only.
     */
    public static final int IME_KEYBOARD_MASK = 0xFF << IME_OFFSET_KEYBOARD;

    //  Get the candidates: capacity
    public static final int MAX_CANDS = 16;
    /**
     * The candidate buffer holds MAX_CANDS * MAX_CODES = 16 * 32 = 512 chars.
     */
    public static final int MAX_CODES = 32;
    public static final int MAX_CODE_LENGTH = MAX_CODES / 2;
    public static final int MAX_COMPOSING_LENGTH = 64;
    public static final int MAX_WORD_LENGTH = MAX_CODES;

    public static final int CANDIDATES_CAPACITY = MAX_CODES;

    // prediction
    public static final int IME_PREDICTION_NONE = 0;
    public static final int IME_PREDICTION_ONCE = 1;
    /**
     * isPredictionOn counts only positive values, so this value and IME_PREDICTION_NONE both give
     * false there.
     */
    public static final int IME_PREDICTION_UNLIMITED = -1;

    // en on phone keyboard
    public static final int IME_MODE_EN_PHONE =
            (IME_KEYBOARD_PHONE << IME_OFFSET_KEYBOARD) | IME_TYPE_ENGLISH;

    // py on phone keyboard
    public static final int IME_MODE_PY_PHONE =
            (IME_KEYBOARD_PHONE << IME_OFFSET_KEYBOARD) | IME_TYPE_PINYIN;

    // en on qwerty keyboard
    public static final int IME_MODE_EN_QWERTY =
            (IME_KEYBOARD_QWERTY << IME_OFFSET_KEYBOARD) | IME_TYPE_ENGLISH;

    // py on qwerty keyboard
    public static final int IME_MODE_PY_QWERTY =
            (IME_KEYBOARD_QWERTY << IME_OFFSET_KEYBOARD) | IME_TYPE_PINYIN;

    // bihua on phone keyboard
    public static final int IME_MODE_BIHUA_PHONE =
            (IME_KEYBOARD_PHONE << IME_OFFSET_KEYBOARD) | IME_TYPE_BIHUA;

    // py on qwerty phone keyboard
    public static final int IME_MODE_PY_QWERTY_PHONE =
            (IME_KEYBOARD_QWERTY_PHONE << IME_OFFSET_KEYBOARD) | IME_TYPE_PINYIN;

    // The integrated mode
    public static final int IME_MODE_RAW =
            (IME_KEYBOARD_ANY << IME_OFFSET_KEYBOARD) | IME_TYPE_RAW;

    public static final int IME_PARAM_NONE = 0;

    public static final int IME_PARAM_ENCODING = 1;

    // Fuzzy pinyin
    public static final int IME_PARAM_FUZZY = 2;

    // prediction
    public static final int IME_PARAM_PREDICTION = 3;

    // sorting of latin word
    public static final int IME_PARAM_LATIN_SORT = 4;

    public static final int IME_PARAM_EDITING = 5;

    public static final int IME_PARAM_ENABLE_CHT = 6;

    public static final int IME_PARAM_JIANPIN = 7;

    // get the capslock status
    public static final int IME_PARAM_CAPSLOCK = 8;

    public static final int IME_INFO_CURSOR_POSITION = 1;
    public static final int IME_INFO_COMMITTED_LENGTH = 2;
    public static final int IME_INFO_CURSOR_LEFT_CHAR = 3;
    public static final int IME_INFO_LEFT_APOSTROPHE = 4;

    // candidate info
    public static final int IME_CAND_INFO_NONE = 0;
    public static final int IME_CAND_INFO_DICT_TYPE = 1;
    public static final int IME_CAND_INFO_LAST_COMMITTED_WORD = 2;

    /**
     * Option bits for getCandidatesNative: word candidates are requested with bit 1, code
     * candidates with bit 2.
     */
    public static final int IME_CANDIDATE_WORD = (1 << 1);
    public static final int IME_CANDIDATE_CODE = (1 << 2);

    public static final int IME_CANDIDATE_PAGE = (1 << 3);
    /**
     * Status bits tested by updateComposingText; IME_COMMITTED_TEXT (16) takes precedence over
     * this bit (1) when both are set.
     */
    public static final int IME_COMPOSING_TEXT = (1 << 0);
    public static final int IME_COMPOSING_DONE = 7;

    public static final int IME_COMMITTED_TEXT = (1 << 4);
    public static final int IME_PAGE_CHANGED = 10;

    public static final int IME_COMMIT_ORIGIN = 0;
    public static final int IME_COMMIT_DEFAULT = 1; //  Result of default selection
    public static final int IME_COMMIT_DIGITS = 2; // Result of digital prediction

    // candidate source
    public static final int IME_CAND_DICT_TYPE_NONE = 0; // Non-candidate word
    public static final int IME_CAND_DICT_TYPE_SYS = 1; // Word in system dictionary
    public static final int IME_CAND_DICT_TYPE_USER = 2; // Word in user dictionary
    public static final int IME_CAND_DICT_TYPE_CELL = 3; // Word in phrase dictionary
    public static final int IME_CAND_DICT_TYPE_CONTACTS = 4; // Word in contacts dictionary


    public static int mSaveImeType;

    static {
        // A load failure is only logged, so the class still initializes; a later call to any
        // native method then throws UnsatisfiedLinkError.
        try {
            System.loadLibrary("sogouime_jni_v7");
        } catch (UnsatisfiedLinkError ule) {
            Log.e(TAG, ule.toString());
            Log.e(TAG, Log.getStackTraceString(ule));
        }
    }

    private final native void native_setup();

    private final native void native_finalize();

    /**
     * Fills candsPool with up to maxCands strings laid out for splitCandidates and returns how
     * many were written.
     */
    private native int getCandidatesNative(char[] candsPool, int capacity, int maxCands, int option);

    private native int getComposingTextNative(char[] chars, int capacity);

    private native int handleInputNative(int code, int count);

    private native int setModeNative(int mode);

    private native void resetNative();

    private native int legendWordNoPyNative(char[] codes, int count, int type);

    public native int getScelInfo(byte[] pathBytes, char[] info);

    public synchronized native void init();

    public synchronized native void release(boolean forceRelease);

    public native void release();

    public native void setDictPath(String path);

    public native void loadDict();

    public native void freeDict();

    public native int open(String userPath, String localPath, String imePath);

    /**
     * Takes parallel arrays of descriptors, start offsets and lengths, one slot per dictionary, as
     * built by DictionaryManager.openDictRes.
     */
    public native int open(String userPath, String localPath, String imePath, FileDescriptor[] fds, long[] offsets, long[] lengths);

    public native synchronized void saveUserDict();

    public native int deleteWord(int entry);

    public native int learnWord(String word, String code, int index);

    public native int setParameter(int type, int value);

    public native boolean isLastPage();

    public native int getCandidateInfo(int index, int infoType);

    /**
     * 获取指定composingInfo的数值。
     * @param infoType : 指定的infoType。
     * @return 指定infoType的数值。
     */
    public native int getComposingInfo(int infoType);

    /** Get the pinyin */
    public native String getTextPinyin(String text);

    public native int buildCellDict(byte[][] scelPaths,
                                           int count, int bufferSize, int maxBinSize, String binDir, byte[] importedPaths);

    // handwriting recognition
    private native int HVRecognize(int[] features, int num, char[] output);

    /**
     * Shared scratch buffer for candidates and composing text; every candidate or composing fetch
     * overwrites it before splitting or converting.
     */
    private char[] mOutputChars = new char[MAX_CANDS * MAX_WORD_LENGTH];
    /**
     * List size at which paging treats the candidate list as full and starts dropping a page;
     * setCapacity changes it.
     */
    private int mCapacity = CANDIDATES_CAPACITY;
    /**
     * Offset, in candidates, of the shown page inside the cached list; paging moves it by one page
     * and any non-refresh key resets it to 0.
     */
    private int mLocalOffset = 0;
    /**
     * Has no default, so setPool must run before any candidate or composing call, each of which
     * dereferences it.
     */
    private StringPool mStringPool;
    /**
     * Status flags from the last handleInput or legendWordNoPy call, read by updateComposingText.
     */
    private int mStatus;
    private int mNativeContext;

    public boolean mFastDigit = false;

    /**
     * Candidate-word source: insert ignores start and appends a fresh page at the end, remove
     * frees entries through the pool, and the tail and head calls run the paging logic.
     */
    public CandidatesInfo.CandidatesSource mWordSource = new CandidatesInfo.CandidatesSource() {
        @Override
        public int insert(List<CharSequence> words, int start, int num) {
            return appendCandidateWords(words, num);
        }

        @Override
        public int remove(List<CharSequence> words, int start, int num) {
            return mStringPool.collectGarbage(words, start, num);
        }

        @Override
        public int addTail(List<CharSequence> words, int num) {
            return handlePageDown(words, num);
        }

        @Override
        public int addHead(List<CharSequence> words, int num) {
            return handlePageUp(words, num);
        }
    };

    /**
     * Candidate-code source with no paging: the head and tail calls return 0, and insert rebuilds
     * the list from scratch.
     */
    public CandidatesInfo.CandidatesSource mCodeSource = new CandidatesInfo.CandidatesSource() {
        @Override
        public int insert(List<CharSequence> codes, int start, int num) {
            // Frees every current code before appending, so each insert replaces the whole code
            // list rather than extending it.
            mStringPool.collectGarbage(codes);
            return appendCandidateCodes(codes, num);
        }

        @Override
        public int remove(List<CharSequence> codes, int start, int num) {
            return mStringPool.collectGarbage(codes, start, num);
        }

        @Override
        public int addTail(List<CharSequence> codes, int maxCands) {
            return 0;
        }

        @Override
        public int addHead(List<CharSequence> codes, int maxCands) {
            return 0;
        }
    };

    /**
     * Composing source that reads text and cursor state from the engine; moving the cursor is done
     * by sending arrow keys.
     */
    public ComposingInfo.ComposingSource mComposingSource = new ComposingInfo.ComposingSource() {
        @Override
        public void updateText(StringBuilder composing, StringBuilder committed) {
            updateComposingText(composing, committed);
        }

        @Override
        public int getCommittedLength() {
            return getComposingInfo(IME_INFO_COMMITTED_LENGTH);
        }

        @Override
        public int getCursor() {
            return getComposingInfo(IME_INFO_CURSOR_POSITION);
        }

        @Override
        public void setCursor(int cursor) {
            // The current cursor is read once, then the loop steps n toward 0: moving from 2 to 5
            // gives n = 3 and sends three RIGHT keys. Each key goes through handleInput, so
            // mStatus changes and the paging offset is reset.
            for (int n = cursor - getCursor(); n != 0; n -= Integer.signum(n)) {
                handleInput(n > 0 ? KeyCode.KEYCODE_RIGHT : KeyCode.KEYCODE_LEFT, 1);
            }
        }
    };

    /**
     * Private so that instances come only from getInstance, which also opens the dictionaries;
     * native_setup must run before any other native call.
     */
    private IMEInterface() {
        native_setup();
    }

    //  Keyboard type in the high 16 bits, IME type in the low bits
    public static final int makeIMEMode(int keyboardType, int IMEType) {
        // Example: keyboard 2 (QWERTY) and type 2 (pinyin) give 0x20002. A negative type sets
        // every high bit, so makeIMEMode(1, -1) is -1 whatever the keyboard.
        return (keyboardType << IME_OFFSET_KEYBOARD) | IMEType;
    }

    /**
     * Keeps the IME type of IMEMode and replaces its keyboard type.
     */
    public static final int makeIMEModeByKeyboard(int keyboardType, int IMEMode) {
        return makeIMEMode(keyboardType, getIMEType(IMEMode));
    }

    /**
     * Keeps the keyboard type of IMEMode and replaces its IME type.
     */
    public static final int makeIMEModeByIME(int IMEType, int IMEMode) {
        return makeIMEMode(getKeyboardType(IMEMode), IMEType);
    }

    /**
     * For a mode of -1 this yields 255, because the mask keeps bits 16 to 23 before the shift.
     */
    public static int getKeyboardType(int mode) {
        return (mode & IME_KEYBOARD_MASK) >> IME_OFFSET_KEYBOARD;
    }

    public static boolean isPhoneKeyboard(int mode) {
        return getKeyboardType(mode) == IME_KEYBOARD_PHONE;
    }

    public static boolean isQwertyKeyboard(int mode) {
        return getKeyboardType(mode) == IME_KEYBOARD_QWERTY;
    }

    public static boolean isCompactQwertyKeyboard(int mode) {
        return getKeyboardType(mode) == IME_KEYBOARD_COMPACT_QWERTY;
    }

    public static boolean isAnyKeyboard(int mode) {
        return getKeyboardType(mode) == IME_KEYBOARD_ANY;
    }

    /**
     * Returns 0 to 255 only, so negative types read back as 0xFF, 0xFE and so on rather than -1 or
     * -2.
     */
    public static final int getIMEType(int mode) {
        return mode & IME_TYPE_MASK;
    }

    public static final boolean isPredictionOn(int type) {
        return type > IME_PREDICTION_NONE;
    }

    /**
     * True for every type from 0 up, which includes the Chinese types as well as the Latin ones.
     */
    public static final boolean isAlphabetMode(int type) {
        return type >= IME_TYPE_LATIN_START;
    }

    public static final boolean isLatinIME(int type) {
        return type >= IME_TYPE_LATIN_START && type <= IME_TYPE_LATIN_END;
    }

    /**
     * Covers 2 to 4, handwriting included, although the Chinese cycle in getNextIMEType stops at
     * 3.
     */
    public static final boolean isChineseIME(int type) {
        return type >= IME_TYPE_CHINESE_START && type <= IME_TYPE_HANDWRITING;
    }

    public static final boolean isEnglishIME(int type) {
        return type == IME_TYPE_ENGLISH;
    }

    public static final boolean isPinyinIME(int type) {
        return type == IME_TYPE_PINYIN;
    }

    public static final boolean isBihuaIME(int type) {
        return type == IME_TYPE_BIHUA;
    }

    public static final boolean isHandwritingIME(int type) {
        return type == IME_TYPE_HANDWRITING;
    }

    /**
     * Maps a display name to its type by position in IME_NAMES; equals() is called on the stored
     * strings, so a null name just fails to match.
     */
    public static final int getIMETypeByName(CharSequence name) {
        for (int i = 0; i < IME_NAMES.length; i++) {
            if (IME_NAMES[i].equals(name)) {
                return i + IME_TYPE_MIN;
            }
        }
        // An unknown name gives 0, the same value that "AB" maps to.
        return 0;
    }

    /**
     * Index/type conversions are plain offsets with no range check; index 0 maps to -2 (EDIT).
     */
    public static final int getIMETypeByIndex(int index) {
        return index + IME_TYPE_MIN;
    }

    public static final int getIMEIndexByType(int type) {
        return type - IME_TYPE_MIN;
    }

    /**
     * Keyboard indices start at IME_KEYBOARD_PHONE, so index 0 is the phone keyboard and
     * IME_KEYBOARD_ANY has no index.
     */
    public static final int getKeyboardTypeByIndex(int index) {
        return index + IME_KEYBOARD_MIN;
    }

    public static final int getKeyboardIndexByType(int type) {
        return type - IME_KEYBOARD_MIN;
    }

    /**
     * Cycles within a family: 0 and 1 swap, 2 and 3 swap. Handwriting (4) and the negative types
     * return 0.
     */
    public static final int getNextIMEType(int IMEType) {
        if (IMEType >= IME_TYPE_LATIN_START && IMEType <= IME_TYPE_LATIN_END) {
            return getNextIMEType(IMEType, IME_TYPE_LATIN_START, IME_TYPE_LATIN_END);
        } else if (IMEType >= IME_TYPE_CHINESE_START && IMEType <= IME_TYPE_CHINESE_END) {
            return getNextIMEType(IMEType, IME_TYPE_CHINESE_START, IME_TYPE_CHINESE_END);
        }
        return 0;
    }

    /**
     * Wraps within [start, end]: for type 3 in the 2..3 range, (3 + 1 - 2) % 2 + 2 = 2.
     */
    private static final int getNextIMEType(int type, int start, int end) {
        return (type + 1 - start) % (end - start + 1) + start;
    }

    //  For debugging
    public static String getModeText(int mode) {
        // Returned for any mode without a case below, including raw mode and any composed mode not
        // listed.
        String text = "Oooooooooooooops!!!!!!!!!!";
        switch (mode) {
            case IME_MODE_EN_PHONE:
                text = "IME_MODE_EN_PHONE";
                break;
            case IME_MODE_PY_PHONE:
                text = "IME_MODE_PY_PHONE";
                break;
            case IME_MODE_EN_QWERTY:
                text = "IME_MODE_EN_QWERTY";
                break;
            case IME_MODE_PY_QWERTY:
                text = "IME_MODE_PY_QWERTY";
                break;
            case IME_MODE_PY_QWERTY_PHONE:
                text = "IME_MODE_PY_QWERTY_PHONE";
                break;
            case IME_MODE_BIHUA_PHONE:
                text = "IME_MODE_BIHUA_PHONE";
                break;
        }
        return text;
    }

    /**
     * Unpacks the raw resource into the files directory only when the target file is absent, so an
     * existing file is reused as is; then sets the path and loads it.
     */
    public static void loadDict(Context context, IMEInterface IMEInstance) {
        String path;
        File file = new File(context.getFilesDir().getAbsolutePath() + "/dic_gb18030.bin");
        // An unzip failure is not reported here; setDictPath and loadDict still run with the
        // expected path.
        if (!file.exists()) {
            InputStream is = context.getResources().openRawResource(R.raw.dic);
            ZipUtil.UnZipFile(is, context.getFilesDir().getAbsolutePath() + "/", null);
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        path = context.getFilesDir().getAbsolutePath() + "/dic_gb18030.bin";
        Log.d("Hanvon", "path=" + path);
        IMEInstance.setDictPath(path);
        IMEInstance.loadDict();
    }

    /* ---------- API for SogouPad --------- */
    private static IMEInterface mIMEInterface = null;

    /**
     * Builds the engine and opens its dictionaries on the first call only; later calls ignore the
     * context and return the same object.
     */
    public static synchronized IMEInterface getInstance(Context context) {
        if (null == mIMEInterface) {
            mIMEInterface = new IMEInterface();
            DictionaryManager.openDictionary(context, mIMEInterface);
        }
        return mIMEInterface;
    }

    /**
     * Clears the reference after release, so the next getInstance builds a new engine and reopens
     * all dictionaries.
     */
    public static synchronized void releaseInstance() {
        if (mIMEInterface != null) {
            Log.d("mIMEInterface", "releaseInstance");
            mIMEInterface.release();
        }
        mIMEInterface = null;
    }

    /**
     * Frees dictionary data but keeps the instance; getInstance will not reload it, since it only
     * opens dictionaries when building a new instance.
     */
    public static synchronized void releaseDict() {
        if (mIMEInterface != null) {
            Log.d("Hanvon", "freeDict");
            mIMEInterface.freeDict();
        }
    }

    public void setPool(StringPool pool) {
        mStringPool = pool;
    }

    /**
     * Sets the full-list threshold used by handlePageDown and handlePageUp.
     */
    public void setCapacity(int capacity) {
        mCapacity = capacity;
    }

    /**
     * The native call is made for modes from IME_MODE_RAW (0) up. Negative values, which a negative
     * IME type gives, return 0 without reaching the engine.
     */
    public final int setMode(int mode) {
        return mode >= IME_MODE_RAW ? setModeNative(mode) : 0;
    }

    /**
     * Updates mStatus like handleInput but leaves the paging offset untouched.
     */
    public int legendWordNoPy(char[] codes, int count, int type) {
        mStatus = legendWordNoPyNative(codes, count, type);
        return mStatus;
    }

    public int Recognize(int[] features, int num, char[] output) {
        Log.d("====================", (features == null) ? "null" : features.toString() + "length=" + num);
        return HVRecognize(features, num, output);
    }


    /**
     * The returned status is also kept in mStatus for the next updateComposingText.
     */
    public int handleInput(int keyCode, int keyCount) {
        mStatus = handleInputNative(keyCode, keyCount);
        // Any key code other than KEYCODE_REFRESH resets the paging offset to the first page.
        if (keyCode != KeyCode.KEYCODE_REFRESH) mLocalOffset = 0;
        return mStatus;
    }

    /**
     * Sends KEYCODE_FIRSTPAGE through handleInput, which also moves the paging offset back to 0.
     */
    public int getFirstPage() {
        return handleInput(KeyCode.KEYCODE_FIRSTPAGE, 0);
    }

    /**
     * Returns how many entries were dropped from the front of words, so the caller can shift its
     * own indices.
     */
    public int handlePageDown(List<CharSequence> words, int capacity) {
        int shift = 0;
        // A list already at mCapacity entries has no room for another page, so its oldest page
        // must go.
        boolean isLastPage = words.size() >= mCapacity;
        boolean enough = false;

        while (true) {
            // Called directly rather than through handleInput, so mLocalOffset and mStatus stay as
            // they are while paging.
            int status = handleInputNative(KeyCode.KEYCODE_PAGEDOWN, 0);
            if (status == 0) {
                isLastPage = false;
                enough = true;
                break;
            } else {
                // While the advanced offset still falls inside the cached list the page is already
                // loaded, so the loop keeps stepping; once past the end a new page must be
                // fetched.
                mLocalOffset += capacity;
                if (mLocalOffset < words.size()) continue;
            }
            break;
        }
        // Example with mCapacity 32, capacity 8, 32 words and offset 24: the offset reaches 32,
        // the first 8 entries are freed, the offset returns to 24, and 8 new words are appended,
        // giving shift 8.
        if (isLastPage) {
            shift = capacity;
            mStringPool.collectGarbage(words, 0, shift);
            mLocalOffset -= capacity;
        }
        // When the engine returned 0, nothing is appended and the list is left as it was.
        if (!enough) {
            appendCandidateWords(words, capacity);
        }
        return shift;
    }

    /**
     * Mirror of handlePageDown: KEYCODE_PAGEUP steps back, the offset drops by capacity, and the
     * loop repeats while the offset stays at or above 0.
     */
    public int handlePageUp(List<CharSequence> words, int capacity) {
        int shift = 0;
        // Example with mCapacity 32 and capacity 8: more than 24 entries means adding a page in
        // front would exceed the limit, so the last page is trimmed.
        boolean isFirstPage = words.size() > mCapacity - capacity;
        boolean enough = false;
        for (; ; ) {
            int status = handleInputNative(KeyCode.KEYCODE_PAGEUP, 0);
            if (status == 0) {
                isFirstPage = false;
                enough = true;
                break;
            } else {
                // Stepping back stays inside the cached list while the offset is still 0 or more;
                // going below 0 means the previous page must be fetched.
                mLocalOffset -= capacity;
                if (mLocalOffset >= 0) continue;
            }
            break;
        }
        if (isFirstPage) {
            // Rounds the size up to a whole number of pages with a bit mask, which holds only when
            // capacity is a power of two: size 30 with capacity 8 gives 32, so the entries from
            // index 24 to the end are freed.
            int end = (words.size() + capacity - 1) & ~(capacity - 1);
            shift = capacity;
            mStringPool.collectGarbage(words, end - shift, words.size());
            mLocalOffset += capacity;
        }
        if (!enough) {
            // The previous page goes in front of the current candidates
            int count = getCandidatesNative(mOutputChars, CANDIDATES_CAPACITY, capacity, IME_CANDIDATE_WORD);
            // Start index 0 inserts the fetched page ahead of the existing entries, in order.
            splitCandidates(mOutputChars, count, words, 0);
        }
        return shift;
    }

    /**
     * Asks for at most capacity code candidates with MAX_CANDS as the buffer capacity argument,
     * and appends them after the existing codes.
     */
    private int appendCandidateCodes(List<CharSequence> codes, int capacity) {
        int count = getCandidatesNative(mOutputChars, MAX_CANDS, capacity, IME_CANDIDATE_CODE);
        splitCandidates(mOutputChars, count, codes, codes.size());
        return count;
    }

    /**
     * Asks for at most capacity word candidates and appends them, returning the count the engine
     * reported.
     */
    private int appendCandidateWords(List<CharSequence> words, int capacity) {
        int count = getCandidatesNative(mOutputChars, CANDIDATES_CAPACITY, capacity, IME_CANDIDATE_WORD);
        splitCandidates(mOutputChars, count, words, words.size());
        return count;
    }

    /**
     * Committed text wins when both status bits are set; the other builder is cleared so that only
     * one of them holds text. With neither bit set, both builders are left unchanged.
     */
    private void updateComposingText(StringBuilder composing, StringBuilder committed) {
        if ((mStatus & IME_COMMITTED_TEXT) != 0) {
            updateComposing(committed);
            composing.setLength(0);
        } else if ((mStatus & IME_COMPOSING_TEXT) != 0) {
            updateComposing(composing);
            committed.setLength(0);
        }
    }

    /**
     * Reads at most MAX_COMPOSING_LENGTH chars into the shared buffer and converts them from
     * offset 0 through the pool.
     */
    private void updateComposing(StringBuilder builder) {
        builder.setLength(0);
        getComposingTextNative(mOutputChars, MAX_COMPOSING_LENGTH);
        mStringPool.getStringWide(builder, mOutputChars, 0);
    }

    public void reset() {
        // Status is cleared first, so composing updates read nothing stale even if the native
        // reset fails.
        mStatus = 0;
        try {
            resetNative();
        } catch (NullPointerException e) {
            // LOGD prints only when DEBUG is true, which it is not, so a failed reset goes
            // unreported.
            LOGD(e.toString());
        }
    }

    /**
     * Walks count strings packed one after another in candsPool, each followed by one extra char,
     * and inserts them at start, start + 1 and so on. For "ab", then a separator, then "cde", the
     * first string advances pos by 3.
     */
    private void splitCandidates(char[] candsPool, int count, List<CharSequence> candidates, int start) {
        int pos = 0;
        int len = 0;
        try {
            for (int i = 0; i < count; ++i) {
                StringBuilder builder = mStringPool.allocStringCompact(candsPool, pos);
                if (builder != null) {
                    // The +1 skips the char that ends each string, so pos lands on the next one.
                    len = builder.length() + 1;
                    candidates.add(i + start, builder);
                } else {
                    // A null from the pool still fills the slot with an empty string, so list
                    // positions keep matching candidate indices.
                    candidates.add(i + start, "");
                }
                pos += len;
            }
        } catch (IndexOutOfBoundsException e) {
        }
    }

    /**
     * Releases the native side when the object is collected; under getInstance that happens only
     * once releaseInstance has dropped the reference.
     */
    @Override
    protected void finalize() {
        native_finalize();
    }

    /**
     * Uses the constant DEBUG flag, so these messages are off in this build.
     */
    private static void LOGD(String message) {
        if (DEBUG) Log.d(TAG, message);
    }

    /**
     * Opens the engine's dictionaries, first from descriptors into the packaged raw resources and,
     * failing that, from files copied into app storage, then copies the user dictionary to its own
     * folder.
     */
    private static class DictionaryManager {

        private static final String TAG = "DictionaryManager";

        private static final boolean DEBUG = false;

        /**
         * System and cell dictionaries share the hidden folder, while user dictionaries go to a
         * separate folder.
         */
        private static final String USER_DICT_PATH = "/dict/";
        private static final String CELL_DICT_PATH = "/.dict/";
        private static final String SYS_DICT_PATH = "/.dict/";

        // Don't sort the order of DICT_RES_ID, and their file names
        private static final int DICT_RES_ID[] = {
                R.raw.rand,
                R.raw.sgim_bh,
                R.raw.sgim_bhsys,
                R.raw.sgim_cell,
                R.raw.sgim_hz,
                R.raw.sgim_py,
                R.raw.sgim_symbol,
                R.raw.sgim_sys,
                R.raw.sgim_ugb,
                R.raw.sys_en,
                R.raw.trid,
        };

        /**
         * Parallel to DICT_RES_ID: entry i is the file name written for resource i, so both arrays
         * must stay the same length and order.
         */
        private static final String DICT_FILE_NAME[] = {
                "rand.bin",
                "sgim_bh.bin",
                "sgim_bhsys.bin",
                "sgim_cell.bin",
                "sgim_hz.bin",
                "sgim_py.bin",
                "sgim_symbol.bin",
                "sgim_sys.bin",
                "sgim_ugb.bin",
                "sys_en.bin",
                "trid.bin",
        };

        /**
         * User dictionary resources and their names, also kept as parallel arrays.
         */
        private static final int USER_DICT_RES_ID[] = {R.raw.sgim_ex,};

        private static final String USER_DICT_FILE_NAME[] = {"sgim_ex.bin",};

        /**
         * The user dictionary is extracted after the engine has already been opened, whichever
         * path was taken.
         */
        public static void openDictionary(Context context, IMEInterface IMEInstance) {
            String apppath = context.getFilesDir().getAbsolutePath();
            String userpath = apppath + USER_DICT_PATH;
            // openDictRes calls loadDict before returning in both cases, so on failure the file
            // fallback runs after that load.
            if (!openDictRes(context, IMEInstance)) {
                Log.e(TAG, "[WARNING] Open dictionary resources failed, have to open dictionary files!!!");
                openDictFile(context, IMEInstance);
            }
            extractDictFiles(context, USER_DICT_RES_ID, USER_DICT_FILE_NAME, userpath);
        }

        /**
         * Loops over dictIds.length, so dictNames needs at least as many entries.
         */
        private static void extractDictFiles(Context context, int[] dictIds, String[] dictNames, String targetPath) {
            final int numDicts = dictIds.length;
            for (int i = 0; i < numDicts; ++i) {
                extractDictFile(context, dictIds[i], dictNames[i], targetPath);
            }
        }

        /**
         * A missing resource or a write error is logged only when DEBUG is on, so a failed copy is
         * silent and extraction goes on to the next dictionary.
         */
        private static void extractDictFile(Context context, int dictId, String dictName, String targetPath) {
            Resources res = context.getResources();
            try {
                InputStream is = res.openRawResource(dictId);
                ZipUtil.outputFile(is, targetPath, dictName);
                is.close();
            } catch (Resources.NotFoundException e) {
                if (DEBUG) Log.e(TAG, e.toString());
            } catch (IOException e) {
                if (DEBUG) Log.e(TAG, e.toString());
            }
        }

        /**
         * Copies every system dictionary into storage, then opens the engine by folder paths
         * alone.
         */
        private static void openDictFile(Context context, IMEInterface IMEInstance) {
            String apppath = context.getFilesDir().getAbsolutePath();
            String userpath = apppath + USER_DICT_PATH;
            String syspath = apppath + SYS_DICT_PATH;
            String cellpath = apppath + CELL_DICT_PATH;
            // Cell and system paths are the same folder, so one extraction serves both.
            extractDictFiles(context, DICT_RES_ID, DICT_FILE_NAME, syspath);
            IMEInstance.open(userpath, cellpath, syspath);
        }

        /**
         * Returns false when any resource cannot be opened as a descriptor; openRawResourceFd
         * fails this way for a compressed resource.
         */
        private static boolean openDictRes(Context context, IMEInterface IMEInstance) {
            boolean ret = true;
            Resources res = context.getResources();
            final int numDicts = DICT_RES_ID.length;
            String apppath = context.getFilesDir().getAbsolutePath();
            String userpath = apppath + USER_DICT_PATH;
            String syspath = apppath + SYS_DICT_PATH;
            String cellpath = apppath + CELL_DICT_PATH;
            // One slot per dictionary, filled in DICT_RES_ID order, so the engine receives them in
            // the order of the resource table.
            AssetFileDescriptor[] afds = new AssetFileDescriptor[numDicts];
            FileDescriptor[] fds = new FileDescriptor[numDicts];
            long[] offsets = new long[numDicts];
            long[] lengths = new long[numDicts];
            int i;
            try {
                for (i = 0; i < numDicts; ++i) {
                    afds[i] = res.openRawResourceFd(DICT_RES_ID[i]);
                    // A null descriptor is turned into NotFoundException so it goes through the
                    // same cleanup as other failures.
                    if (afds[i] == null) {
                        throw new Resources.NotFoundException("AssetFileDescriptor of dict is null");
                    }
                    fds[i] = afds[i].getFileDescriptor();
                    // Each descriptor points into the app package file, so the start offset and
                    // length are needed to find the dictionary inside it.
                    offsets[i] = afds[i].getStartOffset();
                    lengths[i] = afds[i].getLength();
                }
                IMEInstance.open(userpath, cellpath, syspath, fds, offsets, lengths);
                // Descriptors are closed only after open returns.
                for (i = 0; i < numDicts; ++i) {
                    try {
                        afds[i].close();
                    } catch (IOException e) {
                        Log.e(TAG, e.toString());
                    }
                }
                Log.e(TAG, "[WARNING] Open dictionary resources successfully!!!");
            } catch (Resources.NotFoundException e) {
                Log.e(TAG, e.toString());
                // Closes only the descriptors opened before the failure; later slots are still
                // null.
                for (AssetFileDescriptor afd : afds) {
                    try {
                        if (afd != null) afd.close();
                    } catch (IOException e2) {
                        Log.e(TAG, e2.toString());
                    }
                }
                ret = false;
            }
            // Runs on success and on failure alike, loading the dictionary file named in the outer
            // loadDict.
            loadDict(context, IMEInstance);
            return ret;
        }

    }

}
