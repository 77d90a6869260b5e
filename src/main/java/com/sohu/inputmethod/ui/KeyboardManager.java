/*
 * Builds, caches and hands out the keyboards and candidate-bar themes described by INI files from
 * UserThemeManager, as a single shared Observable. switchKeyboardTo prefixes the requested name
 * with the current orientation, and getKeyboard returns the cached Keyboard for that name or has
 * KBBuilder build one using the user's height and popup-gap preferences. getCandidatesTheme works
 * the same way per candidate type through CandidatesThemeBuilder. Both builders share a static
 * KeyPool loaded lazily from "template.ini". reset empties every cache and the KeyPool so the next
 * requests rebuild with current settings, and notifyChanged then tells registered observers to
 * refresh.
 */
package com.sohu.inputmethod.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.sohu.inputmethod.settings.SettingManager;
import com.sohu.inputmethod.sogoupad.Environment;
import com.sohu.inputmethod.sogoupad.R;
import com.sohu.inputmethod.thememanager.UserThemeManager;
import com.sohu.util.INIFile;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * This is the manager for keyboard and candidates.
 * 
 */
public final class KeyboardManager extends Observable {
    
    private static final String TAG = "KeyboardManager";

    private static final boolean DEBUG = false;

    private static final boolean KEYBOARD_CACHE_OPEN = true;
    
    private static final boolean CANDIDATE_CACHE_OPEN = true;

    private static final String CANDIDATE_FILE_SECTION_SEPARATOR = " ";
    
    /**
     * Indexed by the stored keyboard-height preference (0 to 4), and the value times FRACTION_BASE
     * becomes keyboard_offset; for example, preference 2 gives 1/16 of FRACTION_BASE. An index
     * outside 0 to 4 throws ArrayIndexOutOfBoundsException.
     */
    public static final double[] KEYBOARD_HEIGHT_OFFSET_ARRAY = new double[] {
        -1f / 16, 0, 1f / 16, 2f / 16, 3f / 16
        
    };
    
    /**
     * Read in reverse order by the popup-gap preference: preference 0 selects 0.3 and preference 4
     * selects -0.1.
     */
    private static final double[] POPUP_OFFSET_ARRAY = new double[] {
        -0.1, 0.0, 0.1, 0.2, 0.3
    };
    
    /**
     * Indexed by the text-size preference and used only for candidate types 1 and 2; other types
     * get a zero offset.
     */
    private static final double[] TEXT_SIZE_OFFSETS = {
        -0.0125, 0.0, 0.0125, 0.025, 0.0375
    };
    
    /**
     * Candidate type numbers index this array, so the order fixes the mapping: 1 is
     * CandidateWordView and 2 is CandidateGridView. Its length also sizes mCandidatesThemeCache.
     */
    private static final String[] CANDIDATES_SECTION = {
        "CandidateCodeView",
        "CandidateWordView",
        "CandidateGridView",
        "CandidateTabView"
    };
    
    // The total quantity of candidate components.
    private static final int TOTAL_CANDIDATE_COMPONENTS  = CANDIDATES_SECTION.length;

    /** The singleton instance for KeyboardManager. */
    private static KeyboardManager gKeyboardManager;

    /** The context that was used to instantiate this manager. */
    private static Context mContext;

    /** The singleton instance for UserThemeManager */
    private static UserThemeManager gUserThemeManager;
    
    /**
     * Static and shared by every keyboard and candidate theme; reset sets it to null so that
     * getKeyPool reloads it.
     */
    private static KeyPool mKeyPool;

    private KBBuilder mKeyboardBuilder;

    private CandidatesThemeBuilder mCandViewBuilder;

    /**
     * One slot per candidate type; a null slot means that theme is not built yet or was cleared by
     * reset.
     */
    private CandidatesTheme[] mCandidatesThemeCache;  

    /** The cache of   keyboard */
    private Map<CharSequence, Keyboard> mKeyboardCache;
    
