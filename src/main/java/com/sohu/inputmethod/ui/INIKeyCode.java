/*
 * Holds the string constants that name sections and keys in theme INI files, and each group is
 * marked by a comment. The theme classes pass these strings to ThemeUtils and KeyPool together
 * with the INIFile. Several constants share one string: ICON and KEY_ICON are both "ICON",
 * KEY_LABEL and KEYBOARD_LABEL are both "LABEL", CODE and HK_CODE are both "CODE", and THEME_NAME
 * and HK_INFO_NAME are both "NAME". Such keys can only be told apart by the section they are read
 * from.
 */
package com.sohu.inputmethod.ui;

// Macro keywords used in ini configure file
public class INIKeyCode {
	// Section names
	public final static String THEME_INFO_SECTION = "ThemeInfo";
	public final static String THEME_INFO_ADVANCE = "Advance";
	public final static String KEYBOARD_SECTION = "Keyboard";
	public final static String DEFAULT_KEY_SECTION = "Key";
	public final static String KEY_PREVIEWS = "POPUP_ICONS";
	public final static String KEY_PREVIEW_ICON = "POPUP_ICON";
	public final static String KEY_PREVIEW_FG = "POPUP_FG_STYLE";
	public final static String SECTION_CODE_VIEW = "CodeView";
	/**
	 * ComposingTheme reads every one of its keys from this section.
	 */
	public final static String COMPOSING_VIEW = "ComposingView";
	public final static String SECTION_CANDIDATE_GRID_VIEW = "CandidateGridView";
	public final static String SECTION_CANDIDATE_CODE_VIEW = "CandidateCodeView";
	public final static String SECTION_CANDIDATE_WORD_VIEW = "CandidateWordView";
	public final static String SECTION_CANDIDATE_TAB_VIEW = "CandidateTabView";
	
	public final static String HK_SECTION_INFO = "Info";

	// Keyword used in [ThemeInfo]
	public final static String THEME_AUTHOR = "AUTHOR";
	public final static String THEME_NAME = "NAME";
	public final static String THEME_VERSION = "VERSION";
	public final static String THEME_PROTOCOL = "PROTOCOL";
	public final static String THEME_PREVIEW = "PREVIEW";
	public final static String THEME_GESTURE = "GESTURE";
	
	public final static String THEME_RAW_EDIT = "EDIT";
	/**
	 * These keys are the literal strings "12" and "AB", not numbers.
	 */
	public final static String THEME_RAW_NUM = "12";
	public final static String THEME_RAW_EN = "AB";
	
	public final static String THEME_CJ = "CJ";
	public final static String THEME_ZY = "ZY";
	public final static String THEME_PY = "PY";
	public final static String THEME_BH = "BH";
	public final static String THEME_WB = "WB";
	public final static String THEME_HW = "HW";
	public final static String THEME_EN = "EN";
	
	// Keyword used in [Keyboard]
	public final static String KEYBOARD = "KEYBOARD";
	/**
	 * KEYBOARD_LABEL shares the string "LABEL" with KEY_LABEL further down, so the section being
	 * read decides which one applies.
	 */
	public final static String KEYBOARD_IME = "IME";
	public final static String KEYBOARD_LABEL = "LABEL";
	public final static String KEYBOARD_GESTURE_PANEL = "GESTURE_PANEL";
	public final static String KEYBOARD_VERTICAL_CORRECTION = "VERTICAL_CORRECTION";
	public final static String KEYBOARD_TOUCH_FOLLOW = "TOUCH_FOLLOW";
	public final static String KEYBOARD_TOUCH_MODE = "TOUCH_MODE";
	public final static String KEYBOARD_SYMBOLS_TYPE = "SYMBOLS_TYPE";
	
	public final static String KEYBOARD_SHADOW_RADIUS = "SHADOW_RADIUS";
	public final static String KEYBOARD_SHADOW_COLOR = "SHADOW_COLOR";
	
	public final static String SWITCH_KEYBOARD = "SWITCH_KEYBOARD";

	// Keyword used in [Key]
	public final static String CODE = "CODE";
	public final static String CODES = "CODES";
	/**
	 * ICONS is also read by ButtonImage, from the lock button's section, to get its icon as a
	 * stated image.
	 */
	public final static String ICONS = "ICONS";
	public final static String POSITIONS = "POSITIONS";
	public final static String KEY_LABEL = "LABEL";
	public final static String KEY_MINOR_LABEL = "MINOR_LABEL";
	public final static String LABEL_X = "LABEL_X";
	public final static String LABEL_Y = "LABEL_Y";
	public final static String LABEL_MINOR_X = "MINOR_LABEL_X";
	public final static String LABEL_MINOR_Y = "MINOR_LABEL_Y";
	
	/**
	 * ButtonImage reads each button's foreground under ICON from that button's own section.
	 */
	public final static String ICON = "ICON";
	public final static String KEY_ICON = "ICON";
	public final static String KEY_TEXT = "TEXT";
	public final static String WIDTH = "W";
	/**
	 * Besides key sizes, CandidatesTheme reads HEIGHT ("H") as a fraction of
	 * Environment.FRACTION_BASE.
	 */
	public final static String HEIGHT = "H";
	public final static String X_POSITION = "X";
	public final static String Y_POSITION = "Y";
	public final static String REPEATABLE = "REPEATABLE";
	public final static String MODIFIER = "MODIFIER";
	public final static String STICKY = "STICKY";
	public final static String KEY_TYPE = "TYPE";

