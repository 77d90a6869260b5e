/*
 * Robolectric tests of the input method service, run end to end through the Launcher host: each
 * test calls Launcher.start, sends named keys, and reads results from the composing info,
 * candidate view, edit field, keyboard view, vibrator shadow or file system. They cover pinyin
 * composing and picking, cursor moves inside the composition, candidate paging, English typing,
 * mode switching, vibration, extraction of the system theme and fit-word candidate layout. The
 * settings they depend on, such as the vibrate preference, must be written before the host starts.
 */
package com.sohu.inputmethod.sogoupad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.sohu.inputmethod.engine.IMEInterface;
import com.sohu.inputmethod.ui.Keyboard;
import com.sohu.util.ZipUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SogouIMETest {

    @Test
    public void pinyinThenPickPutsWordInField() {
        Launcher host = Launcher.start();
        assertNotNull(host.keyboard.getKeyboard());
        host.send("n i h a o");
        // Apostrophe separators in the composing text are stripped before comparing, so only the
        // letters "nihao" are checked.
        assertEquals("nihao", host.ime.mComposingInfo.getComposingText().toString().replace("'", ""));
        // The word is read at the view's first global candidate position before it is picked. The
        // check after "#1" therefore shows that picking the first shown candidate commits exactly
        // that text and empties the composition.
        String word = host.ime.mCandidatesInfo.getCandidate(host.candidates.getFirstCandidatePosGlobal()).toString();
        host.send("#1");
        assertEquals(word, host.field.getText().toString());
        assertTrue(host.ime.mComposingInfo.isEmpty());
    }

    @Test
    public void composingCursorMovesThroughTheEngine() {
        Launcher host = Launcher.start();
        host.send("n i h a o");
        // Each cursor position is set and then update() is called. The getter must return that
        // position afterwards, and it is checked at two positions so that a fixed return value
        // cannot pass.
        host.ime.mComposingInfo.setCursor(2);
        host.ime.mComposingInfo.update();
        assertEquals(2, host.ime.mComposingInfo.getCursor());
        host.ime.mComposingInfo.setCursor(4);
        host.ime.mComposingInfo.update();
        assertEquals(4, host.ime.mComposingInfo.getCursor());
    }

    @Test
    public void arrowShowsNextPage() {
        Launcher host = Launcher.start();
        host.send("y i");
        String first = host.shownCandidates();
        // Touching the right arrow at (5,5), inside its bounds, must move the first global
        // candidate position past 0 and change the visible list.
        Launcher.touch(host.candidates.getRootView().findViewById(R.id.arrow_right_btn), 5, 5);
        assertTrue(host.candidates.getFirstCandidatePosGlobal() > 0);
        assertNotEquals(first, host.shownCandidates());
    }

    @Test
    public void englishSpaceAndBackspaceReachField() {
        Launcher host = Launcher.start();
        // After the EN step the letters and the space land directly in the field as "hello ", and
        // one backspace removes only the trailing space.
        host.send("EN h e l l o space");
        assertEquals("hello ", host.field.getText().toString());
        host.send("bksp");
        assertEquals("hello", host.field.getText().toString());
    }

    @Test
    public void modeKeyChangesKeyboardAndEngineMode() {
        Launcher host = Launcher.start();
        Keyboard before = host.keyboard.getKeyboard();
        host.send("mode");
        // After "mode" the keyboard object must differ, and the engine type taken from mIMEMode
        // must be IME_TYPE_BIHUA.
        assertNotEquals(before, host.keyboard.getKeyboard());
        assertEquals(IMEInterface.IME_TYPE_BIHUA, IMEInterface.getIMEType(host.ime.mIMEMode));
    }

    @Test
    public void vibratesWhenPreferenceOn() {
        Context ctx = RuntimeEnvironment.getApplication();
        // The vibrate preference is committed synchronously before the host starts, so it is
        // already set when the space key is handled.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putBoolean(ctx.getString(R.string.pref_vibrate), true).commit();
        Launcher host = Launcher.start();
        host.send("space");
        Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        // The shadow vibrator records the requested duration, which must equal the
        // vibrate_duration_ms integer resource.
        assertEquals(ctx.getResources().getInteger(R.integer.vibrate_duration_ms),
                shadowOf(v).getMilliseconds());
    }

    @Test
    public void extractFillsSystemThemeFolder() {
        Context ctx = RuntimeEnvironment.getApplication();
        Environment.initInstance(ctx);
        File dir = new File(Environment.SYSTEM_THEME_PATH);
        // The folder is deleted first, so the checks below see files written by this extract call
        // and not by an earlier run.
        ZipUtil.deleteDir(dir);
        assertFalse(new File(dir, "theme.ini").exists());
        assertTrue(SogouIME.ExtractSystemTheme.extract(ctx, Environment.SYSTEM_RESOLUTION));
        assertTrue(new File(dir, "theme.ini").isFile());
        // Both theme.ini and layout/py_26.ini must exist as regular files after extraction.
        assertTrue(new File(dir, "layout/py_26.ini").isFile());
    }

    @Test
    public void fitWordStylesDrawCandidatesThatATapPicks() {
        CandidateView view = Launcher.start().candidates;
        // Collects every text passed to onCandidatePressed; List.add always returns true here.
        final List<CharSequence> picked = new ArrayList<CharSequence>();
        view.setCandidateViewListener(new CandidateViewListener() {
            public boolean onCandidatePressed(int id, CharSequence text) {
                return picked.add(text);
            }

            public boolean onCandidateFocused(int id, CharSequence text) {
                return false;
            }

            public boolean onCandidateLongPressed(int id, CharSequence text) {
                return false;
            }
        });
        // The first candidate is wide enough to take two grid cells.
        String wide = "一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十";
        // Each fit-word style is forced into mStyle through reflection. The same three candidates
        // are shown and drawn onto a bitmap the size of the view, then a touch at x=20,
        // mid-height, must land on the wide first candidate.
        for (int style : new int[] {CandidateView.STYLE_LINE_FITWORD, CandidateView.STYLE_GRID_FITWORD}) {
            ReflectionHelpers.setField(view, "mStyle", style);
            view.showCandidates(new CandidatesInfo().setCandidates(Arrays.<CharSequence>asList(wide, "甲", "乙")));
            view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
            Launcher.touch(view, 20, view.getHeight() / 2);
        }
        // One pick per style, both of the wide word, so both layouts place it at the left edge.
        assertEquals(Arrays.asList(wide, wide), picked);
    }
}
