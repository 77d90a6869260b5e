/*
 * Runs one step of a setup guide where the user picks vibration, key sound, portrait keyboard
 * layout, fuzzy pinyin pairs and a hardware keymap file, saving each choice to the default
 * SharedPreferences as soon as it is confirmed. onCreate reads the stored values, builds the
 * keymap lists, shows the values in the controls and only then attaches listeners. Three numbered
 * dialogs, opened through showDialog and built in onCreateDialog, edit the choice fields and
 * commit on OK. Every write also sets pref_setting_changed to true. Fuzzy choices are stored both
 * as twelve booleans and as a 12-bit mask.
 */
package com.sohu.inputmethod.settings.guide;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sohu.inputmethod.settings.SettingManager;
import com.sohu.inputmethod.sogoupad.Environment;
import com.sohu.inputmethod.sogoupad.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the focus listener itself so each setting control can change the background of its
 * own row when it gains or loses focus.
 */
public class GuideSettingsBasic extends Activity implements View.OnFocusChangeListener {
    private final String TAG = "GuideSettings";
    
    private CheckBox mVibrateBox;
    private CheckBox mSoundBox;
    private Button mFuzzyButton;
    private Button mHardkeyButton;
    private Button mKeyboardMode;
    private TextView btBack;
    private TextView btNext;
    
    private SettingManager mSettingManager;
    private SharedPreferences sp;
    private SharedPreferences.Editor editor;
    private SharedPreferences.Editor mFuzzyEditor;
    
    /**
     * Boxed values filled by getPreference and unboxed by setPreferenceStatus, so getPreference
     * must run first or the unboxing throws NullPointerException.
     */
    private Boolean mVibrateStatus;
    private Boolean mSoundStatus;
    private String mKeyboardStatus;
    private int mFuzzyStatus;
    private String mHardkeyStatus;
    /**
     * Index shared by the parallel arrays keyMap (shown names) and keyFilePath (stored paths);
     * entry i of one matches entry i of the other.
     */
    private int keyMapSelected;
    private boolean hasHkb;
    private String[] keyMap;
    private String[] keyFilePath;
    private String[] keyBoardType;
    /**
     * Either 0 (phone layout) or 1 (QWERTY); the stored preference string is this index plus one.
     */
    private int keyBoardTypeSelected;
    /**
     * Static, so every instance of this activity shares it; slot i matches dialog row i and bit 1
     * << i of the mask built in setFuzzyPreference.
     */
    private static Boolean[] fuzzies = {false, false, false, false, false, false, false, false, false, false, false, false};
    
    /**
     * Ids passed to showDialog; a managed Activity calls onCreateDialog only the first time an id
     * is shown and reuses that dialog afterwards.
     */
    private static final int DIALOG_FUZZY = 0;
    private static final int DIALOG_HARDKEY = 1;
    private static final int DIALOG_KEYBOARD_TYPE = 2;
    
    private static final boolean DEBUG = false;
    /**
     * DEBUG is a compile-time false constant, so nothing is logged, though callers still build the
     * message string before the call.
     */
    private void LOGD(String log) {
        if (DEBUG) Log.d(TAG, log);
    }
    
