/*
 * Lets the user choose which .scel cell dictionary files in the SD card scel directory are
 * compiled into the input engine's cell dictionary binary, and installs or removes that binary. On
 * start, the saved installed list is read from shared preferences into mBuildCellList, and a
 * LoadRunnable worker is started. The worker copies bundled .scel assets that are not yet on the
 * card, scans the directory, asks the engine for each file's name and phrase count, and builds a
 * checkbox PreferenceScreen. It then hands that screen to the UI-thread handler through
 * SET_NEW_VIEW. Checkbox changes edit mBuildCellList, and the install button posts BUILD_CELL_BIN,
 * which either deletes the binary or runs the native build, then saves the result and
 * re-initialises the engine. mOriginCellList holds the last installed selection, and Back compares
 * the current selection against it.
 */
package com.sohu.inputmethod.settings;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;

import com.sohu.inputmethod.engine.IMEInterface;
import com.sohu.inputmethod.settings.SettingManager;
import com.sohu.inputmethod.sogoupad.Environment;
import com.sohu.inputmethod.sogoupad.R;
import com.sohu.util.ZipUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A PreferenceActivity, so the dictionary list is a PreferenceScreen of CheckBoxPreferences. Its
 * list and map fields are filled by the LoadRunnable worker thread and read or edited by UI
 * callbacks.
 */
public class CellDictManagerList extends PreferenceActivity 
{
    private static final String TAG = "CellDictManagerList";
    
    /**
     * Because this is false, LOGD never writes to the log.
     */
    private static final boolean DEBUG = false;
    
    /**
     * Display data for one .scel file, stored in mENToCHNameMap under the file's name on the card.
     */
    private class CellInfo
    {
        public String cellName;
        
        public int phraseSize;
    }
    
    /**
     * Message codes for mHandler. The handler is created in onCreate on the UI thread, so every
     * case runs there, even when the message comes from the worker thread or the SD card receiver.
     */
    private static final int SHOW_CELL_INFO = 0;
    
    private static final int BUILD_CELL_BIN = 1;
    
    private static final int REFRESHING = 2;
    
    private static final int STOP_REFRESH = 3;
    
    private static final int SET_NEW_VIEW = 4;
    
    private static final int REFRESH_LIST = 5;
    
    /**
     * File name of the compiled binary under Environment.CELL_BIN_PATH; an uninstall deletes
     * exactly this file.
     */
    private static final String CELL_DICT_NAME = "sgim_cell.bin";
    
    /**
     * Passed to the native buildCellDict as a size limit: 2 * 1024 * 1024 = 2,097,152.
     */
    private static final int MAX_BUILD_BUFFER_SIZE = 2 * 1024 * 1024;
    
    /**
     * Capacity of the char buffer the engine fills in getScelInfo. The text is read up to the
     * first NUL, so it never exceeds 2600 chars.
     */
    private static final int INFO_BUFFER_LENGTH = 2600;
    
    /**
     * Second size limit handed to buildCellDict, also 2,097,152.
     */
    private static final int MAX_CELL_BIN_SIZE = 2 * 1024 * 1024;
    
    /**
     * The installed preference joins base names without ".scel". For example, a.scel and b.scel
     * are saved as "a;b;", and onStart appends ".scel" again.
     */
    private static final String CELL_INSTALLED_SEPARATOR = ";";
    
    /**
     * Written when nothing is installed; onStart treats it the same as a missing preference.
     */
    private static final String EMPTY_CELL_INSTALLED = "";
    
    /**
     * Reused by every getCellInfo call and zeroed before each one, so each call overwrites the
     * previous result.
     */
    private char[] mCellInfoBuffer = new char[INFO_BUFFER_LENGTH];
    
    private Handler mHandler;
    
    /**
     * Current selection as .scel file names with extension. Checkboxes edit it, initList prunes
     * files no longer on the card, and a successful build replaces it with what the engine
     * imported.
     */
    private List<String> mBuildCellList;
    
    /**
     * Snapshot of the selection taken in onStart and after each successful build; onKeyDown
     * compares mBuildCellList against it.
     */
    private List<String> mOriginCellList;
    
    private AlertDialog mInstallDialog;
    
    /**
     * File names in directory-listing order. Index i matches checkbox i in mCellItemList and the
     * list position used by showCellInfo.
     */
    private List<String> mFileList;
    
    private List<CheckBoxPreference> mCellItemList;
    
    private Map<String, CellInfo> mENToCHNameMap;
    
    private SharedPreferences mSharedPreferences;
    
