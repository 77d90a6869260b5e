/*
 * Builds keyboard keys, foreground styles and text styles from INI theme sections, and caches them
 * by section name. KeyPool is a singleton. Its static fields (template INI, text-style,
 * foreground, popup and key buffers) are shared with the nested buffer classes, so they have to be
 * created in the order the constructor uses. To get a key, the pool finds the section's template
 * through KeyBuffer and clones it. It then overlays the section's own values through initKey, sets
 * the geometry, and fills in the keyboard's background, popup and foreground defaults wherever the
 * section names none. reset empties every buffer, and a new pool must be obtained after it.
 */
package com.sohu.inputmethod.ui;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;

import com.sohu.inputmethod.sogoupad.Environment;
import com.sohu.inputmethod.thememanager.UserThemeManager;
import com.sohu.util.INIFile;
import com.sohu.util.StringTokenizer;

import java.util.HashMap;

public class KeyPool {
	
	/**
	 * Logs at LOG_LEVEL, so the level test always passes and only DEBUG decides whether anything
	 * is written.
	 */
	static final void LOGD(String message) {
		LOGD(message, LOG_LEVEL);
	}
	
	static final void LOGD(String message, int level) {
		if (DEBUG && (level <= LOG_LEVEL)) {
			Log.d(TAG, message);
		}
	}
	
	static final void LOGE(String message) {
		Log.e(TAG, message);
	}
	
	private static final String TAG = "KeyPool";
	private static final int LOG_LEVEL = 5;
	private static final boolean DEBUG = false;
	
	//////////////// Private Internal Class ////////////////
	private static class KeyBuffer {
		//////////  Fields ////////////
		private HashMap<String, Key> mKeyMap;
		/**
		 * Root template built from the "Key" section of the template INI; every key this buffer
		 * creates begins as a clone of it.
		 */
		private Key mBaseKey;
		//////////  Methods ////////////
		public KeyBuffer() {
			// Building the base key reads mTemplateINI, mFGBuffer and mPopupManager, so the
			// KeyPool constructor must set those before creating this buffer.
			mKeyMap = new HashMap<String, Key>();
			mBaseKey = createBaseKey();
		}
		
		/**
		 * Returns the cached key, or builds one when the template INI has the section, and returns
		 * null otherwise. Only normal keys are cached (see createKey), so statable and composite
		 * sections are rebuilt on each request.
		 */
		public Key getKey(String section) {
			Key key = mKeyMap.get(section);
			if (key == null) {
				if (mTemplateINI.containSection(section)) {
					key = createKey(section, mBaseKey);
				}
			}
			
			return key;
		}
		
		/**
		 * After clear, mKeyMap is null, so this buffer cannot be used again.
		 */
		public void clear() {
			mKeyMap.clear();
			mKeyMap = null;
			mBaseKey = null;
		}
		
		//////////  Private Methods ////////////
		private static Key createBaseKey() {
			// Both press styles start at STYLE_NONE, so a key only counts as combined when its
			// section sets S_FLAG or L_FLAG to STYLE_MULTI_STATE.
			Key base = new Key();
			base.section = "Key";
			base.shortPressStyle = Key.STYLE_NONE;
			base.longPressStyle = Key.STYLE_NONE;
			base.background = 
					ThemeUtils.getStatedImages(mTemplateINI, "Key");
			
			// FG_STYLE falls back to the "FGStyle" section name when absent, while POPUP_BG_STYLE
			// has no fallback and can leave popupBGInfo null.
			String fgStyleName = ThemeUtils.getText(
					mTemplateINI, "Key", "FG_STYLE", "FGStyle");
			if (fgStyleName != null) {
				base.keyForeStyle = mFGBuffer.getFG(fgStyleName);
			}
			
			String popupStyleName = ThemeUtils.getText(
					mTemplateINI, "Key", "POPUP_BG_STYLE", null);
			if (popupStyleName != null) {
				base.popupBGInfo = mPopupManager.getPopupBG(popupStyleName);
			}
			
			fgStyleName = ThemeUtils.getText(
					mTemplateINI, "Key", "POPUP_FG_STYLE", "FGStyle");
			if (fgStyleName != null) {
				base.popupFGInfo = mFGBuffer.getFG(fgStyleName);
			}
			return base;
		}
		
		/**
		 * Passing recur as false means a composite section gets its type and appearance but not
		 * its sub-keys, so building a template never resolves other templates.
		 */
		private Key createKey(String section, Key baseKey) {
			Key key = (Key) baseKey.clone();
			KeyPool.initKey(key, baseKey, section, mTemplateINI, false);
			
			// Keys of other types are returned uncached, so each request produces a fresh object.
			if (key.keyType == Key.KEYTYPE_NORMAL) {
				mKeyMap.put(section, key);
			}
			
			return key;
		}
	}
	
