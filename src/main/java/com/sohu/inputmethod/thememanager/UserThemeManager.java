/*
 * Manages input-method keyboard themes through one shared manager that knows a system default
 * theme directory and a directory of user themes, switches the active theme and answers lookups
 * against it. Callers set both paths, through Builder.build or the setters, before calling
 * switchThemeTo. switchThemeTo loads a Theme from a directory and falls back to the system default
 * when theme.ini is absent or its protocol lies outside 2..3. It then passes the image path and
 * images.ini to ThemeUtils and keeps the Theme as current. Theme maps component keys to INI files
 * under layout/, port/ and land/ and parses each file once on demand. ThemeInfo holds theme.ini
 * metadata and a per-IME list of keyboard files that the keyboard lookups walk with wraparound,
 * while refresh separately indexes every user theme's ThemeInfo by folder name.
 */
package com.sohu.inputmethod.thememanager;

import android.text.TextUtils;
import android.util.Log;

import com.sohu.inputmethod.engine.IMEInterface;
import com.sohu.inputmethod.ui.ThemeUtils;
import com.sohu.util.INIFile;
import com.sohu.util.StringTokenizer;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.HashMap;

public final class UserThemeManager {

    private static final boolean DEBUG = false;
    private static final String TAG = "ThemeManager";
    
    public static final String THEME_KEYBOARD_ENTRY_DEFAULT = "py_9.ini";
    public static final int THEME_PROTOCOL_MIN = 2;
    
    public static final int THEME_PROTOCOL = 3;
    
    /**
     * Created lazily by getInstance or Builder.build, and both return this same instance.
     */
    private static UserThemeManager gThemeManager = null;
    
    private String mSystemDefaultThemePath = null;
    private String mUserThemeManagerPath = null;
    private Theme mCurrentUsingTheme = null;
    /**
     * Stays null until refresh runs, so getThemeInfoByName needs refresh to have been called
     * first.
     */
    private HashMap<String, ThemeInfo> mThemeInfoMap = null;
    
    public static final UserThemeManager getInstance() {
        if ( gThemeManager == null )
            gThemeManager = new UserThemeManager();
        return gThemeManager;
    }
    
    private UserThemeManager() {
    }
    
    public void setSystemDefaultPath(String path) {
        mSystemDefaultThemePath = path;
    }
    
    public void setThemeManagerPath(String path) {
        mUserThemeManagerPath = path;
    }
    
    /**
     * An empty or null name selects the system default. Any other name is appended directly to the
     * user path, so that path must end with a separator: "/themes/" plus "blue" gives
     * "/themes/blue/". The method returns true only when a user theme was asked for and a path
     * existed, even if the fallback replaced it. On an empty path nothing changes and it returns
     * false.
     */
    public boolean switchThemeTo(String themeName) {
        boolean isSystemTheme = TextUtils.isEmpty(themeName);
        CharSequence themePath = null;
        if (isSystemTheme) {
            themePath = mSystemDefaultThemePath;
        } else {
            // The user path must be set before a theme is named, because a StringBuilder cannot be
            // built from null.
            themePath = new StringBuilder(mUserThemeManagerPath).append(themeName).append(File.separator);
        }
        
        boolean ret = false;
        if (!TextUtils.isEmpty(themePath)) {
            // Theme appends "theme.ini" and its subfolder names straight onto this path, which is
            // why the user path gets a trailing separator.
            Theme theme = new Theme(themePath.toString());
            ThemeInfo info = theme.getThemeInfo();
            // Fall back to the system default theme when theme.ini is missing or the protocol is not supported
            if ((info == null) || (info.protocol > THEME_PROTOCOL) || (info.protocol < THEME_PROTOCOL_MIN)) {
                // The fallback Theme's own info is not checked again.
                theme = new Theme(mSystemDefaultThemePath);
            }
            // ThemeUtils gets the image folder and the parsed images.ini before the theme becomes
            // current, so image lookups follow the new theme.
            ThemeUtils.setImageResourcePath(theme.getImageResourcePath());
            ThemeUtils.setImageINIFile(theme.getINIFile(ComponentName.IMAGES));
            mCurrentUsingTheme = theme;
            ret = !isSystemTheme;
        }
        return ret;
    }

