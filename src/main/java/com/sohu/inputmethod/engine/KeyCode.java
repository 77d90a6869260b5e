/*
 * Defines the integer key codes shared by the input engine: negative values for special, IME and
 * editing keys, ASCII values for space, enter, digits and lowercase letters, and groups built as
 * offsets from base values for the phone keypad, compact QWERTY and function keys. Only the two
 * static helpers at the end hold logic; they test whether a code lies in the phone keypad range
 * and turn a phone keypad code into the matching ASCII digit code.
 */
package com.sohu.inputmethod.engine;

public class KeyCode {

    //Keyboard type
    public static final int KEYCODE_BASE_PHONE = 0xA000;
    /**
     * '0' is 48, so KEYCODE_0 to KEYCODE_9 below are the ASCII digit codes 48 to 57.
     */
    public static final int KEYCODE_BASE_NUM = (int)'0';
    /**
     * 0xA00A is 40970, one past KEYCODE_WXYZ, so the compact QWERTY codes lie outside the range
     * isPhoneCode accepts.
     */
    public static final int KEYCODE_BASE_COMPACT_QWERTY = 0xA00A;
    /**
     * 'a' is 97, so KEYCODE_A to KEYCODE_Z are the lowercase ASCII codes 97 to 122; uppercase
     * letters get no constant here.
     */
    public static final int KEYCODE_BASE_LATIN = (int)'a';
    /**
     * 0xF200 is 61952; the soft keys, search, menu and mail keys sit at offsets 1 to 5 from it.
     */
    public static final int KEYCODE_BASE_FUNCTION = 0xF200;

    /**
     * Special keys 
     */
    public static final int KEYCODE_SHIFT = -1;
    public static final int KEYCODE_KEYBOARD_CHANGE = -2;
    public static final int KEYCODE_SYSTEM_IME_CHANGE = -3;
    public static final int KEYCODE_SPACE = (int)' ';
    public static final int KEYCODE_BACKSPACE = -5;
    public static final int KEYCODE_ALT = -6;
    public static final int KEYCODE_CTRL = -7;
    public static final int KEYCODE_FN = -8;
    public static final int KEYCODE_ENTER = (int)'\n';
    public static final int KEYCODE_KEYBOARD_EDIT = -202;
    public static final int KEYCODE_JIANLOCK = -103;
    public static final int KEYCODE_CAPSLOCK = -101;
    public static final int KEYCODE_GESTURE = -50;
    public static final int KEYCODE_GESTURE_HELP = -51;

    // IME key codes
    public static final int KEYCODE_IME_CHANGE = -20;
    public static final int KEYCODE_IME_CHINESE_CHANGE = -21;
    public static final int KEYCODE_IME_ENGLISH_CHANGE = -22;
    public static final int KEYCODE_IME_DIGITS = -23;
    public static final int KEYCODE_IME_PREDICTION = -24;
    public static final int KEYCODE_SYMBOLTABLE = -25;
    public static final int KEYCODE_MORE_CAND  = -26;
    public static final int KEYCODE_IME_CLOSE  = -27;
    public static final int KEYCODE_IME_LANGUAGE_CHANGE = -28;
    public static final int KEYCODE_IME_RAW    = -30;
    public static final int KEYCODE_IME_ENGLISH= -31;
    public static final int KEYCODE_IME_PINYIN = -32;
    public static final int KEYCODE_IME_BIHUA = -33;

    public static final int KEYCODE_COMMITDIGITS = -104;

    // Candidate picking
    public static final int KEYCODE_PICK_CAND = -40;

    // Text Edit keys
    public static final int KEYCODE_COPY    = -30;
    public static final int KEYCODE_CUT     = -32;
    public static final int KEYCODE_PASTE   = -31;
    public static final int KEYCODE_APOSTROPHE = -29;
    public static final int KEYCODE_COPYALL = -33;
    public static final int KEYCODE_CLEAR   = -34;
    public static final int KEYCODE_CUTALL  = -35;
    public static final int KEYCODE_RETURN  = -36;
    public static final int KEYCODE_TEXTSELECT = -37;
    public static final int KEYCODE_TAB = -38;
    public static final int KEYCODE_EDIT_END = -30;
    public static final int KEYCODE_EDIT_BASE = -38;

