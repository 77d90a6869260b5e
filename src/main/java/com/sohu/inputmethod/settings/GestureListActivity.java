/*
 * Lists the gestures saved in a gesture file in the app's files directory, sorted by gesture name,
 * with a yellow thumbnail and a display name on each row. A GesturesLoadTask reads the static
 * store off the main thread and renders thumbnails into the adapter's map. It then publishes each
 * entry for the UI thread to add and sort. Adding and editing start GestureEditActivity, and the
 * list is reloaded from disk whenever that activity returns. Deleting removes the entry from the
 * store, saves the store and updates the adapter in place. The store and the gesture being edited
 * are static, so they are shared with any code in the package that calls getStore() or
 * getGesture().
 */
package com.sohu.inputmethod.settings;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sohu.inputmethod.gesture.Gesture;
import com.sohu.inputmethod.gesture.GestureLibraries;
import com.sohu.inputmethod.gesture.GestureLibrary;
import com.sohu.inputmethod.sogoupad.Environment;
import com.sohu.inputmethod.sogoupad.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class GestureListActivity extends ListActivity {
    
	private static final String TAG = "GestureListActivity";
    private static final boolean DEBUG = false;

    private static final String GESTURES_INFO_ID = "gestures.info_id";
    
    /**
     * Result codes returned by doInBackground; onPostExecute does not branch on them.
     */
    private static final int STATUS_SUCCESS = 0;
    private static final int STATUS_CANCELLED = 1;
    private static final int STATUS_NO_STORAGE = 2;
    private static final int STATUS_NOT_LOADED = 3;
    
    /**
     * Options menu ids; onPrepareOptionsMenu rebuilds the menu each time, so edit and delete
     * appear only while a row is selected.
     */
    private static final int OP_MENU_ADD	= Menu.FIRST + 0;
    private static final int OP_MENU_EDIT	= Menu.FIRST + 1;
    private static final int OP_MENU_DELETE	= Menu.FIRST + 2;
    
    /**
     * Context menu ids; they share numeric values with the options ids but are handled by a
     * separate callback.
     */
    private static final int CT_MENU_EDIT	= Menu.FIRST + 0;
    private static final int CT_MENU_DELETE	= Menu.FIRST + 1;
    
    /**
     * Created only by the first onCreate in the process and reused by later instances, so a
     * reopened list reloads the same library object.
     */
    private static GestureLibrary sStore;
    
    private File mStoreFile;

    private GesturesAdapter mAdapter;
    private GesturesLoadTask mTask;
    private TextView mEmpty;    
    
    /*
     * Get the gesture name according to the sequenceNumber
     */
    private String[] mDisplayNameArray;

    /**
     * Extra keys for the intent sent to GestureEditActivity: the category is 1 for a new gesture
     * and 2 for an edit, and the name is sent only on edit.
     */
    public final static String INTENT_CATEGORY = "CATAGORY";
    public final static String INTENT_GESTURE = "GESTURE";
    public final static String INTENT_GESTURE_NAME = "NAME";
    
    public final static int REQUEST_NEW_GESTURE = 1;
    public final static int REQUEST_EDIT_GESTURE = 2;
    
    /**
     * Gesture handed to the edit screen; editGesture sets it just before starting that screen, and
     * getGesture() returns it.
     */
    private static Gesture sGesture;
    
    // 重载标准comparator接口
    private final Comparator<NamedGesture> mSorter = new Comparator<NamedGesture>() {
        // Orders rows by the stored gesture name with String.compareTo, which is case-sensitive;
        // several gestures saved under one name end up next to each other.
        public int compare(NamedGesture object1, NamedGesture object2) {
            return object1.name.compareTo(object2.name);
        }
    };
    
    /**
     * Order matters here. The display names and the adapter must exist before loadGestures starts
     * the task. The store must be created, after Environment is initialized for its files
     * directory, before the task's doInBackground reads it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.gestures_list);
        
        /*
         * For Initializing the mDisplayNameArray
         */
        mDisplayNameArray = getResources().getStringArray(R.array.gesture_name);
        
        mAdapter = new GesturesAdapter(this);
        setListAdapter(mAdapter);
        
        Environment.initInstance(this);
        mStoreFile = new File(Environment.FILES_DIR, "gestures");
        // Only the first instance creates the library; later instances keep the static one even
        // though mStoreFile is recomputed.
        if (sStore == null) {
	        sStore = GestureLibraries.fromFile(mStoreFile);
	        LOGD("sStore size:" + sStore.getGestureEntries().size());	        
        }
        
        mEmpty = (TextView) findViewById(android.R.id.empty);
        
        loadGestures();
        
        // A long press on a row then goes through onCreateContextMenu and onContextItemSelected.
        registerForContextMenu(getListView());
    }
    
    /**
     * Returns the shared library, which stays null until some instance of this activity has run
     * onCreate.
     */
    static synchronized GestureLibrary getStore()
    {
    	return sStore;
    }
    
    static Gesture getGesture()
    {
    	return sGesture;
    }
    
    /**
     * Reloads from disk whatever the request or result code, so an edit that is backed out of also
     * causes a full reload.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult");
        
        loadGestures();      
    }
    
    /**
     * Cancels any unfinished load before starting a new one, so two tasks never publish rows into
     * the same adapter; the new task's onPreExecute clears the adapter first.
     */
    private void loadGestures() {
        if (mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED) {
            mTask.cancel(true);
        }
        
        mTask = (GesturesLoadTask) new GesturesLoadTask().execute();
    }
    
    /**
     * Cancels a running load so it stops at the next gesture name and no longer publishes into
     * this activity's adapter.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED) {
            mTask.cancel(true);
            mTask = null;
        }
    }
    
    /**
     * Only sets the message text; the list shows the android.R.id.empty view by itself while the
     * adapter has no rows.
     */
    private void checkForEmpty() {
        if (mAdapter.getCount() == 0) {
            mEmpty.setText(getString(R.string.title_gesture_empty));
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }
    
    /**
     * Opens the editor in category 1 with no name or gesture; the list is refreshed in
     * onActivityResult.
     */
    private void addGesture() {
    	Intent intent = new Intent();
        intent.setClass(getApplicationContext(), GestureEditActivity.class);
        intent.putExtra(INTENT_CATEGORY, 1);
        startActivityForResult(intent, 0);
    }

    /**
     * The gesture object goes through the static sGesture field rather than the intent; only its
     * name travels in the INTENT_GESTURE_NAME extra.
     */
    private void editGesture(NamedGesture gesture)
    {
    	Intent intent = new Intent();
        intent.setClass(getApplicationContext(), GestureEditActivity.class);
        intent.putExtra(INTENT_CATEGORY, 2);
        intent.putExtra(INTENT_GESTURE_NAME, gesture.name);        
        sGesture = gesture.gesture;
        startActivityForResult(intent, 0);    
    }
    
    /**
     * Removes the exact name and gesture pair from the library and writes the library to disk
     * before touching the adapter. Notification is turned off so that remove and sort lead to a
     * single redraw in the final notifyDataSetChanged. checkForEmpty runs first so the empty text
     * is ready when the last row goes.
     */
    private synchronized void deleteGesture(NamedGesture gesture)
    {    	
        sStore.removeGesture(gesture.name, gesture.gesture);
        sStore.save();
        
        final GesturesAdapter adapter = mAdapter;
        adapter.setNotifyOnChange(false);
        adapter.remove(gesture);
        adapter.sort(mSorter);
        
        checkForEmpty();
        
        adapter.notifyDataSetChanged();        
    }
    
    /**
     * getSelectedItemPosition returns a real position only while a row has focus, for example from
     * a trackball or directional pad; with no selection, only Add is offered.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	menu.clear();      
    	int position = this.getListView().getSelectedItemPosition();
    	
    	if (position != AdapterView.INVALID_POSITION)
    	{
    		menu.add(0, OP_MENU_ADD, 0, getString(R.string.menu_gesture_add));
    		menu.add(0, OP_MENU_EDIT, 0, getString(R.string.menu_gesture_edit));
    		menu.add(0, OP_MENU_DELETE, 0, getString(R.string.menu_gesture_delete));
    	}
    	else
    	{
    		menu.add(0, OP_MENU_ADD, 0, getString(R.string.menu_gesture_add));
    	}
    	
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Edit and delete act on the focused row, read back through the NamedGesture that getView
     * stores as the row's tag; with no selected view those items do nothing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	ListView listView = this.getListView();
        View selectedView = listView.getSelectedView();
    	switch (item.getItemId()) {
    	case OP_MENU_ADD:
    		addGesture();
    		break;
    	case OP_MENU_EDIT:
    		if (selectedView != null)
    		{
    			NamedGesture gesture = (NamedGesture) selectedView.getTag();
    			editGesture(gesture);
    		}
    		break;
    	case OP_MENU_DELETE:
    		if (selectedView != null)
    		{
    			NamedGesture gesture = (NamedGesture) selectedView.getTag();
    			deleteGesture(gesture);
    		}
    		break;		    		
    	default:
    	}
        
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * The tag of the long-pressed row supplies the gesture, the same object getView attached to
     * it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {        
    	AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();    	
    	NamedGesture gesture = (NamedGesture) menuInfo.targetView.getTag();
    	
    	switch (item.getItemId()) {
    	case CT_MENU_EDIT:
    		editGesture(gesture);
    		break;    	
    	case CT_MENU_DELETE:
    		deleteGesture(gesture);
    		break;    	
    	default:
    	}
        
    	return super.onContextItemSelected(item);
    }
    
    /**
     * Each row is the TextView inflated in getView, so its text, the display name, becomes the
     * menu header.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo); 
        
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        
        TextView textView = (TextView) info.targetView;      
        menu.setHeaderTitle(textView.getText());
        			
		menu.add(0, CT_MENU_EDIT, 0, getString(R.string.menu_gesture_edit));
		menu.add(0, CT_MENU_DELETE, 0, getString(R.string.menu_gesture_delete));
    }

    /**
     * Renders thumbnails in the background and hands each named gesture to the UI thread through
     * publishProgress. If the task is cancelled, AsyncTask calls onCancelled instead of
     * onPostExecute, so checkForEmpty is skipped.
     */
    private class GesturesLoadTask extends AsyncTask<Void, NamedGesture, Integer> {
    	private int mThumbnailSize;
        private int mThumbnailInset;
        private int mPathColor;

        /**
         * Runs on the UI thread before loading. clear comes before setNotifyOnChange(false), so
         * old rows vanish at once, while later adds wait for the explicit notify in
         * onProgressUpdate.
         */
        @Override
        protected void onPreExecute() {
        	LOGD("onPreExecute");
            super.onPreExecute();
            final Resources resources = getResources();

            mPathColor = Color.YELLOW;
            mThumbnailInset = (int) resources.getDimension(R.dimen.gesture_thumbnail_inset);
            mThumbnailSize = (int) resources.getDimension(R.dimen.gesture_thumbnail_size);

            final GesturesAdapter adapter = mAdapter;
            adapter.clear();
            adapter.setNotifyOnChange(false);
        }

        @Override
        protected synchronized Integer doInBackground(Void... params) {
        	LOGD("doInBackground");
            if (isCancelled()) return STATUS_CANCELLED;
            
            GestureLibrary store = sStore;
            
            // load re-reads the file on every run, so changes saved by the edit screen show up; a
            // false return gives STATUS_NOT_LOADED and leaves the list empty.
            if (store.load()) {
                final Set<String> entries = store.getGestureEntries();
                for (String name : entries) {
                    // Cancellation is checked once per name, so every gesture of the current name
                    // is still rendered and published.
                    if (isCancelled()) break;

                    final ArrayList<Gesture> gestures = store.getGestures(name);
                    // Each gesture under a name becomes its own row; a name holding three gestures
                    // gives three rows that share that name.
                    for (Gesture gesture : gestures) {
                        final Bitmap bitmap = gesture.toBitmap(mThumbnailSize, mThumbnailSize,
                                mThumbnailInset, mPathColor);
                        final NamedGesture namedGesture = new NamedGesture();
                        namedGesture.gesture = gesture;
                        namedGesture.name = name;
                        // The thumbnail is stored before publishProgress, so getView, which looks
                        // it up by gesture id, finds it when the row is first drawn.
                        mAdapter.addBitmap(namedGesture.gesture.getID(), bitmap);
                        publishProgress(namedGesture);                        
                    }
                }
                return STATUS_SUCCESS;
            }

            return STATUS_NOT_LOADED;
        }

        /**
         * Each batch re-sorts the whole list and redraws once, so rows stay in name order as they
         * arrive.
         */
        @Override
        protected void onProgressUpdate(NamedGesture... values) {
        	LOGD("onProgressUpdate");
            super.onProgressUpdate(values);

            final GesturesAdapter adapter = mAdapter;
            adapter.setNotifyOnChange(false);

            for (NamedGesture gesture : values) {
                adapter.add(gesture);
            }

            adapter.sort(mSorter);
            adapter.notifyDataSetChanged();
        }

        @Override
        protected void onPostExecute(Integer result) {
        	LOGD("onPostExecute");
            super.onPostExecute(result);
            checkForEmpty();
        }
    }

    /**
     * Rows are inflated TextViews that carry the thumbnail as their left compound drawable.
     */
    private class GesturesAdapter extends ArrayAdapter<NamedGesture> {
        private final LayoutInflater mInflater;
        /**
         * Synchronized because addBitmap runs on the loading thread while getView reads on the UI
         * thread; entries are only added, so a deleted gesture's thumbnail stays in the map.
         */
        private final Map<Long, Drawable> mThumbnails = Collections.synchronizedMap(
                new HashMap<Long, Drawable>());

        public GesturesAdapter(Context context) {
            // Resource id 0 is passed because getView inflates its own layout instead of using
            // ArrayAdapter's default view.
            super(context, 0);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        void addBitmap(Long id, Bitmap bitmap) {
            mThumbnails.put(id, new BitmapDrawable(bitmap));
        }

        /**
         * Reuses convertView when one is given and resets its tag, since a recycled row may have
         * shown another gesture. The label comes from the gesture_name array at the gesture's
         * sequence number, which must be a valid index. A gesture with no stored thumbnail gets no
         * left drawable.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.gestures_item, parent, false);
            }

            final NamedGesture item = getItem(position);

            final TextView label = (TextView) convertView;
            label.setTag(item);
            label.setText(GestureListActivity.this.mDisplayNameArray[item.gesture.getSeq()]);
            label.setCompoundDrawablesWithIntrinsicBounds(mThumbnails.get(item.gesture.getID()),
                    null, null, null);

            return convertView;
        }
    }

    /**
     * Pairs a library entry name with one of its gestures; the name drives sorting and deletion,
     * not the visible label.
     */
    static class NamedGesture {
        String name;
        Gesture gesture;        
    }
    
    /**
     * Logs only when DEBUG is true; because DEBUG is a constant, the call does nothing in this
     * build.
     */
    private static void LOGD(String msg)
    {
    	if (DEBUG) Log.d(TAG, msg);
    }    
}
