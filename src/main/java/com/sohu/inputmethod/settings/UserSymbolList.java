/*
 * Shows one category of user-defined symbols as a table of symbol and name rows, and lets the user
 * add, edit, delete or clear them through the options menu, keeping them in a user XML file.
 * getSymbolList loads the lists once and publishes them through static fields, so the edit screen
 * started by screenTransition works on the same objects. saveSymbolList writes them back on pause,
 * on return from the edit screen and after a confirmed delete or clear. Each onResume rebuilds the
 * table from the lists. Focus and touch callbacks track the selected row in mSelectedViewID and
 * the static focused views, which the menu actions then use.
 */
package com.sohu.inputmethod.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.sohu.inputmethod.sogoupad.R;
import com.sohu.inputmethod.sogoupad.SogouSymbols;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UserSymbolList extends Activity implements View.OnClickListener,
		View.OnTouchListener, View.OnFocusChangeListener {

	protected final int MODE_CN = 0;
	protected final int MODE_EN = 1;
	protected final int MODE_NUM = 2;

	protected String mCategoryName;
	protected int mMode;
	
	/**
	 * Offsets multiplied by 4 give each row's symbol view the id index+4 and its name view the id
	 * index+8, so id % 4 recovers the row index; e.g. row 2 gets ids 6 and 10, and both give 2.
	 * This decoding holds only while row indices stay below 4.
	 */
	private static final int FLAG_CONTENT = 1;
	private static final int FLAG_NAME = 2;

	public static final boolean DEBUG = false;
	public static final String TAG = "UserSymbolList";
	private String mEditActivityName = "com.sohu.inputmethod.settings.UserSymbolEdit";
	/**
	 * Share of the display width given to the symbol column; the name column gets the remaining
	 * 0.40.
	 */
	private final double PERCENT_CONTENT_LENGTH = 0.60;
	private final double PERCENT_NAME_LENGTH = 1.00 - PERCENT_CONTENT_LENGTH;

	private final int MENU_ITEM_ADD = 0;
	private final int MENU_ITEM_EDIT = 1;
	private final int MENU_ITEM_DELETE = 2;
	private final int MENU_ITEM_INIT = 3;

	private static final int DIALOG_CONTROL_DELETE_CONFIRM = 0;
	private static final int DIALOG_CONTROL_INIT_CONFIRM = 1;

	private static final int SYMBOL_LENGTH = 5;
	private static final int SYMBOL_TEXT_SIZE = 24;
	/**
	 * ARGB colours for a row's two cells: dark grey when idle, orange for the focused row.
	 */
	private static final int UNFOCUS_BACKGROUND_COLOR = 0xFF242424;
	private static final int FOCUS_BACKGROUND_COLOR = 0xFFFF8500;
	/**
	 * Bounds on mSymbolCount that enable menu items: add needs fewer than 4 rows, edit and delete
	 * need more than 0.
	 */
	private static final int MIN_SYMBOL_COUNT = 0;
	private static final int MAX_SYMBOL_COUNT = 4;	
	private static final int DOUBLE_TAP_TIME = 300;

	/**
	 * Hold the same list objects as mSymbolList and mSymNameList once getSymbolList has run;
	 * getSymbols and getSymNames return them to other classes.
	 */
	public static List<CharSequence> sSymbolList;
	public static List<CharSequence> sSymNameList;
	
	private List<CharSequence> mSymbolList;
	private List<CharSequence> mSymNameList;
	
	private String mUserSymbolFile;
	private SogouSymbols mSogouSymbols;

	private int mSystemWidth;
	/**
	 * Number of rows built by createSymbolList; -1 until the table is first built.
	 */
	private int mSymbolCount = -1;

	private Intent mIntent;
	private Menu mMenu;

	private boolean mSymbolSelected;
	private boolean mEditMenuEnabled;
	private boolean mAddMenuEnabled;
	private boolean mDeleteMenuEnabled;
	private boolean mInitMenuEnabled;

	private TableLayout mTableLayout;

	/**
	 * Set once onCreateOptionsMenu has run, so the focus and dialog handlers may rebuild mMenu.
	 */
	private boolean mMenuInitialized = false;
	
	/**
	 * Index of the selected row, the same number as the row view's id; -1 until updateSymbolList
	 * first picks a row.
	 */
	private int mSelectedViewID = -1;
	private boolean mHasCreatedList = false;
	/**
	 * Symbol and name views of the focused row, read by the edit action.
	 */
	private static TextView sFocusingView = null;
	private static TextView sFocusingViewPair = null;
	private static int sBeforeSelectedViewID = -1;
	private static long sJustBeforeActionTime = -1;
	private Handler mDelayUpdateHandler;
	
	public static final String KEY_SYMBOL_LIST = "key_symbol_list";
	public static final String KEY_EDITED_SYMBOL = "key_edited_symbol";
	public static final String KEY_EDITED_SYMBOL_NAME = "key_edited_symbol_name";

	private static void LOGD(String log) {
	}

	protected void setMode() {
	}
	
	private void createHeader() {
		// Must run after setContentView, while requestWindowFeature for the custom title must come
		// before it, which is why onCreate orders these three calls as it does.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.user_symbol_list_header);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LOGD("onCreateeeeeeeeeeeeeeeeeeeeeeeeeeeeeeee");
		super.onCreate(savedInstanceState);
		// Path of the per-user symbol file inside the app's private files directory.
		mUserSymbolFile = getFilesDir().getAbsolutePath() + "/symuser.xml";
		// retrieve screen size
		Window window = getWindow();
		WindowManager windowManager = window.getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		// Full display width, later split 60/40 between the two cells of each row.
		mSystemWidth = display.getWidth();
		mSogouSymbols = new SogouSymbols();

		// create header
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		// set main Layout
		setContentView(R.layout.user_symbol_list);
		createHeader();
		// The category to show comes from the launching intent's type field and keys both loading
		// and saving.
		mCategoryName = getIntent().getType();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		// Only the delete and clear confirmations are built here; each OK button runs the matching
		// listener field, and Cancel just closes the dialog.
		switch (id) {
		case DIALOG_CONTROL_DELETE_CONFIRM:
			dialog = new AlertDialog.Builder(this).setTitle(R.string.title_tips)
					.setMessage(R.string.msg_user_symbol_delete_confirm)
					.setNegativeButton(R.string.cancel, null).setPositiveButton(
							R.string.ok, mDeleteSymbolListener)
					.setCancelable(true).create();
			break;
		case DIALOG_CONTROL_INIT_CONFIRM:
			dialog = new AlertDialog.Builder(this).setTitle(R.string.title_tips)
					.setMessage(R.string.msg_user_symbol_init_confirm)
					.setNegativeButton(R.string.cancel, null).setPositiveButton(
							R.string.ok, mInitSymbolListener)
					.setCancelable(true).create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is rebuilt from scratch each time so the enabled flags follow the current row
		// count; the focus and dialog handlers call this method directly for that reason.
		menu.clear();
		setOptionsMenuEnabled();
		menu.add(0, MENU_ITEM_ADD, 0, R.string.menu_user_symbol_add).setIcon(
				android.R.drawable.ic_menu_add).setEnabled(mAddMenuEnabled);
		menu.add(0, MENU_ITEM_EDIT, 0, R.string.menu_user_symbol_edit).setIcon(
				android.R.drawable.ic_menu_edit).setEnabled(mEditMenuEnabled);
		menu.add(0, MENU_ITEM_DELETE, 0, R.string.menu_user_symbol_delete).setIcon(
				android.R.drawable.ic_menu_delete).setEnabled(mDeleteMenuEnabled);
		menu.add(0, MENU_ITEM_INIT, 0, R.string.menu_user_symbol_init).setIcon(
				android.R.drawable.ic_menu_revert).setEnabled(mInitMenuEnabled);
		mMenu = menu;
		mMenuInitialized = true;
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * set Options Menu enabled or disabled.
	 */
	private void setOptionsMenuEnabled() {
		// it is possible to add a item when the mSymbolCount less than MAX_SYMBOL_COUNT.
		if (mSymbolCount < MAX_SYMBOL_COUNT && mHasCreatedList) {
			mAddMenuEnabled = true;
		} else {
			mAddMenuEnabled = false;
		}

		// it is possible to edit or delete items when mSymbolCount more than MIN_SYMBOL_COUNT
		if (mSymbolCount > MIN_SYMBOL_COUNT) {
			mEditMenuEnabled = true;
			mDeleteMenuEnabled = true;
		} else {
			mEditMenuEnabled = false;
			mDeleteMenuEnabled = false;
		}

		// it is always possible to initialize.
		mInitMenuEnabled = true;
	}

	/**
	 * open the options menu on DPAD center.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The D-pad centre key opens the options menu instead of reaching the focused row.
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			openOptionsMenu();
			return true;
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		switch (item.getItemId()) {
		case MENU_ITEM_ADD:
			addSymbol();
			ret = true;
			break;
		case MENU_ITEM_EDIT:
			// Edits the row whose views onFocusChange or onTouch last stored.
			editSymbol(sFocusingView);
			ret = true;
			break;
		case MENU_ITEM_DELETE:
			showDialog(DIALOG_CONTROL_DELETE_CONFIRM);
			ret = true;
			break;
		case MENU_ITEM_INIT:
			showDialog(DIALOG_CONTROL_INIT_CONFIRM);
			ret = true;
			break;
		default:
			ret = false;
			break;
		}
		return ret;
	}

	/**
	 * add symbol
	 */
	private void addSymbol() {
		// Opens the edit screen with ACTION_INSERT and no extras.
		screenTransition(Intent.ACTION_INSERT, mEditActivityName, null);
	}

	/**
	 * edit symbol
	 */
	private void editSymbol(TextView v) {
		// Reads the current text of the symbol view and its paired name view and passes both to
		// the edit screen.
		String symbol = v.getText().toString();
		String name = sFocusingViewPair.getText().toString();
		Bundle bundle = new Bundle();
		bundle.putString(KEY_EDITED_SYMBOL, symbol);
		bundle.putString(KEY_EDITED_SYMBOL_NAME, name);
		screenTransition(Intent.ACTION_EDIT, mEditActivityName, bundle);
	}

	/*
	 * The activity is becoming visible to the user.
	 * 
	 * @see android.app.Activity#onStart()
	 */
	protected void onStart() {
		super.onStart();
		// Clears the static tap tracking values on each start.
		sBeforeSelectedViewID = -1;
		sJustBeforeActionTime = -1;
		// The file is loaded on the first start only: each pause saves the lists, and the edit
		// screen changes them in place while this one is stopped, so a reload would lose its change.
		if (mSymbolList == null) {
			getSymbolList();
		}
		LOGD("onStart");
	}

	/*
	 * activity is no longer visible to the user.
	 * 
	 * @see android.app.Activity#onStop()
	 */
	protected void onStop() {
		super.onStop();
		LOGD("onStop");
	}

	/*
	 * Another activity is taking focus
	 * 
	 * @see android.app.Activity#onPause()
	 */
	protected void onPause() {
		LOGD("onPause+symbollist.size:"+mSymbolList.size());
		super.onPause();
		// Writes the lists to the file each time another screen takes focus, including when the
		// edit screen opens.
		saveSymbolList();
	}

	/*
	 * The activity is about to become visible.
	 * 
	 * @see android.app.Activity#onResume()
	 */
	protected void onResume() {
		super.onResume();
		// Rebuilds the table each time the screen returns, so it shows changes the edit screen
		// made to the shared lists.
		updateSymbolList();
		LOGD("onResume,symbolist size:"+mSymbolList.size());
	}


	/**
	 * get symbol list and symbol names from the file named symuser.xml
	 */
	private void getSymbolList() {
		LOGD("categoryName:"+mCategoryName);
		// Loads the user file together with the bundled user_symbols XML resource, then looks up
		// this category's symbols and names.
		mSogouSymbols.loadSymbols(mUserSymbolFile, getApplicationContext().getResources().getXml(R.xml.user_symbols));
		mSymbolList = mSogouSymbols.getSymbols(mCategoryName);
		mSymNameList = mSogouSymbols.getSymNames(mCategoryName);
		mSogouSymbols.getCategoryNames();
		
		// A category absent from the file yields empty lists, so later size, add and save calls
		// get a list.
		if (mSymbolList == null) {
			mSymbolList = new ArrayList<CharSequence>();
		}
		if (mSymNameList == null) {
			mSymNameList = new ArrayList<CharSequence>();
		}		
		LOGD("getSymbolList,symbolist size:"+mSymbolList.size());
		// Publishes the same objects, not copies, so changes made through getSymbols or
		// getSymNames land in this screen's lists.
		sSymbolList = mSymbolList;
		sSymNameList = mSymNameList;
	}
	
	public static List<CharSequence> getSymbols() {
		return sSymbolList;
	}

	public static List<CharSequence> getSymNames() {
		return sSymNameList;
	}

	/**
	 * save symbols into user file
	 */
	private void saveSymbolList() {
		if (mSymbolList != null) {
			LOGD("categoryName:" + mCategoryName);
			List<CharSequence> category_names = mSogouSymbols.getCategoryNames();
			// Adds the category name only if absent, so a category saved for the first time joins
			// the name list once.
			if (!category_names.contains(mCategoryName)) {
				category_names.add(mCategoryName);
			}
			// Builds a fresh user category from the current lists and puts it in place of any
			// entry under the same name, then hands the whole name list and category map to
			// saveUserSymbolTable.
			SogouSymbols.Category category = new SogouSymbols.Category();
			category.user = true;
			category.symbols = mSymbolList;
			category.names = mSymNameList;
			category.comment = "";

			Map<CharSequence, SogouSymbols.Category> symbols = mSogouSymbols.getCategories();
			symbols.remove(mCategoryName);
			symbols.put(mCategoryName, category);
			mSogouSymbols.saveUserSymbolTable(mUserSymbolFile, category_names, symbols);
		}
	}

	/**
	 * update the symbol list
	 */
	private void updateSymbolList() {
		// initialize all the childs
		mTableLayout = (TableLayout) findViewById(R.id.user_symbol_list);
		// Removes all rows first so the table never keeps rows from an earlier build.
		mTableLayout.removeAllViews();
		// create user symbol list which changed just now
		createSymbolList();
		
		// Restores focus to the previously selected row; if that row no longer exists it moves one
		// row up, e.g. a stored index of 2 with only rows 0 and 1 left focuses row 1.
		if (mSelectedViewID >= 0) {
			View v = mTableLayout.findViewById(mSelectedViewID);
			if (v != null) {
				v.requestFocus();
			} else {
				mSelectedViewID--;
				if (mSelectedViewID < 0) {
					mSelectedViewID = 0;
				}
				v = mTableLayout.findViewById(mSelectedViewID);
				if (v != null) {
					v.requestFocus();
				}
			}
		} else {
			// With no selection yet the first row is picked; on an empty list nothing is found and
			// no focus is requested.
			mSelectedViewID = 0;
			View v = mTableLayout.findViewById(mSelectedViewID);
			if (v != null) {
				v.requestFocus();
			}
		}
		
		TextView countText = (TextView) findViewById(R.id.user_symbol_list_title_count);
		// Shows the row count against the maximum, e.g. "2/4".
		countText.setText(mSymbolCount + "/" + MAX_SYMBOL_COUNT);
	}

	/**
	 * create symbol list
	 */
	private void createSymbolList() {
		if (mSymbolList != null) {
			// Counts rows as they are added; each symbol needs a name at the same index in
			// mSymNameList.
			mSymbolCount = 0;
			for (int i = 0; i < mSymbolList.size(); i++) {
				TableRow row = retrieveTableRow(i, mSymbolList.get(i), mSymNameList.get(i));
				mTableLayout.addView(row, i);
				mSymbolCount++;
			}
			mTableLayout.requestLayout();
			// Marks the table as built, which the add menu item waits for.
			mHasCreatedList = true;
		}
	}

	/**
	 * retrieve table row.
	 * 
	 * @param id
	 *            : mSymbolList number
	 * @param text
	 *            : symbol string
	 * @param name
	 *            : symbols' names
	 * @return the table row holding the symbol and its name
	 */
	private TableRow retrieveTableRow(int id, CharSequence text, CharSequence name) {
		TableRow row = new TableRow(this);
		// create Symbols text view and set properties
		TextView textView = new TextView(this);
		// Ids follow the FLAG_CONTENT and FLAG_NAME scheme; e.g. row 1 gets 5 here and 9 for its
		// name cell.
		textView.setId(id + FLAG_CONTENT*4);
		textView.setText(text);
		// On a 480-pixel-wide display the symbol cell gets 288 pixels and the name cell 192.
		textView.setWidth((int) (mSystemWidth * PERCENT_CONTENT_LENGTH));
		textView.setTextSize(SYMBOL_TEXT_SIZE);

		textView.setTextColor(Color.LTGRAY);
		textView.setBackgroundColor(UNFOCUS_BACKGROUND_COLOR);
		textView.setSingleLine();
		textView.setPadding(1, 0, 1, 1);
		// Long text stays on one line and ends in an ellipsis.
		textView.setEllipsize(TextUtils.TruncateAt.END);
		textView.setClickable(true);
		textView.setFocusable(true);
		textView.setFocusableInTouchMode(true);
		// Both cells send touches and focus changes to this activity, which maps either cell back
		// to its row.
		textView.setOnTouchListener(this);
		textView.setOnFocusChangeListener(this);

		TextView nameText = new TextView(this);
		nameText.setId(id + FLAG_NAME*4);
		nameText.setText(name);
		nameText.setWidth((int) (mSystemWidth * PERCENT_NAME_LENGTH));
		nameText.setTextSize(SYMBOL_TEXT_SIZE);
		nameText.setTextColor(Color.LTGRAY);
		nameText.setBackgroundColor(UNFOCUS_BACKGROUND_COLOR);
		nameText.setSingleLine();
		nameText.setPadding(1, 0, 1, 1);
		nameText.setEllipsize(TextUtils.TruncateAt.END);
		nameText.setClickable(true);
		nameText.setFocusable(true);
		nameText.setFocusableInTouchMode(true);
		nameText.setOnTouchListener(this);
		nameText.setOnFocusChangeListener(this);
		// create the table row
		row.addView(textView);
		row.addView(nameText);

		// The row's own id equals its list index, which updateSymbolList looks up to restore
		// focus.
		row.setId(id);
		row.setBackgroundColor(Color.WHITE);
		return row;
	}

	/**
	 * screen transit
	 * 
	 * @param action
	 * @param className
	 * @param extras
	 */
	private void screenTransition(String action, String className, Bundle extras) {
		// An empty action gives an intent with no action; the target class is resolved within this
		// app's package and started for a result with request code 0, so onActivityResult runs
		// when it returns.
		if (action.equals("")) {
			mIntent = new Intent();
		} else {
			mIntent = new Intent(action);
		}

		if (extras != null) {
			mIntent.putExtras(extras);
		}

		mIntent.setClassName(getApplicationContext().getPackageName(),
				className);
		startActivityForResult(mIntent, 0);
	}

	/**
	 * delete symbol clicking "ok" button in the dialog
	 */
	private DialogInterface.OnClickListener mDeleteSymbolListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialogInterface, int i) {
			// Deletes only when the selected index lies between 0 and 3, removing the same index
			// from both lists so symbols and names stay paired, then rebuilds the table, saves the
			// file and refreshes the menu.
			if (mSelectedViewID >= 0 && mSelectedViewID < MAX_SYMBOL_COUNT) {
				//update symbol list
				mSymbolList.remove(mSelectedViewID);
				mSymNameList.remove(mSelectedViewID);
				Toast.makeText(getApplicationContext(),
						R.string.msg_delete_symbol_success, Toast.LENGTH_LONG)
						.show();
				updateSymbolList();
				saveSymbolList();
				if (mMenuInitialized) {
					onCreateOptionsMenu(mMenu);// to set options menu enabled
				}
			}
		}
	};

	/**
	 * initialize symbol clicking "ok" button in the dialog
	 */
	private DialogInterface.OnClickListener mInitSymbolListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialogInterface, int i) {
			//update symbol list
			mSymbolList.clear();
			mSymNameList.clear();
			Toast.makeText(getApplicationContext(),
					R.string.msg_init_symbol_success, Toast.LENGTH_LONG).show();
			updateSymbolList();
			saveSymbolList();
			if (mMenuInitialized) {
				onCreateOptionsMenu(mMenu);// to set options menu enabled
			}
		}
	};

	public void onClick(View v) {

	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		LOGD("onFocusChange:"+hasFocus);
		// Recovers the row index from either cell's id, e.g. id 9 gives row 1.
		int id = v.getId() % 4;
		// On gaining focus both cells of the row turn black on orange and become the focused pair;
		// otherwise the stored pair goes back to grey and the selection resets to row 0.
		if (v.hasFocus()) {
			sFocusingView = (TextView) mTableLayout.findViewById(id + 4 * FLAG_CONTENT);
			sFocusingViewPair = (TextView) mTableLayout.findViewById(id + 4 * FLAG_NAME);
			mSelectedViewID = id;
			sFocusingView.setTextColor(Color.BLACK);
			sFocusingViewPair.setTextColor(Color.BLACK);
			
			sFocusingView.setBackgroundColor(FOCUS_BACKGROUND_COLOR);
			sFocusingViewPair.setBackgroundColor(FOCUS_BACKGROUND_COLOR);
		} else {
			mSelectedViewID = 0;
			sFocusingView.setTextColor(Color.LTGRAY);
			sFocusingViewPair.setTextColor(Color.LTGRAY);
			sFocusingView.setBackgroundColor(UNFOCUS_BACKGROUND_COLOR);
			sFocusingViewPair.setBackgroundColor(UNFOCUS_BACKGROUND_COLOR);
		}
		if (mMenuInitialized) {
			// Rebuilds the menu so its enabled states are set again after the selection change.
			onCreateOptionsMenu(mMenu);
		}
	}
	
	public boolean onTouch(View v, MotionEvent event) {
		// A touch selects and focuses the row first, so onFocusChange highlights it.
		mSelectedViewID = v.getId() % 4;
		v.requestFocus();
		switch (event.getAction()) {
		// Only the press itself opens the editor for the touched row; returning false in every
		// case lets the view's own touch handling continue.
		case MotionEvent.ACTION_DOWN:
			// open the editor for the touched row
			sFocusingView = (TextView) mTableLayout.findViewById(mSelectedViewID + 4 * FLAG_CONTENT);
			sFocusingViewPair = (TextView) mTableLayout.findViewById(mSelectedViewID + 4 * FLAG_NAME);
			editSymbol(sFocusingView);
			break;
		default: 
			return false;
		}
		return false;
	}

	/**
	 * got result from edit activity
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LOGD("onActivityResult");
		// Saves as soon as the edit screen returns, before onResume rebuilds the table.
		saveSymbolList();
		LOGD("symbolist size:"+mSymbolList.size());
	}
}
