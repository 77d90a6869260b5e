/*
 * Maps hardware-keyboard key codes to HardKey records read from an INI file. getInstance keeps one
 * KeyMap and builds a new one when a different file path is requested; the constructor reads the
 * map name from the Info section, then turns each section into a HardKey keyed by its CODE value.
 * All state lives in static fields, so every instance, old or new, reads the same map, and
 * releaseInstance empties it for all of them.
 */
package com.sohu.inputmethod.hardkeyboard;

import android.util.Log;

import com.sohu.inputmethod.ui.ThemeUtils;
import com.sohu.util.INIFile;

import java.util.HashMap;

public class KeyMap {
    private static KeyMap sKeyMap;
    private static String sName;
    private static INIFile sMapINI;
    private static HashMap<Integer, HardKey> sHardKeys;
    private static String sFilePath;

    public static KeyMap getInstance(String key_file) {
        // When a different file is requested the constructor overwrites the shared static fields,
        // so a KeyMap obtained earlier now serves the new file's keys.
        if (sKeyMap == null || !sFilePath.equals(key_file)) {
            sKeyMap = new KeyMap(key_file);
        }
        return sKeyMap;
    }

    /**
     * sFilePath is kept, but getInstance still rebuilds because sKeyMap is null; until then
     * containHardKey returns false and getHardKey null on any old instance.
     */
    public static void releaseInstance() {
        sKeyMap = null;
        if (sHardKeys != null) {
            sHardKeys.clear();
        }
        sHardKeys = null;
    }

    private KeyMap(String key_file) {
        Log.d("KeyMap", "path:" + key_file);
        sFilePath = key_file;
        sMapINI = new INIFile(key_file);
        sHardKeys = new HashMap<Integer, HardKey>();
        loadInfo();
        loadKeys();
    }

    private void loadInfo() {
        sName = ThemeUtils.getText(sMapINI, "Info", "NAME", "Default");
    }

    /**
     * Every section, Info included, becomes a HardKey, with 0 for any missing field; when two
     * sections share a CODE, the one later in getAllSectionNames order replaces the earlier in the
     * map.
     */
    private void loadKeys() {
        sHardKeys.clear();
        String[] names = sMapINI.getAllSectionNames();
        HardKey key = null;
        for (int i = 0; i < names.length; i++) {
            key = new HardKey();
            key.section = names[i];
            key.code = ThemeUtils.getInteger(sMapINI, names[i], "CODE", 0);
            key.target = ThemeUtils.getInteger(sMapINI, names[i], "TARGET", 0);
            key.shifted = ThemeUtils.getInteger(sMapINI, names[i], "SHIFT_PRESSED", 0);
            key.alted = ThemeUtils.getInteger(sMapINI, names[i], "ALT_PRESSED", 0);
            key.symed = ThemeUtils.getInteger(sMapINI, names[i], "SYM_PRESSED", 0);
            key.shiftMetaOn = ThemeUtils.getInteger(sMapINI, names[i], "SHIFT_ON", 0);
            key.altMetaOn = ThemeUtils.getInteger(sMapINI, names[i], "ALT_ON", 0);
            key.symMetaOn = ThemeUtils.getInteger(sMapINI, names[i], "SYM_ON", 0);
            sHardKeys.put(key.code, key);
        }
    }

    public void dump() {
        if (sHardKeys != null) {
            Integer[] keys = sHardKeys.keySet().toArray(new Integer[0]);
            for (int i = 0; i < keys.length; i++) {
                HardKey key = sHardKeys.get(keys[i]);
                Log.d("KeyMap", "++++++++++++++++++++++");
                Log.d("KeyMap", "section=" + key.section);
                Log.d("KeyMap", "code=" + key.code);
                Log.d("KeyMap", "++++++++++++++++++++++");
            }
        }
    }

    public boolean containHardKey(int keycode) {
        boolean bRet = false;
        if (sHardKeys != null) {
            bRet = sHardKeys.containsKey(Integer.valueOf(keycode));
        }
        return bRet;
    }

    public HardKey getHardKey(int keycode) {
        HardKey key = null;
        if (sHardKeys != null) {
            key = sHardKeys.get(Integer.valueOf(keycode));
        }
        return key;
    }

    public static class HardKey {
        public String section;
        public int code;
        public int target;
        public int shifted;
        public int alted;
        public int symed;
        public int shiftMetaOn;
        public int altMetaOn;
        public int symMetaOn;
    }
}