    /** The current keyboard */
    private Keyboard mCurrentKeyboard;

    /** The reference to KeyboardView in input method */
    private KeyboardView mInputView;
    
    ButtonImage mButtonImage;
    ComposingTheme mComposingTheme;
    
    /**
     *  Get KeyboardManager instance
     * 
     * @param context The context that was used to instantiate this manager.
     * @return        The singleton instance for KeyboardManager.
     */
    public static KeyboardManager getInstance(Context context) {
        // The context passed on the first call is kept, and contexts passed on later calls are
        // ignored.
        if (gKeyboardManager == null) {
            gKeyboardManager = new KeyboardManager(context);
        }
        return gKeyboardManager;
    }
    
    /**
     * Set a view for keyboard input method.
     */
    public void setKeyboardView(KeyboardView inputView) {
        mInputView = inputView;
    }

    /**
     * Changing keyboard.
     * 
     * @param name      The keyboard's type.
     */
    public boolean switchKeyboardTo(CharSequence name, int imeOptions) {
        boolean result = false;
        // Returns false and leaves the view unchanged when no view is set or the name is null or
        // empty.
        if (mInputView != null && !TextUtils.isEmpty(name)) {
            mInputView.setPreviewEnabled(true);
            Keyboard keyboard = getKeyboard(getOrientedName(name));
            mInputView.setKeyboard(keyboard);
            result = true;
        }
        return result;
    }
    
    /**
     * Get a keyboard from cache. If it doesn't exist, creating one and cache it
     * . This is for optimization.
     */
    private Keyboard getKeyboard(CharSequence name) {
        // Keys are orientation-prefixed names, so the landscape and portrait versions of a
        // keyboard are cached separately.
        Keyboard keyboard = mKeyboardCache.get(name);
        if (keyboard != null) {
            mCurrentKeyboard = keyboard;
        } else {
            mKeyboardBuilder.setKeyboardType(name);
            if(mKeyboardBuilder.buildKeyboard()) {
                mKeyboardCache.put(name, mKeyboardBuilder.getKeyboard());
                mCurrentKeyboard = mKeyboardBuilder.getKeyboard();
            }
            // If the build fails, the previously current keyboard is returned (null if none was
            // ever built), and nothing is cached, so the next call retries.
            keyboard = mCurrentKeyboard;
        }
        return keyboard;
    }  

    
    /**
     * Get CandidatesTheme by the index of candidateType
     * 
     * @param candidatesType The value of candidate component type
     */
    public CandidatesTheme getCandidatesTheme(int candidatesType) {
        // candidatesType must be within 0 to 3. A failed build returns null and leaves the slot
        // empty, so later calls retry.
        CandidatesTheme candsTheme = mCandidatesThemeCache[candidatesType];
        if (candsTheme == null) {
            mCandViewBuilder.setCandidatesType(candidatesType);
            if (mCandViewBuilder.buildCandidatesTheme()) {
                mCandidatesThemeCache[candidatesType] = mCandViewBuilder.getCandidatesTheme();
                candsTheme = mCandViewBuilder.getCandidatesTheme();
            } else {
                candsTheme = null;
            }
        }  
        return candsTheme;     
    } 
    
    public ButtonImage getButtonImage() {
        if (mButtonImage == null) {
            // Stays null while "cands.ini" is unavailable, and is attempted again on each call
            // until it succeeds.
            INIFile inifile = gUserThemeManager.getINIFile("cands.ini");
            if (inifile != null) {
                mButtonImage = new ButtonImage(inifile);
            }
        }
        return mButtonImage;
    }
    
    public ComposingTheme getComposingTheme() {
        if (mComposingTheme == null) {
            INIFile inifile = gUserThemeManager.getINIFile("cands.ini");
            // getKeyPool here also creates the shared KeyPool if needed. The theme is not built
            // while "template.ini" is unavailable.
            if (inifile != null && getKeyPool() != null) {
                mComposingTheme = new ComposingTheme(inifile);
            }
        }
        return mComposingTheme;
    }
    
