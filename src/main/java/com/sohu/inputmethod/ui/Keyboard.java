/*
 * Builds one keyboard's key list and drawing resources from its INI section, resolving named
 * foregrounds and popup backgrounds through KeyPool and PopupManager. The constructor places keys
 * in three passes: row sections lay keys out left to right, column sections lay them out top to
 * bottom, and free keys are positioned by the pool itself. Every key is appended to one list in
 * that order. Height, display width, popup gap and drawables are fixed at construction and read
 * later through getters.
 */
package com.sohu.inputmethod.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.sohu.inputmethod.sogoupad.Environment;
import com.sohu.util.INIFile;
import com.sohu.util.StringTokenizer;

import java.util.ArrayList;
import java.util.List;

/**
 * A keyboard read from one keyboard INI. [Keyboard] gives H (of FRACTION_BASE), the key defaults
 * (BG_IMAGES, FG_STYLE, POPUP_FG_STYLE, POPUP_BG_STYLE), V_GAP between rows, and three lists of
 * section names: ROWS (keys left to right), COLS (keys top to bottom) and KEYS (placed by X, Y).
 * A row or column section gives KEYS, H_OFFSET and V_OFFSET (its start), W and H (key defaults)
 * and H_GAP or V_GAP. Widths are fractions of the display width, heights of the keyboard height.
 */
public class Keyboard {

    /**
     * Caller-supplied values: keyboard_offset is added in pixels to the computed height, and
     * popup_gap is returned unchanged by getPopupGap.
     */
    public static class KBExternalInfo {
        public int keyboard_offset;
        public int popup_gap;
    }

    /**
     * Per-row default width, height and horizontal gap in pixels, handed to KeyPool.getKey
     * together with the owning keyboard.
     */
    public static class Row {
        private Keyboard mParent;
        public int defaultWidth;
        public int defaultHeight;
        public int defaultHorizontalGap;

        Row(Keyboard parent) {
            mParent = parent;
        }

        public Keyboard getParent() {
            return mParent;
        }
    }

    /**
     * Like Row, but for column sections, with a vertical gap in place of a horizontal one.
     */
    public static class Col {
        private Keyboard mParent;
        public int defaultWidth;
        public int defaultHeight;
        public int defaultVerticalGap;

        Col(Keyboard parent) {
            mParent = parent;
        }

        public Keyboard getParent() {
            return mParent;
        }
    }

    private static final String SECTION = INIKeyCode.KEYBOARD_SECTION;

    private int mDisplayWidth;
    private int mHeight;
    private int mPopupGap;
    private Drawable mBackground;
    private Drawable mKeyBackground;
    private PopupManager.Popup_Background mBasePopup;
    private KeyPool.Foreground mPopupFG;
    private KeyPool.Foreground mKeyFG;
    private List<KeyPool.Key> mKeys = new ArrayList<KeyPool.Key>();