	/**
	 * A Key is both a template held in KeyBuffer and, once cloned, a placed key with geometry.
	 * Cloning is shallow, so arrays, drawables and styles are shared between a template and its
	 * copies.
	 */
	public static class Key implements Cloneable {
		/**
		 * short press mode (control the appearance of a key)
		 * long press mode (control the long pressed key type of a key)
		 */
		public static final int STYLE_MULTI_STATE = 0;
		/**
		 * STYLE_ values go in shortPressStyle and longPressStyle, KEYTYPE_ values in keyType, and
		 * STATE_ values in keyState, which indexes shortPressKeys and longPressKeys.
		 */
		public static final int STYLE_FOUR_FLIP = 1;
		public static final int STYLE_GRID_FLIP = 2;
		public static final int STYLE_NONE = -1;
		public static final int KEYTYPE_NORMAL = 0;
		public static final int KEYTYPE_STATABLE = 1;
		public static final int KEYTYPE_COMPOSITE = 2;
		public static final int STATE_NONE = -1;
		public static final int STATE_NO_COMPOSING = 0;
		public static final int STATE_COMPOSING = 1;
		/** Parent keyboard */
		public Keyboard keyboard;
		/** INFO: section name in keypool */
		public String section;

		/** INFO: key type (one of the KEYTYPE_ constants) */
		public int keyType;
		
		/** INFO: key state (meaningless for KEYTYPE_NORMAL) */
		public int keyState;
		
		/** INFO: short-press type */
		public int shortPressStyle;
		
		/** INFO: long-press type */
		public int longPressStyle;
		
		/** Keys for each state on short press and long press **/
		public Key[] shortPressKeys;
		public Key[] longPressKeys;

		/** GEO: The key used on long press */
		public Key longPressKey;
		
		/** GEO: Label to display */
		public CharSequence label;
		
		/** GEO: The second label to display */
		public CharSequence label1;
		/** GEO: All possible keycodes for key, this keycode is the code comes after multitap */
		public int code;
		/**
		 * Alternatives for multitap; for normal keys, checkCode makes sure this holds at least one
		 * entry.
		 */
		public int[] codes;
		/** GEO: Switch to a different keyboard view. */
		public CharSequence targetKeyboard;
		/** GEO:  Width and height in pixels */
		public int width;
		public int height;
		/** GEO: Gap after this key */
		public int gap;
		/** GEO: X coordinate of the key in the keyboard layout */
		public int x;
		/** GEO: Y coordinate of the key in the keyboard layout */
		public int y;
		
		/** VINFO: display background */
		public Drawable  background;
		
		/** VINFO: The icon(s) to show in a popup when this key is pressed */
		public Drawable iconPreview;
		public Drawable[] iconPreviews;
		
		/** VINFO: Vector of different icons for different states */
		public Drawable icon;
		public Drawable[] icons;
		
		/**
		 * Index into icons and iconPreviews; an index past their end yields a null icon rather
		 * than the single icon.
		 */
		public int iconState;
		
		/** Style of the key foreground */
		public Foreground keyForeStyle;
		/** Name of the foreground style of the key */
		public CharSequence keyForeStyleName;
		
		/** Foreground and background styles of the key popup */
		public Foreground popupFGInfo;
		public PopupManager.Popup_Background popupBGInfo;
		public CharSequence text;
		public boolean shiftLockEnabled;
		
		/** Behavioural flags. */
		public boolean modifier;
		public boolean repeatable;
		public boolean sticky;
		public boolean multitap;
		public boolean disabled;
		public boolean on;
		public boolean pressed;

		/**
		 * Private, so instances come only from KeyPool or from clone.
		 */
		private Key() {
		}
		
		public boolean isShortPressCombined() {
			return this.shortPressStyle == STYLE_MULTI_STATE;
		}
		
		public boolean isLongPressCombined() {
			return this.longPressStyle == STYLE_MULTI_STATE;
		}
		
		public boolean isCombined() {
			return isShortPressCombined() || isLongPressCombined();
		}
		
		/**
		 * Acts only when the state actually changes. For short press, it copies the sub-key for
		 * the new state into this key; when shortPressKeys is null or too short, copyFromKey(this)
		 * does nothing. For long press, it swaps longPressKey to that state's sub-key and keeps
		 * the current one otherwise. For example, with two S_KEYS and state STATE_COMPOSING (1),
		 * the fields of shortPressKeys[1] are copied.
		 */
		public void setKeyState(int curState) {
			int originalState = keyState;
			keyState = curState;
			if (originalState != keyState) {
				if (isShortPressCombined()) {
					Key key = this;
					if (shortPressKeys != null && shortPressKeys.length > keyState) {
						key = shortPressKeys[keyState];
					} 
					
					copyFromKey(key);
				}
				
				if (isLongPressCombined()) {
					Key key = longPressKey;
					if (longPressKeys != null && longPressKeys.length > keyState) {
						key = longPressKeys[keyState];
					} 
					
					longPressKey = key;
				}
			}
		}
		
		/**
		 * Copies the identity, code, text, icon and behaviour fields, but not geometry,
		 * background, foreground, popup styles, label1 or the press styles and sub-key arrays. The
		 * key therefore keeps its place and look while its meaning changes. Arrays are shared by
		 * reference.
		 */
		private void copyFromKey(Key key) {
			if (key != this) {
				this.section = key.section;
				this.code = key.code;
				this.codes = key.codes;
				this.targetKeyboard = key.targetKeyboard;
				this.label = key.label;
				this.text = key.text;
				this.icon = key.icon;
				this.iconPreview = key.iconPreview;
				this.icons = key.icons;
				this.iconPreviews = key.iconPreviews;
				this.shiftLockEnabled = key.shiftLockEnabled;
				
				this.modifier = key.modifier;
				this.repeatable = key.repeatable;
				this.sticky = key.sticky;
				this.multitap = key.multitap;
				this.disabled = key.disabled;
				this.on = key.on;
				this.pressed = key.pressed;
				this.keyType = key.keyType;
				this.iconState = key.iconState;
			}
		}
		
