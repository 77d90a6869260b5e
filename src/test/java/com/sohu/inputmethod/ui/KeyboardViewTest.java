/*
 * Robolectric tests for the keyboard view, keyboard manager, user theme manager and popup manager,
 * all built from the default system theme. setUp unpacks the system theme zip from assets only
 * when theme.ini is missing, switches the theme manager to the empty name, and creates a view
 * whose listener records each callback as a string in mSent. It then registers the view with the
 * keyboard manager singleton. Tests show a named layout, find a key by its section, and send
 * synthetic touches at the key's centre, advancing the main looper clock to drive hold, repeat and
 * multitap timing.
 */
package com.sohu.inputmethod.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.sohu.inputmethod.sogoupad.Environment;
import com.sohu.inputmethod.thememanager.UserThemeManager;
import com.sohu.util.INIFile;
import com.sohu.util.ZipUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KeyboardViewTest {

    private KeyboardView mView;
    /**
     * Entries are the plain code for onKey (with an "r" suffix when replace is true), "text ..."
     * for onText and "to ..." for keyboard switches. onPress and onRelease add nothing, so the
     * asserted lists hold only these entries.
     */
    private final List<String> mSent = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Environment.initInstance(ctx);
        // Unpacking is skipped when theme.ini already exists, so a theme extracted earlier in the
        // run is reused.
        if (!new File(Environment.SYSTEM_THEME_PATH, "theme.ini").isFile()) {
            InputStream in = ctx.getAssets().open(Environment.SYSTEM_THEME_PACKAGE);
            assertTrue(ZipUtil.UnZipFile(in, Environment.SYSTEM_THEME_PATH));
            in.close();
        }
        UserThemeManager.Builder.build(Environment.SYSTEM_THEME_PATH, Environment.THEME_MANAGER_PATH)
                .switchThemeTo("");
        mView = new KeyboardView(ctx, null);
        mView.setOnKeyboardActionListener(new KeyboardView.OnKeyboardActionListener() {
            public void onPress(int primaryCode) {
            }

            public void onRelease(int primaryCode) {
            }

            public void onKey(int primaryCode, int[] keyCodes, boolean replace) {
                mSent.add(primaryCode + (replace ? "r" : ""));
            }

            public void onText(CharSequence text) {
                mSent.add("text " + text);
            }

            public void onSwitchKeyboard(CharSequence name) {
                mSent.add("to " + name);
            }
        });
        // The manager singleton keeps this view; the later getInstance(null) calls rely on that
        // instance already existing.
        KeyboardManager.getInstance(ctx).setKeyboardView(mView);
    }

    /**
     * Switches to the named layout, asserting that the switch succeeded, and returns the first key
     * whose section matches. If none matches it throws an AssertionError that names both the
     * section and the layout.
     */
    private KeyPool.Key show(String name, String section) {
        assertTrue(KeyboardManager.getInstance(null).switchKeyboardTo(name, 0));
        for (KeyPool.Key key : mView.getKeyboard().getKeys()) {
            if (key.section.equals(section)) {
                return key;
            }
        }
        throw new AssertionError("no key " + section + " in " + name);
    }

    private void touch(KeyPool.Key key, int action) {
        long now = SystemClock.uptimeMillis();
        // Events are aimed at the key's centre using integer division, so a key at x=0 with width
        // 101 is touched at x=50.
        mView.onTouchEvent(MotionEvent.obtain(now, now, action,
                key.x + key.width / 2, key.y + key.height / 2, 0));
    }

    private void tap(KeyPool.Key key) {
        touch(key, MotionEvent.ACTION_DOWN);
        touch(key, MotionEvent.ACTION_UP);
    }

    private static void idle(int ms) {
        // idleFor advances the paused main looper's clock and runs the messages that fall due,
        // which is how hold, repeat and multitap timers fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void qwertyKeyboardFromDefaultTheme() {
        KeyPool.Key q = show("py_26.ini", "q");
        Keyboard keyboard = mView.getKeyboard();
        int base = Environment.FRACTION_BASE;
        // The expected height is 0.7 of FRACTION_BASE rounded, plus -1/16 of it truncated toward
        // zero by the int cast.
        assertEquals(Math.round(0.7 * base) + (int) (-1.0 / 16 * base), keyboard.getHeight());
        List<Integer> codes = new ArrayList<Integer>();
        for (KeyPool.Key key : keyboard.getKeys()) {
            codes.add(key.code);
        }
        for (int c = 'a'; c <= 'z'; c++) {
            assertTrue(codes.contains(c));
        }
        assertTrue(codes.contains(32) && codes.contains(-5) && codes.contains(10));
        // q's width is a tenth of the display width and its height a quarter of the keyboard
        // height, each rounded. a starts 0.05 of the width in, directly below q's bottom edge.
        assertEquals(Math.round(0.1 * keyboard.getDisplayWidth()), q.width);
        assertEquals(Math.round(0.25 * keyboard.getHeight()), q.height);
        KeyPool.Key a = show("py_26.ini", "a");
        assertEquals(Math.round(0.05 * keyboard.getDisplayWidth()), a.x);
        assertEquals(q.y + q.height, a.y);
    }

    @Test
    public void tapSendsTheKeyCode() {
        tap(show("py_26.ini", "a"));
        tap(show("py_9.ini", "P2"));
        tap(show("py_26.ini", "ToDigit"));
        KeyPool.Key shift = show("en_26.ini", "Shift");
        tap(shift);
        assertTrue(shift.on);
        // Expected in order: 97 from a, 40962 from P2, "to 12" from ToDigit as a keyboard switch,
        // and -1 from Shift, which also leaves shift.on true.
        assertEquals("[97, 40962, to 12, -1]", mSent.toString());
    }

    @Test
    public void heldBackspaceRepeats() {
        KeyPool.Key del = show("py_26.ini", "Backspace");
        touch(del, MotionEvent.ACTION_DOWN);
        // A 400 + 3 * 50 = 550 ms hold must produce exactly five -5 events in total, so changing
        // the initial delay or the repeat interval changes this count.
        idle(400 + 3 * 50);
        touch(del, MotionEvent.ACTION_UP);
        assertEquals("[-5, -5, -5, -5, -5]", mSent.toString());
    }

    @Test
    public void longPressSendsTheLongPressKey() {
        KeyPool.Key q = show("py_26.ini", "q");
        touch(q, MotionEvent.ACTION_DOWN);
        // Holding q for 1000 ms sends 49 in place of 113, and the release after the long press
        // adds nothing. The following ordinary tap sends 113.
        idle(1000);
        touch(q, MotionEvent.ACTION_UP);
        tap(q);
        assertEquals("[49, 113]", mSent.toString());
    }

    @Test
    public void multitapKeyCyclesItsCodes() {
        KeyPool.Key abc = show("en_9_multi.ini", "M2");
        tap(abc);
        tap(abc);
        // Two quick taps on M2 give 97, then 98 with replace set. After 1000 ms idle the cycle
        // restarts, so the third tap sends 97 without replace.
        idle(1000);
        tap(abc);
        assertEquals("[97, 98r, 97]", mSent.toString());
    }

    @Test
    public void composingThemeAfterReset() {
        KeyboardManager manager = KeyboardManager.getInstance(null);
        // After reset(false), the composing theme's text size must be 0.05 of FRACTION_BASE,
        // rounded.
        manager.reset(false);
        assertEquals(Math.round(0.05 * Environment.FRACTION_BASE),
                manager.getComposingTheme().getTextStyle().size);
    }

    @Test
    public void userThemeWithoutThemeIniFallsBackToTheSystemTheme() {
        // A theme folder named bare holds no theme.ini; switching to it must still succeed, and
        // template.ini must still be found.
        new File(Environment.THEME_MANAGER_PATH, "bare").mkdirs();
        UserThemeManager manager = UserThemeManager.getInstance();
        assertTrue(manager.switchThemeTo("bare"));
        assertNotNull(manager.getINIFile("template.ini"));
    }

    @Test
    public void popupSectionsStartFromTheThemesPopupBGValues() throws Exception {
        File ini = new File(RuntimeEnvironment.getApplication().getFilesDir(), "popup.ini");
        Files.write(ini.toPath(), "[PopupBG]\nOFFSET=-0.5\nALPHA=128\nDELAY_BEFORE_SHOW=5\n[Small]\nMIN_WIDTH=0.1\n".getBytes("UTF-8"));
        // The popup singleton is cleared before getInstance so the manager is built from this INI.
        // It is cleared again afterwards so other tests do not get a manager built from this
        // temporary file.
        ReflectionHelpers.setStaticField(PopupManager.class, "gPopupManager", null);
        PopupManager.Popup_Background bg = PopupManager.getInstance(INIFile.Builder.build(ini.getPath())).getPopupBG("Small");
        ReflectionHelpers.setStaticField(PopupManager.class, "gPopupManager", null);
        // The Small section sets none of OFFSET, ALPHA or DELAY_BEFORE_SHOW, so all three come
        // from PopupBG. The offset is -0.5 scaled by FRACTION_BASE and rounded.
        assertEquals(Math.round(-0.5 * Environment.FRACTION_BASE), bg.offset);
        assertEquals(128, bg.alpha);
        assertEquals(5, bg.delayBeforeShow);
    }
}