    /**
     *  Add a item for Observer
     * 
     * @param obj A object is type of Observer
     */
    public void addObserverView(Observer obj) {        
        super.addObserver(obj);
    }
     
    /**
     * Reset the KeyboardManager
     * 
     */
    public void reset(boolean isThemeChanged) {
        // Clear keyboard cache
        // Cached keyboards and themes hold the old key pool and preference offsets. Clearing them
        // forces rebuilds that pick up new settings.
        mKeyboardCache.clear();
        
        // Clear candidate cache.
        Arrays.fill(mCandidatesThemeCache, null);    
        
        // ButtonImage is cleared before it is dropped. Both objects are then rebuilt lazily by
        // their getters.
        mComposingTheme = null;
        if (mButtonImage != null) {
            mButtonImage.clear();
            mButtonImage = null;
        }
        
        // Clear KeyPool
        if (mKeyPool != null) {
            // Resetting the pool and nulling the field makes the next getKeyPool read
            // "template.ini" again.
            mKeyPool.reset();
            mKeyPool = null;
        }
     
        // Clear cached bitmaps and resources for current theme.
        if (isThemeChanged) {
            // Cached theme bitmaps and resources are kept when only settings changed and discarded
            // only on a theme change.
            ThemeUtils.clear();
        }
        
        printCurrentTime();
        LOGD(" End invoke the KeyboardManager reset ");
    }
    
    public void notifyChanged() {
        Log.d(TAG, " Invoke KeyboardManager reset to notify the candidate to refresh the image" );
        // Notify all candidateView invoke this method.
        setChanged();
        // Observable.notifyObservers does nothing unless setChanged was called first, and it
        // clears the changed flag afterwards, so every call notifies once.
        notifyObservers();
    }
    
    private KeyboardManager(Context context) {
        // Stored in a static field because getOrientedName and both builders read the context
        // through it.
        mContext = context;
        mKeyboardBuilder = new KBBuilder();
        mCandViewBuilder = new CandidatesThemeBuilder();
        gUserThemeManager = UserThemeManager.getInstance();
        mKeyboardCache = new HashMap<CharSequence, Keyboard>();
        mCandidatesThemeCache = new CandidatesTheme[TOTAL_CANDIDATE_COMPONENTS];
    }
   
    /**
     * Initialize a global KeyPool which is shared by all the keyboard and all
     * the candidates.
     */
    private static KeyPool getKeyPool() {
        if (mKeyPool == null) {
            INIFile templateFile = gUserThemeManager.getINIFile("template.ini");
            if (templateFile == null) {
                // A failed load is not cached, so each later call tries "template.ini" again.
                return null;
            }
            mKeyPool = KeyPool.getInstance(templateFile);
        }
        return mKeyPool;
    }

    /**
     * Get the landscape or portrait input area name.
     */
    private static final CharSequence getOrientedName(CharSequence name) {
        // For example, "qwerty" becomes "land/qwerty" in landscape. Every other orientation,
        // including undefined, yields "port/qwerty".
        boolean landscape = mContext.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        return (landscape ? "land/" : "port/") + name;
    }
    
    // Timing output is disabled.
    private void printCurrentTime() {        
    }

    /**
     * Used as a sequence: setCandidatesType, then buildCandidatesTheme, then getCandidatesTheme.
     * The built theme stays in a field until the next successful build.
     */
    private class CandidatesThemeBuilder {
        private int mComponent;
        private CandidatesTheme mCandidatesTheme;
        private ThemeUtils mThemeUtil;
        
        public void setThemeUtil(ThemeUtils util) {
            mThemeUtil = util;
        }
        
        public void setCandidatesType(int component) {
            mComponent = component;
        }
        