		/**
		 * Toggles rather than sets, so a second press without a release clears the pressed flag.
		 */
		public void onPressed() {
			pressed = !pressed;
		}

		public void onReleased(boolean inside) {
			onReleased(inside, false);
		}
		
		/**
		 * Release always clears pressed. A sticky key flips on only when shift lock is off and the
		 * release was not cancelled.
		 */
		public void onReleased(boolean inside, boolean cancelled) {
			if (!shiftLockEnabled) {
				pressed = false;
				if (sticky && !cancelled) {
					on = !on;
				}
			} else {
				pressed = false;
			}
		}

		/**
		 * Left and top edges are inclusive, right and bottom exclusive: a key at x=10 with width
		 * 20 covers x from 10 to 29.
		 */
		public boolean isInside(int x, int y) {
			return x >= this.x && x < this.x + width && y >= this.y && y < this.y + height;
		}

		/**
		 * Measured from the key centre, using integer halving. A 50 by 40 key at (0,0) has its
		 * centre at (25,20), so the point (28,24) gives 9+16=25.
		 */
		public int squaredDistanceFrom(int x, int y) {

			int xDist = this.x + width / 2 - x;
			int yDist = this.y + height / 2 - y;
			return xDist * xDist + yDist * yDist;
		}

		/**
		 * disabled overrides everything. Keys that are on use the ON pair, sticky keys that are
		 * off use the OFF pair, and all other keys are NORMAL unless pressed.
		 */
		public int[] getCurrentDrawableState() {
			int[] states =  ThemeUtils.KeyState.KEY_STATE_NORMAL;
			if (disabled) {
				states = ThemeUtils.KeyState.KEY_STATE_DISABLED;
			} else if (on) {
				if (pressed) {
					states = ThemeUtils.KeyState.KEY_STATE_PRESSED_ON;
				} else {
					states = ThemeUtils.KeyState.KEY_STATE_NORMAL_ON;
				}
			} else {
				if (sticky) {
					if (pressed) {
						states = ThemeUtils.KeyState.KEY_STATE_PRESSED_OFF;
					} else {
						states = ThemeUtils.KeyState.KEY_STATE_NORMAL_OFF;
					}
				} else {
					if (pressed) {
						states = ThemeUtils.KeyState.KEY_STATE_PRESSED;
					}
				}
			}
			
			return states;
		}

		public void setDisabled(boolean disable) {
			disabled = disable;
		}
		
		public void setMultitap(boolean multitap) {
			this.multitap = multitap;
		}
		
		public void enableShiftLock() {
			shiftLockEnabled = true;
		}

		/**
		 * With multitap, index selects from codes and must stay below codes.length; without
		 * multitap, index is ignored.
		 */
		public int getCode(int index) {
			return multitap ? codes[index] : code;
		}
		
		/**
		 * When an icons array exists, iconState picks from it, and an out-of-range state gives
		 * null instead of falling back to icon.
		 */
		public Drawable getCurrentIcon() {
			if (icons != null) {
				return iconState >= icons.length ? null : icons[iconState];
			} else {
				return icon;
			}
		}

		public Drawable getCurrentIconPreview() {
			if (iconPreviews != null) {
				return iconState >= iconPreviews.length ? null : iconPreviews[iconState];
			} else {
				return iconPreview;
			}
		}
		
		/**
		 * Shallow copy. A key whose long-press target is itself is re-pointed, so the copy
		 * long-presses to the copy and not to the template.
		 */
		@Override
		public Object clone() {
			Key key = null;
			try {
				key = (Key) super.clone();
				if (longPressKey == this) {
					key.longPressKey = key;
				}
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			return key;
		}
	}
	
	//////////////////////////////////////////////////////////////
	///////////////////////// KEY POOL ///////////////////////////
	private static KeyPool gKeyPool;
	/**
	 * ini is used only when no pool exists; later calls return the existing pool whatever file
	 * they pass, until reset clears it.
	 */
	public static KeyPool getInstance(INIFile ini) {
		if (gKeyPool == null) {
			gKeyPool = new KeyPool(ini);
		}
		
		return gKeyPool;
	}
	
	/**
	 * Static so the nested static buffer classes can reach them; they hold the values of the most
	 * recently constructed pool.
	 */
	private static INIFile mTemplateINI;
	private static KeyBuffer mKeyBuffer;
	private static UserThemeManager mThemeManager;
	
	/**
	 * Order matters. The base foreground reads the text style buffer's base style, and the base
	 * key reads the foreground buffer and popup manager.
	 */
	private KeyPool(INIFile ini) {
		mTemplateINI = ini;
		mTSBuffer = new TextStyleBuffer();
		mFGBuffer = new ForegroundBuffer();
		mPopupManager = PopupManager.getInstance(mTemplateINI);
		mKeyBuffer = new KeyBuffer();
		mThemeManager = UserThemeManager.getInstance();
	}
	