    private SharedPreferences.Editor mEditor;
    
    /**
     * Built on the worker thread by LoadRunnable and installed on the UI thread by SET_NEW_VIEW.
     */
    private PreferenceScreen mPreScreen;
    
    private Thread mLoadThread;
    
    /**
     * Set together with mAutoBuildCellFilename by filterIntent. onStart adds that file to the
     * selection, and SET_NEW_VIEW starts one build and then clears the flag.
     */
    private boolean mAutoBuild = false;
    
    private String mAutoBuildCellFilename;
    
    private BroadcastReceiver mSDChangedBCR;
    
    private Button mBuildButton;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Must be requested before the content view is set. It enables the title-bar spinner that
        // REFRESHING, STOP_REFRESH and SET_NEW_VIEW toggle.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        
        // Environment is initialised first because the handler and buildCellBin read
        // Environment.CELL_BIN_PATH.
        Environment.initInstance(getApplicationContext());
        setTitle(getString(R.string.title_scel_manager));
        
        // ------------------------------------------------------
        // Init the scel dir
        File scanPath = new File("/sdcard/sogou/scel/");
        // The scan directory is created up front so the asset copy and the listing in initList
        // find a directory.
        if (!scanPath.exists())
        {
            scanPath.mkdirs();
        }
        // ----------------------------------------------------

        
        // ------------------------------------------------------
        // Init the handler
        mHandler = new Handler()
        {
            public void handleMessage(Message msg)
            {
                
                switch (msg.what)
                {
                case SHOW_CELL_INFO:
                    // arg1 carries the list position, which indexes mFileList in showCellInfo.
                    int index = msg.arg1;
                    LOGD("Current selected item = " + index);
                    showCellInfo(index);
                    break;
                case BUILD_CELL_BIN:
                    // The dialog shows an installing message first. buildCellBin then runs
                    // synchronously on the UI thread and replaces the message with the result on
                    // success.
                    mInstallDialog.setMessage(getString(R.string.title_cell_installing));
                    mInstallDialog.show();
                    // An empty selection uninstalls: the preference is cleared and the bin removed.
                    if (mBuildCellList.size() == 0)
                    {
                        // Uninstall path: the preference is set to the empty marker and the binary
                        // is deleted.
                        mInstallDialog.setMessage(getString(R.string.title_uninstall_cell_dictionary_success));
                        mInstallDialog.show();
                        mEditor.putString(getString(R.string.pref_cell_installed), 
                                EMPTY_CELL_INSTALLED);
                        mEditor.commit();
                        File file = new File(Environment.CELL_BIN_PATH + CELL_DICT_NAME);
                        if (file.exists())
                        {
                            LOGD("delete the cell bin = " + file.getAbsolutePath());
                            file.delete();
                            // The engine is released and re-initialised only when a binary was
                            // actually deleted, so it stops using the removed dictionary.
                            IMEInterface suggest = IMEInterface.getInstance(CellDictManagerList.this);
                            suggest.release(false);
                            suggest.init();
                        }
                    }
                    else if (!buildCellBin())
                    {
                        // Reached when the selection is non-empty and buildCellBin returns false,
                        // meaning the native build returned -1; the message shows how many files
                        // were selected.
                        mInstallDialog.setMessage(getString(R.string.title_cell_install_last_tips_begin) + ' '
                                + mBuildCellList.size() + ' ' + getString(R.string.title_cell_install_last_tips_eng));
                    }
                    break;
                case REFRESHING:
                    setProgressBarIndeterminateVisibility(true);
                    break;
                case STOP_REFRESH:
                    setProgressBarIndeterminateVisibility(false);
                    break;
                case SET_NEW_VIEW:
                    // setPreferenceScreen runs here because the worker thread only builds the
                    // screen and passes it over by message.
                    setPreferenceScreen(mPreScreen);
                    setProgressBarIndeterminateVisibility(false);
                    // The auto-build runs only after initList has loaded the list. If the incoming
                    // file was not found in the directory, initList has already removed it from
                    // the selection.
                    if (mAutoBuild)
                    {
                        LOGD("Auto build the scel file = " + mAutoBuildCellFilename);
                        mAutoBuild = false;
                        mHandler.sendEmptyMessage(BUILD_CELL_BIN);
                    }
                    break;
                case REFRESH_LIST:
                        // An SD card mount or eject triggers a full rescan on a new worker thread,
                        // and mLoadThread now points at that thread.
                        mLoadThread = new Thread(new LoadRunnable());
                        mLoadThread.start();
                    break;
                }
            }
        };
        // ------------------------------------------------------
        // Init the variables
        mBuildCellList = new ArrayList<String>();
        // These lists must exist before onStart, which fills mBuildCellList and mOriginCellList.
        mOriginCellList = new ArrayList<String>();
        mFileList = new ArrayList<String>();
        mCellItemList = new ArrayList<CheckBoxPreference>();
        mENToCHNameMap = new HashMap<String, CellInfo>();
        