    /**
     * Returns null before any successful switch, or when the key has no entry in the current
     * theme's path map.
     */
    public INIFile getINIFile(CharSequence componentName) {
        return (mCurrentUsingTheme != null) 
                ? mCurrentUsingTheme.getINIFile(componentName) 
                : null;
    }
    
    /**
     * The assert only fires when assertions are enabled, so callers need a current theme whose
     * theme.ini was loaded.
     */
    public final int getCurrentProtocol() {
        assert(mCurrentUsingTheme != null);
        return mCurrentUsingTheme.getThemeInfo().getProtocol();
    }
    
    /**
     * Passes raw type values on, and ThemeInfo converts them to indexes through IMEInterface.
     */
    public final CharSequence getKeyboardName(int keyboardIndex, int imeIndex) {
        assert(mCurrentUsingTheme != null);
        return mCurrentUsingTheme.getThemeInfo().getKeyboardName(keyboardIndex, imeIndex);
    }

    public final int getKeyboardType(int index, int imeIndex, int delta) {
        assert(mCurrentUsingTheme != null);
        return mCurrentUsingTheme.getThemeInfo().getKeyboardType(index, imeIndex, delta);
    }

    /**
     * Unlike the name and type lookups, imeIndex here is used directly as an index into
     * IMEInterface.IME_NAMES.
     */
    public final int getKeyboardIndex(int index, int imeIndex) {
        assert(mCurrentUsingTheme != null);
        return mCurrentUsingTheme.getThemeInfo().getKeyboardIndex(index, imeIndex);
    }
    
    public ThemeInfo getThemeInfoByName(String name ) {
        return mThemeInfoMap.get(name);
    }
    
    /**
     * Rebuilds the name-to-ThemeInfo index from scratch and does nothing while the user path is
     * unset. It is synchronized so two rebuilds cannot clear and fill the map at once.
     */
    public synchronized void refresh() {
        if ( mUserThemeManagerPath != null ) {
            if ( mThemeInfoMap == null ) mThemeInfoMap = new HashMap<String, ThemeInfo>();
            mThemeInfoMap.clear();
            File file = new File(mUserThemeManagerPath);
            // The filter always returns false, so listFiles yields nothing useful. It is used only
            // to visit each entry, and each subdirectory is indexed under its folder name.
            FileFilter filter = new FileFilter(){
                public boolean accept(File themeDir) {
                    if ( themeDir.isDirectory() ) {
                        StringBuilder builder = new StringBuilder(themeDir.getAbsolutePath()).append(File.separator).append("theme.ini");
                        addThemeInfo(builder.toString(), themeDir.getName());
                    }
                    return false;
                }
            };
            file.listFiles(filter);
            
            // System default
            String systemFile = mSystemDefaultThemePath + File.separator + "theme.ini";
            // The system default is stored under the empty name, the same convention switchThemeTo
            // uses to select it.
            addThemeInfo(systemFile, "");
        }
    }
    
    /**
     * Parses the INI at path into a fresh ThemeInfo, replacing any entry already stored under the
     * same name.
     */
    private void addThemeInfo(String path, String name) {
        INIFile iniFile = INIFile.Builder.build(path);
        ThemeInfo entry = new ThemeInfo();
        entry.loadThemeInfo(iniFile);
        mThemeInfoMap.put(name, entry);
    }

    /**
     * The body is empty, so debug messages are dropped.
     */
    private static void LOGD(String msg) {
    }

    private static void LOGE(String msg) {
        Log.e(TAG, msg);
    }
    
    /**
     * Represents one theme directory: its parsed theme.ini, a map from component keys to INI
     * paths, and a cache of parsed INI files.
     */
    private static class Theme {
        
