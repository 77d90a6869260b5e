/*
 * Submits text and a contact through FeedBackActivity to the ServerTestCase server. It checks that
 * the server's reply appears in the dialog and that the server's feedback.txt holds both fields.
 */
package com.sohu.inputmethod.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.sohu.inputmethod.sogoupad.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedBackActivityTest extends ServerTestCase {
    @Test
    public void feedbackReachesTheServerAndItsReplyShows() throws Exception {
        Activity a = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.feedback)).setText("Great keyboard");
        ((EditText) a.findViewById(R.id.contact)).setText("me@example.com");
        a.findViewById(R.id.feedback_commit).performClick();
        // Waits for the reply's opening word and then compares the full text. The count 14 is the
        // length of "Great keyboard", so only the feedback field is counted.
        waitFor(() -> dialogMessage().startsWith("Thank you"));
        assertEquals("Thank you. Your feedback of 14 characters was received.", dialogMessage());
        // The server stores the feedback and contact on one line separated by a tab.
        assertTrue(Files.readString(new File(mData, "feedback.txt").toPath()).contains("Great keyboard\tme@example.com"));
    }
}