    // Text select cursor move.
    public static final int KEYCODE_LEFT    = 0xf170;
    public static final int KEYCODE_RIGHT   = 0xf171;
    public static final int KEYCODE_UP      = 0xf172;
    public static final int KEYCODE_DOWN    = 0xf173;

    // Lenovo defined text-edit keys.
    public static final int KEYCODE_LENOVO_CUT = -42;
    public static final int KEYCODE_LENOVO_COPY = -41;

    // Lenovo, for capiltal trigger, right shift key:160, left shift key:159
    public static final int KEYCODE_LENOVO_CAP_LEFT = 159;
    public static final int KEYCODE_LENOVO_CAP_RIGHT = 160;

    // Phone keyboard keycode
    public static final int KEYCODE_PHONE_0 = 40960;
    public static final int KEYCODE_WXYZ = 40969;
    public static final int KEYCODE_PHONE_MAX = KEYCODE_WXYZ;
    public static final int KEYCODE_PQRS = 40967;
    public static final int KEYCODE_TUV = 40968;

    public static final int KEYCODE_PUNCT = KEYCODE_PHONE_0 + 1; //40961;
    public static final int KEYCODE_DEF = KEYCODE_PHONE_0 + 3; //40963;
    public static final int KEYCODE_GHI = KEYCODE_PHONE_0 + 4; //40964;
    public static final int KEYCODE_JKL = KEYCODE_PHONE_0 + 5; //40965;
    public static final int KEYCODE_MNO = KEYCODE_PHONE_0 + 6; //40966;

    // Compact QWERTY keys
    public static final int KEYCODE_QW  = KEYCODE_BASE_COMPACT_QWERTY + 0;
    public static final int KEYCODE_ER  = KEYCODE_BASE_COMPACT_QWERTY + 1;
    public static final int KEYCODE_TY  = KEYCODE_BASE_COMPACT_QWERTY + 2;
    public static final int KEYCODE_JUMP = -207;

    // Translate to ABC keyboard keycode
    public static final int KEYCODE_ABC = KEYCODE_BASE_PHONE + 2;

    // Number keys
    public static final int KEYCODE_0 = KEYCODE_BASE_NUM + 0;
    public static final int KEYCODE_1 = KEYCODE_BASE_NUM + 1;
    public static final int KEYCODE_2 = KEYCODE_BASE_NUM + 2;
    public static final int KEYCODE_3 = KEYCODE_BASE_NUM + 3;
    public static final int KEYCODE_4 = KEYCODE_BASE_NUM + 4;
    public static final int KEYCODE_5 = KEYCODE_BASE_NUM + 5;
    public static final int KEYCODE_6 = KEYCODE_BASE_NUM + 6;
    public static final int KEYCODE_7 = KEYCODE_BASE_NUM + 7;
    public static final int KEYCODE_8 = KEYCODE_BASE_NUM + 8;
    public static final int KEYCODE_9 = KEYCODE_BASE_NUM + 9;

    // HW keyboard
    public static final int KEYCODE_HW = -201;

    // Lowercase keys, starting with 97 for ascii 'a'
    public static final int KEYCODE_A = KEYCODE_BASE_LATIN + 0;
    public static final int KEYCODE_B = KEYCODE_BASE_LATIN + 1;
    public static final int KEYCODE_C = KEYCODE_BASE_LATIN + 2;
    public static final int KEYCODE_D = KEYCODE_BASE_LATIN + 3;
    public static final int KEYCODE_E = KEYCODE_BASE_LATIN + 4;
    public static final int KEYCODE_F = KEYCODE_BASE_LATIN + 5;
    public static final int KEYCODE_G = KEYCODE_BASE_LATIN + 6;
    public static final int KEYCODE_H = KEYCODE_BASE_LATIN + 7;
    public static final int KEYCODE_I = KEYCODE_BASE_LATIN + 8;
    public static final int KEYCODE_J = KEYCODE_BASE_LATIN + 9;
    public static final int KEYCODE_K = KEYCODE_BASE_LATIN + 10;
    public static final int KEYCODE_L = KEYCODE_BASE_LATIN + 11;
    public static final int KEYCODE_M = KEYCODE_BASE_LATIN + 12;
    public static final int KEYCODE_N = KEYCODE_BASE_LATIN + 13;
    public static final int KEYCODE_O = KEYCODE_BASE_LATIN + 14;
    public static final int KEYCODE_P = KEYCODE_BASE_LATIN + 15;
    public static final int KEYCODE_Q = KEYCODE_BASE_LATIN + 16;
    public static final int KEYCODE_R = KEYCODE_BASE_LATIN + 17;
    public static final int KEYCODE_S = KEYCODE_BASE_LATIN + 18;
    public static final int KEYCODE_T = KEYCODE_BASE_LATIN + 19;
    public static final int KEYCODE_U = KEYCODE_BASE_LATIN + 20;
    public static final int KEYCODE_V = KEYCODE_BASE_LATIN + 21;
    public static final int KEYCODE_W = KEYCODE_BASE_LATIN + 22;
    public static final int KEYCODE_X = KEYCODE_BASE_LATIN + 23;
    public static final int KEYCODE_Y = KEYCODE_BASE_LATIN + 24;
    public static final int KEYCODE_Z = KEYCODE_BASE_LATIN + 25;

