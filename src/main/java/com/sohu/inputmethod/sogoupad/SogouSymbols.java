/*
 * Keeps symbol categories read from XML, either from an external file or from a parser handed in
 * as a fallback, and writes user categories back to a file. loadSymbolsRes fills three shared
 * structures: a category table keyed by name, an ordered name list with every system category
 * ahead of the user ones, and a per-symbol property table. Integer category ids map onto that
 * list: non-negative ids are system positions, and negative ids count user categories from -1. The
 * static mLoaded flag is shared by all instances and lets the three-argument loadSymbols skip
 * reloading while user categories are loaded.
 */
package com.sohu.inputmethod.sogoupad;

import android.util.Log;

import com.sohu.util.FastXmlSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Symbol storage. Parses, stores and provides access to the
 * symbol table and its categories.
 */
public class SogouSymbols {
    
    private static final String TAG = "SogouSymbols";
    private static final boolean DEBUG = false;
    /**
     * Element and attribute names of the symbol XML; category and symbol both use the attribute
     * "name".
     */
    private static final String TAG_SYMBOLS = "Symbols";
    private static final String TAG_CATEGORY = "Category";
    private static final String TAG_SYMBOL = "Symbol";
    private static final String KEY_SYMBOL = "text";
    private static final String KEY_SYMBOL_NAME = "name";
    private static final String KEY_SYMBOL_LEFT = "left";
    private static final String KEY_SYMBOL_RIGHT = "right";
    private static final String KEY_SYMBOL_COMMENT = "comment";
    private static final String KEY_CATEGORY_NAME = "name";
    private static final String KEY_CATEGORY_COMMENT = "comment";
    private static final String KEY_CATEGORY_COLUMN = "column";
    private static final String KEY_CATEGORY_HIDDEN = "hidden";
    private static final String KEY_CATEGORY_LOCK = "lock";
    private static final String KEY_CATEGORY_USER = "user";
    
    /**
     * System ids are direct positions in mCategoryNames, valid only while that many system
     * categories have been parsed.
     */
    public static final int SYS_SYMBOL_CN = 0;
    public static final int SYS_SYMBOL_EN = 1;
    public static final int SYS_SYMBOL_EXPRESSION = 2;
    public static final int SYS_SYMBOL_PHONE = 3;
    public static final int SYS_SYMBOL_URI = 4;
    public static final int SYS_SYMBOL_EMAIL = 5;
    
    public static final int SYS_SYMBOL_DATETIME = 6;
    
    /**
     * User ids are negative: -1 is the first user category in mCategoryNames, -2 the second, and
     * so on.
     */
    public static final int USER_SYMBOL_CN = -1;
    public static final int USER_SYMBOL_EN = -2;
    public static final int USER_SYMBOL_NUM = -3;
    public static final int USER_SYMBOL_START = -1;  // 用户自定义符号开始
    
    public static final String SYMBOL_CATEGORY_NAME_CN = "UserDefinedCN";
    public static final String SYMBOL_CATEGORY_NAME_EN = "UserDefinedEN";
    public static final String SYMBOL_CATEGORY_NAME_NUM = "UserDefinedNum";
    
    /**
     * Keyed by the category name attribute; a later category with the same name replaces the
     * earlier object.
     */
    private HashMap<CharSequence, Category> mSymbolTable; //符号类别表
    /**
     * Static, so it is shared across instances. Set to true after a parse that leaves at least one
     * user category, and to false by clear and saveUserSymbolTable.
     */
    private static boolean mLoaded = false;
    /**
     * Keyed by symbol text, so a symbol that appears in several categories keeps the property of
     * the last one parsed.
     */
    private HashMap<CharSequence, Property> mSymbolProperties;//符号特殊属性表
    private ArrayList<CharSequence> mCategoryNames; // 用户和系统分别排列，其中系统排在用户前面
    /**
     * Number of system names at the front of mCategoryNames; it is the insertion point for new
     * system names and the offset for user ids.
     */
    private int mNumSysCategories = 0; 
    /**
     * Shared empty list returned for unknown category names; callers receive this same instance.
     */
    private static final ArrayList<CharSequence> EMPTY_LIST = new ArrayList<CharSequence>();
    
    /**
     * One parsed category. names is filled only for user categories and then runs parallel to
     * symbols, one entry per symbol.
     */
    public static class Category {
        public boolean user = false;
        public boolean hidden = false;
        public boolean lock = false;
        public int column = 1;
        public String comment;
        public List<CharSequence> symbols = new ArrayList<CharSequence>();
        public List<CharSequence> names = new ArrayList<CharSequence>();
    }
    
