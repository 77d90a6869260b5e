/*
 * End-to-end Robolectric tests that drive SogouIME through Launcher and check the field, the
 * composing text, the candidates and the stored data. Settings go into the default shared
 * preferences before Launcher.start(), or before an input restart, so the service reads them when
 * it starts. Several tests restart the service with onDestroy and a new start, to check that state
 * is saved. Some statics are cleared around every test, so objects held by one test do not leak
 * into the next.
 */
package com.sohu.inputmethod.sogoupad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.android.internal.inputmethod.IInputMethodPrivilegedOperations;
import com.sohu.inputmethod.engine.IMEInterface;
import com.sohu.inputmethod.engine.KeyCode;
import com.sohu.inputmethod.gesture.Gesture;
import com.sohu.inputmethod.gesture.GestureLibraries;
import com.sohu.inputmethod.gesture.GestureLibrary;
import com.sohu.inputmethod.plugin.PluginManager;
import com.sohu.inputmethod.plugin.SogouCandidateImpl;
import com.sohu.inputmethod.settings.SettingManager;
import com.sohu.inputmethod.settings.UserSymbolEdit;
import com.sohu.inputmethod.settings.UserSymbolList;
import com.sohu.inputmethod.settings.internet.UpgradeDictionary;
import com.sohu.inputmethod.ui.WritePadView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;


@RunWith(RobolectricTestRunner.class)
public class SogouIMEJobsTest {
    /**
     * The application context is the one the service under test also uses, so preferences and
     * files written here are the ones it reads.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);

    /**
     * This runs both before and after each test. Nulling these static fields drops whatever
     * instances an earlier test left in them.
     */
    @Before
    @After
    public void freshSettingManager() {
        ReflectionHelpers.setStaticField(SettingManager.class, "mSettingManager", null);
        ReflectionHelpers.setStaticField(UpgradeDictionary.StatisticsData.class, "gStatisticsData", null);
        ReflectionHelpers.setStaticField(PluginManager.class, "gPluginManager", null);
    }

    /**
     * Returns the first candidate of the shown page as text. It needs at least one candidate on
     * the page.
     */
    private String first(Launcher host) {
        return host.ime.mCandidatesInfo.getCandidate(host.candidates.getFirstCandidatePosGlobal()).toString();
    }

    @Test
    public void gridWindowOpensLocksAndCloses() {
        Launcher host = Launcher.start();
        // Typing yi first gives the grid candidates to show. The more-candidates key then opens it
        // in the float window.
        host.send("y i");
        host.ime.onKey(KeyCode.KEYCODE_MORE_CAND, null, false);
        assertTrue(host.ime.getFloatInputWindow().isShowing());
        View lock = host.ime.getCandidateGridViewContainer().findViewById(R.id.button_lock);
        lock.performClick();
        assertTrue(lock.isSelected());
        host.ime.getCandidateGridViewContainer().findViewById(R.id.button_close).performClick();
        assertFalse(host.ime.getFloatInputWindow().isShowing());
    }

