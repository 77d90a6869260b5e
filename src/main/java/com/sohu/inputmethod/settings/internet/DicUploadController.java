/*
 * Backs up the user dictionary by zipping the engine's dict folder into files/dict.zip and
 * uploading it, resuming a partial upload where possible. The constructor registers this object
 * with NetWorkSettingInfoManager as its user and dictionary info source, so the getters below
 * supply credentials, sizes and offset. uploadProcess() fills mDictTotalSize, mDictStartOffset and
 * mDictFileSize before calling uploadUserDictionary, so they are current when the request runs.
 * Before uploading, it skips a zip whose modification time and size match the last recorded
 * upload, and it returns early if a software update is required. Afterwards it records time and
 * size in SettingManager for the next resume check.
 */
package com.sohu.inputmethod.settings.internet;

import android.content.Context;
import android.util.Log;

import com.sohu.inputmethod.engine.IMEInterface;
import com.sohu.inputmethod.settings.SettingManager;
import com.sohu.inputmethod.sogoupad.Environment;
import com.sohu.util.ZipUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;

public class DicUploadController extends Thread implements SettingManager.NetWorkSettingInfoManager.UserInfo,
		SettingManager.NetWorkSettingInfoManager.DictInfo {
	private boolean DEBUG = false;
	private String TAG = "DicUploadController";
	
	private Context mCtx;
	private String mDicPath; //用户词库文件压缩包的路径
	private String mUsername;
	private String mPassword;
	/**
	 * Written only by onFinishUpload; it is the byte count stored as the resume point when the
	 * server reports a partial upload.
	 */
	private int mUploadSize; //已传输大小
	private int mTotalSize;

	private HttpClients.Interfaces.TransferListener mListener;
	
	private InternetConnection mIC;
	private SettingManager mSettingManager;
	
	/**
	 * 这个是上传的词库大小
	 */
	private int mDictTotalSize;
	/**
	 * 这个是每次上传时的词库偏移量
	 */
	private int mDictStartOffset;
	
	/**
	 * Bytes still to send, total minus offset: a 5000-byte zip resumed at 3000 gives 2000.
	 */
	private int mDictFileSize;
	
	private final static String UPLOAD_FILENAME = "dict.zip";

	public DicUploadController(Context ctx, String username, String password){
		this(ctx, username, password, Environment.MESSAGE_FILE_PATH);
	}
	
	/**
	 * tmpSaveFileName is handed to InternetConnection; the short constructor passes
	 * Environment.MESSAGE_FILE_PATH.
	 */
	public DicUploadController(Context ctx, String username, String password, final String tmpSaveFileName){
		mCtx = ctx;
		mUsername = username;
		mPassword = password;
		mUploadSize = 0;
		mTotalSize = 0;
		mDicPath = ctx.getFilesDir().getAbsolutePath() + "/" + UPLOAD_FILENAME;
		// Both registrations point at this object, so its getters must hold current values before
		// the upload request is made.
		SettingManager.NetWorkSettingInfoManager.getInstance(ctx).setUserInfoInterface(this);
		SettingManager.NetWorkSettingInfoManager.getInstance(ctx).setDictInfoInterface(this);
		mIC = new InternetConnection(mCtx, tmpSaveFileName);
		mSettingManager = SettingManager.getInstance(mCtx);
		mIC.setUploadListener(new HttpClients.UploadListener(){

			// Besides forwarding, this stores the final counts so a partial result can record how
			// far the upload got.
			public void onFinishUpload(int uploadSize, int totalSize) {
				if(mListener!=null) mListener.onFinishTransfer(uploadSize, totalSize);
				mUploadSize = uploadSize;
				mTotalSize = totalSize;
			}

			public void onStartUpload(int totalSize) {
				if(mListener!=null) mListener.onStartTransfer(totalSize);
			}

			public void onUpload(int uploadSize, int totalSize) {
				if (mListener != null) mListener.onTransfer(uploadSize, totalSize);
			}
			
		});
	}
	
	public void setOnUploadListener(HttpClients.Interfaces.TransferListener listener){
		mListener = listener;
	}
	
	@Override
	public void run() {
		// This object is a Thread subclass created with no Runnable, so super.run() does nothing
		// here.
		super.run();
		if(mListener!=null) mListener.onStart();
		
		int result = uploadProcess();
		
		if(mListener!=null) mListener.onFinish(result);
		
	}
	
	/**
	 * 中断上传过程
	 */
	public void interruptUpload(){
		mIC.interruptUpload();
	}
	
	/**
	 * 上传用户词库处理流程
	 * 
	 * @return
	 */
	private int uploadProcess(){
		int result = 0;
		// Flushing the engine's dictionary first makes the file times in the dict folder current
		// before they are compared with the zip.
		IMEInterface.getInstance(mCtx).saveUserDict();
		File f = new File(mCtx.getFilesDir().getAbsolutePath()+"/dict/");
		File uploadfile = null; //打包后的词库文件
		uploadfile = new File(mDicPath);
		// A missing or empty dict folder skips everything and returns USER_DICTIONARY_ERROR at the
		// end.
		if (f.exists() && f.list() != null && f.list().length != 0) {	
			long newest = 0;
			// Takes the newest modification time among the folder's direct entries; a zip that
			// does not exist yet reports 0, so the first run zips.
			for (File d : f.listFiles()) newest = Math.max(newest, d.lastModified());
			try {
				// A failed zip is removed, so the next run zips again, and nothing is sent (20). An
				// unchanged folder is not zipped again, so the zip keeps the modification time
				// that the checks below compare.
				if (newest > uploadfile.lastModified())
					ZipUtil.makeDirectoryToZip(f, uploadfile, null, 9);
			} catch (Exception e) {
				e.printStackTrace();
				uploadfile.delete();
				return InternetConnection.USER_DICTIONARY_ERROR;
			}
			try {
				FileInputStream fis = new FileInputStream(uploadfile);
				// available() on a fresh stream is used as the zip's size in bytes.
				mDictTotalSize = fis.available();
				fis.close();
				// Both time and size must match: after a partial upload the stored size is the
				// bytes sent, so a 5000-byte zip with 3000 recorded goes on to resume.
				if(mSettingManager.getUserDicLastUpload()==uploadfile.lastModified()
						&&mSettingManager.getUserDicLastUploadSize()==mDictTotalSize){
					return InternetConnection.USER_DICTIONARY_UPLOADED;
				}
			} catch (Exception e) {
				// A failure here is only logged; the method continues with whatever mDictTotalSize
				// holds.
				LOGD(e.toString());
			}
			
			// Any result other than NO_NEED_TO_UPGRADE_SOFTWARE is returned to the listener
			// unchanged and nothing is uploaded.
			result = SoftwareUpdateController.checkSoftwareUpdate(mIC);
			
			if(result!=InternetConnection.NO_NEED_TO_UPGRADE_SOFTWARE)
				return result;

			// A matching modification time means the same zip was partly sent before, so the
			// stored size becomes the start offset.
			if (uploadfile.lastModified() !=mSettingManager.getUserDicLastUpload()) { //为新文件
				mDictStartOffset = 0;
			} else {
				mDictStartOffset = mSettingManager.getUserDicLastUploadSize();
			}
			/*
			 * 新文件从头上传，否则从上次记录的上传大小处开始
			 */
			mDictFileSize = mDictTotalSize-mDictStartOffset;
			result = mIC.uploadUserDictionary(mDicPath);
			
			LOGD("username:" + mUsername);
			LOGD("result:" + result);
			
			// On HTTP 200 the server messages decide the outcome: an "error" key or no messages
			// means UPLOAD_FAIL, content "all" means full success, anything else is partial.
			if (result == 200) {
				HashMap<String, String> MSGs = mIC.getMessages();
				if (null != MSGs && MSGs.containsKey("error")){
					return InternetConnection.UPLOAD_FAIL;
				}
				else if(MSGs==null){
					return InternetConnection.UPLOAD_FAIL;
				}
				else if (MSGs.containsKey("content") && MSGs.get("content").trim().equals("all")) {
					result = InternetConnection.UPLOAD_SUCCESS;
					/*
					 * 备份完成，更新备份时间
					 */
					if (MSGs.get("backuptime") != null && !MSGs.get("backuptime").equals("") ) {
						LOGD("The lastest backup time = "+MSGs.get("backuptime"));
						// The server's backuptime is parsed with Long.valueOf, so a non-numeric
						// value throws NumberFormatException out of run().
						SettingManager.getInstance(mCtx).setUserDicLastUpload(Long.valueOf(MSGs.get("backuptime")));
					} else
						mSettingManager.setUserDicLastUpload(uploadfile.lastModified());
					/* 记录备份文件大小 */
					mSettingManager.setUserDicLastUploadSize(mDictTotalSize);
				} else {
					/**
					 * 未全部上传，记录文件修改时间和已上传的大小
					 */
					mSettingManager.setUserDicLastUpload(uploadfile.lastModified());
					// If onFinishUpload never fired, mUploadSize is still 0, so the next run
					// starts from the beginning.
					mSettingManager.setUserDicLastUploadSize(mUploadSize);
					result = InternetConnection.UPLOAD_PARTIAL;
				}
			} else if(result==InternetConnection.USER_DICTIONARY_ERROR){
				result =  InternetConnection.USER_DICTIONARY_ERROR;
			}else
				result = InternetConnection.INTERNET_CONNECTION_FAIL;
		}
		else
			result = InternetConnection.USER_DICTIONARY_ERROR; 
		return result;
	}
	
	/**
	 * 获取上传出现异常时返回的错误信息
	 * 
	 * @return
	 */
	public String getErrorMessage(){
		// Reads the messages of the most recent request; it returns null when they are absent or
		// have no "error" key.
		HashMap<String, String> MSGs = mIC.getMessages();
		String errorMSG = null;
		if (MSGs != null && MSGs.containsKey("error")){
			errorMSG = MSGs.get("error");
		}

		return errorMSG;
	}

	//UserInfo以及DictInfo实现
	public String getDictName() {
		return UPLOAD_FILENAME;
	}

	/**
	 * The numeric fields are exposed as decimal strings, for example "2000" for mDictFileSize.
	 */
	public String getDictSize() {
		return String.valueOf(mDictFileSize);
	}

	public String getDictTotalSize() {
		return String.valueOf(mDictTotalSize);
	}
	
	public String getDictStartOffset() {
		return String.valueOf(mDictStartOffset);
	}

	public String getPassword() {
		return mPassword;
	}

	public String getPreUpdateTime() {
		return null;
	}

	public String getUsername() {
		return mUsername;
	}
	
	public void onFinishUserInfo(String username, String password) {
	}

	/**
	 * DEBUG is false and nothing sets it, so these calls log nothing.
	 */
	private void LOGD(String text) {
		if (DEBUG) {
			Log.d(TAG, text);
		}
	}

	@Override
	public String getDictMaxSize() {
		return "";
	}



}