	// Button section names
	public final static String BUTTON_UP = "Button_Up";
	public final static String BUTTON_DOWN = "Button_Down";
	/**
	 * The prev and next constants map to the "Button_Left" and "Button_Right" sections, so the INI
	 * file uses left/right while the code uses prev/next.
	 */
	public final static String BUTTON_PREV = "Button_Left";
	public final static String BUTTON_NEXT = "Button_Right";
	public final static String BUTTON_BACK = "Button_Back";
	public final static String BUTTON_LOCK = "Button_Lock";
	public final static String BUTTON_CLOSE = "Button_Close";
	public final static String BUTTON_MORE = "Button_More";
	
	// Keyword used in both
	public final static String BG_COLOR = "BG_COLOR";
	public final static String FG_COLOR = "FG_COLOR";
	public final static String BG_IMAGE = "BG_IMAGE";
	public final static String BG_IMAGES = "BG_IMAGES";
	// ImageStates
	public final static String NORMAL = "NORMAL";
	public final static String FOCUSED = "FOCUSED";
	public final static String PRESSED = "PRESSED";
	public final static String SELECTED = "SELECTED";
	public final static String DISABLED = "DISABLED";
	// Extra ImageStates
	public final static String NORMAL_ON = "NORMAL_ON";
	public final static String NORMAL_OFF = "NORMAL_OFF";
	public final static String PRESSED_ON = "PRESSED_ON";
	public final static String PRESSED_OFF = "PRESSED_OFF";

	public final static String FORE_STYLE = "FG_STYLE";
	public final static String FOREGROUND_STYLE_DEFAULT = "FGStyle";

	// text properties
	public final static String TEXT_STYLE = "TEXT_STYLE";
	public final static String POPUP_TEXT_STYLE = "POPUP_TEXT_STYLE";
	public final static String TEXT_SIZE = "TEXT_SIZE";
	public final static String TEXT_COLOR = "TEXT_COLOR";
	public final static String TEXT_ALIGN = "ALIGN";
	public final static String TYPEFACE = "TYPEFACE";
	public final static String LABEL_STYLE = "LABEL_STYLE";
	public final static String LABEL_MINOR_STYLE = "MINOR_LABEL_STYLE";
	public final static String LABEL_VISIBLE = "LABEL_VISIBLE";
	public final static String LABEL_MINOR_VISIBLE = "MINOR_LABEL_VISIBLE";
	// composing text properties
	public final static String COMMITTED_TEXT_STYLE = "COMMITTED_TEXT_STYLE";

	// View size properties
	public final static String HORIZONTAL_SPACING = "HORIZONTAL_SPACING";
	public final static String VERTICAL_SPACING = "VERTICAL_SPACING";

	public final static String H_GAP = "H_GAP";
	public final static String V_GAP = "V_GAP";
	/**
	 * The constant PADDING holds "PADDINGS", while POPUP_PADDING below holds "PADDING", so the
	 * constant names and key strings do not line up.
	 */
	public final static String PADDING = "PADDINGS";
	public final static String ROWS = "ROWS";
	public final static String COLS = "COLS";
	public final static String ROW_KEYS = "KEYS";
	public final static String ROW_H_OFFSET = "H_OFFSET";
	public final static String ROW_V_OFFSET = "V_OFFSET";
	public final static String TARGET_RECEIVE_ANY = "ANY";
	
	// Keyword used in hardware key and key combination
	public final static String L_KEY_QUOTE = "L_KEY";
	/**
	 * Each L_ key has an S_ counterpart with the same suffix.
	 */
	public final static String S_KEY_QUOTE = "S_KEY";
	public final static String L_COMPOSITE_TYPE = "L_FLAG";
	public final static String S_COMPOSITE_TYPE = "S_FLAG";
	public final static String L_COMPOSITE_KEYS = "L_KEYS";
	public final static String S_COMPOSITE_KEYS = "S_KEYS";
	// Keyword used in hardware key info
	public final static String LABEL_MODE = "MODE";
	public final static String HK_INFO_NAME = "NAME";
	public final static String HK_SHIFT_META_ON = "SHIFT_ON";
	public final static String HK_SYM_ON = "SYM_ON";
	public final static String HK_ALT_ON = "ALT_ON";
	public final static String HK_SHIFT_PRESSED = "SHIFT_PRESSED";
	public final static String HK_SYM_PRESSED = "SYM_PRESSED";
	public final static String HK_ALT_PRESSED = "ALT_PRESSED";
	/**
	 * HK_CODE is the same string as the CODE key used in key sections.
	 */
	public final static String HK_CODE = "CODE";
	public final static String HK_TARGET = "TARGET";
	
	// Keyword used in UI popup config, e.g. template.ini
	public final static String POPUP_BG_STYLE = "PopupBG";
	/**
	 * POPUP holds the string "POPUP_BG_STYLE", whereas POPUP_BG_STYLE holds "PopupBG".
	 * CandidatesTheme reads POPUP from its own section to get a popup section name, which it then
	 * resolves through PopupManager against template.ini.
	 */
	public final static String POPUP = "POPUP_BG_STYLE";
	public final static String POPUP_OFFSET = "OFFSET";
	/**
	 * The width and height constants hold the strings "MIN_WIDTH" and "MIN_HEIGHT".
	 */
	public final static String POPUP_WIDTH = "MIN_WIDTH";
	public final static String POPUP_HEIGHT = "MIN_HEIGHT";
	public final static String POPUP_BG_IMAGE = "BG_IMAGE";
	public final static String POPUP_PADDING = "PADDING";
	public final static String POPUP_ALPHA = "ALPHA";
	public final static String POPUP_DELAY_BEFORE_SHOW = "DELAY_BEFORE_SHOW";
	public final static String POPUP_DELAY_BEFORE_HIDE = "DELAY_BEFORE_HIDE";
	
}
