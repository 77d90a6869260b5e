/*
 * Lists keyboard themes from five sources (unpacked theme directories, .sga packages in the SD and
 * phone scan directories, .sga packages in the app assets, and built-in system theme directories)
 * and lets the user install, uninstall and choose one. A background thread scans these sources and
 * builds a PreferenceScreen of ThemeItemView rows, then hands it to mHandler. mHandler also
 * receives button clicks, file-observer events, media mount broadcasts and install results, so the
 * row state and the dialog are changed on its thread. Installing is delegated to
 * InstallThemeService, and its outcome returns through the THEME_LIST_UI broadcast into mBC;
 * uninstalling deletes the theme directory directly. The chosen theme lives in
 * mCurrentStartThemeName until resetThemeSelect writes it to preferences and switches the
 * keyboard.
 */
package com.sohu.inputmethod.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.sohu.inputmethod.settings.internet.UpgradeDictionary;
import com.sohu.inputmethod.sogoupad.Environment;
import com.sohu.inputmethod.sogoupad.R;
import com.sohu.inputmethod.sogoupad.SogouIME;
import com.sohu.inputmethod.thememanager.UserThemeManager;
import com.sohu.inputmethod.ui.AlertProgressDialog;
import com.sohu.inputmethod.ui.KeyboardManager;
import com.sohu.util.ZipUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class ThemeListManager extends PreferenceActivity {
    private static final String TAG = "ThemeListManager";
    private static final boolean DEBUG = false;

    /**
     * Milliseconds a result message stays in the progress dialog before MSG_DISMISS_DIALOG closes
     * it.
     */
    public static final int DIALOG_DISMISS_DELAY = 2000;

    /**
     * Broadcast action that mBC is registered for in onCreate; the extras below are read from that
     * broadcast or put on the install service intent.
     */
    public static String THEME_LIST_UI = "UI";       
    public static String TARGET_PATH_KEY = "targetpath";       // the key of theme path in the install intent
    public static String RESOLUTION_KEY = "resolution";        // the resolution info in the install intent
    public static String IN_ASSETS = "assets";                 // the flag which  indicate if the theme package in assets
    public static String INSTALL_INDEX = "index";              // push the theme index to refresh the theme list
    public static String RESULT_KEY = "result";                // the key of result in the install broadcast
    public static String INSTALL_TYPE = "install";             // the type of install operation
    
    private static final int MSG_INSTALL_THEME              = 0;
    private static final int MSG_UNINSTALL_THEME            = 1;
    private static final int MSG_INSTALL_THEME_SUCCESS      = 2;
    private static final int MSG_UNINSTALL_THEME_SUCCESS    = 3;
    private static final int MSG_INSTALL_THEME_FAILED       = 4;
    private static final int MSG_UNINSTALL_THEME_FAILED     = 5;
    private static final int MSG_START_THEME                = 6;
    private static final int MSG_DISMISS_DIALOG             = 7;
    private static final int MSG_SETVIEW                    = 8;
    private static final int MSG_REFRESHING                 = 9;
    private static final int MSG_REMOVE_THEMEVIEW           = 10;
    private static final int MSG_REFRESH_LIST               = 11;
    
    /**
     * Thread started by refreshList to scan themes and build the screen; onStop interrupts it and
     * drops the reference.
     */
    private Thread                      mLoadThread;   
    /**
     * One dialog shared by install, uninstall and the in-place result messages; it is not
     * cancelable, so it closes only through MSG_DISMISS_DIALOG.
     */
    private AlertProgressDialog         mInstallDialog;
    
    /**
     * Written by the load thread in refreshList and applied on the handler thread when MSG_SETVIEW
     * arrives; MSG_REMOVE_THEMEVIEW edits it in place.
     */
    private PreferenceScreen            mPreScreen;
    
    private ArrayList<View>  mShowViewList;
       
    /**
     * rawName of the theme picked in this session; resetThemeSelect persists it and switches to
     * it, and ThemeItemView binding compares each row against it.
     */
    private String             mCurrentStartThemeName;
    /**
     * Row whose start button is checked; startTheme unchecks it when another row is chosen, and
     * uninstalling it moves the selection to mSystemItemView.
     */
    private ThemeItemView      mCurrentStartItemView;

    /**
     * Row for the built-in system theme, found during binding; used as the fallback selection when
     * the selected theme is uninstalled.
     */
    private ThemeItemView      mSystemItemView;
    
    /**
     * Row waiting for an install result; set in themeInstall just before the service starts and
     * cleared by themeInstallSuccess or by a rescan.
     */
    private ThemeItemView mCurOperateThemeView;
    private SharedPreferences  mSharedPreferences;
    private SharedPreferences.Editor mEditor;
    
    /**
     * True once onUserLeaveHint has applied the selection, so onStop does not apply it a second
     * time; onResume clears it.
     */
    private boolean                     mHasUpdatedTheme;
    
    private BroadcastReceiver mSDChangedBCR;
    
    /**
     * Watches the SD scan directory so packages copied in or deleted from outside the app rebuild
     * the list.
     */
    private SDFileObserver  mThemeListObserver;
    private Toast mToast;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this precedes
        // super.onCreate and setContentView; it enables the title spinner that MSG_REFRESHING and
        // MSG_SETVIEW toggle.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.title_theme_setting));   
        
        // The scan directory is created up front so the FileObserver below has an existing
        // directory to watch.
        File scanPath = new File(Environment.SYSTEM_THEME_SCAN_PATH_SD);
        
        if(!scanPath.exists())
            scanPath.mkdirs();
       
        Environment.initInstance(this.getApplicationContext()); 
        
        // Builds the UserThemeManager from the system and user theme paths; every later
        // getInstance() call in this activity relies on it existing.
        UserThemeManager.Builder.build(Environment.SYSTEM_THEME_PATH,
                                       Environment.THEME_MANAGER_PATH);
        
        // The dialog must exist before filterIntent runs, because a launch that opens a package
        // shows it immediately.
        initInstallDialog();
        
        // Starts an install when the activity was opened on an .sga file; the return value is
        // ignored.
        if(!filterIntent(getIntent())) {
        }    
        
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(THEME_LIST_UI);
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering THEME_LIST_UI results to mBC.
        registerReceiver(mBC, iFilter, Context.RECEIVER_NOT_EXPORTED);

        registerSDBCR();  
        
        // Any create, delete or move in the SD scan directory posts MSG_REFRESH_LIST.
        mThemeListObserver = new SDFileObserver(Environment.SYSTEM_THEME_SCAN_PATH_SD);
        mThemeListObserver.startWatching();  
        
        setAnimation();      
        
        setContentView(R.layout.theme_manager_list);
        // The button area from the layout is hidden here, although onStart still configures the
        // more_button found inside it.
        findViewById(R.id.button_area).setVisibility(View.GONE);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        
        LOGD(" --------- on start the List activity ----------");
        // The stored current theme is copied into mCurrentStartThemeName and the preference is
        // emptied while this screen is open; resetThemeSelect writes the chosen name back when the
        // user leaves.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        mEditor = mSharedPreferences.edit(); 
        
        mCurrentStartThemeName = mSharedPreferences.getString(
                                getString(R.string.pref_theme_current_used), "");
        mEditor.putString(getString(R.string.pref_theme_current_used), "");
        mEditor.commit();
        
        // Keeps the statistics record in step with the theme that was in use on entry.
        UpgradeDictionary.StatisticsData.getInstance(getApplicationContext()).curThemeName = 
               mCurrentStartThemeName;

        // The list is rescanned on every start, so themes added or removed while the activity was
        // stopped show up on return.
        refreshList();
        
        Button moreBt = (Button)findViewById(R.id.more_button);
        moreBt.setText(R.string.sum_theme_more);
        // Opens the configured link with ACTION_VIEW, which normally hands it to a browser.
        moreBt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Uri uri = Uri.parse(getString(R.string.more_theme_link));  
                Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                startActivity(intent);  
            }
        });
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        mHasUpdatedTheme = false;
    }
    
    @Override
    public void onUserLeaveHint() {
        // onUserLeaveHint fires when the user leaves by their own action, such as pressing Home,
        // but not on Back; the selection is applied now and the flag tells onStop it is done.
        mHasUpdatedTheme = true;
        
        resetThemeSelect();
    }
    
    @Override
    public void onStop() {
        super.onStop();
        
        // Covers every other way of stopping, including Back, so the selection is applied exactly
        // once per visit.
        if(!mHasUpdatedTheme) {
            resetThemeSelect();
        }
        
        if(mLoadThread != null) {
            LOGD("Stop the load thread");
            mLoadThread.interrupt();
        }
        mLoadThread = null;
        
        // Stops InstallThemeService when the screen is no longer visible.
        Intent intent = new Intent(this, InstallThemeService.class);
        stopService(intent);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();           
        
        LOGD(" --------- OnDestroy close the Observer ---------");
        // Both receivers were registered in onCreate; the null checks together with the nulling
        // below keep a second onDestroy from unregistering them twice.
        if(mSDChangedBCR != null)
            unregisterReceiver(mSDChangedBCR);
        if(mBC != null)
            unregisterReceiver(mBC);
        
        mThemeListObserver.close();
        
        mBC = null;
        mSDChangedBCR = null;
        mThemeListObserver = null;
    }
    
    
    /**
     * Writes mCurrentStartThemeName to the preference, then asks UserThemeManager to switch to it.
     * On failure the preference is emptied, and on success the name is written again, so the
     * stored value only names a theme that actually loaded. For example, if "blue" is selected and
     * switchThemeTo("blue") fails, the preference ends up empty. Either way KeyboardManager is
     * reset and notified so the keyboard redraws with whatever theme is now active.
     */
    private void resetThemeSelect() {        
        LOGD("[[resetThemeSelect]], mCurrentStartThemeName = " + mCurrentStartThemeName);
        
        mEditor.putString(getString(R.string.pref_theme_current_used), mCurrentStartThemeName);
        mEditor.commit();
                
        UpgradeDictionary.StatisticsData.getInstance(getApplicationContext()).curThemeName = 
            mCurrentStartThemeName;
     
        if(!UserThemeManager.getInstance().switchThemeTo(mCurrentStartThemeName)) {
            LOGD(" --------- pause the List activity -------------- switch theme failed");

            mEditor.putString(getString(R.string.pref_theme_current_used), "");
            mEditor.commit();
        }
        else {
            mEditor.putString(getString(R.string.pref_theme_current_used), 
                              mCurrentStartThemeName);
            mEditor.commit();
        }
        
        KeyboardManager.getInstance(getApplicationContext()).reset(true);
        KeyboardManager.getInstance(getApplicationContext()).notifyChanged();
    }
    
    /**
     * Starts a thread that turns on the title spinner, re-extracts the system theme when the
     * stored resolution differs from the current one, builds a fresh PreferenceScreen through
     * createListView, and posts MSG_SETVIEW so the screen is installed on the handler thread. Each
     * call replaces mLoadThread with the new thread.
     */
    private void refreshList() {
        if(mShowViewList == null)
            mShowViewList = new ArrayList<View>();
        
        mShowViewList.clear();
        
        mLoadThread = new Thread(new Runnable() {
            public void run() {
                LOGD("running to refreshing the theme list ......");
                
                mHandler.sendEmptyMessage(MSG_REFRESHING);
                
                // The stored resolution records which resolution the system theme was last
                // extracted for, so extraction only runs again after the device resolution
                // changes, and the new value is saved right after.
                String oldResolution = mSharedPreferences.getString(
                                              getString(R.string.pref_resolution), "");
                String resolution = Environment.SYSTEM_RESOLUTION;
                if(!oldResolution.equals(resolution)) {
                    SogouIME.ExtractSystemTheme.extract(ThemeListManager.this, 
                                                Environment.SYSTEM_RESOLUTION);
                    mEditor.putString(getString(R.string.pref_resolution), resolution);
                    mEditor.commit();
                }
                
                mPreScreen = createListView();
                
                LOGD(" after create the list view ");
                
                mHandler.sendEmptyMessage(MSG_SETVIEW);
            }
        });
        mLoadThread.start();
    }
    
    /**
     * Matches package files by a case-sensitive ".sga" suffix, so "blue.SGA" is not listed.
     */
    private FilenameFilter mSgaFilter = new FilenameFilter() {
        public boolean accept(File dir, String filename) {
             return (filename.endsWith(".sga"));
        }
    };
    
    private FilenameFilter mDirFilter = new FilenameFilter() {
        public boolean accept(File dir, String filename) {              
            // The child path is built with SYSTEM_PATH_SPLIT, and only existing directories pass,
            // so loose files in the theme folders are ignored.
            File file = new File(dir + Environment.SYSTEM_PATH_SPLIT + filename);                
            return (file.exists() && file.isDirectory());
       }
    };
  
    /**
     * Returns the names under scanPath that pass filter, in the order File.list gives them. A
     * missing path, or one that is not a directory, yields an empty list instead of an error.
     */
    private List<String> createThemeNameList(String scanPath, FilenameFilter filter) {
        File file = new File(scanPath);
        
        List<String> ret = new ArrayList<String>();
        if(!file.exists() || !file.isDirectory())
            return ret;
        
        String[] nameList = file.list(filter);
        
        for (String name : nameList) {
            ret.add(name);            
        }
        
        return ret;
    }
           
    /**
     * Wraps each ThemeItemInfo in a ThemeItemView preference, in list order. The row views are
     * inflated inside the ThemeItemView constructor, on the load thread.
     */
    private PreferenceScreen createListView() {        
        ArrayList<ThemeItemInfo> themeList = refreshThemeFile();
        
        LOGD(" find theme item size : " + themeList.size());
        
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
        for(ThemeItemInfo item : themeList) {
            LOGD("create a new theme item view for : " + item.toString());
            
            ThemeItemView itemView = new ThemeItemView(this, item);                   
            root.addPreference(itemView);
        }

        return root;
    }

    /**
     * Gathers themes in a fixed order: unpacked directories under THEME_MANAGER_PATH, packages in
     * the SD scan path and then the phone scan path, and packages in assets. A package is skipped
     * when an entry with the same engName is already present, and the result is sorted by engName.
     * System theme directories are appended after sorting and counting, so they come last and are
     * left out of themeCounts.
     */
    private ArrayList<ThemeItemInfo> refreshThemeFile() {
        LOGD("Create theme file list ......");

        // Reloads theme metadata so getThemeInfoByName reflects the directories as they are now on
        // disk.
        UserThemeManager.getInstance().refresh();

        // The old rows are about to be discarded; binding the new rows sets mSystemItemView and
        // mCurrentStartItemView again.
        mSystemItemView = null;
        mCurrentStartItemView = null;
        mCurOperateThemeView = null;
        
        ArrayList<ThemeItemInfo> themeTotalList = new ArrayList<ThemeItemInfo>(); 
        //fill the installed theme
        List<String> themeInstalledList = createThemeNameList(Environment.THEME_MANAGER_PATH, 
                                                              mDirFilter);
        for(String name : themeInstalledList) {
            LOGD(" find installed theme : " + name + " in path : " + Environment.THEME_MANAGER_PATH);
            
            ThemeItemInfo item = new ThemeItemInfo();         
            item.fullPath = Environment.THEME_MANAGER_PATH + name;
            item.installed = true;
            
            UserThemeManager.ThemeInfo info = UserThemeManager.getInstance().getThemeInfoByName(name);
            // When no metadata is found, the names stay null; such a row is never matched when
            // packages are deduplicated, and NameSort treats it as equal to any other row.
            if(info != null) {
                item.showName = info.getThemeName();
                item.engName = name;
                item.rawName = name;
                item.author = info.getAuthor();
                item.version = info.getVersion();
                item.protocol = info.getProtocol();
                item.previewImage = info.getPreviewImage();
                item.gestureEnabled = info.isGestureEnabled();
            }
    
            themeTotalList.add(item);
        }
        
        //fill the uninstalled theme
        String[] entries = { Environment.SYSTEM_THEME_SCAN_PATH_SD, 
                             Environment.SYSTEM_THEME_SCAN_PATH_PHONE };
        
        // The SD path is scanned before the phone path, so when "blue.sga" exists in both, only
        // the SD copy gets a row.
        for(String path : entries) {
            List<String> themeUnInstalledList = createThemeNameList(path,
                    mSgaFilter);
            for (String name : themeUnInstalledList) {
                LOGD(" find uninstalled theme : " + name + " in path : " + path);
                boolean exists = false;
                // Strips the extension to get the key shared with installed themes, for example
                // "blue.sga" becomes "blue".
                String namePrefix = name.substring(0, name.lastIndexOf(".sga"));

                for (ThemeItemInfo item : themeTotalList) {
                    if(item.engName != null && item.engName.equals(namePrefix))
                        exists = true;
                }

                if(!exists) {
                    // if the theme has been intstalled, ignore it
                    ThemeItemInfo item = new ThemeItemInfo();         
                    // The display name is the package name until an install fills it in from the
                    // theme's metadata.
                    item.showName = namePrefix; //Temp set, update latter
                    item.engName = namePrefix;
                    item.rawName = name;
                    item.fullPath = path + name;
                    item.installed = false;
                    
                    themeTotalList.add(item);
                }
            }
        }
 
        //fill the theme package in assets
        try {
            String[] filelist = this.getAssets().list("");
            for (String file : filelist) {
                // Only .sga assets are candidates, and SYSTEM_THEME_PACKAGE is left out of this
                // list.
                if (!file.endsWith(".sga")) {
                    continue;
                } else if (file.equals(Environment.SYSTEM_THEME_PACKAGE)) {
                    continue;
                }

                boolean exists = false;
                String namePrefix = file.substring(0, file.lastIndexOf(".sga"));

                for (ThemeItemInfo item : themeTotalList) {
                    if (item.engName != null && item.engName.equals(namePrefix))
                        exists = true;
                }

                // add it only when no listed theme has the same name
                if (!exists) {
                    ThemeItemInfo item = new ThemeItemInfo();
                    item.showName = namePrefix; // Temp set, update latter
                    item.engName = namePrefix;
                    item.rawName = file;
                    // For assets, fullPath is the bare asset name, and inAssets is what lets
                    // themeInstall and unInstallThemePackage tell it apart from a file path.
                    item.fullPath = file;
                    item.inAssets = true;
                    item.installed = false;       

                    themeTotalList.add(item);
                }
            }
        } catch (Exception e) {
            LOGD(e.getMessage());
        }
        
        // Sorting happens before the system directories are added, so they are not ordered and
        // themeCounts counts only the user themes and packages.
        Collections.sort(themeTotalList, new NameSort());
        
        UpgradeDictionary.StatisticsData.getInstance(getApplicationContext()).themeCounts = 
            themeTotalList.size();
        
        //fill the sys theme           
        List<String> themeSysInstallList = createThemeNameList(Environment.SYSTEM_PATH, mDirFilter);
        for(String name : themeSysInstallList) {
            LOGD(" find uninstalled theme : " + name + " in path : " + Environment.SYSTEM_PATH);
            
            ThemeItemInfo item = new ThemeItemInfo();         
            item.fullPath = Environment.SYSTEM_PATH + name;
            item.installed = true;
            
            UserThemeManager.ThemeInfo info = UserThemeManager.getInstance().getThemeInfoByName("");
            if(info != null) {
                item.showName = info.getThemeName();
                item.engName = name;
                item.rawName = "";
                item.author = info.getAuthor();
                item.version = info.getVersion();
                item.protocol = info.getProtocol();
                item.previewImage = info.getPreviewImage();
                item.gestureEnabled = info.isGestureEnabled();
            }
            
            	// use an English name for the default theme on en_US
            	String locale =Locale.getDefault().toString();
            	Log.d("aaaa", "33333locale = "+locale);
            	if(locale.equals("en_US")){
	           		item.showName ="Default theme";
	           		item.author = "Sogou";
          		}
            themeTotalList.add(item);
        }                
        
        return themeTotalList;
    }
   
    /**
     * Handles a launch whose data is a file or content URI pointing at an .sga package. The path
     * is cut down to start at "/sdcard/", or at "/mnt/" if that is absent; for
     * "/mnt/sdcard/a.sga", "/sdcard/" is found at index 4, so the result is "/sdcard/a.sga". A
     * path that contains a ".." segment is ignored. Otherwise the file is moved into the SD scan
     * directory with an external mv, and InstallThemeService is started with index -1, so the
     * success handler rebuilds the whole list instead of updating one row.
     */
    private boolean filterIntent(Intent intent) {
        String filename = "";
      
        Uri uri = intent.getData();
        if(uri != null && uri.toString().length() > 0) {
            String scheme = uri.getScheme();
            if ("file".equals(scheme)) {
                filename = uri.getPath();
            }
            else if ("content".equals(scheme)) {
                filename = uri.getPath();
             }
       }
       
       int pos = filename.indexOf("/sdcard/");
       if (pos == -1) {
           pos = filename.indexOf("/mnt/");
       }
     
       if(pos != -1) {
           filename = filename.substring(pos);

           if(!filename.equals("") && filename.endsWith(".sga") && !hasParentReference(filename)) {
               // move the theme zip file to the /sdcard/sogou/sga/ directory
               try {
                   String[] args = {"mv", filename, Environment.SYSTEM_THEME_SCAN_PATH_SD};
                   Runtime.getRuntime().exec(args).waitFor();
               } catch(Exception e) {}

               mInstallDialog.setMessage(getString(R.string.msg_theme_insatlling));
               mInstallDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
                                                  WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
               mInstallDialog.show();

               // The positive button is disabled so the dialog cannot be closed while the install
               // runs.
               Button bt = mInstallDialog.getButton(AlertDialog.BUTTON_POSITIVE);
               if(bt != null) {
                   bt.setClickable(false);
                   bt.setEnabled(false);
               }
               
               Intent intent_start = new Intent(this, InstallThemeService.class);
               String tmpThemeName = filename.substring(filename.lastIndexOf(Environment.SYSTEM_PATH_SPLIT), 
                                                        filename.lastIndexOf(".sga")); 
               intent_start.putExtra(TARGET_PATH_KEY, Environment.THEME_MANAGER_PATH + 
                                     tmpThemeName + Environment.SYSTEM_PATH_SPLIT);
               intent_start.putExtra(RESOLUTION_KEY, Environment.SYSTEM_RESOLUTION);
               intent_start.setDataAndType(Uri.parse(Environment.SYSTEM_THEME_SCAN_PATH_SD + 
                                                     tmpThemeName + ".sga"), INSTALL_TYPE);
               intent_start.putExtra(INSTALL_INDEX, -1);
               
               LOGD("      send broad cast intent");
               startService(intent_start);
           }
       }
       
       // Returns false on every path, including a successful start.
       return false;
    }
    
    /**
     * Splits on "/" and reports true only when a segment is exactly "..": "/sdcard/../x.sga" is
     * true, while "/sdcard/a..b.sga" is false.
     */
    private static boolean hasParentReference(String path) {
        for (String segment : path.split("/")) {
            if (segment.equals("..")) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Orders rows by engName, and treats a pair as equal when either name is null, so rows without
     * metadata keep no defined position.
     */
    private class NameSort implements Comparator {
        public int compare(Object op1,Object op2) {
            String op1Name = ((ThemeItemInfo) op1).engName;
            String op2Name = ((ThemeItemInfo) op2).engName;
            
            if(op1Name != null && op2Name != null)
                return op1Name.compareTo(op2Name);
            else
                return 0;
        }
    }
    
    /**
     * Only themes with protocol 2 or 3 can be chosen; for any other value a tip is shown and the
     * toggle the click checked is unchecked again. For a valid row that is not already active, the
     * previous row is unchecked and this row's rawName becomes the selection. Nothing is switched
     * here: the keyboard changes only when resetThemeSelect runs on leaving the screen.
     */
    private void startTheme(ThemeItemView itemView) {
        LOGD(" touch enable button, the item info = " + itemView.mThemeItemInfo.toString());
        
        if(itemView.mThemeItemInfo.protocol > 3 || itemView.mThemeItemInfo.protocol < 2) {
            showTips(getString(R.string.tip_theme_wrong_protocol));
            itemView.mStartBt.setChecked(false);
            return;
        }
        
        if(mCurrentStartItemView != itemView) {
            if(mCurrentStartItemView != null)
                mCurrentStartItemView.mStartBt.setChecked(false);
            
            itemView.mStartBt.setChecked(true);      
            mCurrentStartItemView = itemView;  
            mCurrentStartThemeName = itemView.mThemeItemInfo.rawName;
             
            showTips(getString(R.string.tip_start_theme));
        }
    }
        
    /**
     * Shows the dialog, then starts InstallThemeService for the row's package. The theme name runs
     * from just after the last separator up to ".sga", so fullPath must contain that extension.
     * For "/sdcard/sga/blue.sga" the name is "blue", and the target is THEME_MANAGER_PATH + "blue"
     * + separator. For an asset named "blue.sga" there is no separator, lastIndexOf gives -1, the
     * start index becomes 0, and the name is again "blue".
     */
    private void themeInstall(ThemeItemView itemView) {
        
        mInstallDialog.setMessage(getString(R.string.msg_theme_insatlling));
        mInstallDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
                WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        mInstallDialog.show();

        String themePath = itemView.mThemeItemInfo.fullPath;
        if(themePath == null) {
            // A row with no path fails at once, and the failure message later dismisses the dialog
            // that was just shown.
            mHandler.sendEmptyMessage(MSG_INSTALL_THEME_FAILED);
            return;
        }
        
        Intent intent = new Intent(this, InstallThemeService.class);
        String tmpThemeName = themePath.substring(themePath.lastIndexOf(Environment.SYSTEM_PATH_SPLIT)+1,
                themePath.lastIndexOf(".sga"));
        intent.putExtra(TARGET_PATH_KEY,
                Environment.THEME_MANAGER_PATH + tmpThemeName
                        + Environment.SYSTEM_PATH_SPLIT);
        intent.putExtra(RESOLUTION_KEY, Environment.SYSTEM_RESOLUTION);
        intent.setDataAndType(Uri.parse(themePath), INSTALL_TYPE);
        // Index 0 tells the result handler to update this row in place, through
        // mCurOperateThemeView, rather than rebuild the list.
        intent.putExtra(INSTALL_INDEX, 0);

        // The service receives IN_ASSETS so it knows whether the data URI names an asset or a file
        // path.
        if (!itemView.mThemeItemInfo.inAssets)
            intent.putExtra(IN_ASSETS, false);
        else
            intent.putExtra(IN_ASSETS, true);

        LOGD("      send broad cast intent to start services");
        // The row is remembered before the service starts so the success message can find it.
        mCurOperateThemeView = itemView;
        startService(intent);
    }
    
    /**
     * Turns a package row into an installed row in place. The ".sga" suffix is stripped from
     * rawName ("blue.sga" becomes "blue"), fullPath is pointed at the unpacked directory, and the
     * row's name, author, protocol and preview are reloaded from the refreshed UserThemeManager.
     * The start button becomes visible and the install toggle is checked, because the click
     * handler unchecked it when the request was sent.
     */
    private void themeInstallSuccess(ThemeItemView itemView) {
        mInstallDialog.setMessage(getString(R.string.tip_install_theme));
        
        mCurOperateThemeView.mInstallBt.setChecked(true);
               
        mCurOperateThemeView.mStartBt.setVisibility(View.VISIBLE);
        // Cleared here; the row is still reachable through itemView, which the handler passes in
        // as this same object.
        mCurOperateThemeView = null;
       
        ThemeItemInfo item = itemView.mThemeItemInfo;
        item.rawName = (item.rawName).substring(0, (item.rawName).lastIndexOf(".sga"));
        item.fullPath = Environment.THEME_MANAGER_PATH + item.rawName;
        item.installed = true;
        
        UserThemeManager.getInstance().refresh();            
        UserThemeManager.ThemeInfo info = UserThemeManager.getInstance().getThemeInfoByName(item.rawName);

        item.showName = info.getThemeName();
        item.author = info.getAuthor();
        item.version = info.getVersion();
        item.protocol = info.getProtocol();
        item.previewImage = info.getPreviewImage();
        item.gestureEnabled = info.isGestureEnabled();
            
        // Redraws the preview from the new directory, reading fullPath + "/res/" + previewImage.
        itemView.updatePreview(itemView.mPreviewLayout, item, true);
        
        if(itemView != null) {
            TextView tv = (TextView) itemView.mRootView.findViewById(com.sohu.inputmethod.sogoupad.R.id.theme_text);
            if(tv != null)
                tv.setText(item.showName);
            TextView tvInfo = (TextView) itemView.mRootView.findViewById(com.sohu.inputmethod.sogoupad.R.id.theme_info);
            if(tvInfo != null)
                tvInfo.setText(item.author);
        }
        
        itemView.mInstallBt.setChecked(true);
        
        LOGD(" after intstall item info = " + item.toString());       
        mHandler.sendEmptyMessageDelayed(MSG_DISMISS_DIALOG, DIALOG_DISMISS_DELAY);
    }
    
    /**
     * Acts only when fullPath is an existing directory, so package rows and rows without a path
     * are ignored. After the directory is deleted, a row that was the selection hands it to the
     * system row, or to an empty name if there is none. The row then reverts to package form:
     * rawName "blue" becomes "blue.sga", showName becomes "blue", and fullPath becomes the SD scan
     * path plus the file name, or the bare asset name for assets.
     */
    private void unInstallThemePackage(ThemeItemView itemView) {
        String themePath = itemView.mThemeItemInfo.fullPath;
        if(themePath == null)
            return;
        
        File file = new File(themePath);
        if(!file.exists() || !file.isDirectory()) {
            return;
        }
      
        mInstallDialog.setMessage(getString(R.string.tip_uninstall_theme));
        mInstallDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
                WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        mInstallDialog.show();
        
        if(ZipUtil.deleteDir(file)) {
            // Keeps the selection pointing at a theme that still exists, so resetThemeSelect does
            // not try to switch to the deleted one.
            if(mCurrentStartItemView == itemView) {
                mCurrentStartItemView = mSystemItemView;
                
                if(mSystemItemView != null) {
                    mSystemItemView.mStartBt.setChecked(true);
                    mCurrentStartThemeName = mSystemItemView.mThemeItemInfo.rawName;
                }
                else
                    mCurrentStartThemeName = "";
            }   
                       
            itemView.mStartBt.setChecked(false);
            itemView.mStartBt.setVisibility(View.GONE);              
            
            itemView.mInstallBt.setChecked(false);
                   
            ThemeItemInfo item = itemView.mThemeItemInfo;
            item.showName = item.rawName;
            item.fullPath = item.rawName;
            item.rawName = item.rawName + ".sga";
            
            if(!item.inAssets)
                item.fullPath = Environment.SYSTEM_THEME_SCAN_PATH_SD + item.rawName;
            else
                item.fullPath = item.rawName;
            
            item.installed = false; 
            item.previewImage = null;
            
            // Reloads metadata so the manager no longer reports the deleted theme.
            UserThemeManager.getInstance().refresh();
            itemView.updatePreview(itemView.mPreviewLayout, item, false);
            
            if(itemView != null) {
                TextView tv = (TextView) itemView.mRootView.findViewById(com.sohu.inputmethod.sogoupad.R.id.theme_text);
                if(tv != null)
                    tv.setText(item.showName);
                TextView tvInfo = (TextView) itemView.mRootView.findViewById(com.sohu.inputmethod.sogoupad.R.id.theme_info);
                if(tvInfo != null)
                    tvInfo.setText("");
            }
            
            LOGD(" after unintstall item info = " + item.toString());
            
            // When no package exists at the restored path, the row has no source left, so a full
            // rescan is requested, and that rescan drops the row.
            File file_test = new File(item.fullPath);
            if(!file_test.exists()) {
                mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
            }
            
            mHandler.sendEmptyMessageDelayed(MSG_DISMISS_DIALOG, DIALOG_DISMISS_DELAY);
            LOGD("<<<<<< UnInstall theme successfully >>>>>!");
        }
    }
    
    /**
     * Sets up a spinner dialog that is not cancelable; its message is replaced for each operation
     * before it is shown.
     */
    private void initInstallDialog() {
        mInstallDialog = new AlertProgressDialog(this);
        mInstallDialog.setTitle(R.string.title_theme_setting);
        mInstallDialog.setIcon(R.drawable.logo);   
        mInstallDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mInstallDialog.setCancelable(false);
        mInstallDialog.setMessage(getString(R.string.msg_theme_insatlling));
    }
        
    /**
     * A Preference row whose view is inflated once in the constructor and then always returned
     * from getView. Because of that, each row keeps its own buttons and text views, which the
     * activity updates directly after install, uninstall or selection. Clicks on the buttons are
     * turned into messages carrying this row and sent to mHandler.
     */
    private final class ThemeItemView extends Preference {
               
        private Context           mContext;         
        /**
         * Shared with the activity, which rewrites its fields after install and uninstall.
         */
        ThemeItemInfo     mThemeItemInfo;
        private ThemeItemView     mInstance;
        private ToggleButton    mInstallBt;
        private ToggleButton    mStartBt;       
        private ImageView               mPreviewLayout;       
        private Bitmap                  mPreviewImage;               
        private View                    mRootView;
        
        
        ThemeItemView(Context context, ThemeItemInfo item) {
            this(context, null, item);
        }
        
        ThemeItemView(Context context, AttributeSet attrs, ThemeItemInfo item) {
            this(context, attrs, 0, item);
        }
        
        ThemeItemView(Context context, AttributeSet attrs, int defStyle, ThemeItemInfo item) {
            super(context, attrs, defStyle);
            
            mContext = context;       
            mThemeItemInfo = item;
            
            mInstance = this;
            
            // The context is cast to PreferenceActivity to get its list view as the inflate
            // parent, so a row can only be built from such an activity.
            mRootView = onCreateViewSelf(((PreferenceActivity)context).getListView());
            onBindViewSelf(mRootView);
        }
        
        @Override
        public View getView(View convertView, ViewGroup parent) {
            return mRootView;
        }

        
        private View onCreateViewSelf(ViewGroup parent) {
            LOGD("======> onCreateView for theme item <======");
            // Inflated with attachToRoot false; the list view only supplies layout parameters.
            mRootView = ((LayoutInflater)mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.theme_item_installed, parent, false);
            
            return mRootView;
        }
        
        /**
         * Connects the preview, toggles and text views to mThemeItemInfo, and records this row in
         * mCurrentStartItemView or mSystemItemView when it matches. This runs inside the
         * constructor, so those activity fields are set while the load thread builds the screen.
         */
        private void onBindViewSelf(View view) {
            LOGD("***** bind the view for item : " + mThemeItemInfo.toString() + " *****");
            ImageView preview = (ImageView) view.findViewById(com.sohu.inputmethod.sogoupad.R.id.image_range).
                                              findViewById(com.sohu.inputmethod.sogoupad.R.id.preview);
            mPreviewLayout = preview;
            updatePreview(preview, mThemeItemInfo, mThemeItemInfo.installed);
            
            mStartBt = (ToggleButton)view.findViewById(com.sohu.inputmethod.sogoupad.R.id.start_button);
            mInstallBt = (ToggleButton)view.findViewById(com.sohu.inputmethod.sogoupad.R.id.install_button);
                    
            // A theme that is not installed cannot be chosen, so its start button is hidden.
            if(!mThemeItemInfo.installed)
                mStartBt.setVisibility(View.GONE);
            
            if(mInstallBt != null) { 
                if(mThemeItemInfo.installed == true) 
                    mInstallBt.setChecked(true);
             
                // The built-in theme directory row has its install toggle locked checked, so it
                // can never send an uninstall request.
                if(mThemeItemInfo.fullPath.equals(Environment.SYSTEM_PATH + "sogou")) {
                    mInstallBt.setChecked(true);
                    mInstallBt.setEnabled(false);
                }
            
                mInstallBt.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // ToggleButton flips its state before onClick runs, so a checked state
                        // means the user pressed an unchecked (not installed) row, which is an
                        // install request.
                        if(((ToggleButton)v).isChecked()) {
                            Message msg = new Message();
                            msg.what = MSG_INSTALL_THEME;
                            msg.obj = mInstance;
                            mHandler.sendMessage(msg);
                            
                            // Unchecked again until themeInstallSuccess confirms the install, so a
                            // failed install leaves the toggle showing not installed.
                            mInstallBt.setChecked(false);
                        }
                        else {
                            Message msg = new Message();
                            msg.what = MSG_UNINSTALL_THEME;
                            msg.obj = mInstance;
                            mHandler.sendMessage(msg);  
                        } 
                    }
                });
            }
            
            if(mStartBt != null) {
                // The row whose rawName matches the saved selection starts out checked and becomes
                // the active row.
                if(mCurrentStartThemeName.equals(mThemeItemInfo.rawName)) {
                    mStartBt.setChecked(true);
                    mCurrentStartItemView = this;
                }
                if(mThemeItemInfo.fullPath.equals(Environment.SYSTEM_PATH + "sogou"))
                    mSystemItemView = this;
                
                mStartBt.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {               
                        // Tapping the active row flips its toggle off, so it is checked again
                        // here; a selection can only be replaced, not cleared.
                        if(mCurrentStartItemView == mInstance)
                            mStartBt.setChecked(true);
                        else {
                            Message msg = new Message();
                            msg.what = MSG_START_THEME;
                            msg.obj = mInstance;
                            mHandler.sendMessage(msg);
                        }
                    }
                });
            }
       
            if(view != null) {
                TextView tv = (TextView) view.findViewById(com.sohu.inputmethod.sogoupad.R.id.theme_text);
                if(tv != null)
                    tv.setText(mThemeItemInfo.showName);
                if(mThemeItemInfo.installed) {
                    TextView tvInfo = (TextView) view.findViewById(com.sohu.inputmethod.sogoupad.R.id.theme_info);
                    if(tvInfo != null)
                        tvInfo.setText(mThemeItemInfo.author);
                }
            }
        }
        
        /**
         * Shows the warning drawable when the theme is not installed or when fullPath + "/res/" +
         * previewImage is missing or is a directory. Otherwise the previous bitmap is recycled
         * before the new file is decoded, so each row holds at most one preview bitmap.
         */
        public void updatePreview(ImageView preview, ThemeItemInfo item, boolean installed) {
            if(preview != null) {
                String previewPath = item.fullPath + "/res/" + item.previewImage;
                LOGD("The previewPath = "+previewPath);
                
                // check the preview image
                File file = new File(previewPath);
                if(!installed || file.isDirectory() || !file.exists()) {
                    preview.setImageResource(R.drawable.warning);
                 }
                 else {                       
                     if(mPreviewImage != null)
                         mPreviewImage.recycle();
                     mPreviewImage = BitmapFactory.decodeFile(previewPath);
                            
                     Drawable bg = new BitmapDrawable(mPreviewImage);
                     preview.setImageDrawable(bg);
                 }
            } 
        }
    }
    
    /**
     * Watches for entries moved in, created or deleted, and for the directory itself being moved.
     * onEvent runs on the observer's own thread, so it only posts MSG_REFRESH_LIST to mHandler;
     * each event causes a full rescan.
     */
    private class SDFileObserver extends FileObserver {
       
       private SDFileObserver(String path) { 
           super(path, FileObserver.MOVED_TO | FileObserver.CREATE
                   | FileObserver.DELETE | FileObserver.MOVE_SELF); 
      } 

      @Override
      public void onEvent(int event, String path) {
          mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
      } 
      
      public void close() {
         super.finalize();
      }
   } 
    
    
    /**
     * Reuses one Toast: the current one is cancelled and shown again with the new text, so quick
     * taps replace the message instead of queuing several.
     */
    private void showTips(CharSequence text) {
        showTips(text, Toast.LENGTH_SHORT);
    }

    private void showTips(CharSequence text, int duration) {
        if (mToast != null) {
            mToast.cancel();
            mToast.setDuration(duration);
            mToast.setText(text);
            mToast.show();
        } else {
            mToast = Toast.makeText(this, text, duration);
            mToast.show();
        }
    }
    
    /**
     * Each row fades in over 50 ms while sliding down from one row height above over 100 ms. The
     * controller delay of 0.5 is a fraction of the set's 100 ms duration, so each row starts about
     * 50 ms after the previous one.
     */
    private void setAnimation() {        
        AnimationSet set = new AnimationSet(true);
        
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(50);
        set.addAnimation(animation);
        
        animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF,
             0.0f, Animation.RELATIVE_TO_SELF, -1.0f,Animation.RELATIVE_TO_SELF, 0.0f
        );
        animation.setDuration(100);
        set.addAnimation(animation);

        LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
        ListView listView = getListView();
        listView.setLayoutAnimation(controller);
    }
    
    /**
     * Registers once, guarded by the null check; both an SD card eject and a mount trigger a
     * rescan, because package files on the card appear or vanish with it.
     */
    private void registerSDBCR() {
        if(mSDChangedBCR == null) {
            mSDChangedBCR = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    
                    if(action.equals(Intent.ACTION_MEDIA_EJECT)) {
                        mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
                    } else if(action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                        mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
                    } 
                }
            };
            
            IntentFilter iFilter = new IntentFilter();
         // register the brodcast receiver to receive sd card mount changes
            iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            // Media broadcasts carry a file: URI, and an IntentFilter with no data scheme would
            // not match them.
            iFilter.addDataScheme("file");
            registerReceiver(mSDChangedBCR, iFilter);
        }
    }
       
    /**
     * Created during construction on the main thread, so every message runs there; this is where
     * UI changes from the load thread, the observer and the receivers are applied.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) { 
            switch(msg.what) {
            case MSG_REFRESHING:
                setProgressBarIndeterminateVisibility(true);
                break;
            case MSG_SETVIEW:
                LOGD("set a new view for the preference list");
                setPreferenceScreen(mPreScreen);
                setProgressBarIndeterminateVisibility(false);
                break;
            case MSG_START_THEME:
                startTheme((ThemeItemView)msg.obj);
                break;
            case MSG_INSTALL_THEME:
                themeInstall((ThemeItemView)msg.obj);
                break;
             case MSG_UNINSTALL_THEME:
                unInstallThemePackage((ThemeItemView)msg.obj);
                break;
            case MSG_INSTALL_THEME_SUCCESS:
                // With a known row, the row is updated in place; with no row (for example an
                // install started by filterIntent), only the message is changed.
                if(mCurOperateThemeView != null)
                    themeInstallSuccess(mCurOperateThemeView);
                else
                    mInstallDialog.setMessage(getString(R.string.tip_install_theme));
                // arg1 carries the broadcast's INSTALL_INDEX: themeInstall sends 0 and updates the
                // row in place, while filterIntent sends -1, which leads here to a full rescan.
                if(msg.arg1 == -1)
                    mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
                mHandler.sendEmptyMessageDelayed(MSG_DISMISS_DIALOG, DIALOG_DISMISS_DELAY);
                break;  
            case MSG_INSTALL_THEME_FAILED:
                mInstallDialog.setMessage(getString(R.string.tip_install_theme_failed));
                mHandler.sendEmptyMessageDelayed(MSG_DISMISS_DIALOG, DIALOG_DISMISS_DELAY);
                break;
             case MSG_DISMISS_DIALOG:
                mInstallDialog.dismiss();
                break;
            case MSG_REMOVE_THEMEVIEW:
                LOGD("remove the theme item from list");
                // Removes the row from the current screen and sets the screen again so the list
                // view shows the change.
                mPreScreen.removePreference((Preference)msg.obj);
                setPreferenceScreen(mPreScreen);
                break;
            case MSG_REFRESH_LIST:
                refreshList();
                break;
            default:
                break;
            }
        }
    };
    
    /**
     * All logging through this helper is turned off while DEBUG is false.
     */
    private static final void LOGD(String s) {
        if (DEBUG)
            Log.d(TAG, s);
    }
    
    /**
     * Mutable data for one row. engName is the key used to deduplicate and sort; rawName is the
     * value stored as the selection; protocol must be 2 or 3 for the theme to be chosen.
     */
    private static class ThemeItemInfo {
        public boolean      installed;
        public boolean      inAssets = false;
        public String          showName;
        public String          engName;
        public String          rawName;      // the unpacked dir name, or the package file name when not installed
        public String          fullPath;     // full path of the theme dir or .sga file, or the name of theme pakcage in asset
        
        public int                 protocol;
        public String              author;
        public String              version;
        public String              previewImage;        
        public boolean             gestureEnabled;
        
        public ThemeItemInfo() {           
        }
        
        @Override
        public String toString() {
            return "item rawname = " + rawName + "  Path = " + fullPath + 
                   " installed = " + installed + " protocol = " + protocol;
        }
    }
    
    /**
     * Turns an install-result broadcast into a handler message. A missing RESULT_KEY counts as
     * failure, and a missing INSTALL_INDEX defaults to -1, which makes a success rebuild the whole
     * list.
     */
    private BroadcastReceiver mBC = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean installResult = intent.getBooleanExtra(RESULT_KEY, false);
            int refresh_index = intent.getIntExtra(INSTALL_INDEX, -1);
            Message msg = new Message();
            
            msg.arg1 = refresh_index;
            
            if (installResult) {
                msg.what = MSG_INSTALL_THEME_SUCCESS;
            } else {
                msg.what = MSG_INSTALL_THEME_FAILED;
            }
            
            mHandler.sendMessage(msg);
        }
    };
}