        private static final String DEFAULT_CONFIG_PATH = "layout/";
        private static final String PORTRAIT_CONFIG_PATH = "port/";
        private static final String LANDSCAPE_CONFIG_PATH = "land/";
        private static final String IMAGE_PATH = "res/";
        
        private static final String THEME_INFO_FILE = "theme.ini";
        
        private static final boolean ENABLE_CACHE = true;
        
        private ThemeInfo mThemeInfo = null;
        private String mThemePath = null;
        /**
         * The keys are the same StringBuilder objects stored as values in mKeyboardPathMap.
         * StringBuilder compares by identity, so a lookup hits only because getINIFile always
         * passes that stored instance.
         */
        private HashMap<CharSequence, INIFile> mFileParserCache = null;
        private HashMap<CharSequence, CharSequence> mKeyboardPathMap = null;
        
        /**
         * mThemeInfo stays null when theme.ini is not a regular file, which switchThemeTo reads as
         * an invalid theme.
         */
        Theme(String themePath) {
            mThemePath = themePath;
            String themeInfoPath = mThemePath + THEME_INFO_FILE;
            File file = new File(themeInfoPath);
            if (file.isFile()) {
                INIFile iniFile = INIFile.Builder.build(themeInfoPath);
                mThemeInfo = new ThemeInfo();
                mThemeInfo.loadThemeInfo(iniFile);
            }
            createFileMap();
            mFileParserCache = new HashMap<CharSequence, INIFile>();
        }
        
        String getImageResourcePath() {
            return mThemePath + IMAGE_PATH;
        }
        
        ThemeInfo getThemeInfo() {
            return mThemeInfo;
        }
        
        /**
         * Looks up the file path for a key such as "port/py_9.ini" and parses it only on first
         * request. Later calls return the cached INIFile, and an unknown key gives null. Keys are
         * Strings, so a String argument is needed for a match.
         */
        INIFile getINIFile(CharSequence componentName) {
            INIFile iniFile = null;
            CharSequence path = mKeyboardPathMap.get(componentName);
            if (path == null) {
                iniFile = null;
            } else {
                iniFile = mFileParserCache.get(path);
                if (iniFile == null) {
                    iniFile = INIFile.Builder.build(path.toString());
                    mFileParserCache.put(path, iniFile);
                }
            }
            return iniFile;
        }
        
        /**
         * Leaves both maps null, so this Theme must not be queried afterwards.
         */
        void clear() {
            mFileParserCache.clear();
            mFileParserCache = null;
            mKeyboardPathMap.clear();
            mKeyboardPathMap = null;
        }
        