	public INIFile getINIFile() {
		return mTemplateINI;
	}
	
	/**
	 * Afterwards the static buffers are null, so callers must obtain a new pool through
	 * getInstance before asking for keys again.
	 */
	public void reset() {
		gKeyPool = null;
		mPopupManager.clear();
		mPopupManager = null;
		mTSBuffer.clear();
		mTSBuffer = null;
		mFGBuffer.clear();
		mFGBuffer = null;
		mKeyBuffer.clear();
		mKeyBuffer = null;
		gKeyPool = null;
	}
	
	/**
	 * Takes position and size from the section's own X, Y, W and H relative to the keyboard.
	 * Keyboard-level background and popup styles apply where the section names none. Foreground
	 * styles matter only for keys without an icon, so they are applied only then.
	 */
	public Key getKey(Keyboard parent, String section, INIFile ini) {
		Key key = getKey(ini, section);
		initKeyGeometry(key, parent, section, ini);
		initKeyBackground(key, parent, section, ini);
		initKeyPopupBG(key, parent, section, ini);
		
		if (key.icon == null) {
			initKeyPopupFG(key, parent, section, ini);
			initKeyFGStyle(key, parent, section, ini);
		}
		
		return key;
	}
	
	/**
	 * Placed in a column: the caller supplies x and y, and width, height and vertical gap default
	 * to the column's values.
	 */
	public Key getKey(Keyboard.Col parent, int x, int y, String section, INIFile ini) {
		Keyboard keyboard = parent.getParent();
		Key key = getKey(ini, section);
		initKeyGeometry(key, parent, x, y, section, ini);
		initKeyBackground(key, keyboard, section, ini);
		initKeyPopupBG(key, keyboard, section, ini);
		
		if (key.icon == null) {
			initKeyPopupFG(key, keyboard, section, ini);
			initKeyFGStyle(key, keyboard, section, ini);
		}
		
		return key;
	}
	
	/**
	 * Same as the column form, except that the gap is horizontal, read from H_GAP against the
	 * keyboard width.
	 */
	public Key getKey(Keyboard.Row parent, int x, int y, String section, INIFile ini) {
		Keyboard keyboard = parent.getParent();
		Key key = getKey(ini, section);
		initKeyGeometry(key, parent, x, y, section, ini);
		initKeyBackground(key, keyboard, section, ini);
		initKeyPopupBG(key, keyboard, section, ini);
		
		if (key.icon == null) {
			initKeyPopupFG(key, keyboard, section, ini);
			initKeyFGStyle(key, keyboard, section, ini);
		}
		
		return key;
	}
	
	//////////////////////////////////////////////////////////////
	/////////////////// FOREGROUND ///////////////////////////////
	private static ForegroundBuffer mFGBuffer;
	public Foreground getFG(String section) {
		return mFGBuffer.getFG(section);
	}
	
	/**
	 * Caches Foreground objects by section name, each derived from a single base foreground.
	 */
	private static class ForegroundBuffer {
		private static final String POPUP_NAME_SEPARATOR = " ";
		
		private HashMap<String, Foreground> mFGMap;
		private Foreground mBaseFG;
		
		public ForegroundBuffer() {
			mFGMap = new HashMap<String, Foreground>();
			mBaseFG = createBaseForeground();
		}
		
		public void clear() {
			mFGMap.clear();
			mFGMap = null;
			mBaseFG = null;
		}
		
		/**
		 * Each section is resolved once. The base is cloned, overlaid with the section's values
		 * from the template INI, and stored for later calls.
		 */
		public Foreground getFG(String section) {
			Foreground fg = mFGMap.get(section);
			if (fg == null) {
				Foreground base = mBaseFG;
				fg = (Foreground) base.clone();
				fg.section = section;
				fg = initForeground(fg, base, section, mTemplateINI);
				mFGMap.put(section, fg);
			}
			return fg;
		}
		
		/** Create base foreground info class  */
		private final Foreground createBaseForeground() {
			// Defaults are fractions of FRACTION_BASE: width is a tenth and height a fifth, with
			// the main label centred; the minor label starts hidden at the origin.
			Foreground fg = new Foreground();
			fg.width = (int) (0.1 * Environment.FRACTION_BASE);
			fg.height = (int) (0.2 * Environment.FRACTION_BASE);
			fg.labelX = (int) (fg.width * 0.5);
			fg.labelY = (int) (fg.height * 0.5);
			fg.labelVisible = true;
			fg.labelStyle = TextStyleBuffer.getBaseTextStyle();
			
			fg.label1X = 0;
			fg.label1Y = 0;
			fg.label1Visible = false;
			fg.label1Style = TextStyleBuffer.getBaseTextStyle();
			fg.mode = 0;
			
			return fg;
		}
		
