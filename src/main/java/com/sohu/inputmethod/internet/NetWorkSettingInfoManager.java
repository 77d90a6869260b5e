/*
 * Holds for the whole process what every request sends besides its body: the address for each
 * request type, a header set rebuilt on each call and the socket timeouts. The controller about to
 * run registers itself as the UserInfo and DictInfo source, and getHeaders reads those at that
 * moment, so the slots must be set again before each request. The cookie header value is derived
 * once, when the first getInstance builds the instance.
 */
package com.sohu.inputmethod.internet;

import android.content.Context;
import android.preference.PreferenceManager;

import com.sohu.inputmethod.settings.SettingManager;
import com.sohu.inputmethod.sogoupad.R;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpMessage;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Server addresses, request headers and the user and dictionary details of the request being made.
 * SettingManager.NetWorkSettingInfoManager is an empty subclass, so its getInstance gives this one.
 */
public class NetWorkSettingInfoManager {
    /**
     * Milliseconds, used as connect and read timeout both here and in HttpClients.
     */
    public static final int TIMEOUT = 30000;

    // by request type: 0 register, 1 login, 2 feedback, 3 words, 4 software update,
    // 5 user dictionary, 6 PC merge, 7 statistics
    private static final String[] PATHS = {
            "register", "login", "feedback", "words", "update", "dict", "merge", "stats"
    };

    private static NetWorkSettingInfoManager gInstance;

    /**
     * Static but written only while the first instance is built, so getS_COOKIE returns null
     * before any getInstance call.
     */
    private static String sCookie;

    private Context mCtx;

    private UserInfo mUserInfo;

    private DictInfo mDictInfo;

    public static synchronized NetWorkSettingInfoManager getInstance(Context context) {
        if (gInstance == null) {
            gInstance = new NetWorkSettingInfoManager();
            // The application context is kept, so the process-long instance holds no activity.
            gInstance.mCtx = context.getApplicationContext();
            SettingManager sm = SettingManager.getInstance(gInstance.mCtx);
            // MD5 of product ID, channel and version code joined by commas, so the value changes
            // only when one of these changes.
            sCookie = SettingManager.EncryptUtil.getMD5Data((sm.getProductID() + ','
                    + sm.getChannel() + ',' + sm.getVersionCode()).getBytes());
        }
        return gInstance;
    }

    public static String getS_COOKIE() {
        return sCookie;
    }

    /**
     * The server's base address is the pref_base_url setting, or the sogou_base_url resource.
     */
    public String getURL(int type) {
        // The setting is read on every call, so a changed address applies from the next request
        // on.
        String base = PreferenceManager.getDefaultSharedPreferences(mCtx).getString(
                mCtx.getString(R.string.pref_base_url), mCtx.getString(R.string.sogou_base_url));
        // For example getURL(5) gives the base followed by "dict"; a type outside 0 to 7 throws
        // ArrayIndexOutOfBoundsException.
        return base + PATHS[type];
    }

    public void setUserInfoInterface(UserInfo userInfo) {
        mUserInfo = userInfo;
    }

    public void setDictInfoInterface(DictInfo dictInfo) {
        mDictInfo = dictInfo;
    }

    /**
     * Headers of the next request. Hands the user's credentials to the UserInfo first, so that
     * it can put them into its form fields.
     */
    public Map<String, String> getHeaders() {
        SettingManager sm = SettingManager.getInstance(mCtx);
        // LinkedHashMap keeps insertion order, so the headers go out in the order put here.
        Map<String, String> h = new LinkedHashMap<String, String>();
        h.put("version", sm.getVersionCode());
        h.put("platform", sm.getPlatformName());
        h.put("product", sm.getProductID());
        h.put("channel", sm.getChannel());
        h.put("protocol", sm.getNetworkProtocolVersion());
        h.put("cookie-sb", sCookie);
        UserInfo u = mUserInfo;
        // A source without a username adds no credentials, and onFinishUserInfo runs once for each
        // getHeaders call, that is, each time a request is opened.
        if (u != null && u.getUsername() != null) {
            u.onFinishUserInfo(u.getUsername(), u.getPassword());
            h.put("user", u.getUsername());
            h.put("password", u.getPassword());
        }
        DictInfo d = mDictInfo;
        if (d != null) {
            h.put("dictname", d.getDictName());
            h.put("dictsize", d.getDictSize());
            h.put("dicttotal", d.getDictTotalSize());
            h.put("dictoffset", d.getDictStartOffset());
            h.put("dictmax", d.getDictMaxSize());
            h.put("preupdate", d.getPreUpdateTime());
        }
        // Removing through the values view deletes whole entries, so a null value, such as a
        // password a UserInfo returned as null, sends no header of that name at all.
        h.values().removeAll(Collections.singleton(null));
        return h;
    }

    public HttpParams getParams() {
        HttpParams params = new BasicHttpParams();
        // Connect and read both time out after 30 seconds.
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, TIMEOUT);
        return params;
    }

    public void setHeader(HttpMessage request) {
        for (Map.Entry<String, String> e : getHeaders().entrySet()) {
            // setHeader replaces a header of the same name that the request already has.
            request.setHeader(e.getKey(), e.getValue());
        }
    }

    public interface UserInfo {
        String getUsername();

        String getPassword();

        void onFinishUserInfo(String username, String password);
    }

    public interface DictInfo {
        String getDictName();

        String getDictSize();

        String getDictTotalSize();

        String getDictStartOffset();

        String getDictMaxSize();

        String getPreUpdateTime();
    }

    public interface BodyData {
        String onGetBodyData();

        void onFinishBodyData(String data);
    }
}
