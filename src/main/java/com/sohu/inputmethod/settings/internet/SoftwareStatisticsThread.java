/*
 * Collects the display label of every application the package manager reports, joins the labels
 * with '|' and, when run as a thread, sends the string through
 * InternetConnection.updateSoftwareStatistic. The same list is also supplied through the BodyData
 * callbacks: onGetBodyData builds it, and onFinishBodyData stores the processed result under
 * "data" in mUploadData.
 */
package com.sohu.inputmethod.settings.internet;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.sohu.inputmethod.settings.SettingManager;
import com.sohu.inputmethod.sogoupad.Environment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class SoftwareStatisticsThread extends Thread
					implements SettingManager.NetWorkSettingInfoManager.BodyData{
	private static final boolean DEBUG = false;
	
	/**
	 * Appended after every label; getSoftwareList removes the last one before returning.
	 */
	private static final char SPLITOR = '|';
	
	private static final String TAG = "SoftwareStatistics";

	private Context mContext;
	private InternetConnection mIC;
    Map<String,String> mUploadData = new HashMap<String,String>();
	private String mSoftwareData;
	
	SoftwareStatisticsThread(Context context){
		this.mContext  = context;
		this.mUploadData.clear();
		// The connection is given a file path under Environment.FILES_DIR, separate from the one
		// the update controllers pass.
		mIC = new InternetConnection(mContext,
				Environment.FILES_DIR +Environment.SYSTEM_PATH_SPLIT+ "SoftwareStatistics-messagetmp.xml");
	}

	@Override
	public void run() {
		uploadSoftwareList();
	}

	private void uploadSoftwareList() {
		int result;
		LOGD(" -------------- update software list ----------- ");
		result = mIC.updateSoftwareStatistic(getSoftwareList());
		// Only an HTTP 200 reply is looked at, and only for an "update" message equal to
		// "success"; the outcome affects nothing but debug logging.
		if (result == 200) {
			HashMap<String, String> messages = mIC.getMessages();
			if (messages != null && messages.containsKey("update")) {
				if (messages.get("update").equals("success")) {
					LOGD("++++++++++++++ update software list success ++++++++++")  ;
				}
			}
		}
		LOGD(">>>>>>>>>>>>>>> update software list failed <<<<<<<<<<<<<<<");
	}
	private String getSoftwareList(){
		LOGD("--- current time = " + Environment.getCurrentTime());
	    String softwareName;
	    
		PackageManager pm = mContext.getPackageManager();
		// GET_UNINSTALLED_PACKAGES also lists apps that were uninstalled but kept their data.
		List<ApplicationInfo> installedAppList = pm.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
		LOGD("--- current time = " + Environment.getCurrentTime());
		StringBuilder list =  new StringBuilder();
		try {	   
			for (ApplicationInfo info : installedAppList) {
				softwareName = info.loadLabel(pm).toString();
				list.append(softwareName).append(SPLITOR);
				LOGD("app = "+info.loadLabel(pm)+" package name = "+ info.packageName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Drops the trailing separator, so labels A and B give "A|B|" and then "A|B".
		return list.substring(0,list.length()-1);
	}
	@Override
	public String onGetBodyData() {
		return getSoftwareList();
	}

	@Override
	public void onFinishBodyData(String dataAfterEncrypt) {
		mSoftwareData = dataAfterEncrypt;
		mUploadData.put("data", mSoftwareData);
		
	}
	public static void LOGD(String msg){
		if(DEBUG){
			Log.d(TAG, msg);
		}
	}
}