		/** Init foreground info  */
		private final Foreground initForeground(Foreground fg, 
				Foreground base, String section, INIFile ini) {
			
			// Width and height are read against FRACTION_BASE, but label positions are read
			// against the new width and height, so these two must be set first.
			fg.width = ThemeUtils.getFraction(ini, section, "W", 
					Environment.FRACTION_BASE, base.width);
			fg.height = ThemeUtils.getFraction(ini, section, "H", 
					Environment.FRACTION_BASE, base.height);
			
			fg.labelX = ThemeUtils.getFraction(ini, section, "LABEL_X", fg.width, base.labelX);
			fg.labelY = ThemeUtils.getFraction(ini, section, "LABEL_Y", fg.height, base.labelY);
			fg.labelVisible = ThemeUtils.getBoolean(ini, section, "LABEL_VISIBLE", base.labelVisible);
			// Text styles come through the shared text-style cache; a missing LABEL_STYLE keeps
			// the base style object.
			fg.labelStyle = KeyPool.getTextStyle(ini, section, "LABEL_STYLE", base.labelStyle);
			
			fg.label1X = ThemeUtils.getFraction(ini, section, "MINOR_LABEL_X", fg.width, base.label1X);
			fg.label1Y = ThemeUtils.getFraction(ini, section, "MINOR_LABEL_Y", fg.height, base.label1Y);
			fg.label1Visible = ThemeUtils.getBoolean(ini, section, "MINOR_LABEL_VISIBLE", base.label1Visible);
			fg.label1Style = KeyPool.getTextStyle(ini, section, "MINOR_LABEL_STYLE", base.label1Style);
			
			fg.mode = ThemeUtils.getInteger(ini, section, "MODE", base.mode);
			
			return fg;
		}
	}
	
	/**
	 * Clone is shallow, so labelStyle and label1Style stay shared with the TextStyle objects in
	 * the buffer.
	 */
	public static class Foreground implements Cloneable {
		public int width;
		public int height;
		public int labelX;
		public int labelY;
		public boolean labelVisible;
		public TextStyle labelStyle;
		public int label1X;
		public int label1Y;
		public boolean label1Visible;
		public TextStyle label1Style;
		public String section;
		public int mode;
		
		@Override
		public Object clone() {
			Foreground foreground = null;
			try {
				foreground = (Foreground) super.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			return foreground;
		}
	}
	
	//////////////////////////////////////////////////////////////
	/////////////////// TEXT STYLE////////////////////////////////
	private static TextStyleBuffer mTSBuffer;
	/**
	 * A named style is resolved and cached through mTSBuffer; when the INI key is absent,
	 * baseTextStyle itself is returned, not a copy.
	 */
	public static TextStyle getTextStyle(INIFile ini, String section, String key, TextStyle baseTextStyle) {
		String styleName = ThemeUtils.getText(ini, section, key, null);
		
		TextStyle style;
		if (styleName != null) {
			style = mTSBuffer.getTextStyle(styleName);
		}
		else {
			style = baseTextStyle;
		}
		
		return style;
	}
	
	/**
	 * Resolves a single key named under the given INI key. An empty or missing name gives baseKey,
	 * and a name with no template section gives null from the buffer.
	 */
	private static Key getKey(INIFile ini, String section, String key, Key baseKey) {
		String keyName = ThemeUtils.getText(ini, section, key, null);
		
		Key ret;
		if (TextUtils.isEmpty(keyName)) {
			ret = baseKey;
		}
		else {
			ret = mKeyBuffer.getKey(keyName);
		}
		
		return ret;
	}
	
	/**
	 * Reads comma-separated key names, with one slot per token. A token that is empty gets
	 * baseKey, and a name with no template section leaves null in its slot. A missing INI key
	 * returns null.
	 */
	private static Key[] getKeys(INIFile ini, String section, String key, Key baseKey) {
		String keysName = ThemeUtils.getText(ini, section, key, null);
		Key[] keys = null;
		
		if (keysName != null) {
			StringTokenizer stringtokenizer = new StringTokenizer(keysName, ',');
			keys = new Key[stringtokenizer.countTokens()];
			
			int i = 0;
			while (stringtokenizer.hasMoreTokens())  {
				String keyString = stringtokenizer.nextToken();
				keys[i++] = TextUtils.isEmpty(keyString) ? baseKey : mKeyBuffer.getKey(keyString);
			}
		}
		
		return keys;
	}
	
	/** Returns a new key for the section, based on the buffer's base key */
	private static Key getKey(INIFile ini, String section) {
		// Clones from the section's template and falls back to the buffer's root key when the
		// template section is missing.
		return getKey(ini, section, mKeyBuffer.mBaseKey, true);
	}
	
	/** Returns the key for the section; with recur a configured copy is returned instead of the shared key */
	private static Key getKey(INIFile ini, String section, Key baseKey, boolean recur) {
		// S_KEY names the template section; without it, the section acts as its own template.
		String keySection = ThemeUtils.getText(ini, section, "S_KEY", section);
		boolean hasSection = ini.containSection(section);
		
		Key ret = null;
		// Templates come only from the template INI through mKeyBuffer, while the section's
		// overrides are read from the ini passed in.
		Key base = mKeyBuffer.getKey(keySection);
		
		// Without recur, the cached template itself is returned, so any change to it reaches every
		// later clone.
		if (!recur) {
			ret = base != null ? base : baseKey;
		}
		else {
			if (base == null) {
				base = baseKey;
			}
			
			// Cloned so that geometry and overrides leave the cached template alone. When the ini
			// lacks the section, the clone is returned unchanged.
			ret = (Key)base.clone();
			if (hasSection) {
				initKey(ret, base, section, ini, recur);
			}
		}
		
		return ret;
	}
	
