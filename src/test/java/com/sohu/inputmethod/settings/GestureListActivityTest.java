/*
 * Covers the gesture list and its editor. Drawing and saving a gesture adds a row labelled with
 * its action and a library entry with the matching key code. Editing changes a saved gesture's
 * action, deleting removes it from both the list and the file, and an editor opened without a
 * gesture finishes at once. setUp points Environment.FILES_DIR at this test's files dir, clears
 * the list's static caches and makes AsyncTasks run inline, so every list reads the gestures file
 * fresh. The helpers drive the list through menus, activity results and context items.
 */
package com.sohu.inputmethod.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sohu.inputmethod.engine.KeyCode;
import com.sohu.inputmethod.gesture.Gesture;
import com.sohu.inputmethod.gesture.GestureLibraries;
import com.sohu.inputmethod.gesture.GestureLibrary;
import com.sohu.inputmethod.sogoupad.Environment;
import com.sohu.inputmethod.sogoupad.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class GestureListActivityTest {
    private File mFile;
    private GestureListActivity mList;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Statics outlive a test's files dir.
        Environment.FILES_DIR = context.getFilesDir().getAbsolutePath();
        // Clears the static sStore and sGesture by reflection; otherwise a list built in an
        // earlier test would be reused.
        for (String name : new String[] {"sStore", "sGesture"}) {
            Field field = GestureListActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // AsyncTask work then runs on the calling thread, so a load is finished once the looper is
        // idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        mFile = new File(context.getFilesDir(), "gestures");
    }

    @Test
    public void gestureDrawnInEditorShowsInListWithItsAction() {
        startList();
        // The first options item starts the editor. Its intent builds the editor here and is later
        // handed back to the list in reload.
        shadowOf(mList).clickMenuItem(Menu.FIRST);
        Intent intent = shadowOf(mList).getNextStartedActivity();
        GestureEditActivity editor = Robolectric.buildActivity(GestureEditActivity.class, intent).setup().get();
        View overlay = editor.findViewById(R.id.gestures_overlay);
        long t = SystemClock.uptimeMillis();
        // One stroke from (10,10) through (60,40) to (110,90), with events 10 ms apart.
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 110, 90, 0));
        // Save after the strokes have faded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ((Spinner) editor.findViewById(R.id.action)).setSelection(3);
        // Spinner position 3 is the action the list later labels "Delete".
        editor.findViewById(R.id.save).performClick();
        reload(intent);

        assertEquals("Delete", row(0).getText().toString());
        // A separate library over the same file checks what was written to disk, not the list's
        // memory.
        GestureLibrary library = GestureLibraries.fromFile(mFile);
        assertTrue(library.load());
        // The gesture is stored under the name "delete" with GESTURE_CODE_DELETE.
        assertEquals(KeyCode.GESTURE_CODE_DELETE, library.getGestures("delete").get(0).getCode());
    }

    @Test
    public void editAndDelete() {
        // A two-point stroke saved as "space" before the list starts, so the list must load it
        // from the file.
        ArrayList<GesturePoint> points = new ArrayList<GesturePoint>();
        points.add(new GesturePoint(10, 10, 0));
        points.add(new GesturePoint(100, 80, 10));
        Gesture gesture = new Gesture();
        gesture.addStroke(new GestureStroke(points));
        GestureLibrary library = GestureLibraries.fromFile(mFile);
        library.addGesture("space", gesture);
        assertTrue(library.save());
        startList();

        // Context item Menu.FIRST on row 0 opens the editor for that gesture.
        mList.onContextItemSelected(contextItem(Menu.FIRST, row(0)));
        Intent intent = shadowOf(mList).getNextStartedActivity();
        GestureEditActivity editor = Robolectric.buildActivity(GestureEditActivity.class, intent).setup().get();
        ((Spinner) editor.findViewById(R.id.action)).setSelection(1);
        editor.findViewById(R.id.save).performClick();
        reload(intent);
        // Still one row, so saving an edited gesture replaces it instead of adding a second.
        assertEquals(1, mList.getListAdapter().getCount());
        assertEquals("Enter", row(0).getText().toString());

        // Context item Menu.FIRST + 1 deletes the row, and the list and the file must both end up
        // empty.
        mList.onContextItemSelected(contextItem(Menu.FIRST + 1, row(0)));
        assertEquals(0, mList.getListAdapter().getCount());
        assertTrue(library.load());
        assertTrue(library.getGestureEntries().isEmpty());
    }

    @Test
    public void editorWithoutGestureToEditFinishes() {
        // The intent carries only a category and no gesture, so the editor must finish during
        // setup.
        Intent intent = new Intent().putExtra(GestureListActivity.INTENT_CATEGORY, 2);
        assertTrue(Robolectric.buildActivity(GestureEditActivity.class, intent).setup().get().isFinishing());
    }

    private void startList() {
        mList = Robolectric.buildActivity(GestureListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Delivers RESULT_CANCELED for the editor's intent, even after a save, and the tests expect
     * the list to show the new data afterwards. Idling the looper runs the reload.
     */
    private void reload(Intent intent) {
        shadowOf(mList).receiveResult(intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a fresh row view from the adapter, so the label reflects the adapter's current data.
     */
    private TextView row(int position) {
        return (TextView) mList.getListAdapter().getView(position, null, mList.getListView());
    }

    /**
     * RoboMenuItem carries no menu info, so getMenuInfo is overridden to return row information
     * for position 0 with id 0.
     */
    private static MenuItem contextItem(int id, View row) {
        final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row, 0, 0);
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
    }
}
