/*
 * Exercises the cell dictionary list. In the first test a checked entry is installed, its name is
 * stored in the installed-list preference, a long click shows its category, and the engine then
 * offers a word from it as the first cell-dictionary candidate. The second test shows that an
 * install including an unbuildable file leaves the stored list unchanged. Both tests wait for the
 * preference screen with load and read outcomes from the latest alert dialog.
 */
package com.sohu.inputmethod.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.sohu.inputmethod.engine.IMEInterface;
import com.sohu.inputmethod.sogoupad.Environment;
import com.sohu.inputmethod.sogoupad.R;
import com.sohu.util.StringPool;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CellDictManagerListTest {

    /**
     * Clearing gEnvironment and releasing the engine singleton forces both to be built again for
     * this test's application.
     */
    @Before
    public void setUp() {
        // statics outlive a test's files dir
        ReflectionHelpers.setStaticField(Environment.class, "gEnvironment", null);
        IMEInterface.releaseInstance();
    }

    /**
     * Polls up to 500 times at 10 ms each, about five seconds, running main-looper tasks between
     * sleeps. It returns silently at the limit, so a screen that never loads surfaces as a later
     * assertion failure.
     */
    static void load(PreferenceActivity a) throws InterruptedException {
        for (int i = 0; i < 500 && a.getPreferenceScreen() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void checkedDictionaryInstallsShowsItsDetailsAndGivesWords() throws Exception {
        // Removes a cities.scel that an earlier run may have left on the shared sdcard path.
        new File("/sdcard/sogou/scel/cities.scel").delete();
        CellDictManagerList list = Robolectric.buildActivity(CellDictManagerList.class).setup().get();
        load(list);
        ListView lv = list.getListView();
        assertEquals("Cities", list.getPreferenceScreen().getPreference(0).getTitle());
        // Clicking row 0 checks the Cities entry, the button starts the install, and idling the
        // looper delivers its result dialog.
        lv.performItemClick(null, 0, 0);
        list.findViewById(R.id.button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(message(), message().contains("Cities"));
        // The installed list is stored as names each followed by a semicolon, here only "cities;".
        assertEquals("cities;", PreferenceManager.getDefaultSharedPreferences(list)
                .getString(list.getString(R.string.pref_cell_installed), null));
        // The long-click listener is called directly with position 0, and its dialog must show the
        // category.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
        assertTrue(message(), message().contains("Category: Places"));

        IMEInterface ime = IMEInterface.getInstance(list);
        ime.setPool(new StringPool());
        // Typing the pinyin for the installed place name in QWERTY mode must rank that word first
        // and tag it as a cell-dictionary candidate.
        ime.setMode(IMEInterface.IME_MODE_PY_QWERTY);
        for (char c : "hangzhou".toCharArray()) {
            ime.handleInput(c, 1);
        }
        ime.getFirstPage();
        List<CharSequence> words = new ArrayList<CharSequence>();
        ime.mWordSource.insert(words, 0, IMEInterface.MAX_CANDS);
        assertEquals("杭州", words.get(0).toString());
        assertEquals(IMEInterface.IME_CAND_DICT_TYPE_CELL, ime.getCandidateInfo(0, 1));
    }

    @Test
    public void failedBuildKeepsTheInstalledList() throws Exception {
        // An empty .scel file adds a second row that cannot be built.
        File bad = new File("/sdcard/sogou/scel/bad.scel");
        bad.getParentFile().mkdirs();
        new FileOutputStream(bad).close();
        try {
            Context ctx = RuntimeEnvironment.getApplication();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            String key = ctx.getString(R.string.pref_cell_installed);
            // commit writes synchronously, so the activity reads "cities;" as already installed
            // when it starts.
            prefs.edit().putString(key, "cities;").commit();
            CellDictManagerList list = Robolectric.buildActivity(CellDictManagerList.class).setup().get();
            load(list);
            ListView lv = list.getListView();
            // Both rows are clicked before the button, and the summary must report exactly one
            // file not installed.
            lv.performItemClick(null, 0, 0);
            lv.performItemClick(null, 1, 0);
            list.findViewById(R.id.button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Not installed: 1 file(s)", message());
            assertEquals("cities;", prefs.getString(key, null));
        } finally {
            // Deleting in finally keeps the empty file from appearing as a row in later tests even
            // if an assertion fails.
            bad.delete();
        }
    }
}