    public static class Property {
        public Property() {}
        public Property(String aLeft, String aRight, String aComment) {
            left = aLeft;
            right = aRight;
            comment = aComment;
        }
        public String left;
        public String right;
        public String comment;
    }
    
    public SogouSymbols() {
        EMPTY_LIST.clear();
        mSymbolTable = new HashMap<CharSequence, Category>(); 
        mCategoryNames = new ArrayList<CharSequence>();
        mSymbolProperties = new HashMap<CharSequence, Property>();
    }
    
    public List<CharSequence> getSymNames(int category) {
        // Example: with 5 system categories, getSymNames(-1) reads name index 5, the first user
        // category; an id out of range throws IndexOutOfBoundsException.
        CharSequence category_name = getCategoryNames().get(getActualIndex(category));
        return getSymNames(category_name);
    }
    
    public List<CharSequence> getSymNames(CharSequence category_name) {
        
        LOGD("getSymNames category_name is " + category_name);
        
        Category category = mSymbolTable.get(category_name);
        // An unknown name yields the shared empty list instead of null.
        return (category != null) ? category.names : EMPTY_LIST;
    }
    
    public List<CharSequence> getSymbols(int category) {
        CharSequence category_name = getCategoryNames().get(getActualIndex(category));
        return getSymbols(category_name);
    }
    
    public List<CharSequence> getSymbols(CharSequence category_name) {
        Category category = mSymbolTable.get(category_name);
        List<CharSequence> symbols = (category != null) ? category.symbols : EMPTY_LIST;
        
        LOGD("getSymbols by category - " + category_name);
        for (int i = 0; i < symbols.size(); i++)
            LOGD("getSymbols symbols[" + i + "] is: " + symbols.get(i));
        
        return symbols;
    }

    public Property getProperty(CharSequence symbol) {
        return mSymbolProperties.get(symbol);
    }
    
    public Category getCategory(int category) {
        CharSequence category_name = mCategoryNames.get(getActualIndex(category));
        return mSymbolTable.get(category_name);
    }
    
    public Category getCategory(CharSequence name) {
        return mSymbolTable.get(name);
    }
    
    /**
     * 获得全部的类别名
     */
    public List<CharSequence> getCategoryNames() {
        return mCategoryNames;
    }
    
    /**
     * 分别获得系统类别名
     */
    public List<CharSequence> getSystemCategoryNames() {
        // Returns an ArrayList subList view, not a copy; a structural change to mCategoryNames,
        // such as a later parse or clear, makes the view throw ConcurrentModificationException on
        // use.
        return mCategoryNames.subList(0, mNumSysCategories);
    }

    /**
     * 获得全部的列表
     */
    public Map<CharSequence, Category> getCategories() {
        // The live table is returned, so callers' changes affect this object.
        return mSymbolTable;
    }
    
    /**
     * 获得系统类别的index
     */
    public int getSystemCategoryIndex(int category) {
        // Maps a user id to its zero-based rank among user categories and leaves system ids
        // unchanged. Example: -1 gives 0, -2 gives 1, and 3 stays 3.
        return (category >= 0) ? category : (USER_SYMBOL_START - category);
    }
    
    /**
     * Convert a negative (user) category index to a position in the category name list.
     */
    private int getActualIndex(int category) {
        // Example: with 4 system categories, -1 maps to 4 - (-1) - 1 = 4, and -2 maps to 5.
        return (category >= 0) ? category : (mNumSysCategories - category - 1);
    }
    
    
    /**
     * Loads xml descriptor.
     */
    public void loadSymbols(String path, XmlPullParser aParser) {
        // The parser is used only when loadSymbolsXml returns false, which happens when the path
        // is missing or not a regular file; errors while opening or parsing return true, so no
        // fallback runs.
        if (!loadSymbolsXml(path)) {
            loadSymbolsRes(aParser);
        }
    }
    
    /**
     * Loads xml descriptor.
     */
    public void loadSymbols(String path, XmlPullParser aParser, boolean isLoadingUserTable) {
        // With isLoadingUserTable true and user categories already loaded, nothing is read; in
        // every other case this behaves like the two-argument form.
        if (!isLoadingUserTable || !mLoaded) {
            if (!loadSymbolsXml(path)) {
                loadSymbolsRes(aParser);
            }
        }
    }

