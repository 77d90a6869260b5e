/*
 * Runs a PC dictionary merge on a worker thread and shows its progress in a non-cancelable spinner
 * dialog. show() hands the controller thread to InternetWorksAgent. The controller zips the local
 * dictionary directory, uploads it, and may download a merged archive and unpack it into that
 * directory. It reports each stage through PCMergeProcessTracker. The dialog's tracker turns those
 * calls into messages for mHandler, which updates the dialog on the thread whose looper the
 * handler bound to when the dialog was built.
 */
package com.sohu.inputmethod.settings;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.widget.Button;

import com.sohu.inputmethod.engine.IMEInterface;
import com.sohu.inputmethod.settings.internet.InternetConnection;
import com.sohu.inputmethod.settings.internet.InternetWorksAgent;
import com.sohu.inputmethod.sogoupad.Environment;
import com.sohu.inputmethod.sogoupad.R;
import com.sohu.inputmethod.ui.AlertProgressDialog;
import com.sohu.util.ZipUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PCMergeDialog{
	private static final boolean DEBUG = false;
    private static final String TAG = "PCMergeDialog";
	/**
	 * Message codes for mHandler; UPLOADING_USER_DICT and DOWNLOADING_USER_DICT have no case in
	 * handleMessage, so they leave the dialog unchanged.
	 */
	private static final int START_UPLOAD_USER_DICT = 0;	
	private static final int UPLOADING_USER_DICT = 1;    
	private static final int DOWNLOADING_USER_DICT = 2;
	private static final int DOWNLOAD_FINISH = 3;
    private static final int ERROR_INFO = 4;
    
    private AlertProgressDialog mShowDialog;
	private Context mContext;
	/**
	 * Holds the error text for ERROR_INFO, because that message is sent empty; a second onError
	 * before the first is handled replaces the text.
	 */
	private String mErrorString;
	
	private PCMergeController mController;

    /**
     * Built with the no-argument constructor, so it binds to the constructing thread's looper and
     * runs every dialog update there, not on the controller thread.
     */
    private Handler mHandler = new Handler(){
        public void handleMessage(Message msg){
        	switch(msg.what){
	        	case START_UPLOAD_USER_DICT:
	        		mShowDialog.setMessage(mContext.getString(R.string.sum_pc_merged_begin));
	        		// The dialog first appears only when the controller reports the start of the
	        		// upload, not when show() is called.
	        		mShowDialog.show();
	        		break;
	        	case DOWNLOAD_FINISH:
	            	if (mShowDialog != null) {
	            		// A null obj means the server gave no info text, so the default success
	            		// string is shown instead.
	            		if (msg.obj != null) {
	            			mShowDialog.setMessage((String) msg.obj);
                    	} else {
                    		mShowDialog.setMessage(mContext.getString(R.string.sum_pc_merged_download_success));
                    	}                    	
                    	Button b = mShowDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    	// Relabels the button to OK but keeps its cancel listener, so pressing it
                    	// still calls interrupt() and dismiss().
                    	b.setText(R.string.ok);
                    	mShowDialog.setProgressBarVisible(false);
                	}
	           	   	break;
	         	case ERROR_INFO: {
	         		LOGD("xxxxxxxxxxxxx show error info xxxxxxxxxxxxx");
	         		mShowDialog.setMessage(mErrorString);
	         		Button b = mShowDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    b.setText(R.string.ok);
                    mShowDialog.setProgressBarVisible(false);
	         		break;
	         	}
	     	}
        }
    };
    
    /**
     * Progress callbacks made from the controller thread; onDownloadFinish gets the trimmed server
     * info text or null.
     */
    interface PCMergeProcessTracker{
    	void onStartUploadUserDict();
    	
    	void onUploadingUserDict();
    	
    	void onDownloadMergedDict();
    	
    	void onDownloadFinish(String msg);
    	
        void onError(String errorMsg);  
    }
    
    public void show() {
    	InternetWorksAgent.getInstance().submit(mController);
	}

    /**
     * The dialog is built before the controller, because the cancel listener and handler both use
     * mShowDialog; the stored username and password are read here, once.
     */
    public PCMergeDialog(Context c) {
        mContext = c;
        initInstallDialog();    
        
        SettingManager sm = SettingManager.getInstance(mContext);
        mController = new PCMergeController(c, sm.getUserName(), sm.getPassword());       
        mController.setPCMergeProcessTracker(new PCMergeProcessTracker(){

			@Override
			public void onStartUploadUserDict() {
                mHandler.sendEmptyMessage(START_UPLOAD_USER_DICT);
            }

            @Override
            public void onUploadingUserDict() {
                mHandler.sendEmptyMessage(UPLOADING_USER_DICT);
            }

            @Override
            public void onDownloadMergedDict() {
                mHandler.sendEmptyMessage(DOWNLOADING_USER_DICT);
            }
            
            @Override
            public void onDownloadFinish(String msg) {
            	Message message = new Message();
                message.what = DOWNLOAD_FINISH;
                message.obj = msg;
                mHandler.sendMessage(message);
            }
            
            @Override
            public void onError(String errorMsg) {
            	// The field is set before the message is queued so the handler reads the current
            	// text.
            	mErrorString = errorMsg;
                mHandler.sendEmptyMessage(ERROR_INFO);
            }
        });
    }   
        
    /**
     * Cancelable is off, so the negative button is the only way to close the dialog before the
     * merge ends.
     */
    private void initInstallDialog() {
    	mShowDialog = new AlertProgressDialog(mContext);
    	mShowDialog.setTitle(mContext.getString(R.string.title_pc_merged));
    	mShowDialog.setIcon(R.drawable.logo);
    	mShowDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	mShowDialog.setCancelable(false);
    	mShowDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	mController.interrupt();
                        mShowDialog.dismiss();
                    }
                });
    }
        
    /**
     * Discards its argument, so every LOGD call in this file has no effect.
     */
    public static void LOGD(String s){
    }

    /**
     * Worker thread that does the upload and merge and acts as the user-info and dictionary-info
     * source, handing out the credentials and the size and offset figures computed before the
     * upload.
     */
    public static class PCMergeController extends Thread implements SettingManager.NetWorkSettingInfoManager.UserInfo, SettingManager.NetWorkSettingInfoManager.DictInfo {
        private static final String UPLOAD_FILENAME = "dict.zip";
        private String mUsername;
        private String mPassword;
        private Context mContext;
        private String mDicPath;
        private PCMergeProcessTracker mMergeProcessTracker;
        private int mDictFileSize;
        private int mDictStartOffset;
        private int mDictTotalSize;
        private InternetConnection mIC;
        private SettingManager mSettingManager;
        /**
         * Once set, every later tracker callback is skipped, so a dismissed dialog is not updated.
         */
        private boolean mInterrupted = false;

        public PCMergeController(Context ctx, String username, String password, String tmpSaveFileName){
            super();
            mContext = ctx;
            mUsername = username;
            mPassword = password;            
            // One path serves as both the upload archive and the download target, so the
            // downloaded merge overwrites the uploaded zip.
            mDicPath = ctx.getFilesDir().getAbsolutePath() + "/" + UPLOAD_FILENAME;
            // Registers this controller on the shared NetWorkSettingInfoManager as both the
            // user-info and the dict-info interface.
            SettingManager.NetWorkSettingInfoManager.getInstance(ctx).setUserInfoInterface(this);
            SettingManager.NetWorkSettingInfoManager.getInstance(ctx).setDictInfoInterface(this);
            mIC = new InternetConnection(mContext, tmpSaveFileName);
            mSettingManager = SettingManager.getInstance(mContext);
        }

        public PCMergeController(Context ctx, String username, String password){
            this(ctx, username, password, Environment.MESSAGE_FILE_PATH);
        }

        public void setPCMergeProcessTracker(PCMergeProcessTracker tracker){
            mMergeProcessTracker = tracker;
        }

        /**
         * Sets the flag and cancels any running download; it does not call Thread.interrupt.
         */
        public void interrupt(){
            mInterrupted = true;
            mIC.cancelDownload();
        }

        public void run() {
        	LOGD("----- Begin pc merge process -----");
        	uploadToMergeProcess();
        	LOGD("----- End pc merge process -----");
        }

        /**
         * Returns a result code that run() ignores, so callers learn the outcome only through the
         * tracker; a non-200 upload that is not a dictionary error leaves result at 0.
         */
        private int uploadToMergeProcess() {
            if (!mInterrupted && mMergeProcessTracker != null) {
                mMergeProcessTracker.onStartUploadUserDict();    			
            }
            
            LOGD(" PC Merge ----- check the user dict ");
            boolean userDictExist = true;
            // The engine is released while its dictionary directory is zipped, and released again
            // in the keyurl branch while the merged dictionary is unpacked.
            IMEInterface.getInstance(mContext).release(false);
            File fileDirectory = new File(mContext.getFilesDir().getAbsolutePath() + "/dict/");
            File userDicFile = new File(mDicPath);
            // An empty or missing dict directory is not an error: the upload goes ahead with a
            // null path.
            if (!fileDirectory.exists() || fileDirectory.list() == null || fileDirectory.list().length == 0) {
            	userDictExist = false;
            	
            }else {
            	// A zip failure is only logged; the size check below then fails to open or size
            	// the file, and that exception is logged too.
            	try {
                    ZipUtil.makeDirectoryToZip(fileDirectory, userDicFile, null, Deflater.BEST_COMPRESSION);
                } catch (Exception e) {
                    LOGD("error to zip userdict = " + e.getMessage());
                }
            }
            // The engine is re-initialised before any network work, whether or not zipping
            // succeeded.
            IMEInterface.getInstance(mContext).init();
            
            if (userDictExist) {
            	try {
                	FileInputStream fi = new FileInputStream(userDicFile);
                    // For a freshly opened FileInputStream, available() gives the bytes in the
                    // file, used as the total size.
                    mDictTotalSize = fi.available();
                    fi.close();
                    // An empty archive stops the process with USER_DICTIONARY_ERROR before any
                    // network call.
                    if (mDictTotalSize == 0) {
                    	if (!mInterrupted && mMergeProcessTracker != null) {
                        	mMergeProcessTracker.onError(mContext.getString(R.string.msg_user_dict_error));
                    	}
                    	
                    	return InternetConnection.USER_DICTIONARY_ERROR;
                    }
                    
                } catch (Exception e) {
                    LOGD(e.toString());
                }
                
                // The stored offset is reused only when the file's modification time equals the
                // stored last-upload time; otherwise the upload starts from 0.
                if (userDicFile.lastModified() != mSettingManager.getUserDicLastUpload()) {
                    mDictStartOffset = 0;
                } else {
                    mDictStartOffset = mSettingManager.getUserDicLastUploadSize();
                }
            
                // Example: total 5000 with a matching timestamp and a stored size of 3000 gives
                // offset 3000 and size 2000; a new timestamp gives offset 0 and size 5000.
                mDictFileSize = mDictTotalSize - mDictStartOffset;
            
            	LOGD(" pC Merge : ----- Begin upMerge PC dict");
                if (!mInterrupted && mMergeProcessTracker != null) {
                    mMergeProcessTracker.onUploadingUserDict();
                }           
            }
            
            int uploadResult = mIC.upMergePCDict(userDictExist ? mDicPath : null); 
            int result = 0;
            //对于网络的返回做处理
            if (uploadResult == 200) {
            	
                // Server reply keys are checked in order: "error", then "keyurl", then any other
                // reply, which reports "info" or a generic failure.
                HashMap<String,String> messages = mIC.getMessages();
                
                if (messages == null) {
                	result = InternetConnection.UPLOAD_FAIL;
                	if (!mInterrupted && mMergeProcessTracker != null) {
                		mMergeProcessTracker.onError(mContext.getString(R.string.msg_internet_fail));
                	}
                	
                } else if (messages.containsKey("error")) {
                    LOGD(" PC merge upload faild");
                    result = InternetConnection.UPLOAD_FAIL;
                    if (!mInterrupted && mMergeProcessTracker != null) {
                        mMergeProcessTracker.onError(messages.get("error"));
                    }
                    
                } else if (messages.containsKey("keyurl")) {
                    // The engine stays released from here until the download and unpack finish,
                    // and is re-initialised on both the success and the failure path.
                    IMEInterface suggest = IMEInterface.getInstance(mContext);
                    suggest.release(false);
                    String urlDownload = messages.get("keyurl");
                    String successInfo = messages.get("info");
                    if (successInfo != null) {
                    	successInfo = successInfo.trim();
                    }
                    if (!mInterrupted && mMergeProcessTracker != null) {
                        mMergeProcessTracker.onDownloadMergedDict();
                    }
                    
                    
                    // The merged archive is downloaded over the uploaded zip at mDicPath.
                    int downloadResult = mIC.downloadFile(urlDownload, mDicPath);
                    String outPath = mContext.getFilesDir().getAbsolutePath() + "/dict/";
                    // Unpacking happens only when the download returned 200 and every entry name
                    // resolves inside the dict directory.
                    if (downloadResult == 200 && zipEntriesInside(mDicPath, outPath)) {
                    	LOGD("----------------- download PC merge dict success --------------");
                    	File file = new File(outPath + "sgim_ex.bin");
                    	// Which unzip call runs depends only on whether sgim_ex.bin already exists
                    	// in the dict directory.
                    	if (file.exists()) {
                    		ZipUtil.UnZipFile(mDicPath, outPath, "sgim_ex.bin");
                    	} else {                    		
                    		ZipUtil.UnZipFile(mDicPath, outPath);
                    	}
                        suggest.init();
                        if (!mInterrupted && mMergeProcessTracker != null) {
                        	mMergeProcessTracker.onDownloadFinish(successInfo);
                    	}
                        result = InternetConnection.USER_PC_DICT_MERGE_SUCCESS;
                        
                    } else {
                    	suggest.init();
                    	result = InternetConnection.USER_PC_DICT_MERGE_ERROR;
                    	if (!mInterrupted && mMergeProcessTracker != null) {
                    		mMergeProcessTracker.onError(mContext.getString(R.string.msg_internet_fail));
                    	}
                    		
                    }
                    
                } else {
                    // Any other 200 reply counts as a merge error, showing the trimmed "info" text
                    // when present.
                    if (!mInterrupted && mMergeProcessTracker != null) {
                        mMergeProcessTracker.onError(messages.get("info") != null ? messages.get("info").trim()
                                : mContext.getString(R.string.msg_internet_fail));
                    }
                    result = InternetConnection.USER_PC_DICT_MERGE_ERROR;  
                    
                }
                
            } else if (uploadResult == InternetConnection.USER_DICTIONARY_ERROR) {
            	result = InternetConnection.USER_PC_DICT_MERGE_ERROR;  
            	if (!mInterrupted && mMergeProcessTracker != null) {
            		mMergeProcessTracker.onError(mContext.getString(R.string.msg_user_dict_error));
            	}
            	
            } else {
            	// Other upload codes report a network failure and return 0.
            	if (!mInterrupted && mMergeProcessTracker != null) {
                    mMergeProcessTracker.onError(mContext.getString(R.string.msg_internet_fail));
                }
                
            }
            
            return result;
        }
        
        /**
         * Returns true only when every entry name, joined to outPath and canonicalised, equals the
         * base directory or lies below it. Example: with base /files/dict, entry "../dictX/a"
         * becomes /files/dictX/a, which starts with "/files/dict" but not "/files/dict/", so it is
         * rejected.
         */
        private static boolean zipEntriesInside(String zipPath, String outPath) {
            ZipFile zip = null;
            try {
                zip = new ZipFile(zipPath);
                String base = new File(outPath).getCanonicalPath();
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    String target = new File(outPath, entries.nextElement().getName()).getCanonicalPath();
                    // The separator is appended so that a sibling directory whose name only begins
                    // with the base name does not pass.
                    if (!target.equals(base) && !target.startsWith(base + File.separator)) {
                        return false;
                    }
                }
                return true;
            } catch (IOException e) {
                // An unreadable archive counts as failing the check.
                LOGD(e.toString());
                return false;
            } finally {
                // Closed in finally on every path, including early return; a close error is
                // ignored.
                if (zip != null) {
                    try {
                        zip.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        /**
         * Reads the last reply held by mIC, so it reflects only the most recent request.
         */
        public String getErrorMessage() {
            HashMap<String,String> messages = mIC.getMessages();
            if (messages != null && messages.containsKey("error")) {
                return messages.get("error");
            }

            return null;
        }

        @Override
        public String getDictMaxSize() {
            return "";
        }

        @Override
        public String getDictStartOffset() {
            return String.valueOf(mDictStartOffset);
        }

        @Override
        public String getDictTotalSize() {
            return String.valueOf(mDictTotalSize);
        }

        @Override
        public String getDictSize() {
            return String.valueOf(mDictFileSize);
        }

        @Override
        public String getDictName() {
            return UPLOAD_FILENAME;
        }

        @Override
        public String getPreUpdateTime() {
            // No previous update time is supplied.
            return null;
        }

        @Override
        public void onFinishUserInfo(String usernameEncrypted, String passwordEncrypted) {
        }

        @Override
        public String getUsername() {
            return mUsername;
        }

        @Override
        public String getPassword() {
            return mPassword;
        }
    }
}
