/*
 * Hosts SogouIME under Robolectric, feeds it keys and reads back what it shows. start() builds the
 * service, wires its input connection to an EditText in a plain activity, shows the window and
 * finds the keyboard and candidate views. send() and press() then turn tokens into taps on those
 * views, or into direct calls when no key matches. After each step the main looper is idled, so
 * posted work lands before the next token. shownCandidates() and the fields expose the result to
 * run() and to other tests.
 */
package com.sohu.inputmethod.sogoupad;

import android.app.Activity;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;

import com.sohu.inputmethod.engine.KeyCode;
import com.sohu.inputmethod.ui.KeyPool;
import com.sohu.inputmethod.ui.KeyboardView;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part: starts the input method, attaches it to a text field, shows its window, touches the
 * keys given in -Dkeys and prints what the input method shows and the field holds. Tokens: a
 * character, space, enter, bksp, mode, next, prev, an input name (PY, EN, AB, 12, BH) for its
 * keyboard key, #N to tap candidate N of the shown page.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    /**
     * These fields are set only by start(); an instance made any other way has them null, and send
     * or press would fail on it.
     */
    SogouIME ime;
    EditText field;
    KeyboardView keyboard;
    CandidateView candidates;

    static Launcher start() {
        Launcher host = new Launcher();
        // The service is built through its lifecycle, so its onCreate runs before any input
        // starts.
        host.ime = Robolectric.buildService(SogouIME.class).create().get();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        host.field = new EditText(activity);
        activity.setContentView(host.field);
        host.field.requestFocus();
        EditorInfo ei = new EditorInfo();
        // The framework-facing InputMethod is used, so startInput follows the device path. The
        // wrapped connection makes commits land in the field.
        InputMethod im = (InputMethod) host.ime.onCreateInputMethodInterface();
        im.startInput(connect(host.field, ei), ei);
        // The window gets a fresh binder token by reflection before showWindow, which a window
        // with no token could not show.
        ReflectionHelpers.callInstanceMethod(host.ime.getWindow(), "setToken",
                ReflectionHelpers.ClassParameter.from(IBinder.class, new Binder()));
        host.ime.showWindow(true);
        // Both views are looked up in the input method's own dialog window, not in the activity.
        View window = host.ime.getWindow().getWindow().getDecorView();
        host.keyboard = (KeyboardView) window.findViewById(R.id.keyboardView);
        host.candidates = (CandidateView) window.findViewById(R.id.candidate_view);
        // Running posted tasks here lets layout and handler work from showing the window finish
        // before the caller sends keys.
        ShadowLooper.idleMainLooper();
        return host;
    }

    /** The field's input connection; its key events reach the field, as a device's window delivers them. */
    public static InputConnection connect(final EditText field, EditorInfo ei) {
        return new InputConnectionWrapper(field.onCreateInputConnection(ei), true) {
            @Override
            public boolean sendKeyEvent(KeyEvent event) {
                // Key events go straight to the field's dispatch rather than through the wrapped
                // connection, so the field's own key handling edits its text.
                return field.dispatchKeyEvent(event);
            }
        };
    }

    void send(String keys) {
        // Tokens are split on runs of whitespace. A blank string gives one empty token, which
        // matches no branch and only idles the looper.
        for (String token : keys.trim().split("\\s+")) {
            if (token.startsWith("#")) {
                // #N counts from 1 within the shown page. For example, with the page starting at
                // global position 10, #2 presses candidate 11.
                int index = candidates.getFirstCandidatePosGlobal() + Integer.parseInt(token.substring(1)) - 1;
                ime.onCandidatePressed(index, ime.mCandidatesInfo.getCandidate(index));
            } else if (token.equals("space")) {
                press(' ', null);
            } else if (token.equals("enter")) {
                press('\n', null);
            } else if (token.equals("bksp")) {
                press(KeyCode.KEYCODE_BACKSPACE, null);
            } else if (token.equals("mode")) {
                press(KeyCode.KEYCODE_IME_CHANGE, null);
            } else if (token.equals("next")) {
                press(KeyCode.KEYCODE_PAGEDOWN, null);
            } else if (token.equals("prev")) {
                press(KeyCode.KEYCODE_PAGEUP, null);
            } else if (token.length() > 1) {
                press(0, token);
            } else if (token.length() == 1) {
                press(token.charAt(0), null);
            }
            // Idling after every token lets handler posts from one key settle before the next key
            // arrives.
            ShadowLooper.idleMainLooper();
        }
    }

    /** Touches the key with this code or KEYBOARD target; a key the keyboard lacks is sent as a code. */
    void press(int code, String target) {
        // The first matching key wins. With a target, a key matches when its targetKeyboard equals
        // the target, a null one counting as "". Without a target, a key matches only if it has no
        // target, no text and the same code.
        for (KeyPool.Key key : keyboard.getKeyboard().getKeys()) {
            if (target != null ? target.contentEquals(key.targetKeyboard == null ? "" : key.targetKeyboard)
                    : key.targetKeyboard == null && key.text == null && key.code == code) {
                // The tap lands at the key's centre, e.g. x 40 + 60/2 = 70, so it falls inside the
                // key's bounds.
                touch(keyboard, key.x + key.width / 2, key.y + key.height / 2);
                return;
            }
        }
        // When no key on the current keyboard matches, the action goes straight to the service's
        // handlers. Keys that are not laid out can still be sent this way.
        if (target != null) {
            ime.onSwitchKeyboard(target);
        } else {
            ime.onKey(code, null, false);
        }
    }

    static void touch(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down and up at the same point, 10 ms apart, make a plain tap.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    String shownCandidates() {
        StringBuilder sb = new StringBuilder();
        int first = candidates.getFirstCandidatePosGlobal();
        // Numbering is 1-based from the page start, and the loop stops at the first null
        // candidate. Two candidates thus read "1.甲 2.乙".
        for (int i = first; i <= candidates.getLastCandidatePosGlobal(); i++) {
            CharSequence c = ime.mCandidatesInfo.getCandidate(i);
            if (c == null) break;
            sb.append(i - first + 1).append('.').append(c).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void run() {
        String keys = System.getProperty("keys");
        // With no -Dkeys property the test is skipped rather than failed, so ordinary test runs
        // pass over it.
        Assume.assumeTrue(keys != null);
        Launcher host = start();
        host.send(keys);
        System.out.println("composing:  " + host.ime.mComposingInfo.getComposingText());
        System.out.println("candidates: " + host.shownCandidates());
        System.out.println("field:      " + host.field.getText());
        // The settings activity is set up on its own, and each top-level preference title is
        // printed.
        android.preference.PreferenceScreen prefs = org.robolectric.Robolectric
                .buildActivity(SogouIMESettings.class).setup().get().getPreferenceScreen();
        for (int i = 0; i < prefs.getPreferenceCount(); i++) {
            System.out.println("settings:   " + prefs.getPreference(i).getTitle());
        }
    }
}