        /**
         * Order matters here. Files in layout/ first register both "port/" and "land/" keys, then
         * files in port/ and land/ overwrite the key for their orientation. With layout/py_9.ini
         * and land/py_9.ini, "port/py_9.ini" points to layout/ and "land/py_9.ini" points to
         * land/. Static entries are keyed by bare file name and always point into layout/.
         */
        void createFileMap() {
            mKeyboardPathMap = new HashMap<CharSequence, CharSequence>();
            final StringBuilder defaultConfigPath = new StringBuilder(mThemePath).append(DEFAULT_CONFIG_PATH);
            
            // Add static part
            StringBuilder templatePath = new StringBuilder(defaultConfigPath).append(ComponentName.TEMPLATE);
            StringBuilder imagesPath = new StringBuilder(defaultConfigPath).append(ComponentName.IMAGES);
            StringBuilder candsPath = new StringBuilder(defaultConfigPath).append(ComponentName.CANDS_BASE);
            mKeyboardPathMap.put(ComponentName.TEMPLATE, templatePath);
            mKeyboardPathMap.put(ComponentName.IMAGES, imagesPath);
            mKeyboardPathMap.put(ComponentName.CANDS_BASE, candsPath);
            
            // Add dynamic part
            final StringBuilder portraitConfigPath = new StringBuilder(mThemePath).append(PORTRAIT_CONFIG_PATH);
            final StringBuilder landsConfigPath = new StringBuilder(mThemePath).append(LANDSCAPE_CONFIG_PATH);
            
            File file = new File(defaultConfigPath.toString());
            FilenameFilter defaultConfigFilter= new FilenameFilter() {
                public boolean accept(File dir, String filename) {
                    String por_key = ComponentName.POR_PREFIX + filename, lands_key = ComponentName.LANDS_PREFIX + filename;
                    StringBuilder filepath = new StringBuilder(defaultConfigPath).append(filename);
                    mKeyboardPathMap.put(por_key, filepath);
                    mKeyboardPathMap.put(lands_key, filepath);
                    return false;
                }
            };
            // The filters are used only to visit each name and return false. A missing directory
            // makes File.list return null without calling the filter, so it adds no entries.
            file.list(defaultConfigFilter);
            
            file = new File(portraitConfigPath.toString());
            FilenameFilter portConfigFilter = new FilenameFilter() {
                public boolean accept(File dir, String filename) {
                    String por_key = ComponentName.POR_PREFIX + filename;
                    StringBuilder filepath = new StringBuilder(portraitConfigPath).append(filename);
                    mKeyboardPathMap.put(por_key, filepath);
                    return false;
                }
            };
            file.list(portConfigFilter);
            
            file = new File(landsConfigPath.toString());
            FilenameFilter landsConfigFilter = new FilenameFilter() {
                public boolean accept(File dir, String filename) {
                    String lands_key = ComponentName.LANDS_PREFIX + filename;
                    StringBuilder filepath = new StringBuilder(landsConfigPath).append(filename);
                    mKeyboardPathMap.put(lands_key, filepath);
                    return false;
                }
            };
            file.list(landsConfigFilter);
        }
        
        @SuppressWarnings("unused")
        private void dump() {
            Log.d(TAG, " +++++++++++++++++ the ini file path map begin++++++++++++++++");
            int index = 0;
            for (CharSequence key : mKeyboardPathMap.keySet()) {
                Log.d(TAG, "------ the index"+ index + " : " +key +" = "+ mKeyboardPathMap.get(key)+" -----");
                index++;
            }
            Log.d(TAG, " +++++++++++++++++ the ini file path map end++++++++++++++++");
        }
    }
    
    /**
     * Supplies the keys accepted by getINIFile: bare names for the static layout files, and a
     * prefix plus a file name for orientation files.
     */
    public static class ComponentName {
        
        public static final int COMPONENT_CODEVIEW = 0;
        public static final int COMPONENT_WORDVIEW = 1;
        public static final int COMPONENT_GRIDVIEW = 2;
        public static final int COMPONENT_TABLEVIEW = 3;
        public static final int COMPONENT_BUTTONS = 4;
        
        public static final String IMAGES = "images.ini";
        public static final String TEMPLATE = "template.ini";
        public static final String CANDS_BASE = "cands.ini";

        public static final String NULL_TYPE = "";
        
        public static final String POR_PREFIX = "port/";
        
        public static final String LANDS_PREFIX = "land/";
         
    }
    
    public static final class ThemeInfo {
        public int protocol;
        public String themeName;
        public String author;
        public String version;
        public boolean gestureEnabled;
        public String previewImage;
        
        /**
         * Maps an IME name to its ordered keyboard file names. The position in each array is the
         * keyboard index used by the lookups below.
         */
        public HashMap<CharSequence, CharSequence []> keyboardMap = new HashMap<CharSequence, CharSequence []>();
        
        public int getProtocol() {
            return protocol;
        }

        public String getThemeName() {
            return themeName;
        }

        public String getAuthor() {
            return author;
        }

        public String getVersion() {
            return version;
        }

        public boolean isGestureEnabled() {
            return gestureEnabled;
        }

