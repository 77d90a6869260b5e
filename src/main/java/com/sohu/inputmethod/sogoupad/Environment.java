/*
 * Holds device facts and file paths for the whole process in static fields, filled once by
 * initInstance(ctx). The private constructor records the resolution and FRACTION_BASE in portrait
 * order, the SDK level, and paths rooted in the app's files directory. Until initInstance runs,
 * the non-final fields stay null or 0, even though other classes read them directly;
 * ComposingView, for one, sizes itself from FRACTION_BASE. Later calls return the existing
 * instance without recomputing anything, so only the first context counts.
 */
package com.sohu.inputmethod.sogoupad;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;

import java.io.File;
import java.util.Calendar;

public class Environment {
    // sdk version: Build.VERSION.SDK;
    public static int SDK_VERSION;
    // system resolution in portrait terms, format "widthxheight"
    public static String SYSTEM_RESOLUTION;
    // package file path
    public static String APK_FILE_PATH;

    /**
     * 160 dpi is Android's medium-density baseline.
     */
    public static final int MIDDLE_DENSITY = 160;
    // screen width in portrait orientation
    public static int FRACTION_BASE;
    
    private static Environment gEnvironment;

    /**
     * synchronized ensures that concurrent first calls create only one instance and fill the
     * static fields once.
     */
    public synchronized static Environment initInstance(Context ctx) {
        if (gEnvironment == null) {
            gEnvironment = new Environment(ctx);
        }
        return gEnvironment;
    }

    private Environment(Context ctx) {
        SYSTEM_RESOLUTION = getSysResolution(ctx);
        FRACTION_BASE = getFractionBase(ctx);
        SDK_VERSION = getSdkVersion();

        // Every writable path below hangs off getFilesDir, so these fields are usable only after
        // construction.
        FILES_DIR = ctx.getFilesDir().getAbsolutePath();
        SYSTEM_PATH = FILES_DIR + "/.theme/";
        SYSTEM_THEME_PATH = FILES_DIR + "/.theme/" + SYSTEM_THEME_NAME + "/";
        SYSTEM_THEME_SCAN_PATH_PHONE = FILES_DIR + "/download/";
        LEGACY_THEME_PATH = FILES_DIR + "/theme/";
        THEME_MANAGER_PATH = FILES_DIR + "/themes/";
        MESSAGE_FILE_PATH = FILES_DIR + "/" + RECEIVE_XML_NAME;
        APK_FILE_PATH = FILES_DIR + "/SogouIME.apk";
        CELL_BIN_PATH = FILES_DIR + "/.dict/";
        KEYMAP_FILE_PATH = FILES_DIR + "/keymap/";
        // Example: this resolves to <files>/keymap/keymap.ini.
        KEYMAP_DEFAULT_FILE_PATH = KEYMAP_FILE_PATH + KEYMAP_DEFAULT_FILE;
        NAMEMAP_FILE_PATH = FILES_DIR + NAMEMAP_FILE;
    }

    /**
     * Builds a text of hour, minute, second and millisecond for logging.
     */
    public static String getCurrentTime() {
        Calendar cl = Calendar.getInstance();

        return " System Time is : " + cl.get(Calendar.HOUR_OF_DAY) + "H "
                + cl.get(Calendar.MINUTE) + "M " + cl.get(Calendar.SECOND)
                + "S " + cl.get(Calendar.MILLISECOND) + "ms";
    }

    /**
     * In landscape the two dimensions are swapped so the string is always in portrait order.
     * Example: an 800×480 landscape display gives "480x800".
     */
    public static String getSysResolution(Context ctx) {
        Configuration conf = ctx.getResources().getConfiguration();
        DisplayMetrics disMetrics = ctx.getResources().getDisplayMetrics();

        return (conf.orientation == Configuration.ORIENTATION_LANDSCAPE)
                ? (Integer.toString(disMetrics.heightPixels) + RESOLUTION_SEPRATOR +
                        Integer.toString(disMetrics.widthPixels))
                : (Integer.toString(disMetrics.widthPixels) + RESOLUTION_SEPRATOR +
                        Integer.toString(disMetrics.heightPixels));
    }

