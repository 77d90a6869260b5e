/*
 * Broadcast receiver that picks one job from the intent action: clearing a status-bar
 * notification, syncing the dictionary, showing the dictionary-modify, software-update or install
 * dialogs, doing nothing, or by default an automatic hot-dictionary upgrade when that setting is
 * on. Network work goes to BackgroundService as Request objects, with this receiver passed as the
 * Request.NotifyListener on the dictionary requests. notifyRequestFinish turns a finished request
 * into a Handler message, and the handler builds the notification from the result string of
 * mUpgrade or mUpload. Everything reads mContext, so onReceive must store it before any other
 * method runs.
 */
package com.sohu.inputmethod.settings;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.WindowManager;

import com.sohu.inputmethod.internet.BackgroundService;
import com.sohu.inputmethod.settings.internet.InternetConnection;
import com.sohu.inputmethod.internet.Request;
import com.sohu.inputmethod.settings.internet.DictBackupController;
import com.sohu.inputmethod.settings.internet.SoftwareUpdateController;
import com.sohu.inputmethod.settings.internet.UpgradeDictionary;
import com.sohu.inputmethod.sogoupad.Environment;
import com.sohu.inputmethod.sogoupad.R;

import java.io.File;

public class AutoUpgradeReceiver extends BroadcastReceiver implements Request.NotifyListener {
	
	/**
	 * Intent extra naming which notification to cancel on CLOSE_NOTIFY; when it is absent,
	 * NOTIFY_ID is used.
	 */
	public static final String NOTIFY_ID_INT = "sogou.notify.id";
	public static final String CLOSE_NOTIFY = "sogou.action.closenotify";
	public static final String AUTO_SYNC = "sogou.action.autosync";
	public static final String MODIFY_DICT_PROCESS = "sogou.action.modifydict";
	public static final String NEW_SOFTWARE_PROCESS = "sogou.action.newsoftware"; 
	public static final String DO_NOTHING = "sogou.action.nothing";
	public static final String INSTALL_SOFTWARE = "sogou.action.installsoftware";
	public static final String SOFTWARE_UPGRADE_TIPS = "sogou.upgrade.tips";
	/**
	 * Upgrade and backup results share this notification slot, so a later one replaces an earlier
	 * one; the dialogs cancel this same id.
	 */
	public static final int NOTIFY_ID = 1;
	public static final int NOTIFY_SIM_CHANGED = 2;
	/**
	 * Handler message code, distinct from UPDATE_FINISH (0) and BACKUP_FINISH (2).
	 */
	public static final int SIM_CHANGED = 1;
	
	/**
	 * Set by onWordComing during an upgrade; notifyRequestFinish posts UPDATE_FINISH only when it
	 * is true, so an upgrade that brought no words shows no notification.
	 */
	private boolean mHasLearnWord = false;
	private static final boolean DEBUG = false;
	private static final String TAG = "AUTOUPGRADEDIC";
	/**
	 * Passed to autoUpgradeDictFirstTime to schedule a retry after a failed upgrade.
	 */
	private static final double DELAY_TIME_FIRST_FAILED = 1;
	
	private Context mContext;
	private Request mRequest;
	private UpgradeDictionary mUpgrade;
	private DictBackupController mUpload;
	
	boolean mUseUpgradeTip;
    
    private static final int UPDATE_FINISH = 0;
    private static final int BACKUP_FINISH = 2;
	// 在statbar 上添加一个可以删掉的标示
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			NotificationManager nm = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			
			
			switch(msg.what) {
			case UPDATE_FINISH:
				String message = mUpgrade.getResultString();
				// A null result string means nothing is shown.
				if (message!= null) {
					LOGD(">>>>>>>>>>> the upgrade dict info = "+message.toString()+" <<<<<<<<<<");
					// Tapping the notification broadcasts CLOSE_NOTIFY back to this receiver
					// without NOTIFY_ID_INT, so onReceive cancels the default NOTIFY_ID.
					Intent it = new Intent(mContext, AutoUpgradeReceiver.class);
					it.setAction(CLOSE_NOTIFY);
					
					PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, it, 0);
					Notification n = new Notification(R.drawable.download, message, System.currentTimeMillis());
					n.setLatestEventInfo(mContext, mContext.getString(R.string.title_hot_dict_updated), message, pi);
					nm.notify(NOTIFY_ID, n);
				} 
				break;
				