    // Starts from 61952
    public static final int KEYCODE_OPTIONS = -100;
    /**
     * LSK is 61953 and RSK 61954; SEARCH (61955) is declared after MENU (61956) but has the lower
     * value.
     */
    public static final int KEYCODE_LSK = KEYCODE_BASE_FUNCTION + 1;
    public static final int KEYCODE_RSK = KEYCODE_BASE_FUNCTION + 2;
    public static final int KEYCODE_MENU = KEYCODE_BASE_FUNCTION + 4;
    public static final int KEYCODE_SEARCH = KEYCODE_BASE_FUNCTION + 3;
    public static final int KEYCODE_MAIL= KEYCODE_BASE_FUNCTION + 5;
    
    public static final int KEYCODE_REFRESH = -254;
    /**
     * A key code represents the choice made by user.
     */
    public static final int KEYCODE_PAGEDOWN = -222;
    public static final int KEYCODE_FIRSTPAGE = -221;
    public static final int KEYCODE_PAGEUP = -223;
    public static final int KEYCODE_SELECT = -255;

    /**
     * Gesture codes are a separate series from 1 to 16; some equal key code values, for example
     * GESTURE_CODE_PAGEUP and KEYCODE_ENTER are both 10, so a value's meaning depends on which
     * kind the caller is handling.
     */
    public static final int GESTURE_CODE_SPACE = 1;
    public static final int GESTURE_CODE_ENTER = 2;
    public static final int GESTURE_CODE_SPLITTER = 3;
    public static final int GESTURE_CODE_DELETE = 4;
    public static final int GESTURE_CODE_CLEAR = 5;
    public static final int GESTURE_CODE_EDIT = 6;
    public static final int GESTURE_CODE_PERIOD = 7;
    public static final int GESTURE_CODE_COMMA = 8;
    public static final int GESTURE_CODE_SYMBOL = 9;
    public static final int GESTURE_CODE_PAGEUP = 10;
    public static final int GESTURE_CODE_PAGEDOWN = 11;
    public static final int GESTURE_CODE_MORE = 12;
    public static final int GESTURE_CODE_RETURN = 13;
    public static final int GESTURE_CODE_SETTINGS = 14;
    public static final int GESTURE_CODE_SWITCH = 15;
    public static final int GESTURE_CODE_OPTION = 16;

   /**
    * Accepts 40960 to 40969 inclusive: KEYCODE_TUV (40968) gives true, KEYCODE_QW (40970) gives
    * false, and every negative or ASCII code gives false.
    */
   static public boolean isPhoneCode(int code) {
        return (code >= KEYCODE_PHONE_0) && (code <= KEYCODE_PHONE_MAX);
    }

   /**
    * Subtracts the keypad base and adds '0': KEYCODE_TUV 40968 gives 8 + 48 = 56, which is
    * KEYCODE_8. No range check is made, so a code outside the keypad range gives a value that is
    * not a digit code; test with isPhoneCode first.
    */
   static public int phoneCode2Number(int code) {
        return (code - KEYCODE_PHONE_0) + KEYCODE_BASE_NUM;
    }
}