        public boolean buildCandidatesTheme() {
            boolean result = false;
            INIFile inifile = gUserThemeManager.getINIFile("cands.ini");
            if (inifile != null) {
                CandidatesTheme.CandidateThemeExternalInfo ctExtInfo = new CandidatesTheme.CandidateThemeExternalInfo();   
                switch(mComponent) {
                // Only these components follow the user's text size setting.
                case 1:
                case 2:
                    SharedPreferences sharePreference = PreferenceManager.getDefaultSharedPreferences(mContext);
                    int userSelectedTextSize = sharePreference.getInt(
                            mContext.getString(R.string.pref_text_size), SettingManager.DEFAULT_PREF_TEXT_SIZE);
                    // For example, text-size preference 3 gives (int) (0.025 * FRACTION_BASE),
                    // with the fraction truncated toward zero.
                    ctExtInfo.textSize_offset = (int) (TEXT_SIZE_OFFSETS[userSelectedTextSize] * Environment.FRACTION_BASE);
                    break; 
                default:
                    ctExtInfo.textSize_offset = 0;
                    break; 
                }
                // mComponent also selects the INI section name, so it must be a valid index into
                // CANDIDATES_SECTION.
                mCandidatesTheme = new CandidatesTheme(inifile,  CANDIDATES_SECTION[mComponent], getKeyPool(), ctExtInfo);     
                result = true;
            }
            return result;
        }
        
        public CandidatesTheme getCandidatesTheme() {
            return mCandidatesTheme;
        }
        
    }

    private class KBBuilder {
        private CharSequence mKeyboardName;
        private Keyboard mKeyboard;
        private ThemeUtils mThemeUtil;
        
        public void setThemeUtil(ThemeUtils util) {
            mThemeUtil = util;
        }
        
        public void setKeyboardType(CharSequence name) {
            mKeyboardName = name;
        }
        
        public boolean buildKeyboard() {
            boolean result = false;
            // The keyboard name, already orientation-prefixed, is used directly as the INI file
            // name, and a missing file makes the build return false.
            INIFile inifile = gUserThemeManager.getINIFile(mKeyboardName);
            if (inifile != null) {
                SharedPreferences sharePreference = PreferenceManager.getDefaultSharedPreferences(mContext);
                Keyboard.KBExternalInfo kbExternalInfo = new Keyboard.KBExternalInfo();
                
                int userSelectedKBHeight = sharePreference.getInt(
                        mContext.getString(R.string.pref_keyboard_height), SettingManager.DEFAULT_PREF_KBD_HEIGHT);
            
                int userSelectedPopupGap = sharePreference.getInt(
                        mContext.getString(R.string.pref_popup_gap), SettingManager.DEFAULT_PREF_POPUP_GAP);
                
                // For example, height preference 0 gives a negative offset of 1/16 of
                // FRACTION_BASE, and preference 1 gives zero.
                kbExternalInfo.keyboard_offset = (int) (KEYBOARD_HEIGHT_OFFSET_ARRAY[userSelectedKBHeight] * Environment.FRACTION_BASE);
                // For example, gap preference 1 reads index 5 - 1 - 1 = 3, which is 0.2 of
                // FRACTION_BASE. A preference above 4 produces a negative index and throws.
                kbExternalInfo.popup_gap= (int) (POPUP_OFFSET_ARRAY[POPUP_OFFSET_ARRAY.length - userSelectedPopupGap - 1] * Environment.FRACTION_BASE);

                mKeyboard = new Keyboard(mContext, inifile, getKeyPool(), kbExternalInfo
                        );
                result = true;
            }
            return result;
        }
        
        public Keyboard getKeyboard() {
            return mKeyboard;
        }
        
    }

    // Debug logging is disabled.
    private static void LOGD(String msg) {
    }

    private static void LOGE(String msg) {
        Log.e(TAG, msg);
    }
}
