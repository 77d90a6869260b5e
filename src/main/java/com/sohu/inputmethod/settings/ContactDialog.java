/*
 * Looks up contacts that match a typed name and shows them in a dialog. The user can insert chosen
 * phone, email, IM, postal and organization entries as text through the input method service. The
 * constructor builds the dialog, list and buttons once. Each show call reloads the main contact
 * and the extra contacts, rebuilds the flat row list in configList, preselects a first entry and
 * opens the dialog. The adapter reads rows and their views straight from mListItems. mCheckStates
 * mirrors the list's checked positions so the insert button can read them.
 */
package com.sohu.inputmethod.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.IBinder;
import android.text.InputType;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sohu.inputmethod.engine.KeyCode;
import com.sohu.inputmethod.sogoupad.R;
import com.sohu.inputmethod.sogoupad.SogouIME;
import com.sohu.inputmethod.ui.ContactItemView;

import java.util.Vector;

public class ContactDialog {
	private static final String TAG = "ContactDialog";
	private static final boolean DEBUG = false;

	/**
	 * Values for mDismissAction, read through getDismissAction; show resets it to DISMISS_NONE.
	 */
	public static final int DISMISS_NONE = 0;
	public static final int DISMISS_DELETE = 1;
	public static final int DISMISS_COMMIT = 2;
	
	private Context mContext;
	private SogouIME mService;
	private TextView mTitle;
	private ImageView mImage;
	private ListView mListView;
	private Contact mMainContact;
	private Vector<Contact> mExtraContacts;
	/**
	 * Flat row list behind the adapter, so an index here equals a list position. For each contact
	 * it holds an optional KIND_TAG header followed by that contact's items.
	 */
	private Vector<Contact.Item> mListItems;
	private String mInputName;
	private LayoutInflater mInflater;
	private int mDismissAction;

	/**
	 * Holds checked positions only, because unchecked ones are deleted. Its keys are therefore
	 * exactly the rows to insert.
	 */
	private SparseBooleanArray mCheckStates;
	private ContactAdapter mAdapter;
	
