/*
 * Keeps the input method's settings, login data, usage counters and device facts in the app's
 * default SharedPreferences and schedules its recurring AlarmManager broadcasts. One instance is
 * created from the first Context given, and every setter writes through a single shared editor and
 * commits at once. initPreferences fills in missing defaults, and resetPreferences overwrites keys
 * that already exist; both also re-arm the hot dictionary and software-list alarms. The statistics
 * getters build comma-joined strings from stored counters and constants, and the nested
 * EncryptUtil turns stored secrets into lowercase hex AES text and back.
 */
package com.sohu.inputmethod.settings;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.sohu.inputmethod.internet.NetWorkSettingInfoManager;
import com.sohu.inputmethod.settings.internet.SoftwareStatistics;
import com.sohu.inputmethod.settings.internet.UpgradeDictionary;
import com.sohu.inputmethod.sogoupad.Environment;
import com.sohu.inputmethod.sogoupad.R;
import com.sohu.inputmethod.ui.AlertProgressDialog;
import com.sohu.inputmethod.ui.ThemeUtils;
import com.sohu.util.Base64;
import com.sohu.util.INIFile;
import com.sohu.util.ZipUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.security.MessageDigest;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Process-wide settings facade; callers reach it through getInstance, because the constructor is
 * private.
 */
public class SettingManager {
    /**
     * Lazily set by getInstance and never cleared, so the first Context passed in is kept for the
     * life of the process.
     */
    private static SettingManager mSettingManager = null;

    private static final boolean DEBUG = false;

    public static final boolean DEFAULT_PREF_GESTURE_ENABLED = false;

    public static final String DEFAULT_PREF_GESTURE_COLOR = "0xFFE84900";

    public static final String DEFAULT_PREF_ENABLE_CHT = "0";

    public static final String DEFAULT_PREF_AUTO_UPDATE_FREQUENCY = "7";

    public static final String DEFAULT_PREF_THEME_NAME = "";

    public static final boolean DEFAULT_PREF_SPACE_COMMIT_ASSOCIATION = false;

    public static final String DEFAULT_PREF_GESTURE_WIDTH = "5";

    public static final String DEFAULT_PREF_KEYBOARD_TYPE_PORTRAIT = "1";

    public static final String DEFAULT_PREF_KEYBOARD_TYPE_LANDSCAPE = "2";

    public static final boolean DEFAULT_PREF_SHOW_COMPOSING_INLINE = false;

    public static final boolean DEFAULT_PREF_KEYBOARD_MODE_PER_IME = true;

    public static final boolean DEFAULT_PREF_KEY_SOUND = false;

    public static final boolean DEFAULT_PREF_CN_PREDICTION = true;

    public static final boolean DEFAULT_PREF_EN_PREDICTION = true;

    public static final boolean DEFAULT_PREF_AUTO_UPDATE = true;

    public static final String DEFAULT_PREF_KEYMAP_FILE = "";

    /**
     * Stored with putLong, so readers of the release-time key must use getLong, not getString.
     */
    public static final long DEFAULT_PREF_GESTURE_RELEASE_TIME = 500;

    public static final int DEFAULT_PREF_KBD_HEIGHT = 0;

    public static final int DEFAULT_PREF_TEXT_SIZE = 1;

    public static final int DEFAULT_PREF_POPUP_GAP = 1;

    public static final boolean DEFAULT_PREF_AUTO_CAP = false;

    public static final boolean DEFAULT_PREF_AUTO_SYMBOL_PAIR = true;

    public static final boolean DEFAULT_PREF_AUTO_SPACE = false;

    public static final boolean DEFAULT_PREF_SHOW_POPUP_PREVIEW = false;

    public static final boolean DEFAULT_PREF_KEY_VIBRATION = false;

    public static final String PREFIX_BACKUP_PREFERENCE = "BACKUP_PREFERENCE_";

    // 版本更新模式:提示升级
    private static final int UPDATE_MODE_TIP = 0;

    // 版本更新模式:自动升级
    private static final int UPDATE_MODE_AUTO = 1;

    private static final String EMPTY_STRING = "";

    private static final int DEFAULT_VALUE_INT = 0;

    private static final long DEFAULT_VALUE_LONG = 0;

    private static final String USR_SYMBOL_FILE = "symuser.xml";

    private static final String TAG = "SETTING MANAGER";

    /**
     * Context from the first getInstance call; used for resource keys, system services and alarms.
     */
    private Context mCtx;

    private TelephonyManager mTelephonyManager;

    /**
     * Default SharedPreferences of the app, which are the same file that PreferenceManager-based
     * settings screens read.
     */
    private SharedPreferences mSharedPreferences;

    /**
     * One editor shared by every setter, so a commit in any method also writes whatever other
     * methods have queued on it.
     */
    private SharedPreferences.Editor mEditor;

    /**
     * Created on the first getPublicAlertProgressDialog call and then handed out again, so all
     * callers share one dialog.
     */
    private AlertProgressDialog mPublicAlertProgressDialog;