        // The editor is kept and reused for every commit of the installed-list preference.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        mEditor = mSharedPreferences.edit();
        
        setContentView(R.layout.cell_manager_list_view);

        //--------------------------------------------------------
        // Init the install button
        mBuildButton = (Button) findViewById(R.id.button);
        if (null != mBuildButton)
        {
            mBuildButton.setText(R.string.title_install_cell_dictionary);
            // The install button stays disabled until a checkbox changes in initCBListener.
            mBuildButton.setEnabled(false);
            mBuildButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    mHandler.sendEmptyMessage(BUILD_CELL_BIN);
                }
            });
        }
        else
        {
            LOGD("Install button is null");
        }
        Button moreBt = (Button) findViewById(R.id.more_button);
        moreBt.setText(R.string.sum_cell_more);
        moreBt.setOnClickListener(new View.OnClickListener()
        {
            
            public void onClick(View v)
            {
                
                // Builds the browse link from a resource string plus query parameters for
                // platform, app version name and a stored cookie value, then opens it with
                // ACTION_VIEW.
                Uri uri = Uri.parse(getString(R.string.more_cell_link) + 
                        "?SOGOU_PLATFORM=Android&SOGOU_VERSION=" + 
                        SettingManager.getInstance(getApplicationContext()).getVersionName() +
                        "&SC=" + SettingManager.NetWorkSettingInfoManager.getInstance(getApplicationContext()).getS_COOKIE());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        //--------------------------------------------------------
        
        // Init the install dialog
        initInstallDialog();
        
        // Set Animation
        setAnimation();
        
        // Register the SD Change receiver
        registerSDBCR();
        
        //--------------------------------------------------------
        // Filter the Intent use by other activity
        if (!filterIntent(getIntent()))
        {
        }
        
        // A long press shows the info dialog for that row. Returning true consumes the event.
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showCellInfo(position);
                return true;
            }
        });
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
        LOGD(" invoke onStart");
        // The list is cleared before reloading from the preference, so a restart of the activity
        // does not add entries twice.
        if (null != mBuildCellList)
        {
            mBuildCellList.clear();
        }
        
        // Get cell installed info
        String cell_installed = mSharedPreferences.getString(
                getString(R.string.pref_cell_installed), null);
        // For example, "a;b;" splits to ["a","b"] because Java's split drops the trailing empty
        // string. That yields a.scel and b.scel.
        if (null != cell_installed && !cell_installed.equals(EMPTY_CELL_INSTALLED))
        {
            String[] cell_installed_list = cell_installed.split(CELL_INSTALLED_SEPARATOR);
            for (String item : cell_installed_list)
            {
                mBuildCellList.add(item + ".scel");
                LOGD("The item installed : " + item + ".scel");
            }
        }
        else
        {
            // A missing preference is normalised to the empty marker.
            mEditor.putString(getString(R.string.pref_cell_installed), EMPTY_CELL_INSTALLED);
            mEditor.commit();
        }
        if (mAutoBuild)
        {
            LOGD("add the scel file = " + mAutoBuildCellFilename);
            // The contains check prevents a duplicate when the incoming file is already installed.
            if (!mBuildCellList.contains(mAutoBuildCellFilename))
            {
                mBuildCellList.add(mAutoBuildCellFilename);
            }
        }
        // The baseline is copied after the auto-build file is added, so Back does not count that
        // file as an unsaved change.
        mOriginCellList.clear();
        for (String filename : mBuildCellList)
        {
            mOriginCellList.add(filename);
        }
        mLoadThread = new Thread(new LoadRunnable());
        mLoadThread.start();
    }
    
    
    @Override
    public void onPause()
    {
        super.onPause();
        LOGD(" invoke onPause");
        mLoadThread.interrupt();
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        LOGD(" invoke onDestroy");
        // The receiver is unregistered only if registerSDBCR created it.
        if (null != mSDChangedBCR)
        {
            unregisterReceiver(mSDChangedBCR);
        }
        mSDChangedBCR = null;
        mLoadThread = null;
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // When the selection differs from the installed snapshot, Back asks for confirmation. OK
        // finishes without building; Cancel stays on the screen.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            boolean showTipsDialog = false; 
            LOGD(" key back press --------------------->>> ");
            // show dialog if the selection differs from the installed one
            if (mOriginCellList.size() != mBuildCellList.size())
            {
                showTipsDialog = true;
            }
            if (!showTipsDialog)
            {
                // Both lists hold no duplicates because of the contains checks. When the sizes are
                // equal, every original name being present means the two sets match.
                for (String filename : mOriginCellList)
                {
                    if (!mBuildCellList.contains(filename))
                    {
                        showTipsDialog = true;
                    }
                }
            }
            if (showTipsDialog)
            {
                new AlertDialog.Builder(this).setTitle(R.string.title_scel_manager)
                        .setIcon(R.drawable.logo).setMessage(getString(R.string.msg_cell_config_changed))
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }}).show();
                // Returning true consumes Back while the dialog is open.
                return true;
            }
            
        }
        return super.onKeyDown(keyCode, event);
     }
    
    /**
     * Returns true only when a .scel file from the intent was moved into the scan directory and
     * marked for auto-build. The path comes from a file URI's path or from the whole URI string,
     * and is cut to start at "/sdcard/". For example, "/mnt/sdcard/x.scel" becomes
     * "/sdcard/x.scel".
     */
    private boolean filterIntent(Intent intent)
    {
        boolean result = false;
        String filename = "";
        Uri uri = intent.getData();
        if(uri != null && uri.toString().length() > 0)
        {
            String scheme = uri.getScheme();
            if("file".equals(scheme))
            {
                filename = uri.getPath();
            }
            else
            {
                filename = uri.toString();
            }
        }
        int pos = filename.indexOf("/sdcard/");
        if (pos == -1)
        {
            // The path is rejected when it contains no "/sdcard/" segment.
            return false;
        }
        filename = filename.substring(pos);
        LOGD("file name = " + filename);
        if (!filename.equals("") && filename.endsWith(".scel"))
        {
            try
            {
                // The canonical form must lie under the canonical SD card root. For example,
                // "/sdcard/../etc/x.scel" resolves outside the root, so the method returns false.
                String sdcardRoot = new File("/sdcard/").getCanonicalPath() + File.separator;
                String canonicalPath = new File(filename).getCanonicalPath();
                if (!canonicalPath.startsWith(sdcardRoot))
                {
                    return false;
                }
                // An external mv process moves the file into the scan directory, and waitFor
                // blocks until that process exits.
                String[] args = { "mv", filename, "/sdcard/sogou/scel/" };
                Runtime.getRuntime().exec(args).waitFor();
                // Keeps only the name after the last separator, such as "x.scel", which is what
                // onStart adds to the selection.
                mAutoBuildCellFilename = filename.substring(filename.lastIndexOf(Environment.SYSTEM_PATH_SPLIT) + 1);
                mAutoBuild = true;
                return true;
            }
            catch(Exception ex)
            {
    
            }
        }
        // Any exception during the move ends up here and returns false.
        return result;
    }
    
    /**
     * Runs on the worker thread. initList rebuilds mFileList, the name map and the item list
     * first, so checkbox i corresponds to mFileList entry i.
     */
    private PreferenceScreen createPreScreen()
    {
        initList();
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
        for (String fileitem : mFileList)
        {
            // Each name in mFileList received a map entry in initList, so this lookup finds one.
            CellInfo cellinfo = mENToCHNameMap.get(fileitem);
            CheckBoxPreference item = new CheckBoxPreference(this);
            item.setTitle(cellinfo.cellName);
            item.setSummary(getString(R.string.title_scel_phrase_size) + cellinfo.phraseSize);
            root.addPreference(item);
            if (mBuildCellList.contains(fileitem))
            {
                item.setChecked(true);
            }
            mCellItemList.add(item);
        }
        // Listeners are attached by index after all items are added; each listener captures its
        // own position.
        for (int index = 0; index < mCellItemList.size(); index++)
        {
            initCBListener(index);
        }
        return root;
    }
    
    /**
     * pos indexes both mCellItemList and mFileList, so the two must stay in the same order.
     */
    private void initCBListener(final int pos)
    {
        mCellItemList.get(pos).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){                      
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                
                // Any change enables the install button, even one that restores the installed
                // selection.
                mBuildButton.setEnabled(true);
                if (((Boolean)newValue).booleanValue())
                {
                    // Checked, so add the item into the build list
                    if (!mBuildCellList.contains(mFileList.get(pos)))
                    {
                        mBuildCellList.add(mFileList.get(pos));
                    }
                }
                else
                {
                    // Removes by value (a String), not by index.
                    mBuildCellList.remove(mFileList.get(pos));
                    if (mBuildCellList.size() == 0 && mFileList.size() != 0)
                    {
                    }
                }
                return true;
            }
        });
    }
    
    /**
     * Copies each bundled .scel asset whose name is not already in the scan directory. A file with
     * the same name already on the card is left unchanged.
     */
    private void unzipScelFileInAsset()
    {
        File file = new File("/sdcard/sogou/scel/");
        if (file.isDirectory() && file.exists())
        {
            String[] fileList = file.list(new FilenameFilter() {
                public boolean accept(File dir, String filename) {
                    LOGD("file name = " + filename);
                    return filename.endsWith(".scel");
                }});
            ArrayList<String> tmpFileList = new ArrayList<String>();
            for (String filename : fileList)
            {
                tmpFileList.add(filename);
            }
            try
            {
                // list("") enumerates the root of the app's assets.
                String[] filelist = this.getAssets().list("");
                for (String filename : filelist)
                {
                    LOGD(">>>>>>>> asset contain scel : " + filename);
                    if (filename.endsWith(".scel"))
                    {
                        if (!tmpFileList.contains(filename))
                        {
                            LOGD(" >>>>> unzip a scel file : " + filename + " in to /sdcard/sogou/scel/");
                            // copy the scel file
                            InputStream in = this.getAssets().open(filename);
                            ZipUtil.outputFile(in, "/sdcard/sogou/scel/", filename);
                            in.close();
                        }
                    }
                }
            }
            catch(Exception e)
            {
                // An I/O failure stops the remaining copies and is only logged.
                LOGD(e.getMessage());
            }
        }
        else
        {
            LOGD("scel scan dir is not exist ......");
        }
    }
    
    /**
     * Reset first, then copy assets, scan the directory, read each file's info, and finally prune
     * selected names that no longer exist.
     */
    private void initList()
    {
        mFileList.clear();
        mENToCHNameMap.clear();
        mCellItemList.clear();
        unzipScelFileInAsset();
        File file = new File("/sdcard/sogou/scel/");
        String[] fileList = null;
        if (file.isDirectory() && file.exists())
        {
            fileList = file.list(new FilenameFilter() {
                public boolean accept(File dir, String filename) {
                    LOGD("file name = " + filename);
                    return filename.endsWith(".scel");
                }});
            for (String filetmp : fileList)
            {
                mFileList.add(filetmp);
                int[] total_size = new int [1];
                // The engine's info text separates its fields with ";", and field 0 is the display
                // name. The phrase count arrives through total_size.
                String info = getCellInfo("/sdcard/sogou/scel/" + filetmp, total_size);
                String[] infoSplited = info.split(";");
                CellInfo cellInfo = new CellInfo();
                cellInfo.cellName = infoSplited[0];
                cellInfo.phraseSize = total_size[0];
                mENToCHNameMap.put(filetmp, cellInfo);
            }
            // Missing names are collected first and removed afterwards, because removing from
            // mBuildCellList while iterating it would throw a ConcurrentModificationException.
            List<String> missingNames = new ArrayList<String>();
            for (String filename : mBuildCellList)
            {
                if (!mFileList.contains(filename))
                {
                    missingNames.add(filename);
                }
            }
            for (String filename : missingNames)
            {
                mBuildCellList.remove(filename);
            }
        }
        else
        {
            LOGD("the scel dir is not exit, create it : " + file.getAbsolutePath());
            file.mkdirs();
            mBuildCellList.clear();
        }
        // This runs on the worker thread, so disabling the button is posted to the UI thread. It
        // happens when the directory is missing or holds no .scel files.
        if (fileList == null || fileList.length == 0)
        {
            runOnUiThread(new Runnable(){
            public void run() {
                mBuildButton.setEnabled(false);
            }});
        }
    }
    
    /**
     * Each list row fades in over 50 ms while sliding down from one row-height above over 100 ms.
     * The 0.5 delay staggers each row's start by half the animation length.
     */
    private void setAnimation()
    {
        AnimationSet set = new AnimationSet(true);
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(50);
        set.addAnimation(animation);

        animation = new TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f
        );
        animation.setDuration(100);
        set.addAnimation(animation);

        LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
        getListView().setLayoutAnimation(controller) ;
    }
    
    /**
     * Returns the engine's info text, read up to the first NUL, and writes the file's phrase count
     * into outTotalSize[0].
     */
    private String getCellInfo(String source, int[] outTotalSize)
    {
        // Converts the path into normalised bytes in the platform file encoding for the native
        // call.
        byte[] inputFile = DecodeUtils.properPath(source);
        
        // init buffer
        for (int index = 0; index < INFO_BUFFER_LENGTH; index++)
        {
            // Zeroing the buffer ensures that a shorter result is not followed by leftover chars
            // from an earlier, longer one.
            mCellInfoBuffer[index] = 0;
        }
        outTotalSize[0] = IMEInterface.getInstance(this).getScelInfo(inputFile, mCellInfoBuffer);
        LOGD(" total size = " + outTotalSize[0]);
        StringBuilder infoBuilder = new StringBuilder();
        for (int index = 0; index < INFO_BUFFER_LENGTH; index++)
        {
            if (mCellInfoBuffer[index] != 0x00)
            {
                infoBuilder.append(mCellInfoBuffer[index]);
            }
            else
            {
                break;
            }
        }
        return infoBuilder.toString();
    }
    
    /**
     * Fields 0 to 3 of the info text are shown as name, category, introduction and example. A
     * missing field shows its label alone, and the phrase count comes last.
     */
    private void showCellInfo(int position)
    {
        String path = "/sdcard/sogou/scel/" + mFileList.get(position);
        int[] total_size = new int [1];
        String info = getCellInfo(path, total_size);
        String[] infoSplited = info.toString().split(";");
        LOGD("Info : " + info.toString());
        StringBuilder showInfo = new StringBuilder();
        int length = infoSplited.length;
        if (length > 0)
        {
            showInfo.append(getString(R.string.title_cell_name) + ' ').append(infoSplited[0]).append('\n').append('\n');
        }
        else
        {
            showInfo.append(getString(R.string.title_cell_name)).append('\n').append('\n');
        }
        if (length > 1)
        {
            showInfo.append(getString(R.string.title_cell_category) + ' ').append(infoSplited[1]).append('\n').append('\n');
        }
        else
        {
            showInfo.append(getString(R.string.title_cell_category)).append('\n').append('\n');
        }
        if (length > 2)
        {
            showInfo.append(getString(R.string.title_cell_introduction) + ' ').append(infoSplited[2]).append('\n').append('\n');
        }
        else
        {
            showInfo.append(getString(R.string.title_cell_introduction)).append('\n').append('\n');
        }
        if (length > 3)
        {
            // Carriage returns are removed so the example text does not display stray line breaks.
            String example = infoSplited[3].replaceAll("\r", "");
            showInfo.append(getString(R.string.title_cell_example) + ' ').append(example).append('\n').append('\n');
        }
        else
        {
            showInfo.append(getString(R.string.title_cell_example)).append('\n').append('\n');
        }
        showInfo.append(getString(R.string.title_cell_size)).append(total_size[0]).append('\n');
        mInstallDialog.setMessage(showInfo.toString());
        mInstallDialog.show();
    }
    
    /**
     * Returns false for an empty selection or a native failure (-1). On any other result, it saves
     * and displays the imported list and re-initialises the engine.
     */
    private boolean buildCellBin()
    {
        LOGD("Build Cell Bin");
        LOGD("^^^^ before build cell bin" + Environment.getCurrentTime());
        for (String filename : mBuildCellList)
        {
            LOGD("file = " + filename);
        }
        if (mBuildCellList.size() == 0)
        {
            return false;
        }
        
        File file = new File(Environment.CELL_BIN_PATH);
        if (!file.exists())
        {
            LOGD("make dir " + file.getAbsolutePath());
            file.mkdirs();
        }
        // One normalised byte path per selected file, in selection order.
        byte[][] fileArray = new byte[mBuildCellList.size()][];
        for (int index = 0; index < mBuildCellList.size(); index++)
        {
            fileArray[index] = DecodeUtils.properPath("/sdcard/sogou/scel/" + mBuildCellList.get(index));
        }
        // The engine writes a ";"-separated, NUL-terminated list of imported file paths into this
        // buffer.
        byte[] outBuf = new byte[4096];
        // init out buffer
        for (int index = 0; index < 4096; index++)
        {
            outBuf[index] = 0;
        }
        for (String source : mBuildCellList)
        {LOGD(" source file : " + source);}
        LOGD("((((((((((((( before build " + Environment.getCurrentTime() + " )))))))))");
        LOGD("The target Bin dir = " + Environment.CELL_BIN_PATH);
        // A return of -1 means failure. Any other non-zero value is appended as a number to the
        // tips text below.
        int ret = IMEInterface.getInstance(this).buildCellDict(fileArray, mBuildCellList.size(), 
                MAX_BUILD_BUFFER_SIZE, MAX_CELL_BIN_SIZE, Environment.CELL_BIN_PATH, outBuf);
        LOGD("------- return from native ------");
        if (ret != -1)
        {
            // The bytes are decoded with the default charset, and the loop keeps the text up to
            // the first NUL.
            String outInfo = new String(outBuf);
            LOGD("build scell out info = " + outInfo);
            StringBuilder resultInfo = new StringBuilder();
            // stop at the first '\0'
            for (int index = 0; index < outInfo.length(); index++)
            {
                if (outInfo.charAt(index) == 0x00)
                {
                    break;
                }
                resultInfo.append(outInfo.charAt(index));
            }
            String[] importedFile = resultInfo.toString().split(";");
            StringBuilder showInfo = new StringBuilder();
            StringBuilder cell_installed = new StringBuilder();
            // The selection is replaced by the files the engine reports as imported, not by what
            // the user checked.
            mBuildCellList.clear();
            showInfo.append(getString(R.string.title_cell_install_success_begin)).append('\n');
            for (String importedPath : importedFile)
            {
                LOGD("------ the file " + importedPath + " --------");
                // Each reported path is assumed to start with the scan directory. For example,
                // ".../scel/a.scel" becomes "a.scel", then "a;" in the preference.
                String fileName = importedPath.substring("/sdcard/sogou/scel/".length());
                // Get the cell_install
                cell_installed.append(fileName.substring(0, fileName.length() - ".scel".length()));
                cell_installed.append(";");
                showInfo.append(mENToCHNameMap.get(fileName) != null ? mENToCHNameMap.get(fileName).cellName : "");
                showInfo.append('\n');
                mBuildCellList.add(fileName);
            }
            showInfo.append(getString(R.string.title_cell_install_success_end)).append('\n');
            if (ret != 0)
            {
                showInfo.append('\n').append(getString(R.string.title_cell_install_last_tips_begin));
                showInfo.append(ret).append(' ');
                showInfo.append(getString(R.string.title_cell_install_last_tips_eng));
            }
            LOGD("######### cell_installed = " + cell_installed.toString());
            // The saved list always ends with ";", which onStart's split handles.
            mEditor.putString(getString(R.string.pref_cell_installed), cell_installed.toString());
            mEditor.commit();
            LOGD("build dict = " + showInfo.toString());
            mInstallDialog.setMessage(showInfo.toString());
            mInstallDialog.show();
            // The baseline now matches the installed files, so Back does not warn after a
            // successful build.
            mOriginCellList.clear();
            for (String filename : mBuildCellList)
            {
                mOriginCellList.add(filename);
            }
            LOGD("reinit the engine");
            // The engine is released and initialised again so it loads the newly built binary.
            IMEInterface suggest = IMEInterface.getInstance(this);
            suggest.release(false);
            suggest.init();
            LOGD("after reinit the engine");
            LOGD("((((((((((((( After build " + Environment.getCurrentTime() + " )))))))))");
            LOGD("ret = " + ret);
            LOGD("^^^^ After build cell bin" + Environment.getCurrentTime());
            return true;
        }
        return false;
    }
    
    /**
     * One dialog is reused for file info, progress and results; its OK button only dismisses it.
     */
    private void initInstallDialog()
    {
        mInstallDialog = new AlertDialog.Builder(this).setIcon(R.drawable.logo)
        .setTitle(R.string.title_cell_info).setCancelable(true).create();
        mInstallDialog.setButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
            }});
    }
    
    /**
     * The receiver is registered once per activity. The "file" data scheme is required because
     * media mount and eject broadcasts carry a file URI.
     */
    private void registerSDBCR()
    {
        if (null == mSDChangedBCR)
        {
            mSDChangedBCR = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if(action.equals(Intent.ACTION_MEDIA_EJECT)) {
                        mHandler.sendEmptyMessage(REFRESH_LIST);
                    }else if(action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                        mHandler.sendEmptyMessage(REFRESH_LIST);
                    }                    
                }
            };
            
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            iFilter.addDataScheme("file");
            registerReceiver(mSDChangedBCR, iFilter);
        }
    }
    
    /**
     * Logs only when DEBUG is true.
     */
    private static void LOGD(String msg)
    {
        if (DEBUG)
        {
            Log.d(TAG, msg);
        }
    }
    
    /**
     * Turns path strings into normalised byte arrays in the platform file encoding for the native
     * engine calls.
     */
    private static class DecodeUtils {

        private static final char separatorChar = System.getProperty("file.separator", "/").charAt(0);
        
        private static final String defaultEncoding;
        
        /**
         * The encoding name from file.encoding is kept only if getBytes accepts it; otherwise it
         * is set to null, and getBytes falls back to the default charset.
         */
        static
        {
            String prop = System.getProperty("file.encoding");
            if (prop != null)
            {
                try
                {
                    String test = "";
                    byte[] bs = test.getBytes(prop);
                }
                catch(Throwable t)
                {
                    prop = null;
                }
            }
            defaultEncoding = prop;
        }
        /**
         * Replace slashes with platform-specific ones, remove duplicate slashes,
         * remove extra trailing slash
         */
        private static String fixSlashes(String origPath) {
            boolean lastWasSlash = false;
            char[] newPath = origPath.toCharArray();
            int length = newPath.length;
            int newLength = 0;
            // Position at which a doubled slash is kept, for UNC or drive-root prefixes; on "/"
            // systems it is 0.
            int uncIndex = 1;
            if (separatorChar == '/') {
                // Non-Windows, don't care about UNC, so start at the beginning
                uncIndex = 0;
            } else {
                // Yes Windows, yes UNC, let's not mess with those leading slashes
                if (length > 2 && origPath.charAt(1) == ':') {
                    // Special case for the root of a DOS path
                    uncIndex = 2;
                }
            }
            // Remove duplicate adjacent slashes.
            for (int i = 0; i < length; i++) {
                char ch = newPath[i];
                if (separatorChar == '\\' && ch == '\\' || ch == '/') {
                    // A slash is written only when the previous char was not a slash, or when it
                    // sits at uncIndex. For example, "/sdcard//sogou/" becomes "/sdcard/sogou/"
                    // before the trailing-slash step.
                    if (lastWasSlash && i == uncIndex || !lastWasSlash) {
                        newPath[newLength++] = separatorChar;
                        lastWasSlash = true;
                    }
                } else {
                    if (ch == ':' && uncIndex > 0) {
                        if (newLength == 2
                                || newLength == 3
                                && newPath[1] == separatorChar) {
                            // DOS style path, containing a colon after the drive
                            // letter
                            if (newPath[0] == separatorChar) {
                                newPath[0] = newPath[newLength - 1];
                                newLength = 1;
                                uncIndex = 2;
                            }
                        }
                    }
                    newPath[newLength++] = ch;
                    lastWasSlash = false;
                }
            }
            // Remove any trailing slash (unless this is the root of the file
            // system)
            if (lastWasSlash && (newLength > uncIndex + 1
                    || newLength == 2 && newPath[0] != separatorChar)) {
                // Drops a trailing slash, as in "/sdcard/sogou/" → "/sdcard/sogou". A lone "/" has
                // length 1, which is not greater than uncIndex + 1, so it is kept.
                newLength--;
            }
            // Return the compacted path
            return new String(newPath, 0, newLength);
        }
    
        /**
         * Process file path to remove duplicate adjacent slashes and remove extra
         * trailing slash if any
         * @param source Original file path
         * @return Properly processed file path, or null if it is not absolute
         */
        public static byte[] properPath(String source)
        {
            // Remove duplicate adjacent slashes.
            String fixedString = fixSlashes(source);
            // only absolute paths are accepted
            if(fixedString.length() > 0 && fixedString.charAt(0) == separatorChar)
            {
                return getBytes(fixedString);
            }
            // Empty or relative paths yield null.
            return null;
        }
        
        /**
         * Uses the validated encoding when available, and the platform default when the encoding
         * is null or rejected.
         */
        private static byte[] getBytes(String name) {
            if (defaultEncoding != null) {
                try {
                    return name.getBytes(defaultEncoding);
                } catch (UnsupportedEncodingException e) {
                    LOGD("error in get Bytes for CH path, MSG = " + e.getMessage());
                }
            }
            return name.getBytes();
        }
    }
    
    /**
     * Posts REFRESHING, builds the screen on this worker thread, then posts SET_NEW_VIEW so the UI
     * thread installs it.
     */
    private class LoadRunnable implements Runnable
    {
        public void run()
        {
            mHandler.sendEmptyMessage(REFRESHING);
            mPreScreen = createPreScreen();
            mHandler.sendEmptyMessage(SET_NEW_VIEW);
        }
    }
}