	/** key geometry */
	private static Key initKeyGeometry(Key key, Keyboard.Col parent, int x, int y,
			String section, INIFile ini) {
		// Width and height are read against the keyboard's display width and height, with the
		// column's defaults as fallback; V_GAP is read against the height.
		Keyboard keyboard = parent.getParent();
		final int keyboardWidth = keyboard.getDisplayWidth();
		final int keyboardHeight = keyboard.getHeight();
		key.keyboard = keyboard;
		key.x = x;
		key.y = y;
		key.width = ThemeUtils.getFraction(ini, section, "W", keyboardWidth, 
				parent.defaultWidth);
		key.height = ThemeUtils.getFraction(ini, section, "H", keyboardHeight, 
				parent.defaultHeight);
		key.gap = ThemeUtils.getFraction(ini, section, "V_GAP", keyboardHeight, 
				parent.defaultVerticalGap);
		
		return key;
	}
	
	private static Key initKeyGeometry(Key key, Keyboard.Row parent, int x, int y,
			String section, INIFile ini) {
		Keyboard keyboard = parent.getParent();
		final int keyboardWidth = keyboard.getDisplayWidth();
		final int keyboardHeight = keyboard.getHeight();
		key.keyboard = keyboard;
		key.x = x;
		key.y = y;
		key.width = ThemeUtils.getFraction(ini, section, "W", keyboardWidth, 
				parent.defaultWidth);
		key.height = ThemeUtils.getFraction(ini, section, "H", keyboardHeight, 
				parent.defaultHeight);
		key.gap = ThemeUtils.getFraction(ini, section, "H_GAP", keyboardWidth, 
				parent.defaultHorizontalGap);
		
		return key;
	}
	
	private static void checkGeometry(Key key) {
	}
	
	/** key geometry */
	private static Key initKeyGeometry(Key key, Keyboard keyboard,
			String section, INIFile ini) {
		key.keyboard = keyboard;
		final int keyboardWidth = keyboard.getDisplayWidth();
		final int keyboardHeight = keyboard.getHeight();
		// Absolute placement: X, Y, W and H each default to 0, and the gap is always 0.
		key.x = ThemeUtils.getFraction(ini, section, "X", keyboardWidth, 0);
		key.y = ThemeUtils.getFraction(ini, section, "Y", keyboardHeight, 0);
		key.width = ThemeUtils.getFraction(ini, section, "W", keyboardWidth, 0);
		key.height = ThemeUtils.getFraction(ini, section, "H", keyboardHeight, 0);
		key.gap = 0;
		
		return key;
	}
	
	/** Key background, taken from the keyboard when the section sets none */
	private Key initKeyBackground(Key key, Keyboard keyboard,
			String section, INIFile ini) {
		// A section that names BG_IMAGES keeps the background set in initKeyAppearance; otherwise
		// the keyboard's key background, when present, replaces it.
		String scheme = ThemeUtils.getText(
				ini, section, "BG_IMAGES", null);
		if (scheme == null && keyboard.getKeyBackground() != null) {
			key.background = keyboard.getKeyBackground();
		}
		
		return key;
	}
	
	/** Popup background for key */
	private static Key initKeyPopupBG(Key key, Keyboard keyboard,
			String section, INIFile ini) {
		
		// Same pattern as the background: the keyboard's base popup replaces the key's popup
		// background only when the section sets no POPUP_BG_STYLE.
		String scheme = ThemeUtils.getText(
				ini, section, "POPUP_BG_STYLE", null);
		if (scheme == null && keyboard.getKeyboardBasePopup() != null) {
			key.popupBGInfo = keyboard.getKeyboardBasePopup();
		}
		
		return key;
		
	}
	
	/** Popup foreground for key */
	private static Key initKeyPopupFG(Key key, Keyboard keyboard,
			String section, INIFile ini) {
		
		// Applied only to icon-less keys by the getKey methods, and only when the section names no
		// POPUP_FG_STYLE.
		String scheme = ThemeUtils.getText(
				ini, section, "POPUP_FG_STYLE", null);
		if (scheme == null && keyboard.getPopupFGInfo() != null) {
			key.popupFGInfo = keyboard.getPopupFGInfo();
		}
		return key;
	}
	
	/** Foreground for key */
	private static Key initKeyFGStyle(Key key, Keyboard keyboard,
			String section, INIFile ini) {
		
		// The keyboard foreground overrides the value from initKeyAppearance unless the section
		// names its own FG_STYLE.
		String scheme = ThemeUtils.getText(
				ini, section, "FG_STYLE", null);
		if (scheme == null && keyboard.getKeyFGStyle() != null) {
			key.keyForeStyle = keyboard.getKeyFGStyle();
		}
		return key;
	}
	
