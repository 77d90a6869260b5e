/*
 * Builds an account row for a settings screen. The constructor inflates its own layout once and
 * returns that same view for every getView call. The row shows a fixed account title, a summary
 * line and a sync image. The summary and image start from SettingManager's login and sync state,
 * and the public setters change them later. The constructor casts the context to
 * PreferenceActivity to use its list view as the inflate parent, so the preference must be created
 * with such an activity as its context.
 */
package com.sohu.inputmethod.settings.ui;

import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sohu.inputmethod.settings.SettingManager;
import com.sohu.inputmethod.sogoupad.R;

/**
 * An implementation of {@link Preference} that has two lines of text and an
 * image to the right.
 */
public class ImagePreference extends Preference {

	private static final String TAG = "ImagePreference";

    private static final boolean DEBUG = false;

    private TextView mSummary;
    private ImageView mImageView;
    private View mRootView;
    private Context mContext;

    public ImagePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LOGD("create image preference");

        mContext = context;

        final LayoutInflater inflater = (LayoutInflater)mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The list view is passed only so the root gets layout params suited to it; attachToRoot
        // is false, so the row is not added to the list here. A context that is not a
        // PreferenceActivity makes this cast throw ClassCastException.
        mRootView = inflater.inflate(R.layout.sogou_image_preference, ((PreferenceActivity) context).getListView(), false);

        TextView title = ((TextView) mRootView.findViewById(R.id.title));
        title.setText(R.string.title_account);

        mSummary = ((TextView) mRootView.findViewById(R.id.summary));
        mImageView = (ImageView) mRootView.findViewById(R.id.image);

        // When logged out, only the summary changes, and the image keeps whatever the layout gives
        // it.
        if (SettingManager.getInstance(context).isLogon()) {
            mSummary.setText(SettingManager.getInstance(context).getUserName());
            if (SettingManager.getInstance(context).getSyncEnabled()) {
                mImageView.setImageResource(R.drawable.sync_green);
            } else {
                mImageView.setImageResource(R.drawable.sync_grey);
            }
        } else {
            mSummary.setText(R.string.sum_account);
        }

    }

    public ImagePreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImagePreference(Context context) {
        this(context, null);
    }

    public void setSyncImageOn() {
        // The view is made visible again because setSyncImageGone may have hidden it.
        mImageView.setVisibility(View.VISIBLE);
        mImageView.setImageResource(R.drawable.sync_green);
    }

    public void setSyncImageOff() {
        mImageView.setVisibility(View.VISIBLE);
        mImageView.setImageResource(R.drawable.sync_grey);
    }

    public void setSyncImageGone() {
        mImageView.setVisibility(View.GONE);
    }

    public void setSumText(String text) {
        mSummary.setText(text);
    }

    public void setSumText(int rs) {
        mSummary.setText(rs);
    }

    @Override
    public View getView(View convertView, ViewGroup parent) {
        return mRootView;
    }

    private static final void LOGD(String info) {
    }
}
