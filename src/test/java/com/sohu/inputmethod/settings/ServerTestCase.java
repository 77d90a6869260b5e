/*
 * Base for tests that talk to the HTTP server in StandInServer: before each test it clears three
 * singletons by reflection, gives the server a fresh data folder, starts it, registers the app as
 * an installed input method and stores the server's base URL in preferences. Subclasses seed
 * server data with addUser, set stored credentials with logOn, and poll with waitFor and
 * dialogMessage for results that arrive from worker threads. firstWord reads the engine's top
 * candidate so tests can check engine state.
 */
package com.sohu.inputmethod.settings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.sohu.inputmethod.engine.IMEInterface;
import com.sohu.inputmethod.internet.NetWorkSettingInfoManager;
import com.sohu.inputmethod.sogoupad.Environment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** Starts the stand-in server on a free loopback port and points the app at it. */
public abstract class ServerTestCase {
    /**
     * A new temporary folder per test, deleted by the rule afterwards, so server data never
     * carries between tests.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    protected StandInServer mServer;

    /**
     * Root of the server's files; users/<name>/password marks an account, and tests add files such
     * as users/<name>/pc.zip or update/<n>.apk beside it.
     */
    protected File mData;

    protected Application mApp;

    @Before
    public void startServer() throws Exception {
        // Each pair is a class and the name of its static field, set to null so the singletons are
        // rebuilt with this test's application and settings.
        for (Object[] f : new Object[][] {{SettingManager.class, "mSettingManager"},
                {NetWorkSettingInfoManager.class, "gInstance"}, {Environment.class, "gEnvironment"}}) {
            Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        mData = mFolder.newFolder("server");
        // Port 0 is passed, and the address is read back from getBaseUrl below rather than built
        // here.
        mServer = new StandInServer(mData, 0);
        mApp = RuntimeEnvironment.getApplication();
        // Environment is initialised only after its static was cleared above, so it is built for
        // this test's application.
        Environment.initInstance(mApp);
        // the input method itself is installed
        shadowOf((InputMethodManager) mApp.getSystemService(Context.INPUT_METHOD_SERVICE))
                .setInputMethodInfoList(Arrays.asList(new InputMethodInfo(mApp.getPackageName(),
                        "Ime", "Input method", null)));
        // commit writes synchronously, so the URL is stored before the test builds any screen.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putString("pref_base_url", mServer.getBaseUrl()).commit();
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    /**
     * The password is written as the whole file content, with no trailing newline.
     */
    protected void addUser(String name, String password) throws IOException {
        new File(mData, "users/" + name).mkdirs();
        Files.writeString(new File(mData, "users/" + name + "/password").toPath(), password);
    }

    /**
     * Only sets local credentials; nothing is sent to the server here.
     */
    protected void logOn(String name, String password) {
        SettingManager sm = SettingManager.getInstance(mApp);
        sm.setLogon(true);
        sm.setUser(name);
        sm.setPassword(password);
    }

    /** The engine's first pinyin candidate for the keys. */
    protected static String firstWord(IMEInterface ime, String keys) {
        // Switching mode first makes the keys be taken as pinyin whatever mode the engine was left
        // in.
        ime.setMode(IMEInterface.IME_MODE_PY_QWERTY);
        for (char c : keys.toCharArray()) {
            ime.handleInput(c, 1);
        }
        ime.getFirstPage();
        List<CharSequence> words = new ArrayList<CharSequence>();
        // Copies up to MAX_CANDS candidates into the list; get(0) throws if the engine produced
        // none.
        ime.mWordSource.insert(words, 0, IMEInterface.MAX_CANDS);
        return words.get(0).toString();
    }

    /** Runs the main looper until the condition holds (network jobs run on worker threads). */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 20 ms, about ten seconds; on timeout it returns without error and
        // leaves the caller's assertion to fail.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more idle after the condition holds runs any work the last change posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The latest dialog's message (a spinner progress dialog has its own message view). */
    protected static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns an empty string rather than null when there is no dialog or window, so callers
        // can use startsWith and equals without a null check.
        return d == null || d.getWindow() == null ? "" : message(d.getWindow().getDecorView());
    }

    /**
     * Depth-first search for the first android.R.id.message view with nonempty text; an empty
     * message view is passed over so the search goes on into later children.
     */
    private static String message(View v) {
        if (v.getId() == android.R.id.message && ((TextView) v).getText().length() > 0) {
            return ((TextView) v).getText().toString();
        }
        // The instanceof test in the loop condition makes a leaf view skip the loop and return
        // empty.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String m = message(((ViewGroup) v).getChildAt(i));
            if (m.length() > 0) {
                return m;
            }
        }
        return "";
    }
}
