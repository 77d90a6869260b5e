/*
 * Loads the foreground icon and the background drawable for each of eight buttons from a theme INI
 * file, then hands them out by index. The constructor fills two parallel arrays, each slot keyed
 * by one of the id constants. Callers must pass an index from BUTTONUP (0) to BUTTONCLOSE (7).
 * After clear drops both arrays, any getter call throws NullPointerException until a new instance
 * is built.
 */
package com.sohu.inputmethod.ui;

import android.graphics.drawable.Drawable;

import com.sohu.util.INIFile;

// 缓存背景内容以加速创建
public class ButtonImage {
	private static final int TOTAL_BUTTONS = 8;
	private Drawable mButtonFG[];
	private Drawable mButtonBG[];
	
	/**
	 * These are indices into the two drawable arrays, where only 0 through 7 are valid. The
	 * divider values (20 and 21) fall outside that range, so they cannot be passed to this class's
	 * getters.
	 */
	public static class id{
		public final static int BUTTONUP = 0;
		public final static int BUTTONDOWN = 1;
		public final static int BUTTONPREV = 2;
		public final static int BUTTONNEXT = 3;
		public final static int BUTTONBACK = 4;
		public final static int BUTTONLOCK = 5;
		public final static int BUTTONMORE = 6;
		public final static int BUTTONCLOSE = 7;
		
		public final static int DIVIDERLEFT = 20;
		public final static int DIVIDERRIGHT = 21;
	}	

	public final Drawable getBackground(int buttonId) {
		// This check runs only when assertions are enabled. Otherwise an id outside 0..7 throws
		// ArrayIndexOutOfBoundsException from the array read.
		assert buttonId >= 0 && buttonId < TOTAL_BUTTONS;
		return mButtonBG[buttonId];
	}
	
	public final Drawable getImage(int buttonId) {
		assert buttonId >= 0 && buttonId < TOTAL_BUTTONS;
		return mButtonFG[buttonId];
	}
	
	public final void clear() {
		mButtonFG = null;
		mButtonBG = null;
	}
	
	public ButtonImage(INIFile ini) {
		mButtonFG = new Drawable[TOTAL_BUTTONS];
		mButtonFG[id.BUTTONUP] = ThemeUtils.getImage(ini, INIKeyCode.BUTTON_UP, INIKeyCode.ICON);
		mButtonFG[id.BUTTONDOWN] = ThemeUtils.getImage(ini, INIKeyCode.BUTTON_DOWN, INIKeyCode.ICON);
		mButtonFG[id.BUTTONPREV] = ThemeUtils.getImage(ini, INIKeyCode.BUTTON_PREV, INIKeyCode.ICON);
		mButtonFG[id.BUTTONNEXT] = ThemeUtils.getImage(ini, INIKeyCode.BUTTON_NEXT, INIKeyCode.ICON);
		mButtonFG[id.BUTTONBACK] = ThemeUtils.getImage(ini, INIKeyCode.BUTTON_BACK, INIKeyCode.ICON);
		// The lock button alone takes its icon from getStatedImages under the ICONS key, instead
		// of a single image under ICON like the other seven.
		mButtonFG[id.BUTTONLOCK] = ThemeUtils.getStatedImages(ini, INIKeyCode.BUTTON_LOCK, INIKeyCode.ICONS);
		mButtonFG[id.BUTTONMORE] = ThemeUtils.getImage(ini, INIKeyCode.BUTTON_MORE, INIKeyCode.ICON);
		mButtonFG[id.BUTTONCLOSE] = ThemeUtils.getImage(ini, INIKeyCode.BUTTON_CLOSE, INIKeyCode.ICON);		
				
		mButtonBG = new Drawable[TOTAL_BUTTONS];
		// Each background is read from the button's own section, and the same false flag is passed
		// for all eight.
		mButtonBG[id.BUTTONUP] = ThemeUtils.getStatedImages(ini, INIKeyCode.BUTTON_UP, false);
		mButtonBG[id.BUTTONDOWN] = ThemeUtils.getStatedImages(ini, INIKeyCode.BUTTON_DOWN, false);
		mButtonBG[id.BUTTONPREV] = ThemeUtils.getStatedImages(ini, INIKeyCode.BUTTON_PREV, false);
		mButtonBG[id.BUTTONNEXT] = ThemeUtils.getStatedImages(ini, INIKeyCode.BUTTON_NEXT, false);
		mButtonBG[id.BUTTONBACK] = ThemeUtils.getStatedImages(ini, INIKeyCode.BUTTON_BACK, false);
		mButtonBG[id.BUTTONLOCK] = ThemeUtils.getStatedImages(ini, INIKeyCode.BUTTON_LOCK, false);
		mButtonBG[id.BUTTONMORE] = ThemeUtils.getStatedImages(ini, INIKeyCode.BUTTON_MORE, false);
		mButtonBG[id.BUTTONCLOSE] = ThemeUtils.getStatedImages(ini, INIKeyCode.BUTTON_CLOSE, false);
	}	
	
	private static String TAG = "ButtonImage"; 

}
