/*
 * Registers a user through the register screen against the server and checks both outcomes: a new
 * name creates the server's password file, finishes with a result and logs the app on, while a
 * name already taken shows the server's error as a toast and leaves the app logged off.
 */
package com.sohu.inputmethod.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.sohu.inputmethod.sogoupad.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest extends ServerTestCase {
    /**
     * Both password fields get the same value so only the server decides the outcome; the wait
     * ends when the activity finishes on success or a toast appears on failure.
     */
    private Activity register(String name) throws Exception {
        final Activity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.reg_username)).setText(name);
        ((EditText) a.findViewById(R.id.reg_password)).setText("secret1");
        ((EditText) a.findViewById(R.id.reg_password2)).setText("secret1");
        a.findViewById(R.id.btn_register).performClick();
        waitFor(() -> a.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
        return a;
    }

    @Test
    public void newUserIsRegisteredAndLoggedOn() throws Exception {
        Activity a = register("anna");
        assertTrue(a.isFinishing());
        // The test expects result code 10 on success.
        assertEquals(10, shadowOf(a).getResultCode());
        assertTrue(new File(mData, "users/anna/password").isFile());
        SettingManager sm = SettingManager.getInstance(mApp);
        assertTrue(sm.isLogon());
        assertEquals("anna", sm.getUserName());
        assertEquals("secret1", sm.getPassword());
    }

    @Test
    public void takenNameShowsTheServersError() throws Exception {
        // Pre-creating the user's folder and password file makes the server reject the name.
        addUser("anna", "other12");
        Activity a = register("anna");
        assertFalse(a.isFinishing());
        assertEquals("The user name anna is taken", ShadowToast.getTextOfLatestToast());
        assertFalse(SettingManager.getInstance(mApp).isLogon());
    }
}