    private CompoundButton.OnCheckedChangeListener mVibrateListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Feedback plays only when the box is turned on; turning it off just saves false.
            if (isChecked) {
                Vibrator mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                // Pattern is 1 ms off, then 58 ms of vibration; the repeat index -1 plays it once.
                long[] pattern = {1, 58};
                mVibrator.vibrate(pattern,-1);
            }
            // commit writes synchronously, saving the value and the changed flag together.
            editor.putBoolean(getApplicationContext().getString(R.string.pref_vibrate), isChecked);
            editor.putBoolean(getApplicationContext().getString(R.string.pref_setting_changed),true);
            editor.commit();
        }
    };
    
    private CompoundButton.OnCheckedChangeListener mSoundListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                AudioManager mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                int sound = AudioManager.FX_KEYPRESS_STANDARD;
                // Volume on the 0 to 1 scale playSoundEffect accepts, so about a third of full
                // effect volume.
                float FX_VOLUME = 0.3F;
                mAudioManager.playSoundEffect(sound, FX_VOLUME);
            }
            editor.putBoolean(getApplicationContext().getString(R.string.pref_sound), isChecked);
            editor.putBoolean(getApplicationContext().getString(R.string.pref_setting_changed), true);
            editor.commit();
        }
    };
    
    private View.OnClickListener mBubbleListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showDialog(DIALOG_KEYBOARD_TYPE);
        }
    };
    
    private View.OnClickListener mFuzzyListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opening the dialog alone marks all-fuzzy as true and commits it, before the user
            // ticks anything.
            editor.putBoolean(getApplicationContext().getString(R.string.pref_all_fuzzy), true);
            editor.putBoolean(getApplicationContext().getString(R.string.pref_setting_changed), true);
            editor.commit();
            // Reloads fuzzies so the dialog, when first created, shows the stored ticks; later
            // openings reuse the dialog and keep its own checked state.
            getFuzzyPreference();
            showDialog(DIALOG_FUZZY);
        }
    };
    
    private View.OnClickListener mHardkeyListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showDialog(DIALOG_HARDKEY);
        }
    };
    
    private View.OnClickListener clickBack = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Back and next both finish this activity after starting the other, so guide steps
            // replace each other instead of stacking.
            Intent intent = new Intent(GuideSettingsBasic.this, GuideSettingsNewFeature.class);
            startActivity(intent);
            finish();
        }
    };
    
    private View.OnClickListener clickNext = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(GuideSettingsBasic.this, GuideSettingsContact.class);
            startActivity(intent);
            finish();
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.guide_settings_basic);
        // True for any keyboard type the configuration reports other than no keys; decides later
        // whether the keymap button is enabled.
        hasHkb = this.getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS;
        mSettingManager = SettingManager.getInstance(getApplicationContext());
        initViews();
        initPreference();
        // Needs sp, so initPreference has to run before it.
        getPreference();
        // Has to precede setPreferenceStatus, which indexes keyMap and keyFilePath.
        loadHkbSettings();
        setPreferenceStatus();
        // Listeners go on last so the setChecked calls in setPreferenceStatus don't vibrate, play
        // a sound or rewrite preferences.
        setListeners();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Any id outside the three constants falls through the switch and returns null.
        Dialog dialog = null;
        switch(id) {
            /* 模糊音设置 */
            case DIALOG_FUZZY:
                // The checked array is copied from fuzzies when the dialog is built, and the rows
                // of guide_fuzzy_settings must be in the same order as the twelve cases below.
                dialog = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.guide_settings_fuzzy_text))
                    .setMultiChoiceItems(R.array.guide_fuzzy_settings,
                            new boolean[]{fuzzies[0], fuzzies[1], fuzzies[2], fuzzies[3], fuzzies[4],
                                          fuzzies[5], fuzzies[6], fuzzies[7], fuzzies[8], fuzzies[9],
                                          fuzzies[10], fuzzies[11]},
                            new DialogInterface.OnMultiChoiceClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton,
                                boolean isChecked) {
                            // Each tick goes into the dialog's own editor (this local shadows the
                            // shared one), so only OK commits it, not another setting's commit.
                            SharedPreferences.Editor editor = mFuzzyEditor;
                            // whichButton is the tapped row index; case i writes the key that
                            // setFuzzyPreference turns into bit 1 << i.
                            switch (whichButton) {
                                case 0:
                                    editor.putBoolean(getApplicationContext().getString(R.string.
                                            pref_fuzzy_z_zh), isChecked);
                                    break;
                                case 1:
                                    editor.putBoolean(getApplicationContext().getString(R.string.
                                            pref_fuzzy_c_ch), isChecked);
                                    break;
                                case 2:
                                    editor.putBoolean(getApplicationContext().getString(R.string.
                                            pref_fuzzy_s_sh), isChecked);
                                    break;
                                case 3:
                                    editor.putBoolean(getApplicationContext().getString(R.string.
                                            pref_fuzzy_n_l), isChecked);
                                    break;
                                case 4:
                                    editor.putBoolean(getApplicationContext().getString(R.string.
                                            pref_fuzzy_h_f), isChecked);
                                    break;
                                case 5:
                                    editor.putBoolean(getApplicationContext().getString(R.string.
                                            pref_fuzzy_r_l), isChecked);
                                    break;
                                case 6:
                                    editor.putBoolean(getApplicationContext().getString(R.string.
                                            pref_fuzzy_k_g), isChecked);
                                    break;
                                case 7:
                                    editor.putBoolean(getApplicationContext().getString(R.string.
                                            pref_fuzzy_ang_an), isChecked);
                                    break;
                                case 8:
                                    editor.putBoolean(getApplicationContext().getString(R.string.
                                            pref_fuzzy_eng_en), isChecked);
                                    break;
                                case 9:
                                    editor.putBoolean(getApplicationContext().getString(R.string.
                                            pref_fuzzy_ing_in), isChecked);
                                    break;
                                case 10:
                                    editor.putBoolean(getApplicationContext().getString(R.string.
                                            pref_fuzzy_iang_ian), isChecked);
                                    break;
                                case 11:
                                    editor.putBoolean(getApplicationContext().getString(R.string.
                                            pref_fuzzy_uang_uan), isChecked);
                                    break;
                            }
                        }
                    })
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            mFuzzyEditor.putBoolean(getApplicationContext().getString(R.string.pref_setting_changed),true);
                            mFuzzyEditor.commit();
                            // Runs after the commit because it rebuilds the mask by reading the
                            // just-saved booleans back from sp.
                            setFuzzyPreference();
                        }
                    })
                    .create();
                break;
            /* 键盘映射文件设置 */
            case DIALOG_HARDKEY:
                // Opens with keyMapSelected checked, as set in setPreferenceStatus or by a
                // previous OK.
                dialog = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.guide_settings_hardkey_text))
                    .setSingleChoiceItems(keyMap, keyMapSelected, 
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Only records the tapped row; nothing is saved or shown until OK.
                            keyMapSelected = whichButton;
                        }
                    })
                    .setPositiveButton(getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            mHardkeyButton.setText(keyMap[keyMapSelected]);
                            // Saves the path, not the display name; the default entry saves an
                            // empty string.
                            editor.putString(getApplicationContext().getString(R.string.pref_keymap_file), keyFilePath[keyMapSelected]);
                            editor.putBoolean(getApplicationContext().getString(R.string.pref_setting_changed), true);
                            editor.commit();
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) { }
                    })
                    .create();
                break;
            /* 竖屏键盘类型设置 */
            case DIALOG_KEYBOARD_TYPE:
                dialog = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.guide_settings_bubble_text))
                    .setSingleChoiceItems(keyBoardType, keyBoardTypeSelected, 
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            keyBoardTypeSelected = whichButton;
                        }
                    })
                    .setPositiveButton(getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            mKeyboardMode.setText(keyBoardType[keyBoardTypeSelected]);
                            // Example: QWERTY is row 1 and is saved as "2", phone is row 0 and is
                            // saved as "1", which is the value setPreferenceStatus checks for.
                            editor.putString(getApplicationContext().getString(R.string.pref_keyboard_portrait),String.valueOf(keyBoardTypeSelected + 1));
                            editor.putBoolean(getApplicationContext().getString(R.string.pref_setting_changed), true);
                            editor.commit();
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) { }
                    })
                    .create();
                break;
        }
        
        return dialog;
    }
    
    /**
     * Copies the twelve stored fuzzy booleans into fuzzies in dialog row order, using false for
     * any key not yet saved.
     */
    public void getFuzzyPreference() {
        fuzzies[0] = sp.getBoolean(getApplicationContext().getString(R.string.pref_fuzzy_z_zh), false);
        fuzzies[1] = sp.getBoolean(getApplicationContext().getString(R.string.pref_fuzzy_c_ch), false);
        fuzzies[2] = sp.getBoolean(getApplicationContext().getString(R.string.pref_fuzzy_s_sh), false);
        fuzzies[3] = sp.getBoolean(getApplicationContext().getString(R.string.pref_fuzzy_n_l), false);
        fuzzies[4] = sp.getBoolean(getApplicationContext().getString(R.string.pref_fuzzy_h_f), false);
        fuzzies[5] = sp.getBoolean(getApplicationContext().getString(R.string.pref_fuzzy_r_l), false);
        fuzzies[6] = sp.getBoolean(getApplicationContext().getString(R.string.pref_fuzzy_k_g), false);
        fuzzies[7] = sp.getBoolean(getApplicationContext().getString(R.string.pref_fuzzy_ang_an), false);
        fuzzies[8] = sp.getBoolean(getApplicationContext().getString(R.string.pref_fuzzy_eng_en), false);
        fuzzies[9] = sp.getBoolean(getApplicationContext().getString(R.string.pref_fuzzy_ing_in), false);
        fuzzies[10] = sp.getBoolean(getApplicationContext().getString(R.string.pref_fuzzy_iang_ian), false);
        fuzzies[11] = sp.getBoolean(getApplicationContext().getString(R.string.pref_fuzzy_uang_uan), false);
    }
    
    /**
     * Folds the twelve fuzzy booleans into one int. Example: only z_zh and n_l on gives 1 << 0 | 1
     * << 3 = 9, and with none on it gives 0.
     */
    public void setFuzzyPreference() {
        int fuzzy = 0;
        if(sp.getBoolean(getApplicationContext().getString(R.string.pref_fuzzy_z_zh), false))
          fuzzy |= (1 << 0);

        if(sp.getBoolean(getApplicationContext().getString(R.string.pref_fuzzy_c_ch), false))
          fuzzy |= (1 << 1);

        if(sp.getBoolean(getApplicationContext().getString(R.string.pref_fuzzy_s_sh), false)) 
          fuzzy |= (1 << 2);

        if(sp.getBoolean(getApplicationContext().getString(R.string.pref_fuzzy_n_l), false))
          fuzzy |= (1 << 3);

        if(sp.getBoolean(getApplicationContext().getString(R.string.pref_fuzzy_h_f), false))
          fuzzy |= (1 << 4);

        if(sp.getBoolean(getApplicationContext().getString(R.string.pref_fuzzy_r_l), false))
          fuzzy |= (1 << 5);

        if(sp.getBoolean(getApplicationContext().getString(R.string.pref_fuzzy_k_g), false))
          fuzzy |= (1 << 6);

        if(sp.getBoolean(getApplicationContext().getString(R.string.pref_fuzzy_ang_an), false))
          fuzzy |= (1 << 7);

        if(sp.getBoolean(getApplicationContext().getString(R.string.pref_fuzzy_eng_en), false))
          fuzzy |= (1 << 8);

        if(sp.getBoolean(getApplicationContext().getString(R.string.pref_fuzzy_ing_in), false)) 
          fuzzy |= (1 << 9); 

        if(sp.getBoolean(getApplicationContext().getString(R.string.pref_fuzzy_iang_ian), false)) 
          fuzzy |= (1 << 10);

        if(sp.getBoolean(getApplicationContext().getString(R.string.pref_fuzzy_uang_uan), false)) 
          fuzzy |= (1 << 11);
        // Same text rule as setPreferenceStatus: a zero mask invites enabling, any other value
        // invites editing.
        if(fuzzy==0){
            mFuzzyButton.setText(getString(R.string.guide_enable_fuzzy));
        }else{
            mFuzzyButton.setText(getString(R.string.guide_edit_fuzzy));
        }
        System.out.println("--- 002");
        // Saves the mask under pref_fuzzy_status, which getPreference reads back into mFuzzyStatus
        // next time.
        editor.putInt(getResources().getString(R.string.pref_fuzzy_status), fuzzy);
        editor.commit();
    }
    
    /**
     * Must run after setContentView, since the ids are looked up in the guide_settings_basic
     * layout.
     */
    public void initViews() {  
        btBack = (TextView) findViewById(R.id.guide_settings_basic_back);
        btNext = (TextView) findViewById(R.id.guide_settings_basic_next);
        mVibrateBox = (CheckBox)findViewById(R.id.guide_settings_vibrate);
        mSoundBox = (CheckBox)findViewById(R.id.guide_settings_sound);
        mKeyboardMode = (Button) findViewById(R.id.guide_settings_bubble);
        mFuzzyButton = (Button)findViewById(R.id.guide_settings_fuzzy);
        mHardkeyButton = (Button)findViewById(R.id.guide_settings_hardkey);     
        // Only the five setting controls get the row highlight; back and next don't.
        mVibrateBox.setOnFocusChangeListener(this);
        mSoundBox.setOnFocusChangeListener(this);
        mKeyboardMode.setOnFocusChangeListener(this);
        mFuzzyButton.setOnFocusChangeListener(this);
        mHardkeyButton.setOnFocusChangeListener(this);
    }
    
    public void initPreference() {
        // App-wide default preferences, so values written here are read under the same keys as the
        // settings screens that use this store.
        sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        editor = sp.edit();
        // A second edit() call gives an editor independent of editor.
        mFuzzyEditor = sp.edit();
    }
    
    public void getPreference() {
        mVibrateStatus = sp.getBoolean(getApplicationContext().getString(R.string.pref_vibrate), SettingManager.DEFAULT_PREF_KEY_VIBRATION);  
        mSoundStatus = sp.getBoolean(getApplicationContext().getString(R.string.pref_sound), SettingManager.DEFAULT_PREF_KEY_SOUND);
        // With no saved value it defaults to "2", which setPreferenceStatus shows as QWERTY.
        mKeyboardStatus = sp.getString(getApplicationContext().getString(R.string.pref_keyboard_portrait), "2");
        LOGD(".................................................."+mKeyboardStatus);
        System.out.println("--- 003");
        mFuzzyStatus = sp.getInt(getApplicationContext().getString(R.string.pref_fuzzy_status), 0);
        // An empty default means no keymap file is chosen, which matches the empty path appended
        // for the default entry.
        mHardkeyStatus = sp.getString(getString(R.string.pref_keymap_file), "");
    }
    
    public void loadHkbSettings() {
        List<String> infos = new ArrayList<String>();
        List<String> paths = new ArrayList<String>();
        List<String> matchPaths = new ArrayList<String>();
        // The SD card directory is scanned before the built-in path, so its files are listed first
        // and the default entry comes last.
        mSettingManager.loadKeyMapFiles(infos, paths, matchPaths, Environment.KEYMAP_FILE_PATH_SD);
        mSettingManager.loadKeyMapFiles(infos, paths, matchPaths, Environment.KEYMAP_FILE_PATH);
        if (infos != null) {
            // The default entry and its empty path go on together, keeping both lists the same
            // length with the default at index size - 1.
            infos.add(getString(R.string.title_default_hkb_info_name));
        }
        if (paths != null) {
            paths.add("");
        }
        
        // Assumes infos and paths are the same size, as loadKeyMapFiles is called on both with
        // each file.
        keyMap = new String[infos.size()];
        keyFilePath = new String[infos.size()];
        for (int i = 0; i < infos.size(); i++) {
            keyMap[i] = infos.get(i);
            keyFilePath[i] = paths.get(i);
        }
        // Array order fixes the mapping to the stored value: index 0 is "1", index 1 is "2".
        keyBoardType = new String[2];
        keyBoardType[0]=getString(R.string.title_kbd_phone);
        keyBoardType[1]=getString(R.string.title_kbd_qwerty);
    }
    
    public void setPreferenceStatus() {
        mVibrateBox.setChecked(mVibrateStatus);
        mSoundBox.setChecked(mSoundStatus);
        
        // Any value other than "1", including the default "2", selects QWERTY.
        if(mKeyboardStatus.equals("1")){
            keyBoardTypeSelected = 0;
            mKeyboardMode.setText(getString(R.string.title_kbd_phone));
        }else {
            keyBoardTypeSelected = 1;
            mKeyboardMode.setText(getString(R.string.title_kbd_qwerty));
        }
        
        if(mFuzzyStatus==0){
            mFuzzyButton.setText(getString(R.string.guide_enable_fuzzy));
        }else{
            mFuzzyButton.setText(getString(R.string.guide_edit_fuzzy));
        }

        if (hasHkb) {
            // An empty stored path selects the last entry, the default one.
            if (mHardkeyStatus.equals("")) {
                keyMapSelected = keyFilePath.length - 1;
                mHardkeyButton.setText(keyMap[keyMapSelected]);
            } else {
                // There is no break, so with duplicate paths the last match wins; if none matches,
                // keyMapSelected keeps its earlier value, 0 on a new instance, the first listed
                // file.
                for (int i = 0; i < keyFilePath.length; i++) {
                    if (mHardkeyStatus.equals(keyFilePath[i])) {
                        keyMapSelected = i;
                    }
                }
                mHardkeyButton.setText(keyMap[keyMapSelected]);
            }
        } else {
            // Without a hardware keyboard the button is disabled, so the keymap dialog can't be
            // opened.
            mHardkeyButton.setText(getString(R.string.guide_settings_no_hard_keyboard));
            mHardkeyButton.setEnabled(false);
        }
    }
    
    public void setListeners() {
        btBack.setOnClickListener(clickBack);
        btNext.setOnClickListener(clickNext);
        mVibrateBox.setOnCheckedChangeListener(mVibrateListener);
        mSoundBox.setOnCheckedChangeListener(mSoundListener);
        mKeyboardMode.setOnClickListener(mBubbleListener);
        mFuzzyButton.setOnClickListener(mFuzzyListener);
        mHardkeyButton.setOnClickListener(mHardkeyListener);
    }
    
    /**
     * Casts the parent to RelativeLayout, so each control that uses this listener must sit
     * directly in one or the cast throws ClassCastException.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // the enclosing row layout is the control's parent
        if (v.hasFocus()) {
            ((RelativeLayout)v.getParent()).setBackgroundResource(R.drawable.guide_item_selected_bg);
        } else {
            ((RelativeLayout)v.getParent()).setBackgroundResource(R.drawable.guide_item_bg);
        }
    }
    
    /**
     * Only delegates to the Activity finish, which the back and next handlers call after starting
     * the next screen.
     */
    @Override
    public void finish() {
        super.finish();
    }
}