    /**
     * Loads xml descriptor from external xml file.
     */
    public boolean loadSymbolsXml(String path) {
        try {
            File xmlFile = null; 
            FileInputStream xmlStream = null;
            try {
                xmlFile = new File(path);
                if (xmlFile.exists() && xmlFile.isFile()) {
                    xmlStream = new FileInputStream(xmlFile);
                } else {
                    LOGD("read-external mode or user symbol xml file does not exist.");
                    return false;
                }
            } catch (Exception e) {
                LOGD("read-external mode: read xml file not found, return true directly" + e);
                return true;
            }
            
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                // Attributes are later read with a null namespace, which with a namespace-aware
                // parser matches attributes that have no prefix.
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                // A null encoding lets the parser detect it from the XML declaration or the byte
                // order mark.
                xpp.setInput(xmlStream, null);
                loadSymbolsRes(xpp);
                return true;
            } catch (Exception e) {
                LOGD("read-external mode: read xml content error. return true");
                return true;
            } finally {
                // The stream is closed after both success and failure; an IOException from close
                // reaches the outer catch, which also returns true.
                if (xmlStream != null)
                    xmlStream.close();
            }                           
        } catch (Exception e) {
            LOGD("read-external mode: read xml error: " + e);
            return true;
        }
    }
    
    
    /**
     * Reads symbol categories and symbols from the given parser.
     */
    public void loadSymbolsRes(XmlPullParser aParser) {

        LOGD("start read symbol from xml");
        
        // A null parser leaves all tables and mLoaded unchanged.
        if (aParser == null) return;
        List<CharSequence> symbols = null;
        List<CharSequence> names = null;
        CharSequence category_name = null;
        Category category = null;
        boolean in_symbol = false;
        boolean in_category = false;
        
        try {
            // next() advances the parser, and getEventType then reports that same event; text and
            // other events fall through both branches.
            while (aParser.next() != XmlPullParser.END_DOCUMENT) {
                int event = aParser.getEventType();
                String tag = aParser.getName();
                if (event == XmlPullParser.START_TAG) {
                    if (TAG_CATEGORY.equals(tag)) {
                        in_category = true;
                        category_name = aParser.getAttributeValue(null, KEY_CATEGORY_NAME);
                        category = new Category();
                        symbols = category.symbols;
                        names = category.names;
                        // Boolean.valueOf is true only for "true" in any case, so a missing
                        // hidden, lock or user attribute reads as false.
                        category.hidden = Boolean.valueOf(aParser.getAttributeValue(null, KEY_CATEGORY_HIDDEN));
                        // column is required: a missing or non-numeric value throws
                        // NumberFormatException, which ends the whole parse in the catch below and
                        // keeps the categories already added.
                        category.column = Integer.parseInt(aParser.getAttributeValue(null, KEY_CATEGORY_COLUMN));
                        category.lock = Boolean.valueOf(aParser.getAttributeValue(null, KEY_CATEGORY_LOCK));
                        category.user = Boolean.valueOf(aParser.getAttributeValue(null, KEY_CATEGORY_USER));
                        category.comment = aParser.getAttributeValue(null, KEY_CATEGORY_COMMENT);

                    } else if (TAG_SYMBOL.equals(tag)) {
                        in_symbol = true;
                        String symbol = aParser.getAttributeValue(null, KEY_SYMBOL);
                        // A Symbol element must sit inside a Category, because symbols and
                        // category are still null before the first one.
                        symbols.add(symbol);
                        // add name
                        if (category.user) {
                            CharSequence name = aParser.getAttributeValue(null, KEY_SYMBOL_NAME);
                            if (name == null || name.length() == 0) {
                                name = symbol;
                            }
                            names.add(name);
                        }
                        
                        String left = aParser.getAttributeValue(null, KEY_SYMBOL_LEFT);
                        String right = aParser.getAttributeValue(null, KEY_SYMBOL_RIGHT);
                        String comment = aParser.getAttributeValue(null, KEY_SYMBOL_COMMENT);
                        // A Property is stored only when at least one of left, right or comment is
                        // present.
                        if (left != null || right != null || comment != null) {
                            mSymbolProperties.put(symbol,  new Property(left, right, comment));
                        }
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    // The first end tag after a symbol start closes the symbol and the next closes
                    // the category; the root end tag finds both flags false and does nothing.
                    if (in_symbol) {
                        in_symbol = false;
                    } else if (in_category) {
                        in_category = false;
                        
                        // Add category name if it is not exist
                        if (!mCategoryNames.contains(category_name)) {
                            if (category.user) {
                                mCategoryNames.add(category_name);
                            } else {
                                mCategoryNames.add(mNumSysCategories, category_name);
                                mNumSysCategories++;
                            }
                        }
                        mSymbolTable.put(category_name, category);
                    }
                }
                
            }
        } catch (Exception e) {
            // Parse errors are logged but not rethrown, so a caller cannot tell a partial load
            // from a full one.
            Log.e(TAG, "Parse error:" + e);
            e.printStackTrace();
        }
        
        //log info
        LOGD("total category names: " + mCategoryNames.size() + ", user category: " + (mCategoryNames.size() - mNumSysCategories));
        
        // True exactly when the name list holds at least one user category.
        mLoaded = (mNumSysCategories < mCategoryNames.size());
    }
    
    /**
     * Writes only categories whose user flag is set, in the order given by categoryNames. Every
     * name must have an entry in categories, and names must be at least as long as symbols. hidden
     * and lock are not written, so on reload they read as false.
     */
    public void saveUserSymbolTable(String filename, List<CharSequence> categoryNames, Map<CharSequence, Category> categories) {
        FileOutputStream fos = null;
        try {
            // false truncates any existing file instead of appending to it.
            fos = new FileOutputStream(filename, false);
            final XmlSerializer serializer = new FastXmlSerializer();
            serializer.setOutput(fos, "utf-8");
            // Passing true writes standalone="yes" in the XML declaration.
            serializer.startDocument(null, true);
            serializer.startTag(null, TAG_SYMBOLS);
            int size = categoryNames.size();
            for (int i = 0; i < size; ++i) {
                Category category = categories.get(categoryNames.get(i));
                if (!category.user)
                    continue;
                serializer.startTag(null, TAG_CATEGORY);
                serializer.attribute(null, KEY_CATEGORY_NAME, categoryNames.get(i).toString());
                serializer.attribute(null, KEY_CATEGORY_COLUMN, Integer.toString(category.column));
                serializer.attribute(null, KEY_CATEGORY_COMMENT, category.comment);
                serializer.attribute(null, KEY_CATEGORY_USER, "true");
                
                int symbolSize = category.symbols.size();
                for (int j = 0; j < symbolSize; ++j) {
                    serializer.startTag(null, TAG_SYMBOL);
                    serializer.attribute(null, KEY_SYMBOL, category.symbols.get(j).toString());
                    serializer.attribute(null, KEY_SYMBOL_NAME, category.names.get(j).toString());
                    serializer.endTag(null, TAG_SYMBOL);
                }
                serializer.endTag(null, TAG_CATEGORY);
            }
            serializer.endTag(null, TAG_SYMBOLS);
            serializer.endDocument();
            fos.close();
        } catch (IOException e) {
            if(fos != null) {
                try {
                    fos.close();
                } catch (IOException e1) {
                    // do nothing
                } 
            }
        }
        
        // Cleared even if the write failed, so the next three-argument loadSymbols reloads the
        // user table.
        mLoaded = false;
    }
    
    /**
     * Clear in-memory symbol content.
     */
    public void clear() {
        // Each category's symbols list is emptied before the table is dropped, so lists returned
        // earlier by getSymbols become empty too; names lists are not cleared.
        Map<CharSequence, Category> symbolTable = mSymbolTable;
        Object[] keys = symbolTable.keySet().toArray();
        int size = symbolTable.size();
        for (int i = 0; i < size; ++i) {
            Category category = symbolTable.get(keys[i]);
            category.symbols.clear();
        }
        symbolTable.clear();
        mCategoryNames.clear();
        // Resetting the count with the names keeps system and user id mapping consistent for the
        // next load.
        mNumSysCategories = 0;
        mSymbolProperties.clear();
        
        mLoaded = false;
    }

    private void dumpSymbolTable(Map<CharSequence, Category> symbolTable) {
        Object[] keys = symbolTable.keySet().toArray();
        int size = symbolTable.size();
        for (int i = 0; i < size; ++i) {
            Category category = symbolTable.get(keys[i]);
        }
    }

    /**
     * Logs each symbol of a list, only when DEBUG is true.
     */
    private void dumpSymbols(List<CharSequence> symbols) {
        int size = symbols.size();
        for (int i = 0; i < size; ++i) {
            CharSequence symbol = symbols.get(i);
            LOGD("Symbol - " + symbol);
        }
    }
    
    /**
     * DEBUG is a compile-time false, so nothing is logged.
     */
    private static void LOGD(String s) {
        if(DEBUG)
            Log.d(TAG, s);
    }
}
