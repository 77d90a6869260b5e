/*
 * Preference that behaves as one radio button in a group identified by a shared group key. All
 * members save their entry value under that group key, so one stored string records the choice.
 * Members register with the preference whose key equals their group key when attached. Checking
 * one saves its value and unchecks the others in that list, which is kept on the group preference.
 */
package com.sohu.inputmethod.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.RadioButton;

import com.sohu.inputmethod.sogoupad.R;

import java.util.ArrayList;
import java.util.List;

public class RadioGroupPreference extends Preference {
    private static final boolean DEBUG = false;
    private static final String TAG = "RADIOGROUPPREFERENCE";
    private boolean mChecked;
    private String mKey;
    private String mGroupKey;
    private String mValue;
    private RadioButton mRadioButton;
    private Context mContext;
    /**
     * Only filled on the preference that other members register with; it stays null on the rest.
     */
    private List<RadioGroupPreference> mGroup;

    private CharSequence[] mEntries;
    private CharSequence[] mEntryValues;

    public RadioGroupPreference(Context context) {
        this(context, null);
    }

    /**
     * Sets the radio widget layout after the three-argument constructor, which does the attribute
     * parsing.
     */
    public RadioGroupPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        mContext = context;
        setWidgetLayoutResource(R.layout.radiogroup);
        LOGD("2 constructor");
        LOGD("attrs:" + attrs.getAttributeCount());
    }

    public RadioGroupPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.RadioGroupPreference, 0, 0);
        
        // The own key is kept because setKey is switched to the group key temporarily when reading
        // and writing the shared value.
        CharSequence key = getKey();
        if (key != null) {
            mKey = key.toString();
        }
        mGroupKey = a.getText(R.styleable.RadioGroupPreference_groupKey).toString();
	mValue = a.getText(R.styleable.RadioGroupPreference_entryValue).toString();
        if (TextUtils.isEmpty(mKey)) {
            if (!TextUtils.isEmpty(mGroupKey)) {
                LOGD("mKey is null");
            }
        }
        
        a.recycle();
        LOGD("groupKey:" + mGroupKey + "&entryValue:" +mValue);
    }
    
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        View radioButtonView = view.findViewById(android.R.attr.theme);
        mRadioButton = (RadioButton) radioButtonView;
        if (radioButtonView != null && radioButtonView instanceof Checkable) {
            LOGD("onBindView radioButton");
            ((Checkable) radioButtonView).setChecked(mChecked);
        }
    }

    @Override
    protected void onClick() {
        super.onClick();
        if (!isChecked()) {
            setChecked(!isChecked());
            
        }
    }
    
    /**
     * Unchecking only updates state and the widget; it neither saves a value nor touches the rest
     * of the group, so the loop in makeChange does not recurse.
     */
    public void setChecked(boolean checked) {
        LOGD("setChecked:" + checked);
        mChecked = checked;
        if (mRadioButton != null) {
            mRadioButton.setChecked(checked);
        }

        if (checked) {
            // Swaps the key to the group key so persistString writes this entry's value under the
            // shared key, then restores the own key.
            setKey(mGroupKey);
            persistString(mValue);
            setKey(mKey);
            
            notifyChanged();
            makeChange();
        }
    }

    public boolean isChecked() {
        return mChecked;
    }

    /**
     * The first call creates the list with the group preference itself first; each call adds the
     * given preference even if it is already listed.
     */
    public void registerGroup(RadioGroupPreference preference) {
        if (mGroup == null) {
            mGroup = new ArrayList<RadioGroupPreference>();
            mGroup.add(this);
        }
        mGroup.add(preference);

    }

    public List<RadioGroupPreference> getGroupPreferences() {
        return mGroup;
    }
    
    public String getGroupKey() {
        return mGroupKey;
    }

    public String getValue() {
        return mValue;
    }
    
    /**
     * Looks up the group preference, which owns the member list, and unchecks every member except
     * this one.
     */
    private void makeChange() {
        RadioGroupPreference groupPreference = (RadioGroupPreference) findPreferenceInHierarchy(mGroupKey);

        if (groupPreference == null) {
            LOGD("!!!!!!!!!!!!! Can NOT find any group preference");
            return;
        }
        List<RadioGroupPreference> group = groupPreference.getGroupPreferences();
        if (group != null) {

            for (int i = 0; i < group.size(); i++) {
                if (group.get(i) == this) {
                    continue;
                }
                group.get(i).setChecked(false);

            }
        } else {
            LOGD("!!!!!!!!!!!!! Can NOT find any group preference");
        }

    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }
    
    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        super.onSetInitialValue(restorePersistedValue, defaultValue);
        // Reads the persisted string under the group key, so each member compares its own value
        // with the group's single stored choice.
        setKey(mGroupKey);
        LOGD("restorePersistedValue: " + restorePersistedValue + ", defaultValue: " + defaultValue +
              ", mValue = " + mValue + ", getPersistedString = " + getPersistedString(null));
        // Example: if the group key stores "b", only the member whose entry value is "b" becomes
        // checked; the rest are set unchecked.
        setChecked(mValue.equals(getPersistedString(null)));
	setKey(mKey);
    }
    
    @Override
    protected void onAttachedToActivity() {
        super.onAttachedToActivity();
        
        // A member with an empty group key joins no group.
        if (!TextUtils.isEmpty(mGroupKey)) {
            Preference groupPreference = findPreferenceInHierarchy(mGroupKey);
            
            if (groupPreference != null && groupPreference instanceof RadioGroupPreference) {
                RadioGroupPreference group = (RadioGroupPreference) groupPreference;
                group.registerGroup(this);
            }
            
        }
        
    }

    private static void LOGD(String info) {
    }

}