			case SIM_CHANGED: {
				LOGD("sim card changed");
				LOGD("set login status false");
				// A changed SIM logs the user out. The notification opens AccountList so they can
				// sign in again.
				SettingManager.getInstance(mContext).removeLoginStatus();
				Intent simChangedIntent = new Intent(mContext, AccountList.class);
				PendingIntent intent = PendingIntent.getActivity(mContext, 0,simChangedIntent,0);
				Notification n = new Notification(R.drawable.logo, mContext.getString(R.string.txt_sim_changed), System.currentTimeMillis());
				// Vibration pattern in milliseconds: wait 100, vibrate 250, pause 100, vibrate
				// 500.
				n.vibrate = new long[] {100, 250, 100, 500};
				n.setLatestEventInfo(mContext, mContext.getString(R.string.txt_sohu_login_tips), mContext.getString(R.string.txt_sim_changed), intent);
				nm.notify(NOTIFY_SIM_CHANGED, n);
				SettingManager.getInstance(mContext).cancelAutoSync();
				break;
			}
			case BACKUP_FINISH:
				LOGD("[[handleMessage::BACKUP_FINISH]]");
				String msg_uploaddict = mUpload.getResultString();
				if (msg_uploaddict != null) {
					LOGD(">>>>>>>>>>> the upgrade dict info = "+msg_uploaddict.toString()+" <<<<<<<<<<");
					Intent it = new Intent(mContext, AutoUpgradeReceiver.class);
					it.setAction(CLOSE_NOTIFY);
					
					PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, it, 0);
					Notification n = new Notification(R.drawable.logo, msg_uploaddict, System.currentTimeMillis());
					n.setLatestEventInfo(mContext, mContext.getString(R.string.title_dict_upload), msg_uploaddict, pi);
					nm.notify(NOTIFY_ID, n);
				}
				break;
			default:
				break;
			}
			
		}
	};
	
	public void onReceive(Context context, Intent intent) {
		LOGD(" <<<<<<<<<<< receive the upgrade dict broadcast >>>>>>>>>>>>>");
		mContext = context;
		Environment.initInstance(context);
		// Each action is tested only when it is not null. A null or unknown action falls through
		// to the final branch.
		if (intent.getAction() != null && intent.getAction().equals(CLOSE_NOTIFY)) {
			LOGD("clear the status bar for intent = "+intent);
			NotificationManager nm = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			int clearId = intent.getIntExtra(NOTIFY_ID_INT, NOTIFY_ID); 
			nm.cancel(clearId);
		} else if (intent.getAction() != null && intent.getAction().equals(AUTO_SYNC)) {
			autoSync();
		} else if (intent.getAction() != null && intent.getAction().equals(MODIFY_DICT_PROCESS)) {
			doModifyDictProcess();
		} else if (intent.getAction() != null && intent.getAction().equals(NEW_SOFTWARE_PROCESS)) {
			String tips = intent.getStringExtra(SOFTWARE_UPGRADE_TIPS);
			showNewSoftwareProcessDialog(tips);
		} else if (intent.getAction() != null && intent.getAction().equals(INSTALL_SOFTWARE)) {
			installSoftwareProcessDialog();
		} else if (intent.getAction() != null && intent.getAction().equals(DO_NOTHING)) {
			LOGD("[[onReceive]] do nothing >>>>");
		} else if (SettingManager.getInstance(context).isAutoHotDictUpgrade()) {
			autoUpgrade();	
		}
		
	}
	
	private void showNewSoftwareProcessDialog(String tips){
		LOGD("[[showNewSoftwareProcessDialog]]");
		// The dialog comes from SettingManager's shared instance. Its title, message and buttons
		// are overwritten on every call.
		AlertDialog dialog = SettingManager.getInstance(mContext).getPublicAlertDialog();
		dialog.setTitle(R.string.title_update_software);
		if(tips != null){
			dialog.setMessage(tips);
		} else {
			dialog.setMessage(mContext.getString(R.string.msg_newsw_available));
		}
		
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				SoftwareUpdateController softwareupdate = new SoftwareUpdateController(mContext);
				// This software-update request is built without this receiver as listener, so
				// notifyRequestFinish is never called for it.
				mRequest = Request.Builder.build(Request.SOFTWARE_UPDATE, null, null, null, softwareupdate,null, false);
				mRequest.setBackground(true);
	            // findRequest returning -1 means no matching request is queued, which keeps a
	            // second tap from posting a duplicate.
	            if(BackgroundService.getInstance(mContext).findRequest(mRequest) == -1){
					BackgroundService.getInstance(mContext)
					.postRequest(1, mRequest);
		        }
	            NotificationManager nm = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
				nm.cancel(NOTIFY_ID);
			}
		});
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				NotificationManager nm = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
				nm.cancel(NOTIFY_ID);
			}
		});
		dialog.show();
	}
	
	private void installSoftwareProcessDialog(){
		LOGD("[[installSoftwareProcessDialog]]");
		AlertDialog dialog = SettingManager.getInstance(mContext).getPublicAlertDialog();
		dialog.setTitle(R.string.title_update_software);
		dialog.setMessage(mContext.getString(R.string.sum_update_software));
		
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, mContext.getString(R.string.btn_upgrade_sw), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				// A VIEW intent with the package-archive MIME type hands the downloaded APK at
				// APK_FILE_PATH to the system installer.
				Intent it = new Intent(Intent.ACTION_VIEW);
				File ApkFile = new File(Environment.APK_FILE_PATH);
				it.setDataAndType(Uri.fromFile(ApkFile), "application/vnd.android.package-archive");
				// A receiver's Context is not an Activity, so starting an activity from it needs
				// FLAG_ACTIVITY_NEW_TASK.
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(it);
				NotificationManager nm = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
				nm.cancel(NOTIFY_ID);
			}
		});
		dialog.show();
	}
	private void doModifyDictProcess(){
		AlertDialog dialog = new AlertDialog.Builder(mContext).create();
		dialog.setIcon(R.drawable.logo);
		dialog.setTitle(R.string.title_dict_modify);
		dialog.setMessage(mContext.getString(R.string.sum_dict_modify));
		
		// A system-alert window type lets the dialog appear from a receiver, which has no activity
		// window of its own.
		dialog.getWindow().getAttributes().type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				NotificationManager nm = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
				nm.cancel(NOTIFY_ID);
				
				AlertDialog dialog2 = new AlertDialog.Builder(mContext)
												.setIcon(R.drawable.logo)
												.setNegativeButton(R.string.ok, null)
												.setTitle(R.string.title_dict_modify)
												.setMessage(mContext.getString(R.string.txt_modify_working))
												.create();
				dialog2.getWindow().getAttributes().type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
				dialog2.getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
				// The confirm dialog is dismissed before the progress dialog shows. The message
				// changes to "done" only after doModifyProcess returns.
				dialogInterface.dismiss();
				dialog2.show();
				BackgroundService.ModifyDictWork.getInstance().doModifyProcess();
				dialog2.setMessage(mContext.getString(R.string.txt_modify_done));
			}
		});
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			// Cancel does nothing beyond the dialog's default dismissal.
			public void onClick(DialogInterface dialogInterface, int which) {
				
			}
		});
		dialog.show();
	}
	private void autoSync(){
		LOGD("Sync check for pc and dict upload");
		
		SettingManager sm = SettingManager.getInstance(mContext);
		boolean sim_changed = false;
		boolean logon = sm.isLogon();
		// The SIM is checked only for a logged-on user, so a logged-off user always goes on to the
		// dictionary upload branch.
		if(logon){
			sim_changed = sm.checkSIMCardChanged();
		}
		
		if(sim_changed){
			mHandler.sendEmptyMessage(SIM_CHANGED);
			// cancelAutoSync also runs in the SIM_CHANGED handler, so auto sync is cancelled both
			// here and when the message is handled.
			sm.cancelAutoSync();
		} else {
			boolean syncDict = sm.getSyncDictEnabled();
			if(syncDict){
				LOGD("upload the dict auto  .........");
				// The controller gets the stored credentials and a temporary XML path under
				// FILES_DIR for the upload.
				mUpload = new DictBackupController(mContext, sm.getUserName(), sm.getPassword(), Environment.FILES_DIR+Environment.SYSTEM_PATH_SPLIT+"AutoSyncDictUpload-messagetmp.xml");
				// Passing this as listener routes the finished DICT_BACKUP request to
				// notifyRequestFinish, which posts BACKUP_FINISH.
				mRequest = Request.Builder.build(Request.DICT_BACKUP, null, null, null, mUpload,null, this, false);
				// If an equal request is already queued, mUpload is still replaced but nothing is
				// bound or posted.
				if(BackgroundService.getInstance(mContext).findRequest(mRequest) == -1){
					mUpload.bindRequest(mRequest);
					mRequest.setBackground(true);
					BackgroundService.getInstance(mContext).postRequest(mRequest);
				}
			}
		}
	}

	private void autoUpgrade() {
		LOGD("-----------------------autoUpgradeeeeeeeeeeee ------------------------");
		
		long lastHotDictUpgradeTime = SettingManager.getInstance(mContext).getHotDictLatestUpgradeTime();
		// The frequency preference is a string of days, and its default comes from
		// val_update_frequency_7; a non-numeric value makes parseInt throw NumberFormatException.
		int timeInterval = Integer.parseInt(
				 PreferenceManager.getDefaultSharedPreferences(mContext)
                .getString(mContext.getString(R.string.pref_auto_upgrade_frequency), 
                mContext.getString(R.string.val_update_frequency_7)));
		// The cast to long comes before the multiplication: 7 days gives 604,800,000 ms, and any
		// interval over 24 days would overflow int (25 days is 2,160,000,000).
		long delay = (long)timeInterval * 24 * 3600 * 1000;	// update frequency
	
		
		// if last upgrade time is late than current time, maybe this time changed by user, 
		// upgrade directly. other condition, check update time
		if(System.currentTimeMillis() > lastHotDictUpgradeTime && System.currentTimeMillis() - lastHotDictUpgradeTime < delay) {
			LOGD("<<<<< ignore this time dict upgrade, beacuse the time delay not reach >>>>>");
		} else {
			SharedPreferences sharedPreference =  PreferenceManager.getDefaultSharedPreferences(mContext);
			mUseUpgradeTip = sharedPreference.getBoolean(mContext.getString(R.string.pref_auto_update_tips), false);
			
			mUpgrade = new UpgradeDictionary(mContext);
			// Only onWordComing and onUpgradeFinished act; the other callbacks are required by the
			// interface and left empty.
			mUpgrade.setUpgradeListener(new UpgradeDictionary.upgradeListener() {
				public void onUpgradeStart() {
				}
				
				public void onDownload(InternetConnection.DownloadEvent de) {
				}
				
				public void onFirstWord() {
				}
				
				public void onLastWord() {
				}
				
				public void onWordComing(InternetConnection.WordPair wp) {
					LOGD("---- find word : " + wp.word + " -----");
					mHasLearnWord = true;
				}
				
				public void onUpgradeFinished(int result) {
					LOGD(" onUpgradeFinished :::: resutlt = " + result);
					// On success the current time becomes the new baseline for the interval check;
					// on failure a retry is scheduled instead, and the old time stays.
					if(result == InternetConnection.UPGRADE_DICTIONARY_SUCCESS) {
						SettingManager.getInstance(mContext).setHotDictLatestUpgradeTime(
                                System.currentTimeMillis());
					} else {
						LOGD(" set a alarm for try to auto upgrade dict again ");
						SettingManager.getInstance(mContext).autoUpgradeDictFirstTime(DELAY_TIME_FIRST_FAILED);
					}
				}
			});
			
			mRequest = Request.Builder.build(Request.DICT_UPDATE, null, null, null, mUpgrade, null, this, false);
			// The request is posted only when no equal request is queued and the running
			// background request is not a software update.
			if(BackgroundService.getInstance(mContext).findRequest(mRequest) == -1 &&
							BackgroundService.getInstance(mContext).getBackgroundRunningRequestType() != Request.SOFTWARE_UPDATE){
				
				mUpgrade.bindRequest(mRequest);
				mRequest.setBackground(true);
				BackgroundService.getInstance(mContext).postRequest(mRequest);
			}
		}
		
	}

	/**
	 * Called by BackgroundService when a request posted with this listener completes. A backup
	 * always sends its message, and the handler then skips a null result.
	 */
	public void notifyRequestFinish(Request rq) {
		LOGD("[[notifyRequestFinish]] request type = "+Request.getTypeString(rq));
		int type = rq.getType();
		switch(type){
		case Request.DICT_UPDATE:
			if(mHasLearnWord) {
				mHandler.sendEmptyMessage(UPDATE_FINISH);
			}
			break;
		case Request.DICT_BACKUP:
			mHandler.sendEmptyMessage(BACKUP_FINISH);
			break;
		}
		
	}
	
	/**
	 * DEBUG is a false constant, so every LOGD call does nothing.
	 */
	private static void LOGD(String text) {
		if(DEBUG) {
			Log.d(TAG, text);
		}
	}
	

}
