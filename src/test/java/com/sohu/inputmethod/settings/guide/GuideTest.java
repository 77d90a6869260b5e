/*
 * Runs the input guide with the input method service built by Robolectric and attached to the
 * guide's text field. enable registers the service as the enabled and default input method; attach
 * starts input on the field through the launcher connection, gives the window a token and shows
 * it. The tests cover the digit keyboard and the skip path, the case where the service instance is
 * missing, and a full run of the chapters driven by touches on the guide's popup windows; the runs
 * that reach the end open the basic settings step and leave the service in pinyin mode.
 */
package com.sohu.inputmethod.settings.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.sohu.inputmethod.engine.IMEInterface;
import com.sohu.inputmethod.sogoupad.ComposingInfo;
import com.sohu.inputmethod.sogoupad.Launcher;
import com.sohu.inputmethod.sogoupad.R;
import com.sohu.inputmethod.sogoupad.SogouIME;
import com.sohu.inputmethod.ui.KeyPool;
import com.sohu.inputmethod.ui.KeyboardView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GuideTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void enable() {
        InputMethodInfo info = new InputMethodInfo(app.getPackageName(), SogouIME.class.getName(), "IME", null);
        shadowOf(app.getSystemService(InputMethodManager.class))
                .setEnabledInputMethodInfoList(Collections.singletonList(info));
        // The default input method is stored as the flattened short component name.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
                new ComponentName(app, SogouIME.class).flattenToShortString());
    }

    private SogouIME attach(Guide g) {
        // Uses the static instance, so the service must have been created first.
        SogouIME ime = SogouIME.mSogouIME;
        EditText field = (EditText) g.findViewById(R.id.guide_input_text);
        EditorInfo ei = new EditorInfo();
        ((InputMethod) ime.onCreateInputMethodInterface()).startInput(Launcher.connect(field, ei), ei);
        // showWindow needs a window token; a new Binder is set by reflection because no window
        // manager supplies one here.
        ReflectionHelpers.callInstanceMethod(ime.getWindow(), "setToken",
                ReflectionHelpers.ClassParameter.from(IBinder.class, new Binder()));
        ime.showWindow(true);
        // Advances the main looper 300 ms so delayed work posted by showWindow runs.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        return ime;
    }

    @Test
    public void guideShowsDigitKeyboardAndSkipRestoresInputAndOpensBasicSettings() {
        enable();
        Robolectric.buildService(SogouIME.class).create();
        Guide g = Robolectric.buildActivity(Guide.class).setup().get();
        SogouIME ime = attach(g);
        KeyboardView kv = (KeyboardView) ime.getKeyboardViewContainer().findViewById(R.id.keyboardView);
        int found = 0;
        for (KeyPool.Key k : kv.getKeyboard().getKeys()) {
            // && binds tighter than ||, so this counts keys with code 49 plus keys with code
            // -10005 whose text is @; the test expects exactly two.
            found += k.code == 49 || k.code == -10005 && "@".equals(k.text) ? 1 : 0;
        }
        assertEquals(2, found);

        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(g.getString(R.string.guide_start), shadowOf(d).getMessage());
        // The negative button skips the guide.
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(GuideSettingsBasic.class.getName(),
                shadowOf(g).getNextStartedActivity().getComponent().getClassName());
        assertTrue(g.isFinishing());
        // After skipping, the service's mode field maps back to the pinyin type.
        assertEquals(IMEInterface.IME_TYPE_PINYIN, IMEInterface.getIMEType(ReflectionHelpers.<Integer>getField(ime, "mIMEMode")));
    }

    @Test
    public void withoutTheServiceGuideToastsAndFinishes() {
        enable();
        // Another component is the default input method and the static instance is cleared, so the
        // guide cannot reach the service.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "other/.Ime");
        SogouIME.mSogouIME = null;
        String spaceCommit = app.getString(R.string.pref_space_commit_association);
        // The preference is set beforehand so the test can check the guide leaves it true when it
        // gives up.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(spaceCommit, true).commit();
        Guide g = Robolectric.buildActivity(Guide.class).setup().get();
        assertTrue(g.isFinishing());
        assertTrue(ShadowToast.shownToastCount() > 0);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(spaceCommit, false));
    }

    /**
     * Sends a down at (5,5), a move halfway toward x1 at half the hold time, and an up at x1 after
     * hold ms.
     */
    private static void touch(View v, float x1, long hold) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + hold / 2, MotionEvent.ACTION_MOVE, x1 / 2, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + hold, MotionEvent.ACTION_UP, x1, 5, 0));
    }

    @Test
    public void startRunsTheChaptersAndOpensBasicSettings() {
        enable();
        Robolectric.buildService(SogouIME.class).create();
        Guide g = Robolectric.buildActivity(Guide.class).setup().get();
        SogouIME ime = attach(g);
        // The positive button starts the chapters instead of skipping.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PopupWindow focus = ReflectionHelpers.getField(g, "mFocusWindow");
        PopupWindow gesture = ReflectionHelpers.getField(g, "mGestureWindow");
        boolean typed = false;
        // Up to 80 rounds of 500 ms of looper time; the loop ends as soon as the guide starts its
        // next activity.
        for (int i = 0; i < 80 && shadowOf(g).peekNextStartedActivity() == null; i++) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            // Records whether the composing text was xing in any round, since it changes as the
            // chapters go on.
            typed |= "xing".equals(ReflectionHelpers.<ComposingInfo>getField(ime, "mComposingInfo")
                    .getComposingText().toString());
            if (ime.getFloatInputWindow().isShowing()) {
                // no renderer here: draw the grid window's views as a frame would
                for (View v : new View[] {ime.getCandidateGridViewContainer().getCandidateGridView(),
                        ime.getCandidateGridViewContainer().getCandidateTabView()}) {
                    v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
                }
            }
            if (focus.isShowing() && focus.isTouchable()) {
                // A touchable focus window gets a tap, held 1000 ms when the guide's long-press
                // flag is set; otherwise a showing gesture window gets a swipe to x 1000 over 100
                // ms.
                touch(focus.getContentView(), 5, ReflectionHelpers.<Boolean>getField(g, "mLongPressEnable") ? 1000 : 0);
            } else if (gesture.isShowing()) {
                touch(gesture.getContentView(), 1000, 100);
            }
        }
        assertTrue(typed);
        assertEquals(GuideSettingsBasic.class.getName(),
                shadowOf(g).getNextStartedActivity().getComponent().getClassName());
        assertEquals(IMEInterface.IME_TYPE_PINYIN, IMEInterface.getIMEType(ReflectionHelpers.<Integer>getField(ime, "mIMEMode")));
    }
}