    /**
     * Uses the same swap as getSysResolution, giving the portrait width; on an 800×480 landscape
     * display the result is 480.
     */
    private static int getFractionBase(Context ctx) {
        Configuration conf = ctx.getResources().getConfiguration();

        return (conf.orientation == Configuration.ORIENTATION_LANDSCAPE)
                ? ctx.getResources().getDisplayMetrics().heightPixels
                : ctx.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Build.VERSION.SDK is a string; if it is not numeric, the level falls back to 1.
     */
    private static int getSdkVersion() {
        int ret;

        try {
            ret = Integer.parseInt(Build.VERSION.SDK);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            ret = 1;
        }

        return ret;
    }

    public static final String SYSTEM_PATH_SPLIT = File.separator;

    // SDCARD ROOT PATH
    public static final String SDCARD_ROOT_PATH = "/sdcard/";

    public static final String SDCARD_ROOT_PATH_1 = "/mnt/";

    // Application Root Path and Application Directory
    public static String FILES_DIR;

    // Theme Root Path
    public static String SYSTEM_PATH;

    // Cell dict binary path
    public static String CELL_BIN_PATH;

    // System Theme Path && name
    public static final String SYSTEM_THEME_NAME = "sogou";

    public static String SYSTEM_THEME_PATH;

    public static String THEME_MANAGER_PATH;

    public static final String SYSTEM_THEME_PATH_SUBFIX = "";

    public static final String SYSTEM_THEME_SCAN_PATH_SD = "/sdcard/sogou/sga/";

    public static String SYSTEM_THEME_SCAN_PATH_PHONE;

    public static final String THEME_PACKAGE_SUBFIX = ".sga";

    public static final String PREVIEW_PATH_SUBFIX = "/res/";

    // theme info separator
    public static final String THEME_INFO_SPLITOR = ",";

    public static final String CELL_SUBFIX = ".scel";

    // Scan Cell Dict Path in sdcard.
    public static final String CELL_DICT_SCAN_PATH_SD = "/sdcard/sogou/scel/";

    // Assets Root
    public static final String ASSETS_ROOT_DIR = "";

    // system theme package
    public static final String SYSTEM_THEME_PACKAGE = "theme.sga";

    // message file path
    public static String MESSAGE_FILE_PATH;

    // received message xml name
    public static final String RECEIVE_XML_NAME = "messagetmp.xml";

    public static final String GESTURE_FILE_NAME = "gestures";

    public static final String DIGITS_GESTURE_FILE_NAME = "digits";

    // will put old themes into here.
    public static String LEGACY_THEME_PATH;

    public static final String RESOLUTION_SEPRATOR = "x";

    public static final String SAMSUNG_VERSION_NAME = "99";

    public static final String KEYMAP_ASSET_NAME = "keymap.zip";

    public static final String KEYMAP_DEFAULT_FILE = "keymap.ini";

    public static String KEYMAP_DEFAULT_FILE_PATH;

    // Keymap Files Path and name map.
    public static String KEYMAP_FILE_PATH;

    public static final String KEYMAP_FILE_PATH_SD = "/sdcard/sogou/keymap/";

    public static final String NAMEMAP_FILE = ".map";

    public static String NAMEMAP_FILE_PATH;

    // user symbols scan path
    public static final String USER_SYMBOLS_SCAN_PATH_SD = "/sdcard/sogou/symbols/";

    public static final String USER_SYMBOLS_TABLE_PATH_SD = USER_SYMBOLS_SCAN_PATH_SD + "symbols.xml";

    public static final String SYMBOLS_TABLE_NAME = "symbols.xml";

    public static final String SYSTEM_HOT_WORD_DICT_NAME = "sgim_ex.bin";
}
