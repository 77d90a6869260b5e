/*
 * Derives all-upper, all-lower and first-letter-upper variants of a word list supplied by the
 * caller, storing them in StringBuilders taken from a StringPool. setList keeps the caller's list
 * by reference and first passes the three derived lists to the pool's collectGarbage through
 * reset. getList then builds a variant only while its list is empty and otherwise returns the
 * earlier result. The user list must therefore be set before any variant is requested.
 */
package com.sohu.inputmethod.sogoupad;

import android.util.Log;

import com.sohu.util.StringPool;

import java.util.ArrayList;
import java.util.List;

/** 
 * Responsible to reset/set/get English lists with different cases
 */
public class LatinCapitalizer {
    private static final String TAG = "LatinCapitalizer";

    private List<CharSequence> mList_User;
    private List<CharSequence> mList_AB;
    private List<CharSequence> mList_Ab;
    private List<CharSequence> mList_ab;
    private StringPool mStringPool;
    
    public static final int INDEX_USER = 0;
    public static final int INDEX_ab = 1;
    public static final int INDEX_Ab = 2;
    public static final int INDEX_AB = 3;
    
    /** The max characters of an English word */
    public static final int MAX_CHARS = 64;
    
    public LatinCapitalizer(StringPool strpool) {
        if (strpool == null) {
            Log.e(TAG, "Invalid String pool!");
        }
        mStringPool = strpool;
        
        mList_AB = new ArrayList<CharSequence>();
        mList_Ab = new ArrayList<CharSequence>();
        mList_ab = new ArrayList<CharSequence>();
    }
    
    public void reset() {
        mStringPool.collectGarbage(mList_AB);
        mStringPool.collectGarbage(mList_Ab);
        mStringPool.collectGarbage(mList_ab);
    }
    
    public void setList(List<CharSequence> list) {
        reset();
        mList_User = list;
    }
    
    /**
     * Any index other than INDEX_AB, INDEX_Ab or INDEX_ab, including INDEX_USER, returns the
     * caller's list itself.
     */
    public List<CharSequence> getList(int which) {
        List<CharSequence> list;
        switch(which) {
            case INDEX_AB:
                // An empty user list leaves the variant empty, so the variant is rebuilt, still
                // empty, on each such call.
                if (mList_AB.size() == 0)
                    capitalizeLatinList_AB(mList_User, mList_AB);
                list = mList_AB;
                break;
                
            case INDEX_Ab:
                if (mList_Ab.size() == 0)
                    capitalizeLatinList_Ab(mList_User, mList_Ab);
                list = mList_Ab;
                break;
                
            case INDEX_ab:
                if (mList_ab.size() == 0)
                    capitalizeLatinList_ab(mList_User, mList_ab);
                list = mList_ab;
                break;
                
            default:
                list = mList_User;
        }
        return list;
    }
    
    /**
     * Fills dest with upper-case copies of the words in src.
     */    
    private void capitalizeLatinList_AB(List<CharSequence> src, List<CharSequence> dest) {
        // Example: "iPad" becomes "IPAD".
        mStringPool.collectGarbage(dest);
        
        for (final CharSequence s: src) {
            StringBuilder str = mStringPool.allocString();
            CharSequence res = s.toString().toUpperCase();
            str.setLength(0);
            str.append(res);
            dest.add(str);
        }
    }
    
    private void capitalizeLatinList_ab(List<CharSequence> src, List<CharSequence> dest) {
        mStringPool.collectGarbage(dest);
        
        for (final CharSequence s: src) {
            StringBuilder str = mStringPool.allocString();
            // Example: "HeLLo" becomes "hello".
            CharSequence res = s.toString().toLowerCase();
            str.setLength(0);
            str.append(res);
            dest.add(str);
        }
    }

    private void capitalizeLatinList_Ab(List<CharSequence> src, List<CharSequence> dest) {
        mStringPool.collectGarbage(dest);
        
        for (final CharSequence s: src) {
            StringBuilder str = mStringPool.allocString();
            // Because the whole word is lower-cased first, "mcDONALD" becomes "Mcdonald" rather
            // than only having its first letter raised.
            CharSequence res = s.toString().toLowerCase();
            str.setLength(0);
            str.append(res);
            // An empty word is still added, as an empty builder, since it has no first letter to
            // raise.
            if (res.length() > 0)
                str.setCharAt(0, Character.toUpperCase(res.charAt(0)));
            dest.add(str);
        }
    }

}
