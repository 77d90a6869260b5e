/*
 * Runs a hot-word dictionary upgrade. It first asks the server whether a newer software build
 * exists, and only when none is needed it uploads usage statistics through updateWords. The words
 * that come back are learned into the IME engine by the word listener registered in the
 * constructor. Progress and the final status go to an upgradeListener, and on completion the
 * server's "date" message is stored as the last upgrade time. The class also serves SettingManager
 * as its DictInfo and BodyData supplier and can run as a Request work item. The nested
 * StatisticsData singleton keeps input-usage counters in the default SharedPreferences as a
 * ';'-joined string and formats them as numbered key=value pairs for upload.
 */
package com.sohu.inputmethod.settings.internet;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.sohu.inputmethod.engine.IMEInterface;
import com.sohu.inputmethod.internet.BackgroundService;
import com.sohu.inputmethod.internet.Request;
import com.sohu.inputmethod.settings.SettingManager;
import com.sohu.inputmethod.sogoupad.Environment;
import com.sohu.inputmethod.sogoupad.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.HttpClient;

public class UpgradeDictionary extends Thread
	implements SettingManager.NetWorkSettingInfoManager.DictInfo,
			   SettingManager.NetWorkSettingInfoManager.BodyData,
			   Request.WorkProcessInterface{
	private static final String TAG = "UPGRADEDICTIONARY";
	
	private boolean DEBUG = false;
	
	private Context mCtx;
	private InternetConnection mIC;
	private IMEInterface mSuggest;
	
	private upgradeListener mListener;
	private String mFilePath;
	/**
	 * Set only by cancel; it suppresses the final onUpgradeFinished callback but does not stop the
	 * transfer itself.
	 */
	private boolean mCanceled;

	private boolean mFinished = false;
	
	private int mCount;
	/**
	 * Last status code, shared by upgrade, run, isOK and getResultString; InternetConnection
	 * constants or the success/fail dictionary codes.
	 */
	private int result;
	
	
	//存储主要的信息
    private Map<String,String> mUploadData = new HashMap<String,String>();
	
	/**
	 * onUpgradeStart and onUpgradeFinished come from run; the other four are forwarded from the
	 * InternetConnection word listener, after the engine has handled the event.
	 */
	public interface upgradeListener{
		public void onUpgradeStart();
		
		public void onDownload(InternetConnection.DownloadEvent de);
		
		public void onFirstWord();
		
		public void onWordComing(InternetConnection.WordPair p);
		
		public void onLastWord();
		
		public void onUpgradeFinished(int result);
	}
	
	public UpgradeDictionary(Context context){
		mCtx = context;
		mFilePath = mCtx.getFilesDir().getAbsolutePath()+"/tmp.xml";
		mIC = new InternetConnection(mCtx, Environment.MESSAGE_FILE_PATH);
		mCanceled = false;
		// Registers this instance as the DictInfo provider; onPrepare repeats the registration so
		// that the instance doing the request work is the one SettingManager asks.
		SettingManager.NetWorkSettingInfoManager.getInstance(context).setDictInfoInterface(this);
		// These callbacks call mListener without a null check, so setUpgradeListener must be
		// called before any download starts.
		mIC.addDownloadListener(new InternetConnection.WordDownloadListener(){

			@Override
			public void onDownload(InternetConnection.DownloadEvent de) {
				LOGD("onDownloadListener:" + de.getSize());
				mListener.onDownload(de);
			}

			@Override
			public void onFirstWord() {
				LOGD("Before fist word coming");
				// The user dictionary is saved and the engine re-initialised before the first
				// downloaded word is learned.
				IMEInterface.getInstance(mCtx).saveUserDict();
				IMEInterface.getInstance(mCtx).init();
				LOGD("learn first word finished");
				mListener.onFirstWord();
			}

			@Override
			public void onLastWord() {
				LOGD("After last word comes");
				// Saving again after the last word persists everything learned during the
				// download.
				IMEInterface.getInstance(mCtx).saveUserDict();
				mListener.onLastWord();
			}

			@Override
			public void onWordComing(InternetConnection.WordPair w) {
				// Words are dropped once this thread object is interrupted; the flag checked is
				// this Thread's, even when run executes on a request thread through onWork.
				if (!isInterrupted()) {
					LOGD("word:" + w.word + "&pinyin:" + w.pinyin);
					IMEInterface.getInstance(mCtx).learnWord(w.word, w.pinyin,
							w.index);
					mListener.onWordComing(w);
				}
			}
			
		});
		
	}
	
	public void setUpgradeListener(upgradeListener listener){
		mListener = listener;
	}
	
	@Override
	public void run() {
		super.run();
		
		if (mListener != null) {
			mListener.onUpgradeStart();
		}
		result = upgrade();

		HashMap<String, String> messages = mIC.getMessages();
		// getMessages holds the reply to the last request on mIC, which is the updateWords reply
		// only when no software upgrade was needed. The date is stored only if present and this
		// thread is not interrupted.
		if (messages != null && messages.containsKey("date") && isInterrupted() == false) {
			LOGD("setLastUpgradeTime,"+messages.get("date"));
			SettingManager.getInstance(mCtx).setLastUpgradeDicTime(messages.get("date"));
		}

		// A cancelled upgrade ends silently, and the listener is not told the result.
		if (mListener != null && !mCanceled) {
			mListener.onUpgradeFinished(result);
		}
	}
	
	public int getResult(){
		return result;
	}
	
	public String getMessage() {
		HashMap<String, String> messages = mIC.getMessages();
		if (messages != null && messages.containsKey("text")) {
			return messages.get("text");
		} else {
			return null;
		}
	}
	

	public int upgrade(){

		int result1;
		int result2;

		// The software check comes first. Any result other than NO_NEED_TO_UPGRADE_SOFTWARE is
		// returned as is, so no words are fetched when a newer build exists or the check fails or
		// is cancelled.
		result1 = SoftwareUpdateController.checkSoftwareUpdate(mIC);

		if (result1 != InternetConnection.NO_NEED_TO_UPGRADE_SOFTWARE) {
			result = result1;
			if (result1 == InternetConnection.NEED_UPGRADE_SOFTWARE) {
				// When an upgrade is needed the check has already confirmed the messages are
				// non-null; their "content" text becomes the special tip.
				BackgroundService.getInstance(mCtx).setHasSpecialTipsSoftware(true,
						mIC.getMessages().get("content"));
			}
		} else {
			mCount = 0;
			// Sends the current statistics string; only HTTP 200 counts as
			// UPGRADE_DICTIONARY_SUCCESS.
			result2 = mIC.updateWords(StatisticsData.getInstance(mCtx).getData());

			if (result2 == 200) {
				result = InternetConnection.UPGRADE_DICTIONARY_SUCCESS;
			} else {
				result = InternetConnection.UPGRADE_DICTIONARY_FAIL;
			}

		}
		
		return result;
	}

	/**
	 * Only sets the flag; it neither interrupts the thread nor closes the connection.
	 */
	public void cancel(){
		mCanceled = true;
	
	}

	public void bindRequest(Request r) {
	}

	public void onPrepare(HttpClient client, Request r) {
		SettingManager.NetWorkSettingInfoManager.getInstance(mCtx).setDictInfoInterface(this);
	}

	public void onWork(HttpClient client, Request r) {
		run();
	}

	public void onFinish(HttpClient client, Request r) {
	}

	public void onCancel(HttpClient client, Request r) {
		cancel();
	}

	public void onError(HttpClient client, Request r) {
	}

	public void onSwitchToBackground(Request r) {
	}

	public void onSwitchToForeground(Request r) {
	}

	public boolean isOK() {
		return result == InternetConnection.UPGRADE_DICTIONARY_SUCCESS;
	}

	public String getResultString() {
		// Connection failure and a new software build get their own messages; any other
		// non-success result, for example INTERNET_CONNECTION_CANCELED, gets the generic failure
		// text. Success shows the server "text" or a default title.
		switch (result) {
			case InternetConnection.INTERNET_CONNECTION_FAIL: return mCtx.getString(R.string.msg_internet_fail);
			case InternetConnection.NEED_UPGRADE_SOFTWARE: return mCtx.getString(R.string.msg_new_sw);
		}
		if (!isOK()) {
			return mCtx.getString(R.string.msg_upgrade_fail);
		}
		String text = getMessage();
		return text != null ? text : mCtx.getString(R.string.title_hot_dict_updated);
	}

	public void setForegroundWindowListener(ForegroundWindowListener l) {
	}

    @Override
    public String getPreUpdateTime() {
    	// Supplies the stored last-upgrade time in the form SettingManager keeps it; the remaining
    	// DictInfo getters all return empty strings.
    	return SettingManager.getInstance(mCtx).getBase64EncryptedLUDTime();
    }

    @Override
    public String getDictName() {
    	return "";
    }
    
    @Override
    public String getDictSize() {
    	return "";
    }

    @Override
    public String getDictTotalSize() {
    	return "";
    }

    @Override
    public String getDictStartOffset() {
    	return "";
    }

    @Override
    public String getDictMaxSize() {
    	return "";
    }

	@Override
	public String onGetBodyData() {
		// Same statistics string that upgrade passes to updateWords.
		return StatisticsData.getInstance(mCtx).getData();
	}

	@Override
	public void onFinishBodyData(String dataAfterEncrypt) {
		// Keeps the processed body under "data".
		mUploadData.put("data", dataAfterEncrypt);
	}

	private void LOGD(String text){
		if (DEBUG) {
			Log.d(TAG, text);
		}
	}
	
	/*
     * 用户统计数据类
     */
    public final static class StatisticsData {
        /**
         * Stored values must not contain ';', because the constructor splits on it and reads
         * fields by position.
         */
        private static final String DATA_SPLITOR = ";";
        public String installedTime; // 安装的时间
        public int pyCommitCounts; // 拼音上屏次数
        public int firstPageCommitCounts; // 拼音第一页上屏次数
        public int firstCandidateCommitCounts; // 拼音其实一个上屏的次数
        public int pyTotalInputCounts; // 拼音输入次数
        public int oneKeyCommitCounts; // 一键上屏次数
        public int spaceCommitCounts; // 空格键上屏次数
        public int enterCommitCounts; // 回车键上屏次数
        public int symbolsCommitCounts; // 符号键上屏次数
        public int numCommitCountsUnderQwerty; // qwerty键盘数字上屏次数
        public int oneWordCommitCounts; // 拼音整词上屏一次数
        public int twoWordCommitCounts; // 拼音二字上屏次数
        public int threeWordCommitCounts; // 拼音三字上屏次数
        public int fourWordCommitCounts; // 拼音四字上屏次数
        public int fiveWordAndMoreCommitCounts; // 拼音五字和五字以上上屏次数
        public boolean enPredictionStatusEnable; // 全键盘预测是否启用
        public int btShareCounts; // 蓝牙传输次数
        public int smsShareCounts; // 短信分享次数
        public int themeCounts; // 个性皮肤使用次数
        public String curThemeName; // 使用皮肤的名字
        public String inputMethodList; // 系统中输入法的列表
        public boolean usingContactsDict; // 是否关联通讯录
        public int tipsCounts; // 使用提示的次数
        public int usingLeftMenuCounts; // 使用左侧快捷菜单的次数
        public int dictUpgradeRate; // 词库升级频率
        public boolean isAutoUpgradeDict; // 是否开启自动升级词库

        private Context mContext;

        private SharedPreferences mSharedPreferences;

        private SharedPreferences.Editor mEditor;

        private static StatisticsData gStatisticsData = null;

        /**
         * Created lazily; save() resets it to null, so the next call rereads the preferences and
         * rebuilds inputMethodList.
         */
        public static StatisticsData getInstance(Context context) {
            if (gStatisticsData == null) {
                gStatisticsData = new StatisticsData(context);
            }

            return gStatisticsData;
        }

        /*
         * 获取对应的统计词库数据
         */
        public String getData() {
            StringBuilder statisticsData = new StringBuilder();
            // Keys 1 to 26 follow the field order, and booleans are sent as 1 or 0. A null String
            // field is appended as "null". For example, pyCommitCounts 5 yields "&2=5".
            statisticsData.append("1=").append(installedTime).append("&2=")
                    .append(pyCommitCounts).append("&3=").append(firstPageCommitCounts).
                    append("&4=").append(firstCandidateCommitCounts).append("&5=")
                    .append(pyTotalInputCounts).append("&6=").append(oneKeyCommitCounts).append("&7=")
                    .append(spaceCommitCounts).append("&8=").append(enterCommitCounts).append("&9=")
                    .append(symbolsCommitCounts).append("&10=").append(numCommitCountsUnderQwerty)
                    .append("&11=").append(oneWordCommitCounts).append("&12=").append(twoWordCommitCounts)
                    .append("&13=").append(threeWordCommitCounts).append("&14=").append(fourWordCommitCounts)
                    .append("&15=").append(fiveWordAndMoreCommitCounts).append("&16=")
                    .append(enPredictionStatusEnable ? 1 : 0).append("&17=").append(btShareCounts)
                    .append("&18=").append(smsShareCounts).append("&19=").append(themeCounts)
                    .append("&20=").append(curThemeName).append("&21=").
                    append(inputMethodList).append("&22=").append(usingContactsDict ? 1 : 0)
                    .append("&23=").append(tipsCounts).append("&24=").append(usingLeftMenuCounts)
                    .append("&25=").append(dictUpgradeRate).append("&26=")
                    .append(isAutoUpgradeDict ? 1 : 0);

            return statisticsData.toString();
        }

        /*
         * 保存对应的统计词库数据
         */
        public void save() {
            StringBuilder ime_data = new StringBuilder();
            // Booleans are written as "true" or "false" so Boolean.valueOf can read them back. The
            // order here must match the indices 0 to 25 used by the constructor.
            ime_data.append(installedTime).append(DATA_SPLITOR).append(pyCommitCounts)
                    .append(DATA_SPLITOR).append(firstPageCommitCounts).
                    append(DATA_SPLITOR).append(firstCandidateCommitCounts)
                    .append(DATA_SPLITOR).append(pyTotalInputCounts)
                    .append(DATA_SPLITOR).append(oneKeyCommitCounts)
                    .append(DATA_SPLITOR).append(spaceCommitCounts)
                    .append(DATA_SPLITOR).append(enterCommitCounts)
                    .append(DATA_SPLITOR).append(symbolsCommitCounts)
                    .append(DATA_SPLITOR).append(numCommitCountsUnderQwerty)
                    .append(DATA_SPLITOR).append(oneWordCommitCounts)
                    .append(DATA_SPLITOR).append(twoWordCommitCounts)
                    .append(DATA_SPLITOR).append(threeWordCommitCounts)
                    .append(DATA_SPLITOR).append(fourWordCommitCounts)
                    .append(DATA_SPLITOR).append(fiveWordAndMoreCommitCounts)
                    .append(DATA_SPLITOR).append(enPredictionStatusEnable)
                    .append(DATA_SPLITOR).append(btShareCounts)
                    .append(DATA_SPLITOR).append(smsShareCounts)
                    .append(DATA_SPLITOR).append(themeCounts)
                    .append(DATA_SPLITOR).append(curThemeName)
                    .append(DATA_SPLITOR).append(inputMethodList)
                    .append(DATA_SPLITOR).append(usingContactsDict)
                    .append(DATA_SPLITOR).append(tipsCounts)
                    .append(DATA_SPLITOR).append(usingLeftMenuCounts)
                    .append(DATA_SPLITOR).append(dictUpgradeRate)
                    .append(DATA_SPLITOR).append(isAutoUpgradeDict);

            mEditor.putString(mContext.getString(R.string.ime_info), ime_data.toString());
            mEditor.commit();
            // Drops the singleton so later getInstance calls start from the saved preferences.
            gStatisticsData = null;
        }

        private StatisticsData(Context context) {
            mContext = context;
            mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            mEditor = mSharedPreferences.edit();
            // Default install time from SettingManager; saved data, when present, replaces it with
            // item 0.
            installedTime = SettingManager.getInstance(context).getFirstUseTime();
            final String ime_info = mSharedPreferences.getString(context.getString(R.string.ime_info), null);
            if (ime_info != null) {
                // String.split never returns null. The code expects the 26 fields that save()
                // writes, in the same order.
                final String[] items = ime_info.split(DATA_SPLITOR);
                if (items != null) {
                    installedTime = items[0];
                    pyCommitCounts = Integer.valueOf(items[1]);
                    firstPageCommitCounts = Integer.valueOf(items[2]);
                    firstCandidateCommitCounts = Integer.valueOf(items[3]);
                    pyTotalInputCounts = Integer.valueOf(items[4]);
                    oneKeyCommitCounts = Integer.valueOf(items[5]);
                    spaceCommitCounts = Integer.valueOf(items[6]);
                    enterCommitCounts = Integer.valueOf(items[7]);
                    symbolsCommitCounts = Integer.valueOf(items[8]);
                    numCommitCountsUnderQwerty = Integer.valueOf(items[9]);
                    oneWordCommitCounts = Integer.valueOf(items[10]);
                    twoWordCommitCounts = Integer.valueOf(items[11]);
                    threeWordCommitCounts = Integer.valueOf(items[12]);
                    fourWordCommitCounts = Integer.valueOf(items[13]);
                    fiveWordAndMoreCommitCounts = Integer.valueOf(items[14]);
                    enPredictionStatusEnable = Boolean.valueOf(items[15]);
                    btShareCounts = Integer.valueOf(items[16]);
                    smsShareCounts = Integer.valueOf(items[17]);
                    themeCounts = Integer.valueOf(items[18]);
                    curThemeName = items[19];
                    inputMethodList = items[20];
                    usingContactsDict = Boolean.valueOf(items[21]);
                    tipsCounts = Integer.valueOf(items[22]);
                    usingLeftMenuCounts = Integer.valueOf(items[23]);
                    dictUpgradeRate = Integer.valueOf(items[24]);
                    isAutoUpgradeDict = Boolean.valueOf(items[25]);
                }
            }

            final InputMethodManager imm = (InputMethodManager) mContext
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                final List<InputMethodInfo> imeInfo_list = imm.getInputMethodList();
                final StringBuilder ime_list = new StringBuilder();
                final PackageManager pm = mContext.getPackageManager();
                for (InputMethodInfo info : imeInfo_list) {
                    ime_list.append(info.loadLabel(pm)).append('|');
                }
                // The system list always overrides the stored inputMethodList. The trailing '|' is
                // removed, and an empty list gives "".
                inputMethodList = ime_list.length() == 0 ? "" : ime_list.deleteCharAt(ime_list.length() - 1).toString();
            }
        }
    }

}
