package com.sohu.inputmethod.settings.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.os.Binder;
import android.os.IBinder;
import android.provider.Settings;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.sohu.inputmethod.engine.IMEInterface;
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
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
                new ComponentName(app, SogouIME.class).flattenToShortString());
    }

    @Test
    public void guideShowsDigitKeyboardAndSkipRestoresInputAndOpensBasicSettings() {
        enable();
        SogouIME ime = Robolectric.buildService(SogouIME.class).create().get();
        Guide g = Robolectric.buildActivity(Guide.class).setup().get();
        EditText field = (EditText) g.findViewById(R.id.guide_input_text);
        EditorInfo ei = new EditorInfo();
        ((InputMethod) ime.onCreateInputMethodInterface()).startInput(field.onCreateInputConnection(ei), ei);
        ReflectionHelpers.callInstanceMethod(ime.getWindow(), "setToken",
                ReflectionHelpers.ClassParameter.from(IBinder.class, new Binder()));
        ime.showWindow(true);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        KeyboardView kv = (KeyboardView) ime.getKeyboardViewContainer().findViewById(R.id.keyboardView);
        boolean hasOne = false;
        for (KeyPool.Key k : kv.getKeyboard().getKeys()) {
            hasOne |= k.code == 49;
        }
        assertTrue(hasOne);

        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(g.getString(R.string.guide_start), shadowOf(d).getMessage());
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(GuideSettingsBasic.class.getName(),
                shadowOf(g).getNextStartedActivity().getComponent().getClassName());
        assertTrue(g.isFinishing());
        assertEquals(IMEInterface.IME_TYPE_PINYIN, IMEInterface.getIMEType(ReflectionHelpers.<Integer>getField(ime, "mIMEMode")));
    }

    @Test
    public void withoutTheServiceGuideToastsAndFinishes() {
        enable();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "other/.Ime");
        SogouIME.mSogouIME = null;
        Guide g = Robolectric.buildActivity(Guide.class).setup().get();
        assertTrue(g.isFinishing());
        assertTrue(ShadowToast.shownToastCount() > 0);
    }
}