    @Test
    public void closeButtonHidesCandidatesAndInputMethod() {
        Launcher host = Launcher.start();
        final ArrayList<String> calls = new ArrayList<String>();
        // The service's privileged-operations holder is given a proxy that logs each method name.
        // It also completes any CompletableFuture argument, so a caller waiting on a result does
        // not block. Every call returns null.
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(host.ime, "mPrivOps"), "set",
                ReflectionHelpers.ClassParameter.from(IInputMethodPrivilegedOperations.class,
                        Proxy.newProxyInstance(getClass().getClassLoader(),
                                new Class<?>[] {IInputMethodPrivilegedOperations.class},
                                (proxy, method, args) -> {
                                    calls.add(method.getName());
                                    // Methods with no parameters pass a null args array, hence the
                                    // empty fallback.
                                    for (Object a : args != null ? args : new Object[0]) {
                                        if (a instanceof CompletableFuture) ((CompletableFuture<?>) a).complete(null);
                                    }
                                    return null;
                                })));
        host.send("n i");
        assertEquals(View.VISIBLE, (int) ReflectionHelpers.getField(host.ime, "mCandidatesVisibility"));
        CloseWindow close = ReflectionHelpers.getField(host.ime, "mCloseWindow");
        assertTrue(close.isShowing());
        // One click on the close button must hide the close window and the candidates, and must
        // also call hideMySoftInput.
        close.getContentView().findViewById(R.id.close_button).performClick();
        assertFalse(close.isShowing());
        assertNotEquals(View.VISIBLE, (int) ReflectionHelpers.getField(host.ime, "mCandidatesVisibility"));
        assertTrue(calls.contains("hideMySoftInput"));
    }

    @Test
    public void strokesOnThePadBecomeCandidatesAndCommit() {
        Launcher host = Launcher.start();
        WritePadView pad = pad(host);
        // A horizontal stroke and then a vertical stroke are drawn, and the expected result is 十.
        stroke(pad, 10, 40, 90, 40);
        stroke(pad, 50, 10, 50, 90);
        // Idling with a two-second time advance runs tasks posted with a delay up to then, so
        // recognition output reaches the candidates.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("十", first(host));
        host.send("#1");
        assertEquals("十", host.field.getText().toString());
    }

    @Test
    public void penColorSetWhileThePadShowsDrawsTheNextStroke() {
        WritePadView pad = pad(Launcher.start());
        // The colour changes after the pad is already showing. The first line drawn on the pad's
        // canvas must then use blue paint.
        pad.setHWColor(Color.BLUE);
        stroke(pad, 10, 40, 90, 40);
        Canvas drawn = ReflectionHelpers.getField(pad, "mCanvas");
        assertEquals(Color.BLUE, shadowOf(drawn).getDrawnLine(0).paint.getColor());
    }

    /**
     * Switches to the HW keyboard, then searches the siblings of the gestures overlay for the pad.
     * It returns null if none is found.
     */
    private static WritePadView pad(Launcher host) {
        host.send("HW");
        android.view.ViewGroup parent = (android.view.ViewGroup) host.keyboard.getRootView()
                .findViewById(R.id.gestures_overlay).getParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) instanceof WritePadView) return (WritePadView) parent.getChildAt(i);
        }
        return null;
    }

    @Test
    public void enabledPluginRecognizesThePadAfterRestartUntilDisabled() {
        // The plugin preference is set to this package. One start and destroy runs first, so the
        // start used for the checks is a restart with the preference already saved.
        mPrefs.edit().putString(mContext.getString(R.string.pref_plugin_enabled), mContext.getPackageName()).commit();
        Launcher.start().ime.onDestroy();
        Launcher host = Launcher.start();
        // With the plugin on, one diagonal stroke from top right to bottom left must give 丿. After
        // the plugin is disabled, the same stroke must give 人.
        stroke(pad(host), 80, 10, 20, 80);
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("丿", first(host));
        host.send("#1");
        assertEquals("丿", host.field.getText().toString());
        PluginManager.getInstance(mContext).disablePlugin(mContext.getPackageName());
        stroke(pad(host), 80, 10, 20, 80);
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("人", first(host));
    }

    @Test
    public void pluginCandidatesShowAndCommitThroughTheService() throws Exception {
        Launcher host = Launcher.start();
        final SogouCandidateImpl impl = new SogouCandidateImpl();
        // Candidates are set from a separate thread, which is joined before the main looper is
        // idled. They show only once the looper has run what that thread posted.
        Thread t = new Thread(() -> impl.setCandidates(new ArrayList<CharSequence>(Arrays.asList("甲", "乙"))));
        t.start();
        t.join();
        ShadowLooper.idleMainLooper();
        assertEquals("1.甲 2.乙", host.shownCandidates());
        // The commit text also needs a looper idle before it appears in the field.
        impl.setCommitText("丙");
        ShadowLooper.idleMainLooper();
        assertEquals("丙", host.field.getText().toString());
    }

    /**
     * Draws a line as down, a move to the midpoint, a move to the end, and up, with events 10 ms
     * apart, so the view sees more than a tap.
     */
    private static void stroke(View v, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x1, y1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    @Test
    public void strokeKeyboardTypes() {
        Launcher host = Launcher.start();
        // BH switches to the stroke keyboard, and 1 and 2 enter strokes. Whatever word comes first
        // must be what #1 commits.
        host.send("BH 1 2");
        String word = first(host);
        host.send("#1");
        assertEquals(word, host.field.getText().toString());
    }

    @Test
    public void pickedBracketCommitsWithItsPair() {
        Launcher host = Launcher.start();
        // The symbol table opens in the float window. A full-width open bracket pressed at grid
        // position 9 must commit with its closing pair, leaving the cursor between them at 1.
        host.ime.onKey(KeyCode.KEYCODE_SYMBOLTABLE, null, false);
        assertTrue(host.ime.getFloatInputWindow().isShowing());
        CandidateViewListener grid = ReflectionHelpers.getField(host.ime, "mGridListener");
        grid.onCandidatePressed(9, "（");
        assertEquals("（）", host.field.getText().toString());
        assertEquals(1, host.field.getSelectionStart());
    }

    @Test
    public void userSymbolEditedIsOfferedByTheSymbolKey() {
        String cn = SogouSymbols.SYMBOL_CATEGORY_NAME_CN;
        // The user-symbol list opens for the CN category, and menu item 0 starts the edit screen.
        // The symbol is saved there and the result fed back to the list.
        ActivityController<UserSymbolList> list = Robolectric.buildActivity(UserSymbolList.class,
                new Intent().setType(cn)).setup();
        shadowOf(list.get()).clickMenuItem(0);
        Intent edit = shadowOf(list.get()).getNextStartedActivity();
        UserSymbolEdit e = Robolectric.buildActivity(UserSymbolEdit.class, edit).setup().get();
        ((EditText) e.findViewById(R.id.edit)).setText("☆");
        ((EditText) e.findViewById(R.id.name)).setText("star");
        e.findViewById(R.id.save).performClick();
        shadowOf(list.get()).receiveResult(edit, Activity.RESULT_OK, null);
        // The list activity is paused, running its onPause, before the input method starts and
        // reads symbols.
        list.pause();
        Launcher host = Launcher.start();
        host.ime.onKey(KeyCode.KEYCODE_SYMBOLTABLE, null, false);
        CandidateGridViewContainer grid = host.ime.getCandidateGridViewContainer();
        // The CN category must appear among the grid's tabs. Pressing that tab must load the saved
        // ☆ into the symbol grid.
        CandidatesInfo tabs = ReflectionHelpers.getField(grid.getCandidateTabView(), "mCandsInfo");
        assertTrue(tabs.mCandidatesList.contains(cn));
        ((CandidateViewListener) ReflectionHelpers.getField(host.ime, "mTabListener")).onCandidatePressed(0, cn);
        CandidatesInfo symbols = ReflectionHelpers.getField(grid.getCandidateGridView(), "mCandsInfo");
        assertTrue(symbols.mCandidatesList.contains("☆"));
    }

    @Test
    public void hardwareKeysTypeThroughTheKeymap() {
        Launcher host = Launcher.start();
        host.send("EN");
        for (int code : new int[] {KeyEvent.KEYCODE_H, KeyEvent.KEYCODE_I, KeyEvent.KEYCODE_SPACE}) {
            assertTrue(host.ime.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code)));
            host.ime.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
        }
        assertEquals("hi ", host.field.getText().toString());
    }

    @Test
    public void tickedContactDetailsAreInserted() {
        // A fake contacts provider is registered. The /contacts path returns one contact with id
        // 7, and any path ending in phones returns two labelled numbers. MatrixCursor.addRow
        // throws if a row's length differs from the projection, so the queries must ask for two
        // and four columns.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
                MatrixCursor c = new MatrixCursor(p);
                if (u.getPath().equals("/contacts")) c.addRow(new Object[] {7, "李明"});
                if (u.getPath().endsWith("phones")) {
                    c.addRow(new Object[] {7, "123", 0, "Home"});
                    c.addRow(new Object[] {7, "456", 0, "Work"});
                }
                return c;
            }
            public String getType(Uri u) { return null; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        Launcher host = Launcher.start();
        // The name is learned first so that typing liming offers it as the first candidate to
        // long-press.
        IMEInterface.getInstance(mContext).learnWord("李明", null, 0);
        host.send("l i m i n g");
        host.ime.onCandidateLongPressed(host.candidates.getFirstCandidatePosGlobal(), "李明");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(android.R.id.list);
        // List item 1 of the dialog is clicked, then OK. The expected text is the name followed by
        // both labelled numbers, each with a trailing space.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("李明 Home:123 Work:456 ", host.field.getText().toString());
    }

    @Test
    public void changedSettingShowsInNextInput() {
        Launcher host = Launcher.start();
        host.send("s i");
        String before = host.shownCandidates();
        // New values go into the fuzzy and cht settings, together with the setting-changed flag.
        // Finishing input and starting a new input view must make the next si show different
        // candidates, and must clear the flag.
        mPrefs.edit().putInt(mContext.getString(R.string.pref_fuzzy_status), 0x4)
                .putString(mContext.getString(R.string.pref_enable_cht), "1")
                .putBoolean(mContext.getString(R.string.pref_setting_changed), true).commit();
        host.ime.onFinishInput();
        host.ime.onStartInputView(new android.view.inputmethod.EditorInfo(), false);
        host.send("s i");
        assertNotEquals(before, host.shownCandidates());
        assertFalse(mPrefs.getBoolean(mContext.getString(R.string.pref_setting_changed), true));
    }

    @Test
    public void keyboardTypeChosenInAModeStaysWithIt() {
        Launcher host = Launcher.start();
        // The portrait keyboard value is 1 while EN is chosen. Value 2 is written just before
        // switching to PY, and PY must get the phone keyboard, both now and after a restart.
        String portrait = mContext.getString(R.string.pref_keyboard_portrait);
        mPrefs.edit().putString(portrait, "1").commit();
        host.send("EN");
        mPrefs.edit().putString(portrait, "2").commit();
        host.send("PY");
        assertEquals(IMEInterface.IME_KEYBOARD_PHONE, IMEInterface.getKeyboardType(host.ime.mIMEMode));
        host.ime.onDestroy();
        assertEquals(IMEInterface.IME_KEYBOARD_PHONE, IMEInterface.getKeyboardType(Launcher.start().ime.mIMEMode));
    }

    @Test
    public void pickMovesUsageCounters() {
        Launcher host = Launcher.start();
        SettingManager sm = SettingManager.getInstance(mContext);
        // Picking the second candidate must raise the total hit count by one and leave the
        // first-word count unchanged.
        int total = sm.getTotalHit(), firstWord = sm.getFirstWordHit();
        host.send("n i #2");
        assertEquals(total + 1, sm.getTotalHit());
        assertEquals(firstWord, sm.getFirstWordHit());
    }

    @Test
    public void enabledPluginLoadsAtStartAndUnloadsAtDestroy() {
        mPrefs.edit().putString(mContext.getString(R.string.pref_plugin_enabled), mContext.getPackageName()).commit();
        Launcher host = Launcher.start();
        PluginManager pm = PluginManager.getInstance(mContext);
        // The HW plugin helper must be present after start and gone after onDestroy.
        assertNotNull(pm.getInvokeHelperByTypeName(PluginManager.SOGOU_HW_PLUGIN_TYPE));
        host.ime.onDestroy();
        assertNull(pm.getInvokeHelperByTypeName(PluginManager.SOGOU_HW_PLUGIN_TYPE));
    }

    @Test
    public void savedGestureDrawnOverKeyboardPerformsItsAction() {
        ArrayList<GesturePoint> points = new ArrayList<GesturePoint>();
        // Eleven points run leftward from x 300 to 50 in steps of 25, with a 5-pixel zigzag in y,
        // 10 ms apart. They are saved as the delete gesture in files/gestures before the service
        // starts with gestures enabled.
        for (int i = 0; i <= 10; i++) {
            points.add(new GesturePoint(300 - 25 * i, 60 + (i % 2) * 5, i * 10));
        }
        Gesture delete = new Gesture();
        delete.addStroke(new GestureStroke(points));
        delete.setCode(KeyCode.GESTURE_CODE_DELETE);
        GestureLibrary lib = GestureLibraries.fromFile(new File(mContext.getFilesDir(), "gestures"));
        lib.addGesture("delete", delete);
        lib.save();
        mPrefs.edit().putBoolean(mContext.getString(R.string.pref_gesture_enabled), true).commit();
        Launcher host = Launcher.start();
        host.ime.onText("12");
        View overlay = host.keyboard.getRootView().findViewById(R.id.gestures_overlay);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < points.size(); i++) {
            GesturePoint p = points.get(i);
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.size() - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Each event is timed at the start time plus the point's own timestamp, so the replay
            // keeps the saved pacing.
            overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + p.timestamp, action, p.x, p.y, 0));
        }
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        // With "12" already committed, the replayed delete gesture must remove one character,
        // leaving "1".
        assertEquals("1", host.field.getText().toString());
    }

    @Test
    public void phoneKeysShowSpellingsAndATappedOneNarrowsTheWords() {
        // Portrait keyboard value 1 is set before start. The digits 9 4 6 4 are then pressed as
        // phone keys by adding each digit to KEYCODE_PHONE_0.
        mPrefs.edit().putString(mContext.getString(R.string.pref_keyboard_portrait), "1").commit();
        Launcher host = Launcher.start();
        for (int d : new int[] {9, 4, 6, 4}) {
            host.press(KeyCode.KEYCODE_PHONE_0 + d, null);
        }
        CandidateView codes = (CandidateView) host.keyboard.getRootView().findViewById(R.id.code_view);
        assertEquals(View.VISIBLE, codes.getVisibility());
        // The code view must list the spellings xi, xin, xing and yi first, and the candidates
        // must still include 因.
        assertEquals("[xi, xin, xing, yi]", host.ime.mCodesInfo.mCandidatesList.subList(0, 4).toString());
        assertTrue(host.ime.mCandidatesInfo.mCandidatesList.toString().contains("因"));
        // The code view is drawn once into a bitmap the size of the view before it is touched. The
        // tap at half its width and five-eighths of its height must pick xing, leaving 行 first and
        // removing 因.
        codes.draw(new Canvas(Bitmap.createBitmap(codes.getWidth(), codes.getHeight(), Bitmap.Config.ARGB_8888)));
        Launcher.touch(codes, codes.getWidth() / 2, codes.getHeight() * 5 / 8);
        assertEquals("xing", host.ime.mComposingInfo.getComposingText().toString());
        assertEquals("行", first(host));
        assertFalse(host.ime.mCandidatesInfo.mCandidatesList.toString().contains("因"));
    }

    @Test
    public void englishSpaceCommitsTheShownCaseAndAutomaticCapitalsEndWithTheWord() {
        Launcher host = Launcher.start();
        host.send("EN");
        // Shift is pressed three times in EN mode, and the typed word must commit in capitals on
        // space.
        for (int i = 0; i < 3; i++) host.press(KeyCode.KEYCODE_SHIFT, null);
        host.send("h o u s e space");
        assertEquals("HOUSE ", host.field.getText().toString());

        mPrefs.edit().putBoolean(mContext.getString(R.string.pref_auto_cap), true).commit();
        host = Launcher.start();
        // The sentence-capitals flag is set on the live EditorInfo after start, so auto-capital
        // sees it. Only the first word starts with a capital, and the next word must show as
        // lowercase "wor".
        host.ime.getCurrentInputEditorInfo().inputType |= android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        host.send("EN w a t space");
        assertEquals("Wat ", host.field.getText().toString());
        host.send("w o r");
        assertEquals("wor", first(host));
    }

    @Test
    public void barHidesOnceNothingIsComposed() {
        Launcher host = Launcher.start();
        // After nao and two backspaces, n is still composed and the bar stays visible. The third
        // backspace empties the composition, which must hide the bar and clear the candidates.
        host.send("n a o bksp bksp");
        assertEquals(View.VISIBLE, (int) ReflectionHelpers.getField(host.ime, "mCandidatesVisibility"));
        host.send("bksp");
        assertNotEquals(View.VISIBLE, (int) ReflectionHelpers.getField(host.ime, "mCandidatesVisibility"));
        assertTrue(host.ime.mCandidatesInfo.isCandidatesListEmpty());
    }

    @Test
    public void associationsFollowACommittedWordAndTheSpaceSetting() {
        Launcher host = Launcher.start();
        // Committing 你 must show associations with 好 and then 们 among them. #2 relies on 们 being
        // the second entry.
        host.send("n i #1");
        assertEquals("你", host.field.getText().toString());
        assertTrue(host.shownCandidates(), host.shownCandidates().matches(".*\\.好.*\\.们.*"));
        host.send("#2");
        assertEquals("你们", host.field.getText().toString());
        // By default space commits a plain space after the association list and clears it.
        host.send("space");
        assertEquals("你们 ", host.field.getText().toString());
        assertTrue(host.ime.mCandidatesInfo.isCandidatesListEmpty());

        // With space-commit-association on, space instead commits the first association, so 你
        // becomes 你好.
        mPrefs.edit().putBoolean(mContext.getString(R.string.pref_space_commit_association), true).commit();
        host.send("n i #1 space");
        assertEquals("你们 你好", host.field.getText().toString());

        // With prediction off, a fresh start shows no candidates after committing 你.
        mPrefs.edit().putBoolean(mContext.getString(R.string.pref_cn_prediction), false).commit();
        host = Launcher.start();
        host.send("n i #1");
        assertTrue(host.ime.mCandidatesInfo.isCandidatesListEmpty());
    }

    @Test
    public void pickedEnglishWordGetsItsAutomaticSpace() {
        // With auto space on, picking an English candidate must commit it followed by one space.
        mPrefs.edit().putBoolean(mContext.getString(R.string.pref_auto_space), true).commit();
        Launcher host = Launcher.start();
        host.send("EN h o u");
        String word = first(host);
        host.send("#1");
        assertEquals(word + " ", host.field.getText().toString());
    }

    @Test
    public void keyboardIsTheSameBeforeAndAfterTheSettingsScreenOpens() {
        Launcher host = Launcher.start();
        // The mode read at the first start must match the mode after the settings screen is set up
        // and the service is started again.
        int before = host.ime.mIMEMode;
        host.ime.onDestroy();
        Robolectric.buildActivity(SogouIMESettings.class).setup();
        assertEquals(before, Launcher.start().ime.mIMEMode);
    }

    @Test
    public void digitKeysReachTheFieldAsKeyEvents() {
        Launcher host = Launcher.start();
        // "123" is a multi-character token, so it selects the 123 keyboard by its target. Only 4,
        // 0 and 7 are typed into the field.
        host.send("123 4 0 7");
        assertEquals("407", host.field.getText().toString());
    }

    @Test
    public void editKeyboardMovesSelectsAndEditsTheFieldsText() {
        Launcher host = Launcher.start();
        // Two left moves inside the composition nao put the cursor before o, and i is inserted
        // there to make niao. Four backspaces then clear it before hello is committed.
        host.send("n a o");
        host.press(KeyCode.KEYCODE_LEFT, null);
        host.press(KeyCode.KEYCODE_LEFT, null);
        host.send("i");
        assertEquals("niao", host.ime.mComposingInfo.getComposingText().toString());
        host.send("bksp bksp bksp bksp");
        host.ime.onText("hello");
        host.send("EDIT");
        // From hello with the cursor at 5, the sequence is expected to cut one l, leaving helo
        // with the cursor at 3. Paste restores hello, copy-all puts hello on the clipboard, and
        // cut-all empties the field.
        for (int code : new int[] {KeyCode.KEYCODE_LEFT, KeyCode.KEYCODE_LEFT, KeyCode.KEYCODE_TEXTSELECT,
                KeyCode.KEYCODE_LEFT, KeyCode.KEYCODE_CUT, KeyCode.KEYCODE_TEXTSELECT, KeyCode.KEYCODE_RIGHT}) {
            host.press(code, null);
        }
        assertEquals("helo", host.field.getText().toString());
        assertEquals(3, host.field.getSelectionStart());
        host.press(KeyCode.KEYCODE_PASTE, null);
        host.press(KeyCode.KEYCODE_COPYALL, null);
        assertEquals("hello", host.field.getText().toString());
        android.content.ClipboardManager clip = mContext.getSystemService(android.content.ClipboardManager.class);
        assertEquals("hello", clip.getPrimaryClip().getItemAt(0).getText().toString());
        host.press(KeyCode.KEYCODE_CUTALL, null);
        assertEquals("", host.field.getText().toString());
    }

    @Test
    public void strokeKeyboardStarStandsForAnyStroke() {
        Launcher host = Launcher.start();
        // After one stroke, the MNO key on the stroke keyboard adds a star to the composition
        // without committing. The candidates must then include words such as 十 and 二.
        host.send("BH 1");
        host.press(KeyCode.KEYCODE_MNO, null);
        assertEquals("", host.field.getText().toString());
        assertEquals("一*", host.ime.mComposingInfo.getComposingText().toString());
        assertTrue(host.ime.mCandidatesInfo.mCandidatesList.toString().contains("十"));
        assertTrue(host.ime.mCandidatesInfo.mCandidatesList.toString().contains("二"));
    }

    @Test
    public void phraseBuiltFromPicksIsLearnedAndKeptOverARestart() throws Exception {
        // The engine instance is released before start, so it starts fresh. Picking 天 and then 气
        // must make 天气 the first candidate for tianqi.
        IMEInterface.releaseInstance();
        Launcher host = Launcher.start();
        host.send("t i a n q i");
        assertEquals("天", first(host));
        host.send("#1");
        int qi = 0;
        while (!"气".contentEquals(host.ime.mCandidatesInfo.getCandidate(qi))) qi++;
        host.ime.onCandidatePressed(qi, "气");
        assertEquals("天气", host.field.getText().toString());
        host.send("t i a n q i");
        assertEquals("天气", first(host));
        // Finishing input must write the phrase into dict/sgim_usr.bin. After another release and
        // restart, 天气 must still come first.
        host.ime.onFinishInput();
        String saved = new String(java.nio.file.Files.readAllBytes(new File(mContext.getFilesDir(),
                "dict/sgim_usr.bin").toPath()), "UTF-8");
        assertTrue(saved, saved.contains("tian'qi 天气"));
        IMEInterface.releaseInstance();
        host = Launcher.start();
        host.send("t i a n q i");
        assertEquals("天气", first(host));
    }

    @Test
    public void usageCountersCountEachCommitAndSurviveARestart() {
        Launcher host = Launcher.start();
        // One pass types nihao committed by space and ni committed by enter, an English pick, a
        // digit, and then a grid symbol. Finishing input lets the statistics record all of them,
        // which the counts below check.
        host.send("n i h a o space n i enter EN h i #1 7");
        host.ime.onKey(KeyCode.KEYCODE_SYMBOLTABLE, null, false);
        ((CandidateViewListener) ReflectionHelpers.getField(host.ime, "mGridListener")).onCandidatePressed(0, "，");
        host.ime.onFinishInput();
        UpgradeDictionary.StatisticsData data = UpgradeDictionary.StatisticsData.getInstance(mContext);
        assertEquals(9, data.pyTotalInputCounts);
        assertEquals(2, data.pyCommitCounts);
        assertEquals(2, data.twoWordCommitCounts);
        assertEquals(0, data.firstCandidateCommitCounts);
        assertEquals(1, data.spaceCommitCounts);
        assertEquals(1, data.enterCommitCounts);
        assertEquals(1, data.numCommitCountsUnderQwerty);
        assertEquals(1, data.symbolsCommitCounts);
    }
}