	private AlertDialog mDialog;
	/**
	 * True unless the current editor's input type carries the multi-line flag; recomputed on each
	 * show.
	 */
	private boolean mSingleLine;
	
	
	public ContactDialog(Context context, IBinder token, SogouIME service){
		long start = System.currentTimeMillis();
		mService = service;
		mContext = context;
		mMainContact = new Contact();
		mExtraContacts = new Vector<Contact>();
		mListItems = new Vector<Contact.Item>();
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View view = mInflater.inflate(R.layout.contact_list, null);
		mTitle = (TextView) view.findViewById(android.R.id.title);
		mImage = (ImageView) view.findViewById(android.R.id.icon);
		mCheckStates = new SparseBooleanArray();
		mListView = (ListView) view.findViewById(android.R.id.list);
		mAdapter = new ContactAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setCacheColorHint(0);
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mListView.setDivider(mContext.getResources().getDrawable(R.drawable.divider_horizontal_dark_opaque));
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// Only ContactItemView rows stay checked. Header rows are unchecked at once, so
			// mCheckStates never holds a header position.
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				LOGD("onITemClick");
				if (itemView instanceof ContactItemView) {
					LOGD("onClick, checked:" + ((ContactItemView) itemView).isChecked() + 
							",list, checked:" + mListView.isItemChecked(position));
					boolean checked = mListView.isItemChecked(position);
					if (checked) {
						mCheckStates.put(position, mListView.isItemChecked(position));
					} else {
						mCheckStates.delete(position);
					}
				} else {
					mListView.setItemChecked(position, false);
				}
				
			}
		});
		
		
		mDialog = new AlertDialog.Builder(mContext).create();
		// The window gets the caller's token and the attached-dialog type, so it is shown as a
		// centered dialog tied to that token's window.
		WindowManager.LayoutParams attrs = mDialog.getWindow().getAttributes();
		attrs.token = token;
		attrs.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
		attrs.gravity = Gravity.CENTER;
		mDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		mDialog.setView(view);
		mDialog.setCanceledOnTouchOutside(true);
		
		// The back button does nothing itself; AlertDialog closes on any button click, and
		// mDismissAction stays DISMISS_NONE.
		mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getString(R.string.back), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		mDialog.setButton(DialogInterface.BUTTON_POSITIVE, mContext.getString(R.string.insert), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				// SparseBooleanArray keeps its keys in ascending order, so items are written in
				// list order.
				int []positions = getCheckItemPositions(mCheckStates);
				if (positions.length > 0) {
					// pre starts as the first selected item's owner, so that contact's name is
					// never written, and a name is only written when the owner changes. Example:
					// positions 1 and 2 of contact A and position 5 of contact B give the pick
					// key, a space, A's two label:data pairs, then B's name and B's pair.
					Contact pre = mListItems.get(positions[0]).owner;
					// The pick-candidate key goes to the service before any text is written.
					mService.onKey(KeyCode.KEYCODE_PICK_CAND, null, false);
					mService.onText(getDivider());
					
					LOGD("singleLine:" + mSingleLine);
					for (int k = 0; k < positions.length; k ++) {
						int position = positions[k];
						LOGD("position:" + position);
						Contact.Item item = mListItems.get(position);
						if (item.owner != pre) {
							pre = mListItems.get(position).owner;
							mService.onText(pre.getDisplayName() + getDivider());
						} 
						mService.onText(item.label + ":");
						mService.onText(item.data + getDivider());	
					}
					mDialog.dismiss();
				} else {
					// With nothing checked, no text is sent and DISMISS_COMMIT is recorded for the
					// dismiss listener to read.
					mDismissAction = DISMISS_COMMIT;
					mDialog.dismiss();
				}
				
			}
		});
		
		long end = System.currentTimeMillis();
		LOGD("construcor cost" + (end - start));
	}

	/**
	 * Copies the array's keys into a new int array in key order. An empty array gives length zero,
	 * which the insert button treats as nothing to insert.
	 */
	private int[] getCheckItemPositions(SparseBooleanArray sba) {
		int result[] = new int[sba.size()];
		for (int i = 0; i < sba.size(); i ++)
			result[i] = sba.keyAt(i);
		return result;
	}
	
	/**
	 * Separator written after the pick key, after each name and after each data value; it is
	 * always a single space.
	 */
	private CharSequence getDivider() {
		if (mSingleLine)
			;
		
		return " ";
	}
	
	/**
	 * Rebuilds mListItems and inflates one view per row. The main contact's header is added only
	 * when extra contacts exist and the main contact has items, so a lone match shows no header.
	 * Each extra contact with items gets a header. Example: a main contact with 2 phones plus one
	 * extra with 1 email gives header, phone, phone, header, email.
	 */
	private void configList() {
		long start = System.currentTimeMillis();
		mListItems.clear();
		if (!mExtraContacts.isEmpty() && mMainContact.getTotalItemCount() > 0) {
			Contact.Item item = new Contact.Item();
			item.kind = Contact.KIND_TAG;
			item.label = mMainContact.getDisplayName();
			item.owner = mMainContact;
			mListItems.add(item);
		}
		importContactItem(mMainContact);
		for (int i = 0; i < mExtraContacts.size(); i ++) {
			Contact contact = mExtraContacts.get(i);
			if (contact.getTotalItemCount() > 0) {
				Contact.Item item = new Contact.Item();
				item.kind = Contact.KIND_TAG;
				item.label = contact.getDisplayName();
				item.owner = contact;
				mListItems.add(item);
				importContactItem(contact);
			}
		}
		
		// Views are made here rather than in the adapter, so each show inflates fresh views for
		// every row and getView can return them unchanged.
		for (int i = 0; i < mListItems.size(); i ++) {
			Contact.Item item = mListItems.get(i);
			// KIND_TAG marks a header row. Every other row gets a ContactItemView.
			if (item.kind == Contact.KIND_TAG) {
				item.view = mInflater.inflate(R.layout.contact_category, null);
				((TextView)item.view).setText(item.label);
			} else {
				item.view = mInflater.inflate(R.layout.contact_list_item, null);
				((ContactItemView)item.view).setLabel(item.label);
				((ContactItemView)item.view).setData(item.data);
			}
		}
		
		long end = System.currentTimeMillis();
		LOGD("configList cost " + (end - start));
		
		
	}
	
	/**
	 * Appends the contact's items grouped by kind, always in this fixed order: phones, emails,
	 * IMs, postals, organizations.
	 */
	private void importContactItem(Contact contact) { 
		Vector<Contact.Item> phones = contact.getPhones();
		Vector<Contact.Item> emails = contact.getEmails();
		Vector<Contact.Item> ims = contact.getIms();
		Vector<Contact.Item> postals = contact.getPostals();
		Vector<Contact.Item> organizations = contact.getOrganizations();

		mListItems.addAll(phones);
		mListItems.addAll(emails);
		mListItems.addAll(ims);
		mListItems.addAll(postals);
		mListItems.addAll(organizations);
		
	}
	
	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		mDialog.setOnDismissListener(listener);
	}
	
	public int getDismissAction() {
		return mDismissAction;
	}
	
	/**
	 * Replaces all earlier contents before showing, and always returns true. The order matters:
	 * contacts are loaded, then configList builds rows and views, then the adapter is notified
	 * before choices are reset and a default row is checked.
	 */
	public boolean show(final String input) {
		mDismissAction = DISMISS_NONE;
		mInputName = input;
		mMainContact.removeAllInfo();
		mExtraContacts.clear();
		long start = System.currentTimeMillis();
		ContactsDictionary.retrieveAllContacts(mContext, mInputName, mMainContact, mExtraContacts);
		long end = System.currentTimeMillis();
		LOGD("retrieve contact cost " + (end - start));
		
		configList();
		mTitle.setText(input);
		LOGD("mMaincontact photo=" + (mMainContact.getPhoto()==null));
		// The contact's photo is used only for a single match that has a photo; otherwise the logo
		// is shown.
		if (mMainContact.getPhoto() != null && mExtraContacts.isEmpty()) {
			mImage.setImageDrawable(mMainContact.getPhoto());
		} else
			mImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.logo));
			
		mAdapter.notifyDataSetChanged();
		mCheckStates.clear();
		mListView.clearChoices();
		// Preselects the first item row: position 0 if it is an item, otherwise position 1 after a
		// leading header. Both the ListView and mCheckStates are set so the two agree.
		if (mListItems.size() > 0) {
			if(mListItems.get(0).view instanceof ContactItemView) {
				mListView.setItemChecked(0, true);
				mCheckStates.put(0, true);	
			} else {
				if (mListItems.size() > 1) {
					mListView.setItemChecked(1, true);
					mCheckStates.put(1, true);	
				}
			}
				
		}
		EditorInfo ei = mService.getCurrentInputEditorInfo();
		// Masks the input type down to its flag bits, then tests the multi-line flag.
		if ((ei.inputType & InputType.TYPE_MASK_FLAGS & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0)
			mSingleLine = false;
		else
			mSingleLine = true;
		
		mDialog.show();
		
		return true;
	}

	public void dismiss() {
		mDialog.dismiss();
	}
	
	/**
	 * Hands the ListView the views prebuilt in configList. convertView is ignored, so row views
	 * are not reused.
	 */
	public class ContactAdapter extends BaseAdapter {

		public int getCount() {
			return mListItems.size();
		}

		public Object getItem(int position) {
			return mListItems.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Contact.Item item = mListItems.get(position);
			
			return item.view;
		}
		
	}
	
	/**
	 * DEBUG is a false constant, so nothing is logged, though callers still build the message
	 * strings.
	 */
	private static void LOGD(String msg) {
		if (DEBUG)
			Log.d(TAG, msg);
	}
	
}