	/**
	 * The type is read first because appearance is set up the same way for every type, while
	 * behaviour depends on the type. KEYTYPE_STATABLE falls to the default branch and is set up as
	 * a normal key. A NullPointerException is printed and the partly set key is still returned.
	 */
	private static Key initKey(Key key, Key base, String section, INIFile ini, boolean recur) {
		try {
			key.section = section;
			key.keyType = ThemeUtils.getInteger(ini, section, "TYPE", base.keyType);
			
			initKeyAppearance(key, base, section, ini);
			
			switch(key.keyType) {
			case Key.KEYTYPE_COMPOSITE:
				if (recur) {
					initCompositeKey(key, base, section, ini);
				}
				break;
			case Key.KEYTYPE_NORMAL:
			default:
				initNormalKey(key, base, section, ini);
				break;
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		
		return key;
	}
	
	private static Key initNormalKey(Key key, Key base, String section, INIFile ini) {
		// A normal key long-presses to itself. When a target keyboard is set, or text is already
		// present from the appearance step or the base, TEXT, CODE and CODES are not read.
		key.longPressKey = key;
		key.modifier = ThemeUtils.getBoolean(ini, section, "MODIFIER", base.modifier);
		key.sticky = ThemeUtils.getBoolean(ini, section, "STICKY", base.sticky);
		key.repeatable = ThemeUtils.getBoolean(ini, section, "REPEATABLE", base.repeatable);
		key.targetKeyboard = ThemeUtils.getText(ini, section, "KEYBOARD", base.targetKeyboard);
		if (key.targetKeyboard == null && key.text == null) {
			key.text = ThemeUtils.getText(ini, section, "TEXT", base.text);
			if (key.text == null) {
				key.code = ThemeUtils.getInteger(ini, section, "CODE", base.code);
				key.codes = getCodes(ini, section, "CODES", base.codes);
			}
		}
		
		checkCode(key);
		return key;
	}
	
	/**
	 * L_KEY, S_KEYS and L_KEYS fall back to this key. keyState is forced to STATE_NONE first, so
	 * setKeyState sees a change and applies the STATE_NO_COMPOSING sub-keys, even when the clone
	 * already carried state 0.
	 */
	private static Key initCompositeKey(Key key, Key base, String section, INIFile ini) {
		if (key.keyType == Key.KEYTYPE_COMPOSITE) {
			key.longPressKey = KeyPool.getKey(ini, section, "L_KEY", key);
			key.shortPressStyle = ThemeUtils.getInteger(ini, section, "S_FLAG", base.shortPressStyle);
			key.longPressStyle = ThemeUtils.getInteger(ini, section, "L_FLAG", base.longPressStyle);
			key.shortPressKeys = KeyPool.getKeys(ini, section, "S_KEYS", key);
			key.longPressKeys = KeyPool.getKeys(ini, section, "L_KEYS", key);
			if (key.isCombined()) {
				key.keyState = Key.STATE_NONE;
				key.setKeyState(Key.STATE_NO_COMPOSING);
			}
		}
		
		return key;
	}
	
	private static Key initKeyAppearance(Key key, Key base, String section, INIFile ini) {
		// An ICONS array wins over ICON, and its first entry becomes icon. Labels and foreground
		// styles are read only for keys without an icon.
		key.icons = ThemeUtils.getImages(ini, section, "ICONS", base.icons);
		key.iconPreviews = ThemeUtils.getImages(ini, section, "POPUP_ICONS", base.iconPreviews);
		key.icon = key.icons != null ? key.icons[0] : ThemeUtils.getImage(ini, section, "ICON", base.icon);
		key.iconPreview = key.iconPreviews != null ? key.iconPreviews[0] : ThemeUtils.getImage(ini, section, "POPUP_ICON", base.iconPreview);
		
		if (key.icon == null) {
			String fgName = ThemeUtils.getText(ini, section, "FG_STYLE", null);
			if (fgName == null) {
				key.keyForeStyle = base.keyForeStyle;
			}
			else {
				key.keyForeStyle = mFGBuffer.getFG(fgName);
			}

			fgName = ThemeUtils.getText(ini, section, "POPUP_FG_STYLE", null);
			if (fgName != null) {
				key.popupFGInfo = mFGBuffer.getFG(fgName);
			} 
			else {
				key.popupFGInfo = base.popupFGInfo;
			}

			// When LABEL is absent, TEXT is read and used as the label as well.
			key.label = ThemeUtils.getText(ini, section, "LABEL", base.label);
			if (key.label == null) {
				key.text = ThemeUtils.getText(ini, section, "TEXT", base.text);
				if (key.text != null) {
					key.label = key.text;
				}
			}
			
			// keyForeStyle must be non-null here; it comes from FG_STYLE or the base key.
			if (key.keyForeStyle.label1Visible) {
				key.label1 = ThemeUtils.getText(ini, section, "MINOR_LABEL", base.label1);
			}
		}

		// Background drawables are read from the section, with the base key's background as
		// fallback.
		key.background = ThemeUtils.getStatedImages(ini, section, base.background);
		
		String popupBGName = ThemeUtils.getText(ini, section, "POPUP_BG_STYLE", null);
		if (popupBGName == null) {
			key.popupBGInfo = base.popupBGInfo;
		} 
		else {
			key.popupBGInfo = mPopupManager.getPopupBG(popupBGName);
		}
		
		return key;
	}
	
	/**
	 * The code is resolved in order: explicit CODE, then the first entry of CODES, then the first
	 * character of the label. For example, the label "ab" with no code gives 97. Afterwards codes
	 * always holds at least that one code.
	 */
	private static void checkCode(Key key) {
		if(key.code == 0) {
			if (key.codes != null && key.codes.length > 0) {
				key.code = key.codes[0];
			} 
			else if (key.label != null && !TextUtils.isEmpty(key.label)) {
				key.code = key.label.charAt(0);
			}
		}
		
		if (key.codes == null) {
			key.codes = new int[]{key.code};
		}
		
		// Multitap needs more than one code and the theme manager's current protocol equal to
		// THEME_PROTOCOL.
		key.multitap = (key.codes.length > 1 && mThemeManager.getCurrentProtocol() == UserThemeManager.THEME_PROTOCOL);
		// A visible minor label with no text of its own shows the code as a character: code 97
		// gives "a".
		if (key.keyForeStyle.label1Visible) {
			if (TextUtils.isEmpty(key.label1)) {
				key.label1 = String.valueOf((char) key.code);
			}
		}
	}
	
	/**
	 * Falls back to base when the INI key is missing, empty, or has any token that does not parse.
	 */
	private static int[] getCodes(INIFile ini, String section, String key, int[] base) {
		int codes[] = null;
		String scheme = ThemeUtils.getText(ini, section, key, null);
		codes = parseCSV(scheme);
		if (codes != null) {
			return codes;
		}
		
		return base;
	}
	
	/**
	 * Integer.decode accepts decimal, 0x hex and leading-zero octal, so "0x41,66" yields [65, 66].
	 * One bad token discards the whole array and returns null.
	 */
	private static int[] parseCSV(String value) {
		int ret[] = null;
		if (!TextUtils.isEmpty(value)) {
			StringTokenizer st = new StringTokenizer(value, ',');
			ret = new int[st.countTokens()];
            int index = 0;
            while (st.hasMoreTokens()) {
                    String num = st.nextToken();
                    try {
                    	ret[index++] = Integer.decode(num).intValue();
                    } catch (NumberFormatException nfe) {
                    	ret = null;
                    	break;
                    }
            }
		}
		
		return ret;
	}
	
	//////////////////////////////////////////////////////////////
	/////////////////// POPUP STYLE //////////////////////////////
	private static PopupManager mPopupManager;
	
	/** Holding object for text style */
	public static class TextStyle implements Cloneable {
		public String section;
		public int size;
		public int color;
		public Typeface typeface;
		public Paint.Align align;
		
		/**
		 * Shallow copy, used to derive each named style from the base style.
		 */
		@Override
		public Object clone() {
			TextStyle style = null;
			try {
				style = (TextStyle) super.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			
			return style;
		}
	}
	
	/**
	 * mBaseTS is static so ForegroundBuffer can reach it through getBaseTextStyle. It is set only
	 * when this buffer is constructed, so the buffer must exist before any base foreground is
	 * built.
	 */
	private static class TextStyleBuffer {
		private static TextStyle mBaseTS;
		private HashMap<String, TextStyle> mTSMap;
		//////////  Methods ////////////
		public TextStyleBuffer() {
			mTSMap = new HashMap<String, TextStyle>();
			mBaseTS = createBaseTextStyle();
		}
		
		public void clear() {
			mTSMap.clear();
			mTSMap = null;
			mBaseTS = null;
		}
		
		public static TextStyle  getBaseTextStyle() {
			return mBaseTS;
		}
		
		private static TextStyle createBaseTextStyle() {
			TextStyle ts = new TextStyle();
			ts.section = null;
			// For a base of 1000 this gives a size of 68.
			ts.size = (int)(0.06875 * Environment.FRACTION_BASE);
			ts.color = Color.WHITE;
			ts.typeface = Typeface.DEFAULT;
			ts.align = Paint.Align.CENTER;
			return ts;
		}
		
		/**
		 * Each named style is built once from a clone of the base and cached by section name.
		 */
		private final TextStyle getTextStyle(String section) {
			TextStyle ts = mTSMap.get(section);
			if (ts == null) {
				TextStyle base = mBaseTS;
				ts = (TextStyle) base.clone();
				ts.section = section;
				ts = initTextStyle(ts, base, section, mTemplateINI);
				mTSMap.put(section, ts);
			}
			
			return ts;
		}
		
		private final TextStyle initTextStyle(TextStyle ts, TextStyle base, String section,
				INIFile ini) {
			// Size is read against FRACTION_BASE, and colour, alignment and typeface each fall
			// back to the base style's value.
			ts.size = ThemeUtils.getFraction(ini, section, "TEXT_SIZE", Environment.FRACTION_BASE, base.size);
			ts.color = ThemeUtils.getColor(ini, section, "TEXT_COLOR", base.color);
			ts.align = ThemeUtils.getAlign(ini, section, "ALIGN", base.align);
			ts.typeface = ThemeUtils.getTypeface(ini, section, "TYPEFACE", base.typeface);	
			return ts;
		}
	}
	
}
