/*
 * Builds a launch-tip dialog whose body is a grey list of tips read from the tip_title and
 * tip_content string arrays. The constructor assembles everything up front, so callers only need
 * show() or getDialog() afterwards. Touching or clicking the body dismisses the dialog. The
 * positive button just closes it, and the negative button opens HelpActivity in a new task.
 */
package com.sohu.inputmethod.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sohu.inputmethod.sogoupad.R;

/**
 * 启动提示
 */
public class LaunchTipDialog {
	private AlertDialog mDialog;
	private Context mCtx;
	private ListView mListView;
	private String TAG = "LaunchTipDialog";

	public LaunchTipDialog(Context ctx) {
		mCtx = ctx;
		View testView = LayoutInflater.from(mCtx).inflate(
				R.layout.update_tip, null);
		testView.setBackgroundColor(Color.GRAY);
		testView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
		// Any touch dismisses the dialog. Returning false leaves the event unconsumed, so the
		// click listener above can still run.
		testView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mDialog.dismiss();
				return false;
			}
		});
		mDialog = new AlertDialog.Builder(ctx).create();
		mDialog.setView(testView);
		mDialog.setIcon(R.drawable.logo);
		mDialog.setTitle(R.string.title_launch_tip);
		// Marks the window as a system alert, a type that can appear over other applications'
		// windows. The flag changes how the window interacts with the input method.
		mDialog.getWindow().getAttributes().type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		mDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

		mListView = (ListView) testView.findViewById(R.id.listView);
		mListView.setBackgroundColor(Color.GRAY);
		mListView.setAdapter(new TipAdapter(ctx));
		mListView.setFocusable(true);
		mListView.setEnabled(true);
		mListView.setCacheColorHint(0);

		mDialog.setButton(DialogInterface.BUTTON_POSITIVE, ctx
				.getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {

			}
		});
		mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, ctx
				.getString(R.string.btn_help),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int d) {
						Intent i = new Intent();
						i.setClass(mCtx, HelpActivity.class);
						// The NEW_TASK flag lets the start work when mCtx is not an activity
						// context.
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mCtx.startActivity(i);
					}
				});
	}

	public void show() {
		mDialog.show();
	}

	public Dialog getDialog() {
		return mDialog;
	}

	/**
	 * Adapter with one row per tip title. mContent is read only for the first row, so it needs at
	 * least one entry.
	 */
	private static class TipAdapter extends BaseAdapter {
		private String[] mTitle;
		private String[] mContent;
		private LayoutInflater mInflater;
		private Context mContext;

		public TipAdapter(Context ctx) {
			mInflater = LayoutInflater.from(ctx);
			mTitle = ctx.getResources().getStringArray(R.array.tip_title);
			mContent = ctx.getResources().getStringArray(R.array.tip_content);
			mContext = ctx;
		}

		public int getCount() {
			return mTitle.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Row 0 inflates the full item layout with title, content text and the phone image. Every
		 * later row inflates launch_tip_item2, whose root is cast straight to a TextView and shows
		 * only the title. convertView is ignored, so each call inflates a new view.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = null;
			if (position < 1) {
				v = mInflater.inflate(R.layout.launch_tip_item, null);
				TextView title = (TextView) v.findViewById(R.id.title);
				TextView content = (TextView) v.findViewById(R.id.content);
				ImageView image = (ImageView) v.findViewById(R.id.image);
				title.setText(mTitle[position]);
				content.setText(mContent[position]);
				if (position == 0) {
					image.setImageDrawable(mContext.getResources().getDrawable(
							R.drawable.tel));
				}
			} else {
				v = mInflater.inflate(R.layout.launch_tip_item2, null);
				TextView title = (TextView) v;
				title.setText(mTitle[position]);
			}
			return v;
		}

	}

}