        public String getPreviewImage() {
            return previewImage;
        }

        
        public ThemeInfo() {
        }
        
        /**
         * A missing PROTOCOL defaults to 3, so such a theme passes the version check. An [Advance]
         * section takes priority. Otherwise protocol 2 gets the legacy map, whose "AB" entry uses
         * en_9.ini instead of en_9_multi.ini. The map is not cleared first, so a second load adds
         * to or overwrites earlier entries.
         */
        public ThemeInfo loadThemeInfo(INIFile iniFile) {
            themeName = ThemeUtils.getText(iniFile, "ThemeInfo", "NAME", null);
            author = ThemeUtils.getText(iniFile, "ThemeInfo", "AUTHOR", null);
            version = ThemeUtils.getText(iniFile, "ThemeInfo", "VERSION", null);
            previewImage = ThemeUtils.getText(iniFile, "ThemeInfo", "PREVIEW", null);
            protocol = ThemeUtils.getInteger(iniFile, "ThemeInfo", "PROTOCOL", THEME_PROTOCOL);
            gestureEnabled = ThemeUtils.getBoolean(iniFile, "ThemeInfo", "GESTURE", false);

            if ( iniFile.containSection("Advance") ) {
                loadKeyboardMap(iniFile, keyboardMap);
            } else if ( protocol == THEME_PROTOCOL_MIN ) {
                makeLegacyKeyboardMap(keyboardMap);
            } else {
                makeDefaultKeyboardMap(keyboardMap);
            }
            return this;
        }
        
        @SuppressWarnings("unused")
        private static final void dumpKeyboardMap(HashMap<CharSequence, CharSequence[]> keyboardMap) {
            for ( CharSequence imeName : keyboardMap.keySet() ) {
                Log.d(TAG, "=================== " + imeName + " ====================");
                for ( CharSequence keyboardName : keyboardMap.get(imeName) ) {
                    Log.d(TAG, "    ------------------- " + keyboardName + " ----------------------");
                }
            }
        }
        
        private static final void makeDefaultKeyboardMap(HashMap<CharSequence, CharSequence[]> keyboardMap) {
            keyboardMap.put("PY", new CharSequence [] {"py_9.ini", "py_26.ini", "py_9_26.ini"}); 
            keyboardMap.put("EN", new CharSequence [] {"en_9.ini", "en_26.ini"});
            keyboardMap.put("12", new CharSequence [] {"digit_26.ini"});
            keyboardMap.put("AB", new CharSequence [] {"en_9_multi.ini", "en_26.ini"});
            keyboardMap.put("EDIT", new CharSequence [] {"edit.ini"});
            keyboardMap.put("BH", new CharSequence [] {"bh_6.ini"});
            keyboardMap.put("HW", new CharSequence [] {"handwriting.ini"});
        }
        
        private static final void makeLegacyKeyboardMap(HashMap<CharSequence, CharSequence[]> keyboardMap) {
            keyboardMap.put("PY", new CharSequence [] {"py_9.ini", "py_26.ini", "py_9_26.ini"}); 
            keyboardMap.put("EN", new CharSequence [] {"en_9.ini", "en_26.ini"});
            keyboardMap.put("12", new CharSequence [] {"digit_26.ini"});
            keyboardMap.put("AB", new CharSequence [] {"en_9.ini", "en_26.ini"});
            keyboardMap.put("EDIT", new CharSequence [] {"edit.ini"});
            keyboardMap.put("BH", new CharSequence [] {"bh_6.ini"});
            keyboardMap.put("HW", new CharSequence [] {"handwriting.ini"});
        }
        
