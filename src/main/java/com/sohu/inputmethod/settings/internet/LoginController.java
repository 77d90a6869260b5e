/*
 * Runs on its own thread: an update check first, then, only if no upgrade is needed, a login post
 * whose reply is mapped to a result code for the listener. The encrypted credentials enter
 * mUploadData as keys u and p only through onFinishUserInfo, the UserInfo callback this object
 * registers with the settings manager. The message getters read whatever reply the shared
 * InternetConnection parsed last.
 */
package com.sohu.inputmethod.settings.internet;

import android.content.Context;
import android.util.Log;

import com.sohu.inputmethod.settings.SettingManager;
import com.sohu.inputmethod.sogoupad.Environment;

import java.util.HashMap;
import java.util.Map;

public class LoginController extends Thread implements SettingManager.NetWorkSettingInfoManager.UserInfo {
    public LoginController(String username, String password, Context context) {
        mCtx = context;
        mUsername = username;
        mPassword = password;
        mUploadData.clear();
        // Registering makes this object the source of username and password for the settings
        // manager's UserInfo callbacks.
        SettingManager.NetWorkSettingInfoManager.getInstance(context).setUserInfoInterface(this);
        mIC = new InternetConnection(mCtx, Environment.MESSAGE_FILE_PATH);
    }
    
    public void setOnLoginListener(OnLoginListener listener) {
        mListener = listener;
    }
    
    /**
     * Both listener callbacks run on this thread, not on the thread that started it.
     */
    public void run() {
        if (mListener != null) {
            mListener.onStart();
        }
        
        int result = loginProcess();
        
        if (mListener != null) {
            mListener.onFinish(result);
        }
    }
    
    /**
     * Any update check result other than NO_NEED_TO_UPGRADE_SOFTWARE, such as
     * NEED_UPGRADE_SOFTWARE, is returned unchanged and login is never tried. A 200 with an error
     * key gives LOGIN_FAIL. A 200 without one saves the SIM info and gives LOGIN_SUCCESS. A cancel
     * stays a cancel, and any other status becomes INTERNET_CONNECTION_FAIL.
     */
    private int loginProcess() {
        int result = 0;
        result = SoftwareUpdateController.checkSoftwareUpdate(mIC);
        if (result == InternetConnection.NO_NEED_TO_UPGRADE_SOFTWARE) {
            result = mIC.login(mUploadData);
            LOGD("username:" + mUsername);
            if (result == 200) {
                HashMap<String, String> messages = mIC.getMessages();
                if (messages != null && messages.containsKey("error")) {
                    result = InternetConnection.LOGIN_FAIL;
                } else {
                    if(messages != null && messages.get("backuptime") != null
                            && !messages.get("backuptime").equals("")){
                        LOGD("The lastest backup time = " + messages.get("backuptime"));
                        // Long.valueOf throws NumberFormatException on a non-numeric backuptime.
                        // That leaves run before onFinish is called.
                        SettingManager.getInstance(mCtx).setUserDicLastUpload(Long.valueOf(messages.get("backuptime")));
                    } else {
                        // A null map returns LOGIN_FAIL before the SIM info is saved.
                        if(messages == null)
                            return InternetConnection.LOGIN_FAIL;
                    }
                    
                    LOGD("message key tag = " + messages.keySet());
                    SettingManager.getInstance(mCtx).saveNewSimCardInfo();
                    result = InternetConnection.LOGIN_SUCCESS;
                }
            } else if (result == InternetConnection.INTERNET_CONNECTION_CANCELED) {
                result = InternetConnection.INTERNET_CONNECTION_CANCELED;
            } else {
                result = InternetConnection.INTERNET_CONNECTION_FAIL;
            }
        }
        return result;
    }
    
    /**
     * If the update check stopped the login, these getters read the update check's reply instead.
     */
    public String getErrorMessage() {
        HashMap<String, String> messages = mIC.getMessages();
        if (messages != null && messages.containsKey("error")) {
            return messages.get("error");
        }
        return null;
    }
    
    public String getContent() {
        HashMap<String, String> messages = mIC.getMessages();
        if (messages != null && messages.containsKey("content")) {
            return messages.get("content");
        }
        return null;
    }
    
    public String getDownloadURL(){
        HashMap<String, String> messages = mIC.getMessages();
        if (messages != null && messages.containsKey("keyurl")) {
            return messages.get("keyurl");
        }
        return null;
    }
    
    /**
     * Makes an in-flight request report INTERNET_CONNECTION_CANCELED.
     */
    public void disConnect() {
        mIC.disConnect();
    }
    
    /**
     * Stays true after a failed request, since only a successful parse or disConnect lowers the
     * flag.
     */
    public boolean getConnected() {
        return mIC.getConnectFlag();
    }

    @Override
    public String getUsername() {
        return mUsername;
    }

    @Override
    public String getPassword() {
        return mPassword;
    }

    @Override
    public void onFinishUserInfo(String usernameEncrypted, String passwordEncrypted) {
        mUsernameEncrypted = usernameEncrypted;
        mPasswordEncrypted = passwordEncrypted;
        mUploadData.put("u", mUsernameEncrypted);
        mUploadData.put("p", mPasswordEncrypted);
    }
    
    private void LOGD(String string) {
        if (DEBUG) {
            Log.d(TAG, string);
        }
    }
    
    // For login parameters
    Map<String, String> mUploadData = new HashMap<String, String>();
    
    // For listener logic
    private OnLoginListener mListener;
    
    // For log file
    private String TAG = "LoginController";
    private boolean DEBUG = false;
    
    private Context mCtx;
    private String mUsername;
    private String mPassword;
    private String mUsernameEncrypted;
    private String mPasswordEncrypted;
    
    private InternetConnection mIC;
    
    public interface OnLoginListener {
        void onStart();
        void onFinish(int result);
    }

}
