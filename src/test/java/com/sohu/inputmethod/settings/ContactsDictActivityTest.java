/*
 * Tests the contacts dictionary with a fake provider registered under the com.android.contacts
 * authority. A sync from the settings screen must make the contact name the first pinyin
 * candidate, tagged as a contacts word. A background import must do the same after a failed import
 * and an empty one. The static sHasRow switch decides what every query returns, setUp resets it,
 * and tearDown releases the engine singleton between tests.
 */
package com.sohu.inputmethod.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.sohu.inputmethod.engine.IMEInterface;
import com.sohu.inputmethod.sogoupad.R;
import com.sohu.util.StringPool;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactsDictActivityTest {
    /**
     * The single row holds two values, so it fits only a projection of exactly two columns;
     * MatrixCursor.addRow rejects any other length.
     */
    public static class Contacts extends ContentProvider {
        /** Whether the query finds 李明; null: the query fails (a null cursor). */
        static Boolean sHasRow;
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            if (sHasRow == null) {
                return null;
            }
            MatrixCursor c = new MatrixCursor(p);
            if (sHasRow) {
                c.addRow(new Object[] {1, "李明"});
            }
            return c;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        // sHasRow is static and outlives a test, so each test starts from a query that finds the
        // contact.
        Contacts.sHasRow = true;
    }

    @After
    public void tearDown() {
        IMEInterface.releaseInstance();
    }

    private static ContactsDictActivity open() {
        // The provider is registered before the activity is built, so the activity's queries reach
        // it. The input method list is then given a single entry from this app's package.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        ContactsDictActivity a = Robolectric.buildActivity(ContactsDictActivity.class).setup().get();
        shadowOf((InputMethodManager) a.getSystemService(a.INPUT_METHOD_SERVICE)).setInputMethodInfoList(
                Arrays.asList(new InputMethodInfo(a.getPackageName(), "SogouIME", "Input", null)));
        return a;
    }

    private static void sync(ContactsDictActivity a) {
        Preference sync = a.findPreference(a.getString(R.string.pref_dict_contacts_sync));
        a.onPreferenceTreeClick(a.getPreferenceScreen(), sync);
    }

    @Test
    public void syncPutsAContactNameAmongTheCandidates() {
        ContactsDictActivity a = open();
        sync(a);
        assertContactWord(a);
    }

    @Test
    public void backgroundImportAfterAFailedAndAnEmptyOneStillRuns() {
        ContactsDictActivity a = open();
        ContactsDictionary dict = new ContactsDictionary(a);
        // Runs a failing query first, then an empty one. Six minutes of looper time after each
        // import lets any delayed work from it finish before the next import.
        for (Boolean hasRow : new Boolean[] {null, false}) {
            Contacts.sHasRow = hasRow;
            dict.importBackground();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        }
        Contacts.sHasRow = true;
        // This third import has to take effect even though the two before it found nothing.
        dict.importBackground();
        assertContactWord(a);
    }

    /**
     * Makes up to 50 attempts, each sleeping 40 ms, idling the main looper and retyping "liming"
     * on a reset engine. It stops once the candidates contain the name and the first candidate is
     * a contacts entry. The final asserts then report the last candidate list if the attempts ran
     * out.
     */
    private static void assertContactWord(ContactsDictActivity a) {
        IMEInterface ime = IMEInterface.getInstance(a);
        ime.setPool(new StringPool());
        ime.setMode(IMEInterface.IME_MODE_PY_QWERTY);
        List<CharSequence> words = new ArrayList<CharSequence>();
        for (int i = 0; i < 50 && !(words.contains("李明")
                && ime.getCandidateInfo(0, 1) == IMEInterface.IME_CAND_DICT_TYPE_CONTACTS); i++) {
            SystemClock.sleep(40);
            shadowOf(Looper.getMainLooper()).idle();
            // reset clears the previous attempt's input so the letters don't pile up.
            ime.reset();
            for (char c : "liming".toCharArray()) {
                ime.handleInput(c, 1);
            }
            ime.getFirstPage();
            words.clear();
            ime.mWordSource.insert(words, 0, IMEInterface.MAX_CANDS);
        }
        assertEquals("李明", words.get(0).toString());
        assertEquals(IMEInterface.IME_CAND_DICT_TYPE_CONTACTS, ime.getCandidateInfo(0, 1));
    }
}
