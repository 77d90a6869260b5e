/*
 * Adds, edits and resets user symbols in one category through the symbol list and its editor, then
 * reads symuser.xml back into a new SogouSymbols to check what was saved. Each add or edit takes
 * the editor intent the list started, runs the editor activity, and returns its result to the
 * list, stopping and restarting the list around it as the overlapping editor would.
 */
package com.sohu.inputmethod.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.sohu.inputmethod.sogoupad.R;
import com.sohu.inputmethod.sogoupad.SogouSymbols;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UserSymbolListTest {
    /**
     * The list is opened with this category as its intent type, and saved symbols are read back
     * under the same category.
     */
    private static final String CN = SogouSymbols.SYMBOL_CATEGORY_NAME_CN;

    /** The full-screen editor stops the list while it shows, as Android does. */
    private void edit(ActivityController<UserSymbolList> c, String action, String symbol, String name) {
        // The menu click or touch that opens the editor must come before this call, or there is no
        // started intent to take.
        Intent edit = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(action, edit.getAction());
        c.pause().stop();
        UserSymbolEdit e = Robolectric.buildActivity(UserSymbolEdit.class, edit).setup().get();
        ((EditText) e.findViewById(R.id.edit)).setText(symbol);
        ((EditText) e.findViewById(R.id.name)).setText(name);
        e.findViewById(R.id.save).performClick();
        c.restart();
        // The original edit intent is returned with RESULT_OK and no data, in the order restart,
        // result, resume that the system uses.
        shadowOf(c.get()).receiveResult(edit, Activity.RESULT_OK, null);
        c.resume();
    }

    private void add(ActivityController<UserSymbolList> c, String symbol, String name) {
        // Menu item 0 opens the editor for a new symbol, as the ACTION_INSERT check in edit
        // confirms.
        shadowOf(c.get()).clickMenuItem(0);
        edit(c, Intent.ACTION_INSERT, symbol, name);
    }

    private SogouSymbols saved(UserSymbolList list) {
        SogouSymbols saved = new SogouSymbols();
        // Loading into a new object reads the file as written, apart from the list's in-memory
        // state.
        saved.loadSymbolsXml(list.getFilesDir() + "/symuser.xml");
        return saved;
    }

    @Test
    public void addedAndEditedSymbolsStayInTheListAndTheFile() {
        ActivityController<UserSymbolList> c = Robolectric.buildActivity(UserSymbolList.class,
                new Intent().setType(CN)).setup();
        add(c, "A", "a");
        add(c, "B", "b");
        // The test expects the second symbol's view to have id 5.
        TextView second = (TextView) c.get().findViewById(5);
        assertEquals("B", second.getText().toString());
        // A touch down on the symbol opens the editor for it, as the ACTION_EDIT check in edit
        // confirms.
        second.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        edit(c, Intent.ACTION_EDIT, "C", "c");
        assertEquals("C", ((TextView) c.get().findViewById(5)).getText().toString());
        // The edit replaced B in place, so the order is kept and both the symbol and its name
        // changed.
        assertEquals(Arrays.asList("A", "C"), saved(c.get()).getSymbols(CN));
        assertEquals(Arrays.asList("a", "c"), saved(c.get()).getSymNames(CN));
    }

    @Test
    public void symbolAddedAfterResetIsSavedWithItsOwnName() {
        ActivityController<UserSymbolList> c = Robolectric.buildActivity(UserSymbolList.class,
                new Intent().setType(CN)).setup();
        add(c, "A", "a");
        // Menu item 3 asks for confirmation; after OK the list is empty, so only B is saved, under
        // its own name b.
        shadowOf(c.get()).clickMenuItem(3);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        add(c, "B", "b");
        c.pause();
        assertEquals(Arrays.asList("B"), saved(c.get()).getSymbols(CN));
        assertEquals(Arrays.asList("b"), saved(c.get()).getSymNames(CN));
    }
}
