/*
 * Signs in through LoginActivity against the ServerTestCase server. A good login shows the
 * server's greeting, marks SettingManager as logged on and copies the server's backup time into
 * it. Logging out from AccountList after confirming clears the logon and switches the entry's
 * title back. A wrong password shows the server's error and leaves the app logged out.
 */
package com.sohu.inputmethod.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.EditText;

import com.sohu.inputmethod.sogoupad.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends ServerTestCase {
    /**
     * Fills in both fields, clicks login, and waits until the dialog holds text other than
     * msg_wait, which is the server's answer.
     */
    private void login(String name, String password) throws Exception {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.log_username)).setText(name);
        ((EditText) a.findViewById(R.id.log_password)).setText(password);
        a.findViewById(R.id.btn_login).performClick();
        waitFor(() -> dialogMessage().length() > 0 && !dialogMessage().equals(a.getString(R.string.msg_wait)));
    }

    @Test
    public void logInThenOut() throws Exception {
        addUser("ben", "pass123");
        // Server-side backup files for the user; after login, getUserDicLastUpload must return the
        // time stored in backuptime.
        Files.writeString(new File(mData, "users/ben/dict.zip").toPath(), "zip");
        Files.writeString(new File(mData, "users/ben/backuptime").toPath(), "1700000000000");
        login("ben", "pass123");
        assertEquals("Signed in as ben", dialogMessage());
        SettingManager sm = SettingManager.getInstance(mApp);
        assertTrue(sm.isLogon());
        assertEquals(1700000000000L, sm.getUserDicLastUpload());

        AccountList list = Robolectric.buildActivity(AccountList.class).setup().get();
        PreferenceScreen screen = list.getPreferenceScreen();
        // The second entry on AccountList is the account entry, titled for logout while signed in.
        Preference logout = screen.getPreference(1);
        assertEquals(list.getString(R.string.title_logout), logout.getTitle());
        // The click listener is called directly, and the confirmation dialog's positive button
        // performs the logout.
        logout.getOnPreferenceClickListener().onPreferenceClick(logout);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The logout finishes after the click returns, so the test waits for isLogon to turn false
        // before checking the title.
        waitFor(() -> !sm.isLogon());
        assertFalse(sm.isLogon());
        assertEquals(list.getString(R.string.title_login), logout.getTitle());
    }

    @Test
    public void wrongPasswordShowsTheServersError() throws Exception {
        addUser("ben", "pass123");
        login("ben", "nope");
        assertEquals("No account matches ben and this password", dialogMessage());
        assertFalse(SettingManager.getInstance(mApp).isLogon());
    }
}