        /**
         * Each property in [Advance] becomes an entry keyed by its name, with the value split on
         * commas: "PY=py_9.ini,py_26.ini" gives two slots. Empty values are skipped, and an array
         * is stored only if at least one token is non-null.
         */
        private static void loadKeyboardMap(INIFile iniFile, HashMap<CharSequence, CharSequence []> map) {
            for (String name : iniFile.getPropertyNames("Advance")) {
                String text = ThemeUtils.getText(iniFile, "Advance", name, null);
                if (!TextUtils.isEmpty(text)) {
                    StringTokenizer tokens = new StringTokenizer(text, ',');
                    int count = tokens.countTokens();
                    CharSequence [] keyboardNames = new CharSequence[count];
                    int index = 0;
                    boolean availablesTokenExist = false;
                    while (tokens.hasMoreTokens()) {
                        String token = tokens.nextToken();
                        keyboardNames[index++] = token;
                        if (token != null) {
                            availablesTokenExist = true;
                        }
                    }
                    if (availablesTokenExist) {
                        map.put(name, keyboardNames);
                    }
                }
            }
        }
        
        /**
         * Out-of-range indexes and unknown IME names give null rather than an exception.
         */
        private final CharSequence getKeyboardName(int index, CharSequence ime) {
            CharSequence [] keyboards = keyboardMap.get(ime);
            return (keyboards != null &&  index >= 0 && index < keyboards.length) ? keyboards[index] : null;
        }
        
        /**
         * Converts the keyboard type to a slot index and the IME type to an IME name, then reads
         * that slot.
         */
        public final CharSequence getKeyboardName(int index, int imeType) {
            int keyboardIndex = IMEInterface.getKeyboardIndexByType(index);
            int imeIndex = IMEInterface.getIMEIndexByType(imeType);
            CharSequence ime = IMEInterface.IME_NAMES[imeIndex];
            return getKeyboardName(keyboardIndex, ime);
        }
        
        /**
         * Wraps index modulo the array length and then moves forward past null slots. With three
         * slots and index 4 it starts at 1, and if slot 1 is null it returns 2. An IME with no
         * entry returns index unchanged, and an all-null array would never leave the loop.
         */
        public final int getKeyboardIndex(int index, int imeIndex) {
            CharSequence ime = IMEInterface.IME_NAMES[imeIndex];
            CharSequence [] keyboards = keyboardMap.get(ime);
            if ( keyboards != null ) {
                int count = keyboards.length;
                int keyboardIndex = index % count;
                while (keyboards[keyboardIndex] == null)
                    keyboardIndex = (keyboardIndex + 1 + count) % count;
                return keyboardIndex;
            }
            return index;
        }
        
        /**
         * Moves delta slots with wraparound, skips null slots, then turns the slot back into a
         * keyboard type. With three slots, slot 2 plus 1 gives (2+1+3)%3 = 0 and slot 0 minus 1
         * gives 2. Adding count keeps the sum non-negative only while delta is at least minus
         * count. If the IME has no entry, the unshifted index is converted.
         */
        public final int getKeyboardType(int index, int imeType, int delta) {
            int keyboardIndex = IMEInterface.getKeyboardIndexByType(index);
            int imeIndex = IMEInterface.getIMEIndexByType(imeType);
            CharSequence ime = IMEInterface.IME_NAMES[imeIndex];
            CharSequence [] keyboards = keyboardMap.get(ime);
            if ( keyboards != null ) {
                int count = keyboards.length;
                keyboardIndex = (keyboardIndex + delta + count) % count;
                while (keyboards[keyboardIndex] == null)
                    keyboardIndex = (keyboardIndex + 1 + count) % count;
            }
            return IMEInterface.getKeyboardTypeByIndex(keyboardIndex);
        }
    }
    
    /**
     * Creates the shared manager if needed and overwrites both paths. It does not switch themes,
     * so switchThemeTo must follow before any theme lookup.
     */
    public static class Builder {
        
        public static UserThemeManager build(String systemThemePath, String userThemePath) {
            if ( gThemeManager == null ) gThemeManager = new UserThemeManager();
            gThemeManager.setSystemDefaultPath(systemThemePath);
            gThemeManager.setThemeManagerPath(userThemePath);
            return gThemeManager;
        }
        
        private Builder() {
        }
    }
}
