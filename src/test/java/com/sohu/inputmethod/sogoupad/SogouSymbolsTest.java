/*
 * Tests for the symbol table, which is loaded from the XML resource, saved as a user table to a
 * file and read back. The first test adds a symbol to the English user category, saves all
 * categories and checks what a fresh SogouSymbols reads from the file. The second checks that
 * loading the system resource twice keeps the user English lookup pointing at the same category
 * object as the named English category.
 */
package com.sohu.inputmethod.sogoupad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SogouSymbolsTest {
    @Test
    public void userTableSavedBesideSystemCategoriesLoadsBack() {
        Context ctx = RuntimeEnvironment.getApplication();
        SogouSymbols symbols = new SogouSymbols();
        symbols.loadSymbolsRes(ctx.getResources().getXml(R.xml.sogou_symbols));
        symbols.getCategory(SogouSymbols.USER_SYMBOL_EN).symbols.add("ok");
        symbols.getCategory(SogouSymbols.USER_SYMBOL_EN).names.add("okay");
        // The user table is written into the app's files directory, passing every current category
        // name and category.
        String file = ctx.getFilesDir() + "/symuser.xml";
        symbols.saveUserSymbolTable(file, symbols.getCategoryNames(), symbols.getCategories());

        SogouSymbols saved = new SogouSymbols();
        saved.loadSymbolsXml(file);
        // Read back, the names are exactly the three listed categories in this order. The added
        // "ok" survives, and the category comment is the empty string.
        assertEquals(Arrays.asList(SogouSymbols.SYMBOL_CATEGORY_NAME_CN,
                SogouSymbols.SYMBOL_CATEGORY_NAME_EN, SogouSymbols.SYMBOL_CATEGORY_NAME_NUM),
                saved.getCategoryNames());
        assertEquals(Arrays.asList("ok"), saved.getSymbols(SogouSymbols.USER_SYMBOL_EN));
        assertEquals("", saved.getCategory(SogouSymbols.USER_SYMBOL_EN).comment);
    }

    @Test
    public void systemTableLoadedAgainKeepsUserCategoryIndices() {
        Context ctx = RuntimeEnvironment.getApplication();
        SogouSymbols symbols = new SogouSymbols();
        symbols.loadSymbolsRes(ctx.getResources().getXml(R.xml.sogou_symbols));
        // The second load is the case under test: USER_SYMBOL_EN must still resolve to the very
        // same object as SYMBOL_CATEGORY_NAME_EN, which is checked by identity, not equality.
        symbols.loadSymbolsRes(ctx.getResources().getXml(R.xml.sogou_symbols));
        assertSame(symbols.getCategory(SogouSymbols.SYMBOL_CATEGORY_NAME_EN),
                symbols.getCategory(SogouSymbols.USER_SYMBOL_EN));
    }
}
