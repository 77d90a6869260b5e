/*
 * Resolves popup background settings per INI section on top of defaults read from the "PopupBG"
 * section, and is kept as one shared instance. The constructor builds the base settings once.
 * getPopupBG clones the base, overwrites each field from the requested section with base values as
 * fallbacks, and caches the result by section name. clear only drops the static reference, so the
 * next getInstance builds a fresh manager and cache from the INIFile passed then.
 */
package com.sohu.inputmethod.ui;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.sohu.inputmethod.sogoupad.Environment;
import com.sohu.util.INIFile;

import java.util.HashMap;
import java.util.Map;

public class PopupManager {
    
    private static final String TAG = "PopupManager";
    private static final boolean DEBUG = false;
    private INIFile mINIFile;
    private Map<String, Popup_Background> mPopupBG_Buffer;
    private Popup_Background mBasePopupBG;
    private static PopupManager gPopupManager;
    
    /**
     * The clone is shallow, so popupBG and paddings refer to the same objects as the source until
     * they are reassigned.
     */
    public static class Popup_Background implements Cloneable {
        
        public String section;
        public int offset;
        public int minHeight;
        public int minWidth;
        public int alpha;
        public int delayBeforeShow;
        public int delayBeforeHide;
        public Drawable popupBG;
        public Rect paddings;

        @Override
        public Object clone() {
            Popup_Background ret = null; 
            try {
                ret = (Popup_Background) super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return ret;
        }
        
    }
    
    /**
     * Get PopupManager instance.
     * @param inifile The instance of INIFile context.
     * @return PopupManager The singleton instance for PopupManager.
     */
    public static PopupManager getInstance(INIFile inifile) {
        // After the first call the argument is ignored until clear drops the instance.
        if (gPopupManager == null) {
            gPopupManager = new PopupManager(inifile);
        }
        return gPopupManager;
    }
    
    public Popup_Background getPopupBG(String section) {
        Popup_Background ret = mPopupBG_Buffer.get(section);
        if (ret == null) {
            Popup_Background base = mBasePopupBG;
            // Starting from a copy of the base keeps the base unchanged, because
            // initPopupBackground then reassigns the copy's fields.
            ret = (Popup_Background) base.clone();
            ret.section = section;
            ret = initPopupBackground(ret, base, section, mINIFile);
            mPopupBG_Buffer.put(section, ret);
        }
        return ret;
    }
    
    public void clear() {
        gPopupManager = null;
    }
    
    private Popup_Background initPopupBackground(Popup_Background popup_bg, Popup_Background base, String section, INIFile inifile) {
        popup_bg.offset = ThemeUtils.getFraction(inifile, section, "OFFSET", Environment.FRACTION_BASE, base.offset);
        // Unlike the other fields, the fallback is ThemeUtils.PADDINGS rather than the base's
        // value. The base is always given that same object.
        popup_bg.paddings = ThemeUtils.getPaddings(inifile, section, "PADDINGS", Environment.FRACTION_BASE, ThemeUtils.PADDINGS);
        popup_bg.minHeight = ThemeUtils.getFraction(inifile, section, "MIN_HEIGHT", Environment.FRACTION_BASE, base.minHeight);
        popup_bg.minWidth = ThemeUtils.getFraction(inifile, section, "MIN_WIDTH", Environment.FRACTION_BASE, base.minWidth);
        popup_bg.alpha = ThemeUtils.getInteger(inifile, section, "ALPHA", base.alpha);
        popup_bg.delayBeforeShow = ThemeUtils.getInteger(inifile, section, "DELAY_BEFORE_SHOW", base.delayBeforeShow);
        popup_bg.delayBeforeHide = ThemeUtils.getInteger(inifile, section, "DELAY_BEFORE_HIDE", base.delayBeforeHide);
        popup_bg.popupBG = ThemeUtils.getStatedImages(inifile, section, "BG_IMAGE");
        // A section without its own BG_IMAGE reuses the base's Drawable instance, so that Drawable
        // is shared among those sections.
        if (popup_bg.popupBG == null && base != null) {
            popup_bg.popupBG = base.popupBG;
        }
        return popup_bg;
    }

    private Popup_Background createBasePopupBackground() {
        Popup_Background popup_bg = new Popup_Background();
        // The "PopupBG" section's values, else offset = (int) (-0.2 * FRACTION_BASE) and minimum
        // sizes a quarter of FRACTION_BASE. Sections may override each of these values.
        popup_bg.offset = ThemeUtils.getFraction(mINIFile, "PopupBG", "OFFSET", Environment.FRACTION_BASE, (int) (-0.2f * Environment.FRACTION_BASE));
        popup_bg.paddings = ThemeUtils.PADDINGS;
        popup_bg.minHeight = ThemeUtils.getFraction(mINIFile, "PopupBG", "MIN_HEIGHT", Environment.FRACTION_BASE, (int) (0.25f * Environment.FRACTION_BASE));
        popup_bg.minWidth = ThemeUtils.getFraction(mINIFile, "PopupBG", "MIN_WIDTH", Environment.FRACTION_BASE, (int) (0.25f * Environment.FRACTION_BASE));
        popup_bg.alpha = ThemeUtils.getInteger(mINIFile, "PopupBG", "ALPHA", -1);
        popup_bg.delayBeforeShow = ThemeUtils.getInteger(mINIFile, "PopupBG", "DELAY_BEFORE_SHOW", 70);
        popup_bg.delayBeforeHide = ThemeUtils.getInteger(mINIFile, "PopupBG", "DELAY_BEFORE_HIDE", 60);
        popup_bg.popupBG = ThemeUtils.getStatedImages(mINIFile, "PopupBG", "BG_IMAGE");
        return popup_bg;
    }
    
    private PopupManager(INIFile ini_file) {
        mINIFile = ini_file;
        mPopupBG_Buffer = new HashMap<String, Popup_Background>();
        // Built eagerly so that getPopupBG always has a non-null base to clone.
        mBasePopupBG = createBasePopupBackground();
    }
    
    // Debug logging is disabled.
    static void LOGD(String msg) {
    }
}