    public Keyboard(Context context, INIFile ini, KeyPool keyPool, KBExternalInfo info) {
        mDisplayWidth = context.getResources().getDisplayMetrics().widthPixels;
        // Height is read as a fraction of Environment.FRACTION_BASE, defaulting to 0.5, and the
        // external offset is then added, so a negative offset shrinks the keyboard.
        mHeight = ThemeUtils.getFraction(ini, SECTION, INIKeyCode.HEIGHT,
                Environment.FRACTION_BASE, 0.5) + info.keyboard_offset;
        mPopupGap = info.popup_gap;
        mBackground = ThemeUtils.getStatedImages(ini, SECTION, INIKeyCode.BG_IMAGE);
        // An image background wins, and the colour is read only when no image is given.
        if (mBackground == null) {
            mBackground = ThemeUtils.getColorObject(ini, SECTION, INIKeyCode.BG_COLOR);
        }
        mKeyBackground = ThemeUtils.getStatedImages(ini, SECTION);
        // The popup background and both foreground styles stay null when their entry is absent, so
        // callers must handle null.
        String name = ThemeUtils.getText(ini, SECTION, INIKeyCode.POPUP, null);
        if (name != null) {
            mBasePopup = PopupManager.getInstance(keyPool.getINIFile()).getPopupBG(name);
        }
        name = ThemeUtils.getText(ini, SECTION, INIKeyCode.KEY_PREVIEW_FG, null);
        if (name != null) {
            mPopupFG = keyPool.getFG(name);
        }
        name = ThemeUtils.getText(ini, SECTION, INIKeyCode.FORE_STYLE, null);
        if (name != null) {
            mKeyFG = keyPool.getFG(name);
        }

        // The gap between successive rows is a fraction of the keyboard height, not of the display
        // width.
        int rowGap = ThemeUtils.getFraction(ini, SECTION, INIKeyCode.V_GAP, mHeight, 0);
        int y = 0;
        for (String section : getNames(ini, SECTION, INIKeyCode.ROWS)) {
            Row row = new Row(this);
            row.defaultWidth = ThemeUtils.getFraction(ini, section, INIKeyCode.WIDTH, mDisplayWidth, 0.1);
            row.defaultHeight = ThemeUtils.getFraction(ini, section, INIKeyCode.HEIGHT, mHeight, 0.25);
            row.defaultHorizontalGap = ThemeUtils.getFraction(ini, section, INIKeyCode.H_GAP, mDisplayWidth, 0);
            int x = ThemeUtils.getFraction(ini, section, INIKeyCode.ROW_H_OFFSET, mDisplayWidth, 0);
            // The running y is passed as the default for this row's vertical offset, while the
            // column pass below passes 0 instead.
            y = ThemeUtils.getFraction(ini, section, INIKeyCode.ROW_V_OFFSET, mHeight, y);
            for (String keyName : getNames(ini, section, INIKeyCode.ROW_KEYS)) {
                KeyPool.Key key = keyPool.getKey(row, x, y, keyName, ini);
                mKeys.add(key);
                // Keys are packed using each key's own width and gap, which may differ from the
                // row defaults. For example, widths of 100 with gaps of 10 put keys at x, x+110
                // and x+220.
                x += key.width + key.gap;
            }
            // The next row's default start moves down by this row's default height plus the row
            // gap, whatever the actual key heights were.
            y += row.defaultHeight + rowGap;
        }
        for (String section : getNames(ini, SECTION, INIKeyCode.COLS)) {
            Col col = new Col(this);
            col.defaultWidth = ThemeUtils.getFraction(ini, section, INIKeyCode.WIDTH, mDisplayWidth, 0.1);
            col.defaultHeight = ThemeUtils.getFraction(ini, section, INIKeyCode.HEIGHT, mHeight, 0.25);
            col.defaultVerticalGap = ThemeUtils.getFraction(ini, section, INIKeyCode.V_GAP, mHeight, 0);
            int x = ThemeUtils.getFraction(ini, section, INIKeyCode.ROW_H_OFFSET, mDisplayWidth, 0);
            y = ThemeUtils.getFraction(ini, section, INIKeyCode.ROW_V_OFFSET, mHeight, 0);
            for (String keyName : getNames(ini, section, INIKeyCode.ROW_KEYS)) {
                KeyPool.Key key = keyPool.getKey(col, x, y, keyName, ini);
                mKeys.add(key);
                // Each column starts from its own offsets, and its keys stack downward by each
                // key's height and gap.
                y += key.height + key.gap;
            }
        }
        // Free keys listed in the keyboard section itself are positioned by the pool and come last
        // in the list.
        for (String keyName : getNames(ini, SECTION, INIKeyCode.ROW_KEYS)) {
            mKeys.add(keyPool.getKey(this, keyName, ini));
        }
    }

    /**
     * Splits a comma-separated entry into trimmed names. A missing entry yields an empty list, so
     * the matching constructor loop does nothing.
     */
    private static List<String> getNames(INIFile ini, String section, String key) {
        List<String> names = new ArrayList<String>();
        String text = ThemeUtils.getText(ini, section, key, null);
        if (text != null) {
            StringTokenizer tokens = new StringTokenizer(text, ',');
            while (tokens.hasMoreTokens()) {
                String name = tokens.nextToken();
                if (name != null) {
                    names.add(name.trim());
                }
            }
        }
        return names;
    }

    public List<KeyPool.Key> getKeys() {
        return mKeys;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getDisplayWidth() {
        return mDisplayWidth;
    }

    public int getPopupGap() {
        return mPopupGap;
    }

    public Drawable getBackground() {
        return mBackground;
    }

    public Drawable getKeyBackground() {
        return mKeyBackground;
    }

    public PopupManager.Popup_Background getKeyboardBasePopup() {
        return mBasePopup;
    }

    public KeyPool.Foreground getPopupFGInfo() {
        return mPopupFG;
    }

    public KeyPool.Foreground getKeyFGStyle() {
        return mKeyFG;
    }
}
