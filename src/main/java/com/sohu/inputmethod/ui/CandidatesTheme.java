/*
 * Reads one candidate-view section of a theme INI file into spacing, padding, height, backgrounds,
 * popup info and text styles, which plain getters expose. Every value is resolved once in the
 * package-private constructor, and sizes are read as fractions against Environment.FRACTION_BASE.
 * When the section names a popup style, that style is looked up in a separate template.ini through
 * the PopupManager singleton. The text-size offset comes from the external info object the caller
 * supplies.
 */
package com.sohu.inputmethod.ui;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;

import com.sohu.inputmethod.sogoupad.Environment;
import com.sohu.inputmethod.thememanager.UserThemeManager;
import com.sohu.util.INIFile;

public class CandidatesTheme {

	/**
	 * The caller fills this in before construction. The constructor copies textSize_offset once,
	 * so later edits to this object do not reach the theme.
	 */
	public static class CandidateThemeExternalInfo {
		public int textSize_offset = 0;
	}

	private CandidateThemeExternalInfo mCandidateThemeExternalInfo;

	private int mSpacingHorizontal;

	private int mSpacingVertical;

	private Rect mPaddings;

	private int mTotalHeight;

	private Drawable mBackground;

	private StateListDrawable mBackgroundCandidate;

	private KeyPool.TextStyle mTextStyle;

	private PopupManager.Popup_Background mPopupBGInfo;

	private KeyPool.TextStyle mPopupTextStyle;

	private int mTextSizeOffset;

	public int getTotalHeight() {
		return mTotalHeight;
	}

	public int getHorizontalSpacing() {
		return mSpacingHorizontal;
	}

	public int getVerticalSpacing() {
		return mSpacingVertical;
	}

	public Rect getPaddings() {
		return mPaddings;
	}

	public Drawable getBackground() {
		return mBackground;
	}

	public Drawable getCandidateBackground() {
		return mBackgroundCandidate;
	}

	public PopupManager.Popup_Background getPopupInfo() {
		return mPopupBGInfo;
	}

	public KeyPool.TextStyle getTextStyle() {
		return mTextStyle;
	}

	public KeyPool.TextStyle getPopupTextStyle() {
		return mPopupTextStyle;
	}

	public int getTextSizeOffset() {
		return mTextSizeOffset;
	}

	CandidatesTheme(INIFile ini, String section, KeyPool keyPool,
			CandidatesTheme.CandidateThemeExternalInfo candidateThemeExternalInfo) {
		mSpacingHorizontal = ThemeUtils
				.getFraction(ini, section,
						INIKeyCode.HORIZONTAL_SPACING, Environment.FRACTION_BASE, 0);
		mSpacingVertical = ThemeUtils
				.getFraction(ini, section, INIKeyCode.VERTICAL_SPACING,
						Environment.FRACTION_BASE, 0);
		// When the section has no HEIGHT key, the height falls back to 0.15625 of the fraction
		// base, while both spacings fall back to 0.
		mTotalHeight = ThemeUtils.getFraction(ini, section, INIKeyCode.HEIGHT,
				Environment.FRACTION_BASE, 0.15625f);
		mPaddings = ThemeUtils.getPaddings(ini, section, INIKeyCode.PADDING,
				Environment.FRACTION_BASE, ThemeUtils.PADDINGS);

		// An image background takes priority. Only when none is defined is a colour drawable built
		// from BG_COLOR used, and that result may also be null.
		mBackground = ThemeUtils.getStatedImages(ini, section, INIKeyCode.BG_IMAGE, false);
		if (mBackground == null) {
			mBackground = ThemeUtils.getColorObject(ini, section, INIKeyCode.BG_COLOR);
		}
		
		// The cast throws ClassCastException if the returned drawable is not a StateListDrawable.
		mBackgroundCandidate = (StateListDrawable)ThemeUtils.getStatedImages(ini, section);
		
		String popup_section_name = ThemeUtils.getText(ini, section,
				INIKeyCode.POPUP, null);
		// Without a POPUP key, mPopupBGInfo stays null, so callers of getPopupInfo must handle
		// null.
		if (popup_section_name != null) {
			INIFile template = UserThemeManager.getInstance().getINIFile("template.ini");
			mPopupBGInfo = PopupManager.getInstance(template)
					.getPopupBG(popup_section_name);
		}
		
		mTextStyle = KeyPool.getTextStyle(ini, section, INIKeyCode.TEXT_STYLE, null);
		mPopupTextStyle = KeyPool.getTextStyle(ini, section, INIKeyCode.POPUP_TEXT_STYLE, null);
		// The external info argument must be non-null, since only its offset is read here.
		mTextSizeOffset = candidateThemeExternalInfo.textSize_offset;
	}

	private static final String TAG = "CandidatesTheme";

	private static final boolean DEBUG = false;

	private static void LOGD(String msg) {
		if (DEBUG) {
			Log.d(TAG, "<<<<<<<<<<<<<" + msg);
		}
	}

}