    // 构造函数，TelephonyManager初始化
    private SettingManager(Context context) {
        // Fetches the telephony service and editor once here, and the device-id, subscriber and
        // SIM-operator getters reuse them.
        mCtx = context;
        mTelephonyManager = (TelephonyManager) mCtx
                .getSystemService(Context.TELEPHONY_SERVICE);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mCtx);
        mEditor = mSharedPreferences.edit();
    }

    /**
     * Synchronized so two threads can't each build an instance. The context argument is ignored
     * after the first call.
     */
    public static synchronized SettingManager getInstance(Context context) {
        if (mSettingManager == null)
            mSettingManager = new SettingManager(context);

        return mSettingManager;
    }

    // 获取登录状态
    public boolean isLogon() {
        // Returns false when the logon key was never written, and otherwise returns the stored
        // flag.
        return mSharedPreferences
                .contains(mCtx.getString(R.string.pref_logon)) ? mSharedPreferences
                .getBoolean(mCtx.getString(R.string.pref_logon), false)
                : false;
    }

    public void setLogon(boolean status) {
        mEditor.putBoolean(mCtx.getString(R.string.pref_logon), status);
        mEditor.commit();
    }

    public void setUser(String user) {
        mEditor.putString(mCtx.getString(R.string.pref_user), user);
        mEditor.commit();
    }

    /**
     * Stores the password as AES hex text under the fixed key. If encryption throws, nothing is
     * queued or committed and the old value stays.
     */
    public void setPassword(String password) {
        try {
            mEditor.putString(mCtx.getString(R.string.pref_password), EncryptUtil
                    .Encrypt(password, "YOUR_16_BYTE_KEY"));
            mEditor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 记录版本号,更新表示用户使用的是新版本
    public void setVersionCode() {
        // Records the running version code so isNewVersion turns false, then re-arms the
        // upgrade-tip alarm. initKeyMap calls this last, after the keymap files exist.
        try {
            mEditor.putInt(mCtx.getString(R.string.pref_version_code), getVersionCodeInt());
            mEditor.commit();
            invokeUpgradeTip();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 删除所有登录相关的信息（账号、密码、登陆状态）
    public void removeLoginStatus() {
        // setLogon commits the false flag first; the two removals are then committed together by
        // the second commit.
        setLogon(false);
        mEditor.remove(mCtx.getString(R.string.pref_user));
        mEditor.remove(mCtx.getString(R.string.pref_password));
        mEditor.commit();
    }

    // 检测已有的版本号与程序文件内版本号是否相等
    public boolean isNewVersion() {
        // A missing key reads as 0, so on a first run (or after prefs are cleared) this is true
        // for any real version code.
        int originVersionCode = mSharedPreferences.getInt(mCtx
                .getString(R.string.pref_version_code), 0);
        return getVersionCodeInt() != originVersionCode;
    }

    /**
     * 首次使用时间
     */
    public void setFirstUseTime() {
        // Formats now as two-digit year, month and day separated by slashes; only day precision is
        // kept.
        SimpleDateFormat sdf = new SimpleDateFormat("yy/MM/dd");
        long firstTime = System.currentTimeMillis();
        java.sql.Date date = new java.sql.Date(firstTime);
        String firstUseTime = sdf.format(date);
        mEditor.putString(mCtx.getString(R.string.info_first_use_time),
                firstUseTime);
        mEditor.commit();
    }

    public void setIsFirstUse(boolean isFirst) {
        mEditor.putBoolean(mCtx.getString(R.string.info_is_first_use),
                isFirst);
        mEditor.commit();
    }

    public boolean isFirstUse() {
        return mSharedPreferences.getBoolean(mCtx
                .getString(R.string.info_is_first_use), false);
    }

    /**
     * Adds increment to the stored count, starting from 0 when the key is absent. The same pattern
     * backs the page and total hit counters.
     */
    public void addFirstWordHit(int increment) {
        int hit = mSharedPreferences.getInt(mCtx
                .getString(R.string.info_first_word_hit), 0);
        hit = hit + increment;
        mEditor.putInt(mCtx
                .getString(R.string.info_first_word_hit), hit);
        mEditor.commit();
    }

    public void addFirstPageHit(int increment) {
        int hit = mSharedPreferences.getInt(mCtx
                .getString(R.string.info_first_page_hit), 0);
        hit = hit + increment;
        mEditor.putInt(mCtx
                .getString(R.string.info_first_page_hit), hit);
        mEditor.commit();
    }

    public void addTotalHit(int increment) {
        int hit = mSharedPreferences.getInt(mCtx
                .getString(R.string.info_total_hit), 0);
        hit = hit + increment;
        mEditor.putInt(mCtx.getString(R.string.info_total_hit),
                hit);
        mEditor.commit();
    }

    public void setLastUpgradeDicTime(String time) {
        mEditor.putString(mCtx
                .getString(R.string.pref_last_upgrade_dict_time), time);
        mEditor.commit();
    }

    /**
     * Milliseconds since the epoch. autoSyncDict treats 0, the default, as "never uploaded".
     */
    public void setUserDicLastUpload(long time) {
        mEditor.putLong(mCtx.getString(R.string.pref_user_dict_last_upload),
                time);
        mEditor.commit();
    }

    public void setUserDicLastUploadSize(int size) {
        mEditor.putInt(mCtx
                .getString(R.string.pref_user_dict_last_upload_size), size);
        mEditor.commit();
    }

    public void setGestureEnabled(boolean enable) {
        mEditor.putBoolean(mCtx
                .getString(R.string.pref_gesture_enabled), enable);
        mEditor.commit();
    }

    public void setHandWritingEnabled(boolean enable) {
        mEditor.putBoolean(mCtx
                .getString(R.string.pref_hw_enabled), enable);
        mEditor.commit();
    }

    public boolean getHandWritingEnabled() {
        return mSharedPreferences.getBoolean(mCtx
                .getString(R.string.pref_hw_enabled), false);
    }

    public boolean isGestureEnabled() {
        return mSharedPreferences.getBoolean(mCtx
                .getString(R.string.pref_gesture_enabled), DEFAULT_PREF_GESTURE_ENABLED);
    }

    public String getUserName() {
        return mSharedPreferences
                .getString(mCtx.getString(R.string.pref_user), null);
    }

    // check whether sim changed
    public boolean checkSIMCardChanged() {

        // Reports a change only when the SIM is ready and has a readable serial. A SIM that is
        // absent or not ready always gives false.
        boolean ret = false;

        TelephonyManager tm = (TelephonyManager) mCtx
                .getSystemService(Context.TELEPHONY_SERVICE);

        String simNum = mSharedPreferences.getString(mCtx
                .getString(R.string.pref_sim_num), null);

        if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
            String curSimNum = tm.getSimSerialNumber();
            // True when the stored serial differs (for example stored "A", current "B") or when
            // none was stored yet; a matching serial gives false.
            if (curSimNum != null && simNum != null && !curSimNum.equals(simNum))
                ret = true;
            else if (curSimNum != null && simNum == null)
                ret = true;
        }

        return ret;
    }

    public void saveNewSimCardInfo() {
        TelephonyManager tm = (TelephonyManager) mCtx
                .getSystemService(Context.TELEPHONY_SERVICE);

        // A null serial removes the stored value, so the next checkSIMCardChanged with a readable
        // SIM reports a change.
        String curSimNum = tm.getSimSerialNumber();

        if (curSimNum != null)
            mEditor.putString(mCtx.getString(R.string.pref_sim_num), curSimNum);
        else
            mEditor.remove(mCtx.getString(R.string.pref_sim_num));

        mEditor.commit();
    }

    // 词库下载地址
    public void saveDictDownloadUrl(String url) {
        mEditor.putString(mCtx
                .getString(R.string.pref_dict_download_url), url);
        mEditor.commit();
    }

    // 获取词库下载地址
    public String getDictDownloadUrl() {
        return mSharedPreferences.getString(mCtx
                .getString(R.string.pref_dict_download_url), null);

    }

    public int getAutoOperationTime() {
        // The frequency is stored as a string preference, so it is parsed here; a non-numeric
        // stored value makes parseInt throw NumberFormatException.
        return Integer
                .parseInt(mSharedPreferences.getString(
                        mCtx.getString(R.string.pref_auto_upgrade_frequency),
                        mCtx.getString(R.string.val_update_frequency_7)));
    }

    /**
     * 同步总开关
     * 
     * @return
     */
    public boolean getSyncEnabled() {
        return mSharedPreferences.getBoolean(mCtx
                .getString(R.string.pref_sync_enabled), false);
    }

    public void setSyncEnabled(boolean enabled) {
        mEditor.putBoolean(mCtx.getString(R.string.pref_sync_enabled),
                enabled);
        mEditor.commit();
    }

    /**
     * 同步和PC配置信息
     * 
     * @return
     */
    public boolean getSyncPCEnabled() {
        return mSharedPreferences.getBoolean(mCtx
                .getString(R.string.pref_sync_pcmerged), true);
    }

    /**
     * 设置同步PC配置
     * 
     * @param enabled
     */
    public void setSyncPCEnabled(boolean enabled) {
        mEditor.putBoolean(mCtx
                .getString(R.string.pref_sync_pcmerged), enabled);
        mEditor.commit();
    }

    /**
     * ********************词库同步**************
     * 
     * @return
     */
    public boolean getSyncDictEnabled() {
        return mSharedPreferences.getBoolean(mCtx
                .getString(R.string.pref_sync_dict), false);
    }

    /**
     * 设置是否词库同步
     * 
     * @param enabled
     */
    public void setSyncDictEnabled(boolean enabled) {
        mEditor.putBoolean(mCtx.getString(R.string.pref_sync_dict),
                enabled);
        mEditor.commit();
    }

    /**
     * *********************电话本极简同步******************
     * 
     * @return
     */
    public boolean getSyncContactEnabled() {
        return mSharedPreferences.getBoolean(mCtx
                .getString(R.string.pref_sync_contact), true);
    }

    /**
     * 设置是否电话本同步
     * 
     * @param enabled
     */
    public void setSyncContactEnabled(boolean enabled) {
        mEditor.putBoolean(mCtx.getString(R.string.pref_sync_contact),
                enabled);
    }

    // clear specified preference
    public void clearProperty(String key) {
        // Removes the key and commits, which also flushes anything else queued on the shared
        // editor.
        mEditor.remove(key);
        mEditor.commit();
    }

    /**
     * Resolves a string-resource id to the preference key and removes it.
     */
    public void clearProterty(int keyId) {
        String key = mCtx.getString(keyId);
        clearProperty(key);
    }

    /**
     * The getProperty/setProperty overloads accept either a raw key or a string-resource id that
     * is resolved to the key; each setter commits immediately.
     */
    public String getProperty(String key, String defValue) {
        return mSharedPreferences.getString(key, defValue);
    }

    public String getProperty(int keyId, String defValue) {
        String key = mCtx.getString(keyId);
        return getProperty(key, defValue);
    }

    public boolean getProperty(String key, boolean defValue) {
        return mSharedPreferences.getBoolean(key, defValue);
    }

    public boolean getProperty(int keyId, boolean value) {
        String key = mCtx.getString(keyId);
        return mSharedPreferences.getBoolean(key, value);
    }

    public void setProperty(int keyId, String value) {
        mEditor.putString(mCtx.getString(keyId), value);
        mEditor.commit();
    }

    public void setProperty(String key, String value) {
        mEditor.putString(key, value);
        mEditor.commit();
    }

    public void setProperty(int keyId, boolean value) {
        String key = mCtx.getString(keyId);
        setProperty(key, value);
    }

    public void setProperty(String key, boolean value) {
        mEditor.putBoolean(key, value);
        mEditor.commit();
    }

    public void setGestureActionCanSelected(boolean canSelect) {
        mEditor.putBoolean(mCtx
                .getString(R.string.pref_gesture_action_can_selected),
                canSelect);
        mEditor.commit();
    }

    public boolean getGestureActionCanSelected() {
        return mSharedPreferences
                .getBoolean(mCtx.getString(
                        R.string.pref_gesture_action_can_selected), true);
    }

    public String getPassword() {
        // Returns null when nothing is stored or when decryption fails, since EncryptUtil.Decrypt
        // turns failures into null.
        String pwd = mSharedPreferences.getString(mCtx
                .getString(R.string.pref_password), null);
        if (pwd != null) {
            try {
                return EncryptUtil.Decrypt(pwd, "YOUR_16_BYTE_KEY");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 获得本地最近授取词库更新日期
     * 
     * @return
     */
    public String getLastUpgradeDicTime() {
        return mSharedPreferences
                .getString(mCtx.getString(R.string.pref_last_upgrade_dict_time),
                        null);
    }

    public String getBase64EncryptedLUDTime() {
        // Returns the stored time unchanged, or the empty string when it is null or empty, so
        // callers never get null.
        if (TextUtils.isEmpty(getLastUpgradeDicTime()))
            return EMPTY_STRING;
        else
            return getLastUpgradeDicTime();
    }

    public long getUserDicLastUpload() {
        return mSharedPreferences.getLong(mCtx
                .getString(R.string.pref_user_dict_last_upload), 0);
    }

    // 获取热词词库上次更新时间
    public long getHotDictLatestUpgradeTime() {
        // 0 means no recorded upgrade, which autoUpgradeHotDict treats as the first-update case.
        long time = 0;
        time = mSharedPreferences.getLong(mCtx
                .getString(R.string.info_lastest_dict_upgrade_time), time);
        return time;
    }

    // 设置热词词库上次更新时间
    public void setHotDictLatestUpgradeTime(long time) {
        // Saves both a GMT text form and the raw millis. Only the millis are read back, by
        // getHotDictLatestUpgradeTime.
        Date gmtTime = new Date(time);
        mEditor.putString(mCtx
                .getString(R.string.info_lastest_dict_upgrade_gmt_time), gmtTime
                .toGMTString());
        mEditor.putLong(mCtx
                .getString(R.string.info_lastest_dict_upgrade_time), time);
        mEditor.commit();

    }

    public int getUserDicLastUploadSize() {
        return mSharedPreferences.getInt(mCtx
                .getString(R.string.pref_user_dict_last_upload_size), 0);
    }

    /**
     * set key value
     * 
     * @param key
     * @param value
     */
    public void setPropertyValue(String key, long value) {
        // Raw-key long value; the matching getPropertyValue returns 0 when the key is absent.
        mEditor.putLong(key, value);
        mEditor.commit();
    }

    /**
     * get key value
     * 
     * @param key
     */
    public long getPropertyValue(String key) {
        return mSharedPreferences.getLong(key, 0);
    }

    public String getNetworkProtocolVersion() {
        return "2";
    }

    /**
     * Returns 0 when the package lookup fails, which isNewVersion can't tell apart from "never
     * recorded".
     */
    public int getVersionCodeInt() {
        int versionCode = 0;
        try {
            versionCode = mCtx.getPackageManager().getPackageInfo(mCtx
                    .getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            LOGD(e.toString());
        }
        return versionCode;
    }

    // 此处增加获取VersionCode的方法
    public String getVersionCode() {
        // Same lookup as getVersionCodeInt, returned as text ("0" on failure).
        int versionCode = 0;
        try {
            versionCode = mCtx.getPackageManager().getPackageInfo(mCtx
                    .getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            LOGD(e.toString());
        }
        return String.valueOf(versionCode);
    }

    public String getPlatformName() {
        return Build.VERSION.SDK;
    }

    public String getPhoneType() {
        return Build.MODEL;
    }

    /**
     * Returns null when the package lookup fails.
     */
    public String getVersionName() {
        String versionName = null;
        try {
            versionName = mCtx.getPackageManager().getPackageInfo(mCtx
                    .getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LOGD(e.toString());
        }
        return versionName;
    }

    public String getIMEI() {
        return mTelephonyManager.getDeviceId();
    }

    public String getIMSI() {
        // When the subscriber id is unavailable, a fixed fallback value is returned so the result
        // is never null.
        String myIMSI = mTelephonyManager.getSubscriberId();
        if (myIMSI == null)
            myIMSI = "310260000000000";
        return myIMSI;
    }

    // 此处为增加获取ProductID的方法
    public String getProductID() {
        // Uses the resource id value, or the device model when that resource string is empty.
        String mid = mCtx.getString(R.string.sogou_mid);
        if (mid == null || mid.length() == 0) {
            mid = Build.MODEL;
        }
        return mid;
    }

    // 获取渠道号
    public String getChannel() {
        return mCtx.getString(R.string.sogou_cid);
    }

    public String getMCC() {
        String myMCC = null;
        String simOperator = mTelephonyManager.getSimOperator();

        // Needs more than three characters: for "12345" the MCC is "123". A three-character or
        // null operator gets the fixed fallback.
        if (simOperator != null && simOperator.length() > 3) {
            myMCC = simOperator.substring(0, 3);
        } else {
            myMCC = "310";
        }

        return myMCC;
    }

    public String getMNC() {
        String mnc = null;
        String simOperator = mTelephonyManager.getSimOperator();

        // Everything after the first three characters: "12345" gives "45". This uses the same
        // length rule and fixed fallback as getMCC.
        if (simOperator != null && simOperator.length() > 3) {
            mnc = simOperator.substring(3, simOperator.length());
        } else {
            mnc = "260";
        }
        return mnc;
    }

    // 不上报基站位置信息
    public String getLAC() {
        return "-1";
    }

    public String getCID() {
        return "-1";
    }

    /**
     * 获取首次使用时间
     * 
     * @return
     */
    public String getFirstUseTime() {
        // Lazily stores today's date on the first call, then re-reads the key so the freshly
        // written value is returned.
        String firstUseTime = null;
        firstUseTime = mSharedPreferences.getString(mCtx
                .getString(R.string.info_first_use_time), firstUseTime);
        if (firstUseTime == null) {
            setFirstUseTime();
        }
        firstUseTime = mSharedPreferences.getString(mCtx
                .getString(R.string.info_first_use_time), null);
        return firstUseTime;
    }

    /**
     * 使用频率
     * 
     * @return
     */
    public String getUseFrequency() {
        return "0";
    }

    /**
     * 获取使用信息
     * 
     * @return
     */
    public String getUseInformation() {
        // Joins the first-use date and the usage frequency, e.g. a stored date followed by ",0".
        return getFirstUseTime() + ',' + getUseFrequency();
    }

    /**
     * 获取首次上屏字词
     * 
     * @return
     */
    public int getFirstWordHit() {
        return mSharedPreferences.getInt(mCtx
                .getString(R.string.info_first_word_hit), 0);
    }

    /**
     * 获取首选候选字数
     * 
     * @return
     */
    public int getFirstPageHit() {
        return mSharedPreferences.getInt(mCtx
                .getString(R.string.info_first_page_hit), 0);
    }

    /**
     * 获取总上屏字词数
     * 
     * @return
     */
    public int getTotalHit() {
        return mSharedPreferences.getInt(mCtx
                .getString(R.string.info_total_hit), 0);
    }

    /**
     * 获取上屏频率
     * 
     * @return
     */
    public String getInputFrequency() {
        // Comma-joins the three hit counters; with 3, 5 and 20 stored the result is "3,5,20".
        return String.valueOf(getFirstWordHit()) + ','
                + String.valueOf(getFirstPageHit()) + ','
                + String.valueOf(getTotalHit());
    }

    // statistics
    public String getBlueToothCount() {
        return "0";
    }

    // statistics
    public String getSMSCount() {
        return "0";
    }

    /**
     * 分享使用情况
     */

    public String getShareInformation() {
        return getSMSCount() + ',' + getBlueToothCount();
    }

    /**
     * 获取词库更新策略 versionMode:自动更新为1，提示升级为0
     * 
     * @return
     */
    public String getUpdateFrequency(int versionMode) {
        // Only auto mode reads the stored frequency (default "0"); tip mode always reports "0".
        if (versionMode == UPDATE_MODE_AUTO) {
            return mSharedPreferences.getString(mCtx
                    .getString(R.string.pref_auto_upgrade_frequency), "0");
        }
        return "0";
    }

    /**
     * 获取上次更新情况信息
     * 
     * @return
     */
    public String getUpdateInformation() {
        // Gives "mode,frequency": auto update on with frequency "7" yields "1,7"; auto update off
        // yields "0,0".
        boolean isAutoUpdate = mSharedPreferences.getBoolean(mCtx
                .getString(R.string.pref_auto_upgrade), false);
        return isAutoUpdate ? (String.valueOf(UPDATE_MODE_AUTO) + ','
                + getUpdateFrequency(UPDATE_MODE_AUTO)) : (String
                .valueOf(UPDATE_MODE_TIP) + ',' + getUpdateFrequency(UPDATE_MODE_TIP));
    }

    public String getMenuCount() {
        return EMPTY_STRING;
    }

    public String getTipsCount() {
        return "0";
    }

    public String getFunctionInformation() {
        // Tips count (always "0") followed by the fuzzy-pinyin flag, e.g. "0,1".
        return getTipsCount() + ',' + getFuzzyCodeUseStatus();
    }

    public String getCommunicationUseStatus() {
        return EMPTY_STRING;
    }

    public String getInputmethods() {
        // Collects the display label of every installed input method and joins them with commas,
        // then drops the trailing comma.
        StringBuffer inputMethods = new StringBuffer();
        InputMethodManager imm = (InputMethodManager) mCtx
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        List<InputMethodInfo> imi = imm.getInputMethodList();
        int count = (imi == null ? 0 : imi.size());
        for (int i = 0; i < count; i++) {
            InputMethodInfo property = imi.get(i);
            inputMethods.append(property.loadLabel(mCtx.getPackageManager()));
            inputMethods.append(',');
        }
        inputMethods.deleteCharAt(inputMethods.length() - 1);
        return inputMethods.toString();
    }

    public String getSogouUseStatus() {
        final String SOGOU_USED_STATUS_YES = "1";
        // Returns "1" only when the system default input method id belongs to an input method
        // packaged in this app, and "0" otherwise.
        String defaultIMId = Settings.Secure.getString(
                mCtx.getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD);
        // Retrieve input method list
        InputMethodManager imm = (InputMethodManager) mCtx
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        List<InputMethodInfo> imi = imm.getInputMethodList();
        int count = (imi == null ? 0 : imi.size());
        for (int i = 0; i < count; i++) {
            InputMethodInfo property = imi.get(i);
            if (property.getId().equals(defaultIMId)
                    && property.getPackageName().equals(mCtx.getPackageName())) {
                return SOGOU_USED_STATUS_YES;
            }
        }
        return "0";
    }

    public String getFuzzyCodeUseStatus() {
        // Maps the all-fuzzy flag to "1" or "0", defaulting to "0" when unset.
        boolean status = mSharedPreferences.getBoolean(mCtx
                .getString(R.string.pref_all_fuzzy), false);
        return status ? "1" : "0";
    }

    public String getCurrentSkinName() {
        return "0";
    }

    /**
     * AES-encrypts to lowercase hex, then Base64-encodes that hex text. Any failure yields null.
     */
    public static String Base64Encrypt(String sSrc, String sKey) {
        String sEnc = null;
        try {
            sEnc = Base64.encode(EncryptUtil.Encrypt(sSrc, sKey).getBytes());
        } catch (Exception e) {
            sEnc = null;
        }
        return sEnc;
    }

    /**
     * Inverse of Base64Encrypt: Base64-decode to hex text, AES-decrypt, and return the plaintext
     * bytes. Decrypt failure gives null, and getBytes on that null is caught, so the result is
     * null.
     */
    public static byte[] Base64Decrypt(String sSrc, String sKey) {
        byte[] res = null;
        try {
            res = EncryptUtil.Decrypt(new String(Base64.decode(sSrc), "UTF-8"), sKey)
                    .getBytes();
        } catch (Exception e) {
            res = null;
        }
        return res;
    }

    /**
     * Decrypts a Base64Encrypt-style file in place; every exception is swallowed and the file is
     * left as it was.
     */
    public static void Base64DecryptFile(String filePath, String sKey) {
        try {
            FileInputStream fis = new FileInputStream(new File(filePath));

            // Sizes the buffer from available() and reads once, so the whole file is taken as one
            // Base64 string.
            byte shadekey[] = new byte[fis.available()];
            fis.read(shadekey, 0, shadekey.length);
            String des64 = new String(shadekey);
            byte[] buffer = Base64Decrypt(des64, sKey);
            fis.close();

            // 解密失败时保留原文件
            if (buffer != null) {
                // Reached only when decryption succeeded, so a failed decrypt never truncates the
                // file; false means overwrite rather than append.
                FileOutputStream fos = new FileOutputStream(new File(filePath), false);
                fos.write(buffer);
                fis.close();
                fos.close();
            }
        } catch (FileNotFoundException e) {
        } catch (Exception e) {
        }
    }

    /**
     * Creates the CookieSyncManager before the CookieManager is used, as the older WebView cookie
     * API requires.
     */
    public void addCookies() {
        CookieSyncManager.createInstance(mCtx);
        CookieManager cookieManager = CookieManager.getInstance();
        String link = cookieManager.getCookie(mCtx.getString(R.string.sogou_official_web));
        // Cookies are added only when the official-site URL already has a cookie; otherwise
        // nothing is written.
        if (link != null) {
            String versionName = SettingManager.getInstance(mCtx).getVersionName();
            NetWorkSettingInfoManager.getInstance(mCtx);
            String s_cookie = NetWorkSettingInfoManager.getS_COOKIE();
            // Same value is set on three URLs: platform tag, app version name and the S_COOKIE
            // value fetched just above.
            String value = "SOGOU_PLATFORM=APad&SOGOU_VERSION=" + versionName + "&SB="
                    + s_cookie;
            cookieManager.setCookie(mCtx.getString(R.string.sogou_official_web), value);
            cookieManager.setCookie(mCtx.getString(R.string.more_theme_link), value);
            cookieManager.setCookie(mCtx.getString(R.string.more_cell_link), value);
        }

    }

    /**
     * Arms a one-shot broadcast to UpgradeTip; the matching cancel first clears any earlier alarm
     * with the same intent so only one is pending.
     */
    public void invokeUpgradeTip() {

        Intent intent = new Intent(mCtx, UpgradeTip.class);
        PendingIntent sender = PendingIntent.getBroadcast(mCtx, 0,
                intent, 0);
        AlarmManager am = (AlarmManager) mCtx
                .getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
        // 半个月后提示升级
        final int HALF_MONTH = 15 * 24 * 3600 * 1000;
        // 15 * 24 * 3600 * 1000 = 1,296,000,000 ms, which still fits in an int, so the tip fires
        // fifteen days from now.
        long firstTime = System.currentTimeMillis() + HALF_MONTH;

        am.set(AlarmManager.RTC, firstTime, sender);
    }

    /**
     * Schedules a repeating hot-dictionary upgrade every timeInterval days, anchored on the last
     * recorded upgrade time.
     */
    public void autoUpgradeHotDict(int timeInterval) {
        // Must come first: the cancel clears the flag and StatisticsData state, which the next
        // line and the end of this method set again.
        cancelHotAutoUpgrade();
        setAutoHotDictUpgrade(true);

        Intent intent = new Intent(mCtx, AutoUpgradeReceiver.class);
        // Same component and request code 0 as cancelHotAutoUpgrade, so that cancel matches this
        // alarm.
        PendingIntent sender = PendingIntent
                .getBroadcast(mCtx, 0, intent, 0);

        long currentTime = System.currentTimeMillis();
        // Long literals keep the product in long range; 7 days gives 604,800,000 ms.
        long upgradeDelayTime = timeInterval * 24L * 3600L * 1000L;
        long firstTime = 0;
        long secondDelay = 10000;

        long latestDictUpgradeTime = getHotDictLatestUpgradeTime();
        // With a 7-day cycle: last upgrade 8 days ago gives now plus 10 s; 3 days ago gives last
        // plus 7 days (4 days ahead); never gives now, or now plus 7 days on first use.
        if (latestDictUpgradeTime != DEFAULT_VALUE_LONG
                && (currentTime - latestDictUpgradeTime) >= (secondDelay + upgradeDelayTime)) {
            // 距上次更新已超过更新周期，立即升级一次
            firstTime = currentTime + secondDelay;
        } else if (latestDictUpgradeTime != DEFAULT_VALUE_LONG) {
            // 未到更新周期，到期后再升级
            firstTime = latestDictUpgradeTime + upgradeDelayTime;
        } else {
            // 第一次更新
            firstTime = currentTime;
            // 首次使用时推迟一个更新周期
            if (isFirstUse())
                firstTime += upgradeDelayTime;
        }

        // RTC alarms don't wake a sleeping device; a missed trigger is delivered on the next
        // wake-up.
        AlarmManager am = (AlarmManager) mCtx
                .getSystemService(Context.ALARM_SERVICE);
        am.setRepeating(AlarmManager.RTC, firstTime, upgradeDelayTime,
                sender);

        // Mirrors the schedule into the shared statistics object so later reports show
        // auto-upgrade on and its period in days.
        UpgradeDictionary.StatisticsData.getInstance(mCtx).isAutoUpgradeDict = true;
        UpgradeDictionary.StatisticsData.getInstance(mCtx).dictUpgradeRate = timeInterval; // 升级周期
    }

    // auto sync user defined dictionarys
    public void autoSyncDict(double hourTimeInterval) {
        // Schedules a repeating user-dictionary sync every hourTimeInterval hours; any previous
        // sync alarm is cancelled first.
        cancelAutoSync();

        Intent intent = new Intent(mCtx, AutoUpgradeReceiver.class);
        // The action separates this PendingIntent from the hot-upgrade one, which uses the same
        // component and request code 0.
        intent.setAction("sogou.action.autosync");
        PendingIntent sender = PendingIntent.getBroadcast(mCtx, 0, intent, 0);
        long currentTime = System.currentTimeMillis();
        // The int part 3,600,000 is multiplied by the double then truncated, e.g. 0.5 hours gives
        // 1,800,000 ms.
        long timeInterval = (long) (1 * 3600 * 1000 * hourTimeInterval);
        long firstTime;
        long latestDictUploadTime = getUserDicLastUpload();
        // With a 2-hour cycle: last upload 3 hours ago gives now plus 10 s; 1 hour ago gives last
        // plus 2 hours; never gives now plus 10 s.
        if (latestDictUploadTime != DEFAULT_VALUE_LONG
                && (currentTime - latestDictUploadTime) >= (10000 + timeInterval)) {
            // 距上次上传已超过同步周期，立即同步一次
            firstTime = currentTime + 10 * 1000;
        } else if (latestDictUploadTime != DEFAULT_VALUE_LONG) {
            // 未到同步周期，到期后再同步
            firstTime = latestDictUploadTime + timeInterval;

        } else {
            // 第一次同步
            firstTime = currentTime + 10 * 1000;
        }
        // The trigger time is only logged, and only when DEBUG is on.
        Date dt2 = new Date(firstTime);
        LOGD("date trigger time:" + dt2);
        LOGD("firstTime:" + firstTime);
        AlarmManager am = (AlarmManager) mCtx
                .getSystemService(Context.ALARM_SERVICE);
        // The interval is recomputed the same way as timeInterval above.
        am.setRepeating(AlarmManager.RTC, firstTime, (long) (1 * 3600 * 1000
                * hourTimeInterval), sender);
    }

    /**
     * One-shot alarm hourTimeInterval hours from now, sent as a broadcast to AutoUpgradeReceiver.
     */
    public void autoUpgradeDictFirstTime(double hourTimeInterval) {
        Intent intent = new Intent(mCtx, AutoUpgradeReceiver.class);
        // Request code 1 keeps this alarm from replacing or being cancelled with the
        // request-code-0 hot-upgrade alarm.
        PendingIntent sender = PendingIntent.getBroadcast(mCtx, 1, intent, 0);
        long firstTime = System.currentTimeMillis();

        long timeInterval;
        timeInterval = (long) (1 * 3600 * 1000 * hourTimeInterval);
        firstTime += timeInterval;
        AlarmManager am = (AlarmManager) mCtx
                .getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC, firstTime, sender);
    }

    /*****************************************************************************************
     * 设置软件列表定时上传
     *****************************************************************************************/

    private void registrationSoftwareListUploadTime(int days) {
        // Called from initPreferences and resetPreferences with 30 days. Setting the same
        // PendingIntent again replaces the earlier alarm, so the first trigger moves a full period
        // forward.
        Intent intent = new Intent(mCtx, SoftwareStatistics.class);
        PendingIntent sender = PendingIntent.getBroadcast(mCtx, 0, intent, 0);
        long firstTime = System.currentTimeMillis();

        // 30 * 24L * 3600L * 1000L = 2,592,000,000 ms; the long literals keep this past the int
        // range.
        long interval = days * 24L * 3600L * 1000L;
        firstTime += interval;
        AlarmManager am = (AlarmManager) mCtx
                .getSystemService(Context.ALARM_SERVICE);
        am.setRepeating(AlarmManager.RTC, firstTime, interval, sender);

    }

    // 是否设置自动更新
    public boolean isAutoHotDictUpgrade() {
        // Defaults to true when the key is absent.
        return mSharedPreferences.getBoolean(
                mCtx.getString(R.string.pref_auto_upgrade), DEFAULT_PREF_AUTO_UPDATE);
    }

    public void setAutoHotDictUpgrade(boolean enabled) {
        mEditor.putBoolean(mCtx.getString(R.string.pref_auto_upgrade),
                enabled);
        mEditor.commit();
    }

    /**
     * Stops the hot-dictionary alarm and records auto-upgrade as off, both in StatisticsData and
     * in preferences.
     */
    public void cancelHotAutoUpgrade() {
        Intent intent = new Intent(mCtx, AutoUpgradeReceiver.class);
        // Must be built exactly as in autoUpgradeHotDict (same class, no action, request code 0)
        // for cancel to match.
        PendingIntent sender = PendingIntent
                .getBroadcast(mCtx, 0, intent, 0);

        AlarmManager am = (AlarmManager) mCtx
                .getSystemService(Context.ALARM_SERVICE);

        am.cancel(sender);

        UpgradeDictionary.StatisticsData.getInstance(mCtx).isAutoUpgradeDict = false;
        setAutoHotDictUpgrade(false);
    }

    /**
     * Stops the sync alarm armed by autoSyncDict; the action has to match for the PendingIntent to
     * be the same one.
     */
    public void cancelAutoSync() {
        Intent intent = new Intent(mCtx, AutoUpgradeReceiver.class);
        intent.setAction("sogou.action.autosync");
        PendingIntent sender = PendingIntent
                .getBroadcast(mCtx, 0, intent, 0);

        AlarmManager am = (AlarmManager) mCtx
                .getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
    }

    /**
     * 设置横屏或竖屏的键盘类型
     * 
     * @param type
     * : 键盘类型（1 手机键盘，2 全键盘，3 紧凑全键盘）
     */
    public void setKeyboardType(boolean isLandscape, int type) {
        // Only types 1, 2 and 3 map to a stored value; any other type returns without writing
        // anything.
        String string;
        switch (type) {
            case 1:
                string = mCtx.getString(R.string.val_kbd_phone);
                break;
            case 2:
                string = mCtx.getString(R.string.val_kbd_qwerty);
                break;
            case 3:
                string = mCtx.getString(R.string.val_kbd_compact_qwerty);
                break;
            default:
                return;
        }
        String key = mCtx.getString(isLandscape ? R.string.pref_keyboard_landscape
                : R.string.pref_keyboard_portrait);
        mEditor.putString(key, string);
        mEditor.commit();
    }

    /**
     * Encodes each int as one char offset from '0', so {1,0,2} is stored as "102";
     * loadPerImeStatus reverses it.
     */
    public void saveCurrentPerImeStatus(int[] portraitStatus, int[] landscapeStatus) {
        StringBuilder saved = new StringBuilder();
        saved.setLength(portraitStatus.length);
        int i = 0;
        for (i = 0; i < portraitStatus.length; i++)
            saved.setCharAt(i, (char) (portraitStatus[i] + '0'));

        mEditor.putString(mCtx
                .getString(R.string.pref_per_ime_portrait_status), saved.toString());
        // Reuses the builder: the new length drops or pads the old content before the landscape
        // values overwrite it.
        saved.setLength(landscapeStatus.length);
        for (i = 0; i < landscapeStatus.length; i++)
            saved.setCharAt(i, (char) (landscapeStatus[i] + '0'));
        mEditor.putString(mCtx
                .getString(R.string.pref_per_ime_landscape_status), saved.toString());
        mEditor.commit();
    }

    /**
     * Fills the caller's arrays in place from the stored strings. Each array must be at least as
     * long as its stored string, and entries past it are left untouched.
     */
    public void loadPerImeStatus(int[] portraitStatus, int[] landscapeStatus) {
        String portrait = mSharedPreferences.getString(mCtx
                .getString(R.string.pref_per_ime_portrait_status), null);
        if (portrait != null) {
            // Subtracting '0' reverses the save encoding: "102" gives 1, 0, 2.
            for (int i = 0; i < portrait.length(); i++)
                portraitStatus[i] = portrait.charAt(i) - '0';
        }
        String lands = mSharedPreferences.getString(mCtx
                .getString(R.string.pref_per_ime_landscape_status), null);

        if (lands != null) {
            for (int i = 0; i < lands.length(); i++)
                landscapeStatus[i] = lands.charAt(i) - '0';
        }
    }

    /**
     * Set default preferences: check whether existing preference, if not
     * then create it and assign default value
     */
    public void initPreferences() {
        /**
         * 1.键盘
         */
        String prefShowPopupPreview = mCtx.getString(R.string.pref_show_popup_preview);
        // Each default is written only when its key is missing, so values the user already chose
        // are kept.
        if (!mSharedPreferences.contains(prefShowPopupPreview)) {
            mEditor.putBoolean(prefShowPopupPreview,
                    DEFAULT_PREF_SHOW_POPUP_PREVIEW);
        }

        String prefkbdStrPerIME = mCtx.getString(R.string.pref_keyboard_mode_per_ime);
        if (!mSharedPreferences.contains(prefkbdStrPerIME)) {
            mEditor.putBoolean(prefkbdStrPerIME,
                    DEFAULT_PREF_KEYBOARD_MODE_PER_IME);
        }

        String prefKbdStrPortrait = mCtx.getString(R.string.pref_keyboard_portrait);
        if (!mSharedPreferences.contains(prefKbdStrPortrait)) {
            mEditor.putString(prefKbdStrPortrait,
                    mCtx.getString(R.string.val_kbd_qwerty));
        }

        String prefKbdStrLandscape = mCtx.getString(R.string.pref_keyboard_landscape);
        if (!mSharedPreferences.contains(prefKbdStrLandscape)) {
            mEditor.putString(prefKbdStrLandscape,
                    mCtx.getString(R.string.val_kbd_qwerty));
        }

        String prefSoundStr = mCtx.getString(R.string.pref_sound);
        if (!mSharedPreferences.contains(prefSoundStr)) {
            mEditor.putBoolean(prefSoundStr, DEFAULT_PREF_KEY_SOUND);
        }

        /**
         * 2.纠错和提示
         */
        String prefCNPredStr = mCtx.getString(R.string.pref_cn_prediction);
        if (!mSharedPreferences.contains(prefCNPredStr)) {
            mEditor.putBoolean(prefCNPredStr, DEFAULT_PREF_CN_PREDICTION);
        }

        // symbol pair used by prediction alg.
        String prefAutoSymbolPair = mCtx.getString(R.string.pref_symbol_pair);
        if (!mSharedPreferences.contains(prefAutoSymbolPair)) {
            mEditor.putBoolean(prefAutoSymbolPair, DEFAULT_PREF_AUTO_SYMBOL_PAIR);
        }

        String prefChtStr = mCtx.getString(R.string.pref_enable_cht);
        if (!mSharedPreferences.contains(prefChtStr)) {
            mEditor.putString(prefChtStr, mCtx.getString(R.string.val_chs_input));
        }

        String prefAutoSpace = mCtx.getString(R.string.pref_auto_space);
        if (!mSharedPreferences.contains(prefAutoSpace)) {
            mEditor.putBoolean(prefAutoSpace, DEFAULT_PREF_AUTO_SPACE);
        }

        /**
         * 3.网络设置
         */
        // 自动更新开关
        String prefAutoUpdate = mCtx.getString(R.string.pref_auto_upgrade);
        if (!mSharedPreferences.contains(prefAutoUpdate)) {
            mEditor.putBoolean(prefAutoUpdate, DEFAULT_PREF_AUTO_UPDATE);
        }

        // 自动更新时间
        String prefAutoUpdFreqStr = mCtx.getString(R.string.pref_auto_upgrade_frequency);
        if (!mSharedPreferences.contains(prefAutoUpdFreqStr)) {
            mEditor.putString(prefAutoUpdFreqStr,
                    mCtx.getString(R.string.val_update_frequency_7));
            // Arms the hot-dictionary alarm with the default period. Its setAutoHotDictUpgrade
            // commit also writes the defaults queued so far, before the final commit.
            autoUpgradeHotDict(Integer.parseInt(mCtx
                    .getString(R.string.val_update_frequency_7)));
        }

        // 当前皮肤
        String prefCurrentTheme = mCtx.getString(R.string.pref_theme_current_used);
        if (!mSharedPreferences.contains(prefCurrentTheme)) {
            mEditor.putString(prefCurrentTheme, EMPTY_STRING);
        }

        // Re-armed on every call, whether or not any default was missing.
        registrationSoftwareListUploadTime(30);
        // 手势
        String prefGestureEnabled = mCtx.getString(R.string.pref_gesture_enabled);
        String prefGestureColor = mCtx.getString(R.string.pref_gesture_color);
        String prefGestureStrokeWidth = mCtx.getString(R.string.pref_gesture_stroke_width);
        String prefGestureReleaseTime = mCtx
                .getString(R.string.pref_gesture_release_time);
        if (!mSharedPreferences.contains(prefGestureEnabled))
            mEditor.putBoolean(prefGestureEnabled,
                    DEFAULT_PREF_GESTURE_ENABLED);
        if (!mSharedPreferences.contains(prefGestureColor))
            mEditor.putString(prefGestureColor,
                    DEFAULT_PREF_GESTURE_COLOR);
        if (!mSharedPreferences.contains(prefGestureStrokeWidth))
            mEditor.putString(prefGestureStrokeWidth,
                    DEFAULT_PREF_GESTURE_WIDTH);
        if (!mSharedPreferences.contains(prefGestureReleaseTime))
            mEditor.putLong(prefGestureReleaseTime,
                    DEFAULT_PREF_GESTURE_RELEASE_TIME);

        // 键盘尺寸设置
        if (!mSharedPreferences.contains(mCtx.getString(R.string.pref_kbd_setting_change))) {

            // The size keys are written together, and only while the change marker is absent; the
            // marker is then stored so later calls skip this block.
            mEditor.putInt(mCtx.getString(R.string.pref_keyboard_height),
                    DEFAULT_PREF_KBD_HEIGHT);
            mEditor.putInt(mCtx.getString(R.string.pref_text_size),
                    DEFAULT_PREF_TEXT_SIZE);
            mEditor.putInt(mCtx.getString(R.string.pref_popup_gap),
                    DEFAULT_PREF_POPUP_GAP);
            mEditor.putBoolean(mCtx.getString(R.string.pref_kbd_setting_change), false);
        }

        // Commit added contents.
        mEditor.commit();
    }

    public void backupPreferences() {
    }

    public void resetPreferences() {
        /**
         * 1.键盘
         */
        String prefShowPopupPreview = mCtx.getString(R.string.pref_show_popup_preview);
        // Opposite of initPreferences: only keys that already exist are overwritten, and absent
        // keys stay absent.
        if (mSharedPreferences.contains(prefShowPopupPreview)) {
            mEditor.putBoolean(prefShowPopupPreview,
                    DEFAULT_PREF_SHOW_POPUP_PREVIEW);
        }

        String prefkbdStrPerIME = mCtx.getString(R.string.pref_keyboard_mode_per_ime);
        if (mSharedPreferences.contains(prefkbdStrPerIME)) {
            mEditor.putBoolean(prefkbdStrPerIME,
                    DEFAULT_PREF_KEYBOARD_MODE_PER_IME);
        }

        String prefKbdStrPortrait = mCtx.getString(R.string.pref_keyboard_portrait);
        if (mSharedPreferences.contains(prefKbdStrPortrait)) {
            mEditor.putString(prefKbdStrPortrait,
                    mCtx.getString(R.string.val_kbd_qwerty));
        }

        String prefKbdStrLandscape = mCtx.getString(R.string.pref_keyboard_landscape);
        if (mSharedPreferences.contains(prefKbdStrLandscape)) {
            mEditor.putString(prefKbdStrLandscape,
                    mCtx.getString(R.string.val_kbd_qwerty));
        }

        String prefSoundStr = mCtx.getString(R.string.pref_sound);
        if (mSharedPreferences.contains(prefSoundStr)) {
            mEditor.putBoolean(prefSoundStr, DEFAULT_PREF_KEY_SOUND);
        }

        /**
         * 2.纠错和提示
         */
        String prefCNPredStr = mCtx.getString(R.string.pref_cn_prediction);
        if (mSharedPreferences.contains(prefCNPredStr)) {
            mEditor.putBoolean(prefCNPredStr, DEFAULT_PREF_CN_PREDICTION);
        }

        // symbol pair used by prediction alg.
        String prefAutoSymbolPair = mCtx.getString(R.string.pref_symbol_pair);
        if (mSharedPreferences.contains(prefAutoSymbolPair)) {
            mEditor.putBoolean(prefAutoSymbolPair, DEFAULT_PREF_AUTO_SYMBOL_PAIR);
        }

        String prefChtStr = mCtx.getString(R.string.pref_enable_cht);
        if (mSharedPreferences.contains(prefChtStr)) {
            mEditor.putString(prefChtStr, mCtx.getString(R.string.val_chs_input));
        }

        String prefAutoSpace = mCtx.getString(R.string.pref_auto_space);
        if (mSharedPreferences.contains(prefAutoSpace)) {
            mEditor.putBoolean(prefAutoSpace, DEFAULT_PREF_AUTO_SPACE);
        }

        /**
         * 3.网络设置
         */
        // 自动更新开关
        String prefAutoUpdate = mCtx.getString(R.string.pref_auto_upgrade);
        if (mSharedPreferences.contains(prefAutoUpdate)) {
            mEditor.putBoolean(prefAutoUpdate, DEFAULT_PREF_AUTO_UPDATE);
        }

        // 自动更新时间
        String prefAutoUpdFreqStr = mCtx.getString(R.string.pref_auto_upgrade_frequency);
        if (mSharedPreferences.contains(prefAutoUpdFreqStr)) {
            mEditor.putString(prefAutoUpdFreqStr,
                    mCtx.getString(R.string.val_update_frequency_7));
            // Re-arms the hot-dictionary alarm with the default period. Like in initPreferences,
            // its commit writes the resets queued so far.
            autoUpgradeHotDict(Integer.parseInt(mCtx
                    .getString(R.string.val_update_frequency_7)));
        }

        // 当前皮肤
        String prefCurrentTheme = mCtx.getString(R.string.pref_theme_current_used);
        if (mSharedPreferences.contains(prefCurrentTheme)) {
            mEditor.putString(prefCurrentTheme, EMPTY_STRING);
        }

        registrationSoftwareListUploadTime(30);
        // 手势
        String prefGestureEnabled = mCtx.getString(R.string.pref_gesture_enabled);
        String prefGestureColor = mCtx.getString(R.string.pref_gesture_color);
        String prefGestureStrokeWidth = mCtx.getString(R.string.pref_gesture_stroke_width);
        String prefGestureReleaseTime = mCtx
                .getString(R.string.pref_gesture_release_time);
        if (mSharedPreferences.contains(prefGestureEnabled))
            mEditor.putBoolean(prefGestureEnabled,
                    DEFAULT_PREF_GESTURE_ENABLED);
        if (mSharedPreferences.contains(prefGestureColor))
            mEditor.putString(prefGestureColor,
                    DEFAULT_PREF_GESTURE_COLOR);
        if (mSharedPreferences.contains(prefGestureStrokeWidth))
            mEditor.putString(prefGestureStrokeWidth,
                    DEFAULT_PREF_GESTURE_WIDTH);
        if (mSharedPreferences.contains(prefGestureReleaseTime))
            mEditor.putLong(prefGestureReleaseTime,
                    DEFAULT_PREF_GESTURE_RELEASE_TIME);

        // 键盘尺寸设置
        if (mSharedPreferences.contains(mCtx.getString(R.string.pref_kbd_setting_change))) {

            // The size keys are reset only when the change marker exists, and the marker is set
            // back to false.
            mEditor.putInt(mCtx.getString(R.string.pref_keyboard_height),
                    DEFAULT_PREF_KBD_HEIGHT);
            mEditor.putInt(mCtx.getString(R.string.pref_text_size),
                    DEFAULT_PREF_TEXT_SIZE);
            mEditor.putInt(mCtx.getString(R.string.pref_popup_gap),
                    DEFAULT_PREF_POPUP_GAP);
            mEditor.putBoolean(mCtx.getString(R.string.pref_kbd_setting_change), false);
        }

        // Commit added contents.
        mEditor.commit();
    }

    /**
     * Copies the "gestures" asset into the app files directory once; an existing file is never
     * replaced.
     */
    public void initGestures() {
        try {
            String rootDir = mCtx.getFilesDir().getAbsolutePath() + File.separator;
            File file = new File(rootDir + "gestures");
            if (!file.exists()) {
                ZipUtil.outputFile(mCtx.getAssets().open("gestures"), rootDir,
                        "gestures");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Extracts keymap.zip into the files directory only when the keymap directory is missing, then
     * makes sure the SD keymap directory exists.
     */
    public void initKeyMap() {
        try {
            Environment.initInstance(mCtx);
            String rootDir = Environment.KEYMAP_FILE_PATH;
            File keymapDir = new File(rootDir);
            if (!keymapDir.exists()) {
                ZipUtil.UnZipFile(mCtx.getAssets().open("keymap.zip"),
                        Environment.FILES_DIR + File.separator);
            }
            File keyMapSdDir = new File(Environment.KEYMAP_FILE_PATH_SD);
            if (!keyMapSdDir.exists()) {
                keyMapSdDir.mkdirs();
            }
            // Runs only when no IOException came earlier, so the version code is recorded only
            // after a keymap setup that did not fail.
            setVersionCode();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans path for .ini keymap files and adds their names and paths to the given lists. path
     * must end with a separator, because file paths are built by plain concatenation.
     */
    public void loadKeyMapFiles(final List<String> infos, final List<String> paths,
            final List<String> matchPaths, final String path) {
        File dir = new File(path);
        if (dir.isDirectory()) {
            final String undefined = mCtx
                    .getString(R.string.title_undefined_hkb_info_name);
            // list() is used only for the filter's side effects. The filter always returns false,
            // so the returned array is empty and ignored.
            dir.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    if (filename.endsWith(".ini")) {
                        // A name missing from the Info section is recorded as the localized
                        // "undefined" title.
                        String filepath = path + filename;
                        INIFile ini = new INIFile(filepath);
                        String info = ThemeUtils.getText(ini, "Info", "NAME", undefined);
                        // Files whose NAME equals the device model, ignoring case, are candidates
                        // for automatic selection; matchPaths must not be null.
                        if (Build.MODEL.equalsIgnoreCase(info)) {
                            matchPaths.add(filepath);
                        }
                        if (infos != null)
                            infos.add(info);
                        if (paths != null)
                            paths.add(filepath);
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Resolves the keymap path without collecting display lists; only the model-match list is
     * needed.
     */
    public String loadKeyMapSettings() {
        List<String> matchPaths = new ArrayList<String>();
        return loadKeyMapSettings(null, null, matchPaths);
    }

    public String loadKeyMapSettings(final List<String> infos, final List<String> paths,
            final List<String> matchPaths) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mCtx);
        final String prefKeyMapFile = mCtx.getString(R.string.pref_keymap_file);

        // get .ini files under keymap directory
        loadKeyMapFiles(infos, paths, matchPaths, Environment.KEYMAP_FILE_PATH_SD);
        // The SD directory is scanned first, so an SD keymap matching the model comes before a
        // built-in one in matchPaths.
        loadKeyMapFiles(infos, paths, matchPaths, Environment.KEYMAP_FILE_PATH);
        // The default entry comes last, and its empty path stands for "no keymap file".
        if (infos != null)
            infos.add(mCtx.getString(R.string.title_default_hkb_info_name));
        if (paths != null)
            paths.add("");

        String value;
        // Once the key exists its value is kept; model matching happens only on the first call.
        if (sp.contains(prefKeyMapFile)) {
            value = sp.getString(prefKeyMapFile, "");
        } else {
            // Picks the first model match (SD first) or "" when none matched, and saves it so
            // later calls return the same choice.
            value = matchPaths.size() == 0 ? "" : matchPaths.get(0);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(prefKeyMapFile, value);
            editor.commit();
        }
        return value;

    }

    /**
     * Builds a new dialog for the given context each call, with the app logo as its icon.
     */
    public AlertDialog getAlertDialog(Context context) {
        // Create Dialog
        return new AlertDialog.Builder(context)
                .setIcon(R.drawable.logo).create();
    }

    public AlertProgressDialog getAlertProgressDialog(Context context) {
        // alertProgressDialog
        AlertProgressDialog alertProgressDialog = new AlertProgressDialog(context);
        alertProgressDialog.setIcon(R.drawable.logo);
        return alertProgressDialog;
    }

    /**
     * A new dialog each call. The system-alert window type lets it show from a service without an
     * Activity; showing such a window needs the matching system permission.
     */
    public AlertDialog getPublicAlertDialog() {
        // Create Dialog
        AlertDialog alertDialog = new AlertDialog.Builder(mCtx)
                .setIcon(R.drawable.logo).create();
        // show the dialog as a system alert window, so it can be shown
        // without an activity
        alertDialog.getWindow().getAttributes().type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        // FLAG_ALT_FOCUSABLE_IM keeps the dialog from taking input-method focus.
        alertDialog.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        return alertDialog;
    }

    /**
     * Unlike getPublicAlertDialog, this one is cached, so every caller gets the same instance and
     * its current state.
     */
    public AlertProgressDialog getPublicAlertProgressDialog() {
        if (mPublicAlertProgressDialog == null) {
            mPublicAlertProgressDialog = new AlertProgressDialog(mCtx);
            mPublicAlertProgressDialog.setIcon(R.drawable.logo);
            // show the dialog as a system alert window, so it can be shown
            // without an activity
            mPublicAlertProgressDialog.getWindow().getAttributes().type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            mPublicAlertProgressDialog.getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
        return mPublicAlertProgressDialog;
    }

    /**
     * DEBUG is a compile-time false, so these messages are never written.
     */
    private static void LOGD(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }

    }

    /**
     * Static helpers for MD5 hex, Deflate compression, Base64 text, and AES/ECB/PKCS5 encryption
     * to and from hex.
     */
    public static class EncryptUtil {
        public static final String CHARSET = "UTF-8";

        /**
         * Returns the 32-character lowercase hex MD5 of data, or null if the digest can't be
         * created.
         */
        public static String getMD5Data(byte[] data) {
            String ret = null;
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(data);
                ret = byte2hex(md.digest()).toLowerCase();
            } catch (Exception e) {
                LOGD(e.getMessage());
            }
            return ret;
        }

        public static byte[] zip(byte[] src) {
            return compress(src);
        }

        /**
         * Deflates data in one pass with default settings; any exception makes it return the input
         * unchanged.
         */
        public static byte[] compress(byte[] data) {
            // Start from the input so that the error path can return the original bytes.
            byte[] output = data;
            Deflater compresser = new Deflater();
            compresser.reset();
            compresser.setInput(data);
            // finish() marks the input complete, so the loop below ends once the whole stream is
            // out.
            compresser.finish();
            ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);
            try {
                byte[] buf = new byte[1024];
                // Drains up to 1024 bytes per call until the Deflater reports finished.
                while (!compresser.finished()) {
                    int i = compresser.deflate(buf);
                    bos.write(buf, 0, i);
                }
                output = bos.toByteArray();
            } catch (Exception e) {
                output = data;
                e.printStackTrace();
            } finally {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Frees the Deflater's native memory; it is not used again.
            compresser.end();
            return output;
        }

        public static String base64Encode(byte[] data) {
            return new String(Base64.encode(data));
        }

        /**
         * Encrypts raw bytes and returns the ciphertext bytes. The key's UTF-8 bytes must be 16,
         * 24 or 32 long or init throws.
         */
        public static byte[] Encrypt2Bytes(byte[] sSrc, String sKey) throws Exception {
            byte[] raw = sKey.getBytes(CHARSET);
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");// "算法/模式/补码方式"
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            byte[] encrypted = cipher.doFinal(sSrc);
            return encrypted;
        }

        /**
         * Plaintext bytes use the platform default charset. PKCS5 pads to the next 16-byte block,
         * so a 16-byte input gives 32 ciphertext bytes and 64 hex characters.
         */
        public static String Encrypt(String sSrc, String sKey) throws Exception {
            byte[] raw = sKey.getBytes(CHARSET);
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");// "算法/模式/补码方式"
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            byte[] encrypted = cipher.doFinal(sSrc.getBytes());
            // byte2hex yields uppercase, and lowercasing here gives the form stored in
            // preferences; hex2byte reads either case.
            return byte2hex(encrypted).toLowerCase();
        }

        /**
         * Despite the throws clause, every failure (bad key, odd or non-hex input, bad padding) is
         * caught and turned into null.
         */
        public static String Decrypt(String sSrc, String sKey) throws Exception {
            String res = null;
            try {
                byte[] raw = sKey.getBytes(CHARSET);
                SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, skeySpec);
                // Hex text is turned back into bytes: "0aff" gives 0x0A and 0xFF.
                byte[] encrypted1 = hex2byte(sSrc.getBytes());
                byte[] original = cipher.doFinal(encrypted1);
                String originalString = new String(original);
                // Decodes the bytes with the default charset, then re-encodes and decodes them as
                // UTF-8; the two give the same text when the default charset is UTF-8.
                res = new String(originalString.getBytes(), CHARSET);
            } catch (Exception e) {
                res = null;
            }
            return res;
        }

        /**
         * Same as the String overload, but takes hex digits as bytes and builds the key from its
         * GBK bytes; an ASCII key gives the same bytes in GBK and UTF-8.
         */
        public static String Decrypt(byte[] sSrc, String sKey) throws Exception {
            String res = null;
            try {
                byte[] raw = sKey.getBytes("GBK");
                SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, skeySpec);
                byte[] encrypted1 = hex2byte(sSrc);
                byte[] original = cipher.doFinal(encrypted1);
                String originalString = new String(original);
                res = new String(originalString.getBytes(), CHARSET);
            } catch (Exception e) {
                res = null;
            }
            return res;
        }

        /**
         * Two hex digits per byte, left-padded with 0: bytes 0x0A and 0xFF give "0AFF".
         */
        private static String byte2hex(byte[] b) {
            String hs = "";
            String stmp;
            for (int n = 0; n < b.length; n++) {
                // Masking with 0xFF treats the byte as unsigned, so -1 prints as "ff" instead of
                // "ffffffff".
                stmp = (Integer.toHexString(b[n] & 0xFF));
                if (stmp.length() == 1)
                    hs = hs + "0" + stmp;
                else
                    hs = hs + stmp;
            }
            return hs.toUpperCase();
        }

        /**
         * Needs an even number of hex characters, or it throws IllegalArgumentException; an empty
         * input gives an empty array.
         */
        private static byte[] hex2byte(byte[] b) {
            if ((b.length % 2) != 0)
                throw new IllegalArgumentException("length is not even");
            byte[] b2 = new byte[b.length / 2];
            for (int n = 0; n < b.length; n += 2) {
                String item = new String(b, n, 2);
                // Parses each digit pair as an int from 0 to 255, and the byte cast maps values
                // above 127 to negatives, e.g. "ff" to -1.
                b2[n / 2] = (byte) Integer.parseInt(item, 16);
            }
            return b2;
        }
    }

    // the network settings under the name the settings code uses
    public static class NetWorkSettingInfoManager extends
            com.sohu.inputmethod.internet.NetWorkSettingInfoManager {
    }
}
