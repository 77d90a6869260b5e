/*
 * Reads the ComposingView section of a theme INI file into two text colours, two text styles and a
 * background drawable, which plain getters expose. Missing colour keys fall back to the class
 * defaults. The background prefers BG_IMAGE; only when no image is set does it build a drawable
 * from the same BG_COLOR key that also supplies the text background colour.
 */
package com.sohu.inputmethod.ui;

import android.graphics.drawable.Drawable;

import com.sohu.util.INIFile;

public class ComposingTheme {
	private static final String TAG = "ComposingTheme";
	private static final int DEFAULT_BG_COLOR = 0xffc8e0e8;
	private static final int DEFAULT_FG_COLOR = 0xff000000;

	private Drawable mBackground;
	private int mTextBGColor;
	private int mTextFGColor;
	private KeyPool.TextStyle mTextStyle;
	private KeyPool.TextStyle mCommittedTextStyle;

	public Drawable getBackground() {
		return mBackground;
	}

	public int getBackgroundColor() {
		return mTextBGColor;
	}

	public int getForegroundColor() {
		return mTextFGColor;
	}

	public KeyPool.TextStyle getCommittedTextStyle() {
		return mCommittedTextStyle;
	}

	public KeyPool.TextStyle getTextStyle() {
		return mTextStyle;
	}

	ComposingTheme(INIFile ini) {
		mTextBGColor = ThemeUtils.getColor(ini, INIKeyCode.COMPOSING_VIEW,
				INIKeyCode.BG_COLOR,  DEFAULT_BG_COLOR);
		mTextFGColor = ThemeUtils.getColor(ini, INIKeyCode.COMPOSING_VIEW,
				INIKeyCode.FG_COLOR,  DEFAULT_FG_COLOR);
		mTextStyle = KeyPool.getTextStyle(ini, INIKeyCode.COMPOSING_VIEW,
				INIKeyCode.TEXT_STYLE, null);
		// The committed-text style comes from the same section under its own key, and it stays
		// null when the key is absent because null is passed as the default.
		mCommittedTextStyle = KeyPool.getTextStyle(ini,
				INIKeyCode.COMPOSING_VIEW,
				INIKeyCode.COMMITTED_TEXT_STYLE, null);
		mBackground = ThemeUtils.getStatedImages(ini, INIKeyCode.COMPOSING_VIEW, INIKeyCode.BG_IMAGE, false);
		if (mBackground == null) {
			mBackground = ThemeUtils.getColorObject(ini, INIKeyCode.COMPOSING_VIEW, INIKeyCode.BG_COLOR);
		}
	}

	private static final boolean DEBUG = false;

}
