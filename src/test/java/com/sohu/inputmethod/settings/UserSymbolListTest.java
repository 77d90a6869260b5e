package com.sohu.inputmethod.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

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
    private static final String CN = SogouSymbols.SYMBOL_CATEGORY_NAME_CN;

    private void add(UserSymbolList list, String symbol, String name) {
        shadowOf(list).clickMenuItem(0);
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, edit.getAction());
        UserSymbolEdit e = Robolectric.buildActivity(UserSymbolEdit.class, edit).setup().get();
        ((EditText) e.findViewById(R.id.edit)).setText(symbol);
        ((EditText) e.findViewById(R.id.name)).setText(name);
        e.findViewById(R.id.save).performClick();
        shadowOf(list).receiveResult(edit, Activity.RESULT_OK, null);
    }

    @Test
    public void symbolAddedAfterResetIsSavedWithItsOwnName() {
        ActivityController<UserSymbolList> c = Robolectric.buildActivity(UserSymbolList.class,
                new Intent().setType(CN)).setup();
        UserSymbolList list = c.get();
        add(list, "A", "a");
        shadowOf(list).clickMenuItem(3);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        add(list, "B", "b");
        c.pause();
        SogouSymbols saved = new SogouSymbols();
        saved.loadSymbolsXml(list.getFilesDir() + "/symuser.xml");
        assertEquals(Arrays.asList("B"), saved.getSymbols(CN));
        assertEquals(Arrays.asList("b"), saved.getSymNames(CN));
    }
}
