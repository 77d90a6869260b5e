/*
 * Reads theme settings from INI sections and turns them into colors, text, numbers, alignments,
 * typefaces, paddings and drawables for keyboard UI. Image values are file names resolved against
 * a static base path set by setImageResourcePath, so that call must come before any image lookup.
 * Stated images also need setImageINIFile, because their per-state entries are read from that
 * separate INI file. Decoded bitmaps and built drawables are kept in the ResourceManager
 * singleton, keyed by file name or config string, and reused until clear recycles the bitmaps and
 * empties both maps. Nine-patch images take their chunk either from a .9.png bitmap or from four
 * divider numbers in the config string. The decoding options, tokenizer and divider arrays are
 * static and shared by every call.
 */
package com.sohu.inputmethod.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.sohu.util.INIFile;
import com.sohu.util.StringTokenizer;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class ThemeUtils {

    private static final String TAG = "ThemeUtils";
    private static final boolean DEBUG = false;
    private static final int LOG_LEVEL = 5;

    private static final String NINEPATCH_SUFFIX = ".9.png";

    private static final boolean RESOURCES_CACHE_OPEN = true;

    private static final int TYPEFACE_DEFAULT = 0;
    private static final int TYPEFACE_BOLD = 1;
    private static final int TYPEFACE_ITALIC = 2;
    private static final int TYPEFACE_BOLD_ITALIC = 3;

    /**
     * Zero insets passed to every nine-patch drawable built here and copied as the starting rect
     * in getPaddings; it is public and mutable, so a write to it affects later calls of both.
     */
    public static final Rect PADDINGS = new Rect(0, 0, 0, 0);

    // static objects - reduce gc
    private static BitmapFactory.Options mOptions = null;
    /**
     * Base directory joined to every image and typeface file name by plain string concatenation,
     * so it needs its trailing separator; while it is null, getImageFromPath and
     * getNinePatchImageFromPath return null.
     */
    private static String mConfigPath = null;
    /**
     * INI file holding the per-state sections that getStatedImages reads; the INI passed to that
     * method only names the section.
     */
    private static INIFile mImageINIFile = null;
    /**
     * One tokenizer instance, re-initialised with init(text, ',') by getPaddings, getImages and
     * createNinePatchImage; each of them reads its tokens before calling anything that would
     * re-initialise it.
     */
    private static final StringTokenizer mTokenizer = new StringTokenizer();
    /**
     * Scratch divider pairs filled from the config string in createNinePatchImage and turned into
     * a chunk straight away, so their contents only matter during that call.
     */
    private static final int[] mXDivs = new int[2];
    private static final int[] mYDivs = new int[2];
    /**
     * Nine color entries written into each hand-built chunk after the four divider slots.
     */
    private static final int[] mColors = { 0x00000001, 0x00000001, 0x00000001,
            0x00000001, 0x00000001, 0x00000001, 0x00000001, 0x00000001,
            0x00000001, };

    private static final String ALIGN_LEFT = "LEFT";
    private static final String ALIGN_RIGHT = "RIGHT";
    private static final String ALIGN_CENTER = "CENTER";

    /**
     * Returns one shared Options object, created on first use with a reused 16 KB decode buffer;
     * since every decode shares it, inDensity is rewritten on each call. enableSysScale is true
     * for nine-patch bitmaps and false for plain images.
     */
    private static final BitmapFactory.Options getBmpOptions(
            boolean enableSysScale) {
        if (mOptions == null) {
            mOptions = new BitmapFactory.Options();
            mOptions.inTempStorage = new byte[16 * 1024];
        }

        // 必须明确设置Bitmap的inDensity，否则会根据手机屏幕分辨率进行缩放处理，导致
        // 9Patch不会拉伸而出现问题。
        if (enableSysScale) {
            mOptions.inDensity = 0;
        } else {
            mOptions.inDensity = DisplayMetrics.DENSITY_DEFAULT;
        }

        return mOptions;
    }

    /**
     * Reads the value as a long and keeps its low 32 bits, so an ARGB value too large for a
     * positive int, such as 4278255360, still comes out as the int 0xFF00FF00; a missing key gives
     * defaultValue.
     */
    public static final int getColor(INIFile iniFile, String sectionName,
            String name, int defaultValue) {
        Long tmp = iniFile.getLongProperty(sectionName, name);
        if (tmp != null) {
            return tmp.intValue();
        } else {
            return defaultValue;
        }
    }

    /**
     * Treats an empty value the same as a missing key, so defaultValue also covers keys present
     * with nothing after them.
     */
    public static final String getText(INIFile iniFile, String sectionName,
            String name, String defaultValue) {
        String tmp = iniFile.getStringProperty(sectionName, name);
        if (tmp == null || tmp.length() == 0) {
            return defaultValue;
        } else {
            return tmp;
        }
    }

    /**
     * Same lookup as the String overload, chosen when the caller's default is a CharSequence.
     */
    public static final CharSequence getText(INIFile iniFile,
            String sectionName, String name, CharSequence defaultValue) {
        String tmp = iniFile.getStringProperty(sectionName, name);
        if (tmp == null || tmp.length() == 0) {
            return defaultValue;
        } else {
            return tmp;
        }
    }
    
    /**
     * Like the other typed getters here, returns the parsed value when the INI parser yields one
     * and defaultValue when it gives null.
     */
    public static final boolean getBoolean(INIFile iniFile, String sectionName,
            String name, boolean defaultValue) {
        Boolean tmp = iniFile.getBooleanProperty(sectionName, name);
        if (tmp != null) {
            return tmp.booleanValue();
        } else {
            return defaultValue;
        }
    }
    
    public static final long getLong(INIFile iniFile, String sectionName,
            String name, long defaultValue) {
        Long ret = iniFile.getLongProperty(sectionName, name);
        if (ret != null) {
            return ret.longValue();
        } else {
            return defaultValue;
        }
    }
    
    public static final int getInteger(INIFile iniFile, String sectionName,
            String name, int defaultValue) {
        Integer ret = iniFile.getIntegerProperty(sectionName, name);
        if (ret != null) {
            return ret.intValue();
        } else {
            return defaultValue;
        }
    }
    
    public static final double getDouble(INIFile iniFile, String sectionName,
            String name, double defaultValue) {
        Double ret = iniFile.getDoubleProperty(sectionName, name);
        if (ret != null) {
            return ret.doubleValue();
        } else {
            return defaultValue;
        }
    }

    /**
     * Matches only the exact upper-case words CENTER, LEFT and RIGHT; any other spelling,
     * including "left", falls back to defValue, as does a missing key.
     */
    public static final Paint.Align getAlign(INIFile iniFile, String sectionName,
            String name, Paint.Align defValue) {
        String value = iniFile.getStringProperty(sectionName, name);
        return value == null ? defValue
                : (value.equals(ALIGN_CENTER) ? Paint.Align.CENTER 
                        : (value.equals(ALIGN_LEFT) ? Paint.Align.LEFT
                                : (value.equals(ALIGN_RIGHT) ? Paint.Align.RIGHT : defValue)));
    }

    /**
     * A single digit selects a built-in style (0 default, 1 bold, 2 italic, 3 bold italic) and any
     * other single digit gives defValue; a longer value is taken as a font file name under
     * mConfigPath.
     */
    public static final Typeface getTypeface(INIFile iniFile,
            String sectionName, String name, Typeface defValue) {
        String tmp = iniFile.getStringProperty(sectionName, name);
        if (tmp == null) {
            return defValue;
        }

        if (tmp.length() == 1 && Character.isDigit(tmp.codePointAt(0))) {
            int constValue = Integer.parseInt(tmp);
            switch (constValue) {
            case TYPEFACE_BOLD:
                return Typeface.DEFAULT_BOLD;
            case TYPEFACE_ITALIC:
                return Typeface.defaultFromStyle(Typeface.ITALIC);
            case TYPEFACE_BOLD_ITALIC:
                return Typeface.defaultFromStyle(Typeface.BOLD_ITALIC);
            case TYPEFACE_DEFAULT:
                return Typeface.DEFAULT;
            default:
                break;
            }
        } else {
            // The font file must exist as a regular file; createFromFile is found and called
            // through reflection with the class object as receiver, which a static method ignores,
            // and any reflection failure falls through to defValue.
            if (checkFile(mConfigPath + tmp)) {
                try {
                    Class<?> typeface = Typeface.class;
                    Method createFromFile = typeface.getMethod("createFromFile",
                            String.class);
                    if (createFromFile == null) {
                        return defValue;
                    }
                    return (Typeface) createFromFile.invoke(typeface,
                            mConfigPath + tmp);
                } catch (NoSuchMethodException e) {
                } catch (IllegalAccessException e) {
                } catch (InvocationTargetException e) {
                }
            }
        }
        return defValue;
    }

    public static final float getFloat(INIFile iniFile, String sectionName,
            String name, float defValue) {
        Float ret = iniFile.getFloatProperty(sectionName, name);
        if (ret != null) {
            return ret.floatValue();
        } else {
            return defValue;
        }
    }

    /**
     * Scales the stored fraction by base and rounds, e.g. 0.25 with base 480 gives 120; a missing
     * key returns defValue unscaled.
     */
    public static final int getFraction(INIFile iniFile, String sectionName,
            String name, int base, int defValue) {
        Double ret = iniFile.getDoubleProperty(sectionName, name);
        if (ret != null) {
            return (int) Math.round(ret.doubleValue() * base);
        } else {
            return defValue;
        }
    }

    /**
     * The stored value is added to pDefault before scaling, e.g. 0.1 + 0.05 with base 200 rounds
     * to 30; when missing, pbase is scaled by 1 + pDefault and truncated, so pbase 100 with 0.05
     * gives 105. pDefault is unboxed on both paths, so it must not be null.
     */
    public static final int getFraction(INIFile iniFile, String sectionName,
            String name, int base, int pbase, Double pDefault) {
        Double ret = iniFile.getDoubleProperty(sectionName, name);
        if (ret != null) {
            return (int) Math.round((ret.doubleValue() + pDefault.doubleValue())
                    * base);
        } else {
            return (int) (pbase * (1 + pDefault.doubleValue()));
        }
    }
    
    /**
     * Unlike the int-default overload, the default here is itself a fraction and gets scaled: a
     * missing key with base 300 and default 0.5 gives 150.
     */
    public static final int getFraction(INIFile iniFile, String sectionName,
            String name, int base, float defValue) {
        Float ret = iniFile.getFloatProperty(sectionName, name);
        return Math.round(base * (ret != null ? ret.floatValue() : defValue));
    }

    /**
     * offset is added to the fraction before scaling, so 0.4 plus 0.1 with base 100 gives 50.
     */
    public static final int getFraction(INIFile iniFile, String sectionName,
            String name, int base, float defValue, double offset) {
        Float ret = iniFile.getFloatProperty(sectionName, name);
        return Math.round(base
                * ((ret != null ? ret.floatValue() : defValue) + (float) offset));
    }

    /**
     * Double version of the scaled-default overload; only the precision differs from the float
     * one.
     */
    public static final int getFraction(INIFile iniFile, String sectionName,
            String name, int base, double defValue) {
        Double ret = iniFile.getDoubleProperty(sectionName, name);
        return (int) Math.round(base * (ret != null ? ret.doubleValue()
                : defValue));
    }

    /**
     * The literal 0 selects the int-default overload, so a missing key returns 0.
     */
    public static final int getFraction(INIFile iniFile, String sectionName,
            String name, int base) {
        return getFraction(iniFile, sectionName, name, base, 0);
    }

    /**
     * Accepts only fractions from 0 to 1; unparsable text and values outside that range both
     * become 0, so "1.5" and "abc" each give 0 while "0.3" stays 0.3.
     */
    private static final double parseDouble(String value) {
        double ret = 0;

        try {
            ret = Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        } catch (Exception e) {
            return 0;
        }

        if (ret < 0 || ret > 1) {
            ret = 0;
        }
        return ret;
    }

    public static final Rect getPaddings(INIFile iniFile, String sectionName,
            String name, int base, Rect defValue) {
        return getPaddings(iniFile, sectionName, name, base, base, defValue);
    }

    /**
     * Expects four comma-separated fractions in the order left, top, right, bottom; left and right
     * are scaled by left, top and bottom by top, and each product is truncated. With
     * "0.1,0.2,0.1,0.2", left 100 and top 50 the result is (10, 10, 10, 10).
     */
    public static final Rect getPaddings(INIFile iniFile, String sectionName,
            String name, int left, int top, Rect defValue) {
        Rect ret = defValue;
        String text = getText(iniFile, sectionName, name, null);
        if (text != null) {
            StringTokenizer token = mTokenizer.init(text, ',');
            // Once the key exists the result is a fresh zero rect, not defValue, so a value with
            // other than four fields yields all-zero paddings.
            ret = new Rect(PADDINGS);

            if (token.countTokens() == 4) {
                ret.left = (int) (parseDouble(token.nextToken()) * left);
                ret.top = (int) (parseDouble(token.nextToken()) * top);
                ret.right = (int) (parseDouble(token.nextToken()) * left);
                ret.bottom = (int) (parseDouble(token.nextToken()) * top);
            }
        }

        return ret;
    }

    /**
     * Returns null rather than a default when the key is missing, so callers can tell an unset
     * color apart.
     */
    public static final ColorDrawable getColorObject(INIFile iniFile,
            String sectionName, String key) {
        ColorDrawable object = null;
        Long tmp = iniFile.getLongProperty(sectionName, key);
        if (tmp != null) {
            object = new ColorDrawable(tmp.intValue());
        }
        return object;
    }

    /**
     * Keeps the absolute path up to and including its last separator, so "/a/b/c.png" gives
     * "/a/b/" and a relative name gives its folder's absolute path. Any exception yields null.
     */
    public static final String getFilePath(String file) {
        String ret = null;
        try {
            File newFile = new File(file);
            int endIndex = newFile.getAbsolutePath().lastIndexOf(File.separator) + 1;
            ret = newFile.getAbsolutePath().substring(0, endIndex);
        } catch (Exception e) {
            ret = null;
        }

        return ret;
    }

    /**
     * True only for an existing regular file; a directory, or any exception while checking, gives
     * false.
     */
    private static final boolean checkFile(String fileName) {
        boolean ret = false;
        File file = null;

        try {
            file = new File(fileName);
            ret = file.exists() && file.isFile();
        } catch (Exception e) {
            ret = false;
        }

        return ret;
    }

    /**
     * The INI value is a file name relative to mConfigPath; a missing key makes the name null,
     * which getImageFromPath turns into null and this overload into defValue.
     */
    public static final Drawable getImage(INIFile iniFile, String sectionName,
            String name, Drawable defValue) {
        Drawable ret = getImageFromPath(mConfigPath,
                getText(iniFile, sectionName, name, null));
        return ret != null ? ret : defValue;
    }

    public static final Drawable getImage(INIFile iniFile, String sectionName,
            String name) {
        return getImageFromPath(mConfigPath,
                getText(iniFile, sectionName, name, null));
    }

    public static final Drawable getImage(String file, Drawable defValue) {
        Drawable ret = getImageFromPath(mConfigPath, file);
        return ret != null ? ret : defValue;
    }

    public static final Drawable getImage(String file) {
        return getImageFromPath(mConfigPath, file);
    }

    /**
     * Reads a comma-separated list of file names and falls back to defValue only when the value is
     * missing or empty.
     */
    public static final Drawable[] getImages(INIFile iniFile,
            String sectionName, String name, Drawable[] defValue) {
        Drawable[] ret = getImages(getText(iniFile, sectionName, name, null));
        return ret != null ? ret : defValue;
    }

    public static final Drawable[] getImages(String values, Drawable[] defValue) {
        Drawable[] ret = getImages(values);
        return ret != null ? ret : defValue;
    }

    /**
     * One slot per token in list order, each loaded like getImage; a file that cannot be loaded
     * leaves a null slot rather than shrinking the array, so "a.png,b.png" gives length 2.
     */
    public static final Drawable[] getImages(String values) {
        if (TextUtils.isEmpty(values)) {
            return null;
        }

        StringTokenizer token = mTokenizer.init(values, ',');
        Drawable[] ret = new Drawable[token.countTokens()];
        int index = 0;
        while (token.hasMoreTokens()) {
            ret[index++] = getImage(token.nextToken());
        }

        return ret;
    }

    /**
     * Builds a blank ARGB_8888 bitmap of the given size, cached by sizeRes, and wraps it in a
     * drawable also cached under sizeRes; later calls with the same name return the cached
     * drawable even if width and height differ.
     */
    public static final BitmapDrawable getBitmapDrawableBySize(String sizeRes,
            int width, int height) {
        Drawable ret = null;

        if (sizeRes != null) {
            ret = ResourceManager.getResourceManager().getDrawable(sizeRes);
            if (ret == null) {
                Bitmap bm = getBitmapByName(sizeRes, width, height);
                ret = new BitmapDrawable(bm);
                if (ret != null) {
                    ResourceManager.getResourceManager().setDrawable(sizeRes,
                            ret);
                }
            }
        }

        return (BitmapDrawable) ret;
    }

    /**
     * Checks the drawable cache, then the bitmap cache or a decode of path + file with system
     * scaling off, and caches the new drawable under the bare file name; a null argument or a
     * failed decode gives null and caches nothing.
     */
    public static final Drawable getImageFromPath(String path, String file) {
        Drawable ret = null;

        if (file != null && path != null) {
            ret = ResourceManager.getResourceManager().getDrawable(file);
            if (ret == null) {
                Bitmap bm = getBitmapFromPath(path, file, false);
                if (bm != null) {
                    ret = new BitmapDrawable(bm);
                }
                if (ret != null) {
                    ResourceManager.getResourceManager().setDrawable(file, ret);
                }
            }
        }

        return ret;
    }

    /**
     * A null chunk, or one the platform does not recognise, yields a plain BitmapDrawable, so the
     * image still shows but unstretched; debugName is the full file path.
     */
    private static final Drawable createNinePatchDrawable(byte[] chunk,
            Rect paddings, Bitmap bitmap, String debugName, boolean useResMan) {
        if (bitmap != null) {
            if (chunk == null || !NinePatch.isNinePatchChunk(chunk)) {
                return new BitmapDrawable(bitmap);
            } else {
                return new NinePatchDrawable(bitmap, chunk, paddings,
                        debugName);
            }
        }
        return null;
    }

    /**
     * The INI value may be a bare file name, a .9.png file name, or a file name followed by four
     * divider numbers, as parsed in createNinePatchImage.
     */
    public static final Drawable getNinePatchImage(INIFile iniFile,
            String sectionName, String name, boolean useResMan) {
        return getNinePatchImage(getText(iniFile, sectionName, name, null),
                useResMan);
    }

    public static final Drawable getNinePatchImage(INIFile iniFile,
            String sectionName, String name) {
        return getNinePatchImage(getText(iniFile, sectionName, name, null));
    }

    public static final Drawable getNinePatchImage(String file, boolean useResMan) {
        return getNinePatchImageFromPath(file, mConfigPath, useResMan);
    }

    public static final Drawable getNinePatchImage(String file) {
        return getNinePatchImageFromPath(file, mConfigPath);
    }

    private static final Drawable getNinePatchImageFromPath(String file,
            String path) {
        return getNinePatchImageFromPath(file, path, true);
    }

    /**
     * The drawable is cached under the whole config string, dividers included, so one file with
     * different dividers gives distinct drawables; with useResMan false this cache is neither read
     * nor written, though getBitmapFromPath still caches the bitmap.
     */
    private static final Drawable getNinePatchImageFromPath(String file,
            String path, boolean useResMan) {
        Drawable ret = null;
        if (file != null && path != null) {
            ret = ResourceManager.getResourceManager().getDrawable(file,
                    useResMan);
            if (ret == null) {
                ret = createNinePatchImage(path, file, useResMan);
                if (ret != null) {
                    ResourceManager.getResourceManager().setDrawable(file, ret,
                            useResMan);
                }
            }
        }
        return ret;
    }

    public static void dump() {
        ResourceManager.getResourceManager().dump();
    }

    /**
     * Recycles every cached bitmap, so drawables handed out earlier must not be drawn afterwards;
     * later lookups decode the files again.
     */
    public static void clear() {
        ResourceManager.getResourceManager().clear();
    }

    /**
     * State specs for StateListDrawable; the on variants require checkable and checked, the off
     * variants checkable alone.
     */
    public static class KeyState {
        // key state
        public static final int[] KEY_STATE_PRESSED_ON = {
                android.R.attr.state_pressed, android.R.attr.state_checkable,
                android.R.attr.state_checked };
        public static final int[] KEY_STATE_NORMAL_ON = {
                android.R.attr.state_checkable, android.R.attr.state_checked };
        public static final int[] KEY_STATE_NORMAL_OFF = { android.R.attr.state_checkable };
        public static final int[] KEY_STATE_PRESSED_OFF = {
                android.R.attr.state_pressed, android.R.attr.state_checkable };

        public static final int[] KEY_STATE_SELECTED = { android.R.attr.state_selected };
        public static final int[] KEY_STATE_PRESSED = { android.R.attr.state_pressed };
        public static final int[] KEY_STATE_FOCUSED = { android.R.attr.state_focused };
        public static final int[] KEY_STATE_NORMAL = { android.R.attr.state_enabled };
        /**
         * An empty spec matches every state, so it can only serve as the last fallback.
         */
        public static final int[] KEY_STATE_DISABLED = {};
    }

    public static final Drawable getStatedImages(INIFile iniFile,
            String sectionName, Drawable def) {
        Drawable ret = getStatedImages(iniFile, sectionName);
        return ret != null ? ret : def;
    }

    public static final Drawable getStatedImages(INIFile iniFile,
            String sectionName) {
        return getStatedImages(iniFile, sectionName, "BG_IMAGES");
    }

    public static final Drawable getStatedImages(INIFile iniFile,
            String sectionName, boolean useResMan) {
        return getStatedImages(iniFile, sectionName, "BG_IMAGES", useResMan);
    }

    public static final Drawable getStatedImages(INIFile iniFile,
            String sectionName, String tag) {
        return getStatedImages(iniFile, sectionName, tag, true);
    }

    /**
     * The tag's value names a section in mImageINIFile, not in iniFile, and each of nine state
     * keys there is loaded as a nine-patch; the finished StateListDrawable is cached under that
     * section name.
     */
    public static final Drawable getStatedImages(INIFile iniFile,
            String sectionName, String tag, boolean useResMan) {
        String keybg_section_name = getText(iniFile, sectionName, tag, null);
        StateListDrawable keyBg = null;

        if (keybg_section_name != null) {
            keyBg = (StateListDrawable) ResourceManager.getResourceManager()
                    .getDrawable(keybg_section_name, useResMan);

            if (keyBg == null) {
                Drawable pressed_off_image = getNinePatchImage(mImageINIFile,
                        keybg_section_name, "PRESSED_OFF", useResMan);
                Drawable pressed_on_image = getNinePatchImage(mImageINIFile,
                        keybg_section_name, "PRESSED_ON", useResMan);
                Drawable normal_off_image = getNinePatchImage(mImageINIFile,
                        keybg_section_name, "NORMAL_OFF", useResMan);
                Drawable normal_on_image = getNinePatchImage(mImageINIFile,
                        keybg_section_name, "NORMAL_ON", useResMan);

                Drawable selected_image = getNinePatchImage(mImageINIFile,
                        keybg_section_name, "SELECTED", useResMan);
                Drawable pressed_image = getNinePatchImage(mImageINIFile,
                        keybg_section_name, "PRESSED", useResMan);
                Drawable focused_image = getNinePatchImage(mImageINIFile,
                        keybg_section_name, "FOCUSED", useResMan);
                Drawable normal_image = getNinePatchImage(mImageINIFile,
                        keybg_section_name, "NORMAL", useResMan);
                Drawable disable_image = getNinePatchImage(mImageINIFile,
                        keybg_section_name, "DISABLED", useResMan);

                // 只要有一个不是Null，则认为这个StateDrawable是有效的
                if (pressed_off_image != null || pressed_on_image != null
                        || normal_off_image != null || normal_on_image != null
                        || selected_image != null || pressed_image != null || normal_image != null
                        || focused_image != null || disable_image != null) {
                    // StateListDrawable uses the first spec whose states are all present, so the
                    // specific specs go first: pressed and checked before checked alone, and the
                    // empty disabled spec last, since it would win over everything added after it.
                    keyBg = new StateListDrawable();

                    keyBg.addState(KeyState.KEY_STATE_PRESSED_ON,
                            pressed_on_image);
                    keyBg.addState(KeyState.KEY_STATE_NORMAL_ON, normal_on_image);
                    keyBg.addState(KeyState.KEY_STATE_PRESSED_OFF,
                            pressed_off_image);
                    keyBg.addState(KeyState.KEY_STATE_NORMAL_OFF,
                            normal_off_image);

                    keyBg.addState(KeyState.KEY_STATE_SELECTED, selected_image);
                    keyBg.addState(KeyState.KEY_STATE_PRESSED, pressed_image);
                    keyBg.addState(KeyState.KEY_STATE_FOCUSED, focused_image);
                    keyBg.addState(KeyState.KEY_STATE_NORMAL, normal_image);
                    keyBg.addState(KeyState.KEY_STATE_DISABLED, disable_image);

                    ResourceManager.getResourceManager().setDrawable(
                            keybg_section_name, keyBg, useResMan);
                }

            }

        }

        return keyBg;
    }

    /**
     * Cached in the bitmap map under sizeRes right after creation; setDensity is looked up by
     * reflection and any failure leaves the bitmap's density as created.
     */
    private static final Bitmap getBitmapByName(String sizeRes, int width,
            int height) {
        Bitmap bm = ResourceManager.getResourceManager().getBMRes(sizeRes);

        if (bm == null) {
            bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            ResourceManager.getResourceManager().setBMRes(sizeRes, bm);

            try {
                Class<?> bitmap = Bitmap.class;
                Method setDensity = bitmap.getMethod("setDensity", int.class);
                if (setDensity != null) {
                    setDensity.invoke(bm, DisplayMetrics.DENSITY_DEFAULT);
                }
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }

        return bm;
    }

    /**
     * The bitmap cache key is the bare file name, not path + file, so the same name under two base
     * paths maps to whichever was decoded first.
     */
    private static final Bitmap getBitmapFromPath(String path, String file,
            boolean enableSysScale) {
        Bitmap ret = ResourceManager.getResourceManager().getBMRes(file);
        if (ret == null) {
            BitmapFactory.Options opts = getBmpOptions(enableSysScale);
            ret = BitmapFactory.decodeFile(path + file, opts);
            if (ret != null) {
                ResourceManager.getResourceManager().setBMRes(file, ret);
            }
        }

        return ret;
    }

    private static final Drawable createNinePatchImage(String path,
            String text9patch) {
        return createNinePatchImage(path, text9patch, true);
    }

    /**
     * Fewer than five tokens and no .9.png suffix means a plain image; extra tokens are then
     * logged and ignored, so "a.png,1,2" loads a.png unstretched. Five or more tokens, or a .9.png
     * name, take the nine-patch route.
     */
    private static final Drawable createNinePatchImage(String path,
            String text9patch, boolean useResMan) {
        StringTokenizer token = mTokenizer.init(text9patch, ',');
        int length = token.countTokens();
        String filename = token.nextToken();
        final boolean isNinePatchFile = filename.endsWith(NINEPATCH_SUFFIX);
        Drawable ret = null;

        if (length < 5 && !isNinePatchFile) {
            if (length > 1) {
                LOGE("Error NinePatch PNG config string - " + text9patch);
            }
            ret = getImageFromPath(path, filename);
        } else {
            // Decoded with system scaling on, per getBmpOptions; a missing file gives null before
            // any divider is parsed.
            Bitmap bitmap = getBitmapFromPath(path, filename, true);
            if (bitmap == null) { // image file does not exist
                ret = null;
            } else {
                byte[] chunk = null;

                // Tokens two to five are read with Integer.decode, so hex such as 0x10 works and
                // non-numeric text throws NumberFormatException out of this method;
                // "bg.png,10,20,5,15" gives x dividers 10 and 20 and y dividers 5 and 15. A .9.png
                // name uses the chunk the decoded bitmap carries and ignores any dividers.
                if (!isNinePatchFile) {
                    mXDivs[0] = Integer.decode(token.nextToken());
                    mXDivs[1] = Integer.decode(token.nextToken());
                    mYDivs[0] = Integer.decode(token.nextToken());
                    mYDivs[1] = Integer.decode(token.nextToken());
                    chunk = makeNinePatchData(mXDivs, mYDivs, mColors);
                } else {
                    chunk = bitmap.getNinePatchChunk();
                }

                ret = createNinePatchDrawable(chunk, PADDINGS, bitmap, path
                        + filename, useResMan);
            }
        }

        return ret;
    }

    /**
     * Builds a nine-patch chunk by hand. The layout is 4 header bytes (a leading 1, then the x, y
     * and color counts), then 8 + 4 + 16 bytes left zero, then one 4-byte slot per x divider, y
     * divider and color, in that order. With 2, 2 and 9 entries the array is 84 bytes, and the
     * slots start at 32, 40 and 48.
     */
    private static byte[] makeNinePatchData(int[] xDivs, int[] yDivs,
            int[] colors) {
        // Counts are narrowed to bytes; with the shared arrays they are 2, 2 and 9.
        byte numXDivs = (byte) xDivs.length;
        byte numYDivs = (byte) yDivs.length;
        byte numColors = (byte) colors.length;
        int sizeOfData = 4 + 4 * numXDivs + 4 * numYDivs + 4 * numColors + 8
                + 4 + 16;
        byte[] ninePatchData = new byte[sizeOfData];

        ninePatchData[0] = 1;
        ninePatchData[1] = numXDivs;
        ninePatchData[2] = numYDivs;
        ninePatchData[3] = numColors;

        // Only the low byte of each value is written, at the start of its 4-byte slot, so dividers
        // stay exact only from 0 to 255.
        for (int i = 0; i < numXDivs; i++) {
            ninePatchData[4 + 8 + 4 + 16 + (i * 4)] = (byte) xDivs[i];
        }

        for (int i = 0; i < numYDivs; i++) {
            ninePatchData[4 + 8 + 4 + 16 + ((numXDivs + i) * 4)] = (byte) yDivs[i];
        }

        for (int i = 0; i < numColors; i++) {
            ninePatchData[4 + 8 + 4 + 16 + ((numXDivs + numYDivs + i) * 4)] = (byte) colors[i];
        }

        return ninePatchData;
    }

    /**
     * Must be set before image or typeface lookups; it is joined to names by plain concatenation,
     * as in "theme/" + "key.png".
     */
    public static void setImageResourcePath(String configPath) {
        mConfigPath = configPath;
    }

    /**
     * Must be set before getStatedImages, which reads every state section from it.
     */
    public static void setImageINIFile(INIFile imageREG) {
        mImageINIFile = imageREG;
    }

    /**
     * Lazy singleton caching drawables by name or config string and bitmaps by file name; both
     * maps live until clear.
     */
    private static final class ResourceManager {
        private static ResourceManager mResourceManager;

        private Map<String, Drawable> mResMap = null;
        private Map<String, Bitmap> mBMMap = null;

        /**
         * Counts drawables built with useResMan false and so left uncached; reported by dump and
         * reset by clear.
         */
        private int mExclusionDrawable = 0;

        private ResourceManager() {
            mResMap = new HashMap<String, Drawable>();
            mBMMap = new HashMap<String, Bitmap>();
        }

        public static final ResourceManager getResourceManager() {
            if (mResourceManager == null) {
                mResourceManager = new ResourceManager();
            }
            return mResourceManager;
        }

        public final Drawable getDrawable(String file) {
            return mResMap.get(file);
        }

        /**
         * With useResMan false the lookup always misses, forcing a fresh build.
         */
        public final Drawable getDrawable(String file, boolean useResMan) {
            return useResMan ? mResMap.get(file) : null;
        }

        public final void setDrawable(String file, Drawable obj) {
            mResMap.put(file, obj);

        }

        /**
         * When caching is off, only the exclusion counter changes.
         */
        public final void setDrawable(String file, Drawable obj, boolean useResMan) {
            if (useResMan) {
                setDrawable(file, obj);
            } else {
                ++mExclusionDrawable;
            }
        }

        public final Bitmap getBMRes(String file) {
            return mBMMap.get(file);
        }

        public final void setBMRes(String file, Bitmap obj) {
            mBMMap.put(file, obj);
        }

        /**
         * Recycling has to happen before mBMMap is emptied, since afterwards the bitmaps are no
         * longer reachable from here; drawables in mResMap that wrap them are dropped at the same
         * time.
         */
        public void clear() {
            mExclusionDrawable = 0;

            for (String key : mBMMap.keySet()) {
                mBMMap.get(key).recycle();
            }

            // 对于StateDrawble，直接清掉
            mBMMap.clear();
            mResMap.clear();
        }

        public final void dump() {
            Log.e(TAG, "ResourceManager - Res size = " + mResMap.size()
                    + ", Bitmap size = " + mBMMap.size()
                    + ", Exclusion Drawable = " + mExclusionDrawable);
        }
    }

    private static void LOGD(String msg) {
        LOGD(msg, 0);
    }

    /**
     * Left empty, so LOGD messages are dropped; only LOGE reaches the log.
     */
    private static void LOGD(String msg, int level) {
    }

    private static void LOGE(String msg) {
        Log.e(TAG, msg);
    }
}
