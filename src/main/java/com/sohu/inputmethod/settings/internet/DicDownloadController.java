/*
 * Downloads a user dictionary archive on its own thread and installs it into the app's dict
 * folder. run() reports start, calls downloadUserDic(), then reports the result code to the
 * listener. downloadUserDic() releases the input engine, downloads to mUserDicPath, unzips that
 * file on HTTP 200, and reinitializes the engine on every path. Set the listener before start() so
 * that progress is forwarded.
 */
package com.sohu.inputmethod.settings.internet;

import android.content.Context;

import com.sohu.inputmethod.engine.IMEInterface;
import com.sohu.inputmethod.sogoupad.Environment;
import com.sohu.util.ZipUtil;

import java.io.File;

public class DicDownloadController extends Thread {
	private final static String TAG = "DICDOWNLOADCONTROLLER";
	
	private Context mCtx;
	private String mUserDicPath;
	private String mDownloadURL;
	
	private InternetConnection mIC;
	private HttpClients.Interfaces.TransferListener mListener;
	
	public DicDownloadController(Context ctx, String userDicPath, String downloadURL){
		mCtx = ctx;
		mUserDicPath = userDicPath;
		mDownloadURL = downloadURL;
		
		mIC = new InternetConnection(mCtx, Environment.MESSAGE_FILE_PATH);
	}
	
	public void setUserDicDownloadListener(HttpClients.Interfaces.TransferListener listener){
		mListener = listener;
		if(mListener==null) return;
		
		// Only the transfer progress callbacks are forwarded to the caller's listener; start and
		// finish are left empty here because run() reports those itself.
		mIC.setDownloadListener(new HttpClients.Interfaces.TransferListener(){

			public void onFinish(int returnCode) {
			}

			public void onStart() {
			}

			public void onTransfer(int downloadSize, int totalSize) {
				mListener.onTransfer(downloadSize, totalSize);
			}

			public void onFinishTransfer(int downloadSize, int totalSize) {
				mListener.onFinishTransfer(downloadSize, totalSize);
			}

			public void onStartTransfer(int totalSize) {
				mListener.onStartTransfer(totalSize);
			}
			
		});
	}
	
	/**
	 * 下载用户自定义词库
	 * 
	 * @return
	 */
	private int downloadUserDic(){
		/*
		 * 下载开始前先释放输入引擎，下载结束后再重新初始化输入引擎
		 */
		IMEInterface suggest = IMEInterface.getInstance(mCtx);
		// The engine is released before the dictionary files can be replaced, and init() runs in
		// both branches below, so the engine is restored whether or not the download succeeds.
		suggest.release(false);
		String dicName = mUserDicPath;
		// Only HTTP 200 counts as a successful download; the same path then serves as the zip
		// source for extraction.
		if(mIC.downloadFile(mDownloadURL, dicName)==200){
			String path=mCtx.getFilesDir().getAbsolutePath()+"/dict/";
			File f = new File(path + "sgim_ex.bin");
			// When sgim_ex.bin already exists, the three-argument UnZipFile overload is used with
			// that name; otherwise the whole archive is extracted into the folder.
			if (f.exists()){
				ZipUtil.UnZipFile(dicName, path, "sgim_ex.bin");
			} else{
				ZipUtil.UnZipFile(dicName, path);
			}
			suggest.init();
			return InternetConnection.DOWNLOAD_USER_DICT_SUCCESS;
		}
		else{
			suggest.init();
			return InternetConnection.DOWNLOAD_USER_DICT_FAIL;
		}
	}

	@Override
	public void run() {
		if(mListener!=null) mListener.onStart();
		
		int result = downloadUserDic();
		
		if(mListener!=null) mListener.onFinish(result);
		
	}
	
	/**
	 * 取消下载。
	 */
	public void cancelDownload(){
		mIC.cancelDownload();
	}

}
