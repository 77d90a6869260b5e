/*
 * Drives a registration on its own thread and reports onStart and onFinish to an optional
 * listener. The request body is mUploadData, which receives the encrypted credentials as keys u
 * and p when the settings manager calls onFinishUserInfo. The resulting codes and the error getter
 * depend on the reply the shared InternetConnection parsed last.
 */
package com.sohu.inputmethod.settings.internet;

import android.content.Context;
import android.util.Log;

import com.sohu.inputmethod.settings.SettingManager;
import com.sohu.inputmethod.sogoupad.Environment;

import java.util.HashMap;
import java.util.Map;

/**
 * Background registration that runs the same update check before sending credentials.
 */
public class RegisterController extends Thread implements SettingManager.NetWorkSettingInfoManager.UserInfo {
    public RegisterController(String username, String password, String phone, Context context) {
        mUsername = username;
        mPassword = password;
        mPhone = phone;
        mUploadData.clear();
        // Registers this object so the settings manager can read the plain credentials and hand
        // back encrypted ones.
        SettingManager.NetWorkSettingInfoManager.getInstance(context).setUserInfoInterface(this);
        mIC = new InternetConnection(context, Environment.MESSAGE_FILE_PATH);
    }
    
    public void setOnRegisterListener(onRegisterListener listener) {
        mListener = listener;
    }
    
    public void run() {
        if (mListener != null) {
            mListener.onStart();
        }
        int result = registerProcess();
        
        if (mListener != null) {
            mListener.onFinish(result);
        }
    }
    
    /**
     * A blocked update check passes its code through unchanged. A 200 becomes REGISTER_FAIL when
     * the reply has an error key and REGISTER_SUCCESS otherwise. A cancel stays a cancel, and
     * every other status becomes INTERNET_CONNECTION_FAIL.
     */
    private int registerProcess() {
        int result = 0;
        result = SoftwareUpdateController.checkSoftwareUpdate(mIC);
        if (result == InternetConnection.NO_NEED_TO_UPGRADE_SOFTWARE) {
            result = mIC.register(mUploadData);
            LOGD("register code:" + result);
            LOGD("username:" + mUsername);
            if (result == 200) {
                HashMap<String, String> messages = mIC.getMessages();
                if (messages != null && messages.containsKey("error")) {
                    result = InternetConnection.REGISTER_FAIL;
                } else {
                    result = InternetConnection.REGISTER_SUCCESS;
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
     * Only lowers the connection flag, so a request already sent still runs to its reply and then
     * reports a cancel.
     */
    public void cancel() {
        mIC.disConnect();
    }
    
    public String getErrorMessage() {
        HashMap<String, String> messages = mIC.getMessages();
        if (messages != null && messages.containsKey("error")) {
            return messages.get("error");
        }
        return null;
    }
    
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
    
    Map<String, String> mUploadData = new HashMap<String, String>();
    private onRegisterListener mListener;
    private static String TAG = "RegisterController";
    private static boolean DEBUG = false;
    
    private String mUsername;
    private String mPassword;
    private String mPhone;
    private String mUsernameEncrypted;
    private String mPasswordEncrypted;
    
    private InternetConnection mIC;
    
    public interface onRegisterListener {
        void onStart();
        void onFinish(int result);
    }

}
