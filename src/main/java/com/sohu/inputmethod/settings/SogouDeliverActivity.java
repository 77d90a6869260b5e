/*
 * Receives a view intent for a file and forwards it by file extension: paths ending in .sga go to
 * ThemeListManager and paths ending in .scel go to CellDictManagerList, each with the original
 * URI. It always finishes itself at the end of onCreate, so it shows no screen of its own.
 */
package com.sohu.inputmethod.settings;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

public class SogouDeliverActivity extends Activity {
    private static final String TAG = "SogouDeliverActivity";
    private static final boolean DEBUG = false;
    private static final String PACKAGE_NAME = "com.sohu.inputmethod.settings";
    private static final String SGA_INSTALL_CLASS =
            "com.sohu.inputmethod.settings.ThemeListManager";
    private static final String SCEL_INSTALL_CLASS =
            "com.sohu.inputmethod.settings.CellDictManagerList";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 获取intent,同时取出其中的数据，分别处理
        Intent intent = getIntent();
        Uri uri = intent.getData();
        String localFileName = "";
        // Only file and content URIs yield a path; a null, empty or other-scheme URI leaves the
        // name empty, so no extension matches and the activity just finishes.
        if (uri != null && uri.toString().length() > 0) {
            String scheme = uri.getScheme();
            if ("file".equals(scheme)) {
                localFileName = uri.getPath();
            } else {
                if ("content".equals(scheme)) {
                    localFileName = uri.getPath();
                }
            }
        }
        LOGD(" ********* the file name = " + localFileName + " **********");
        Intent next = new Intent();
        // 处理.sga文件执行安装：
        if (localFileName.endsWith(".sga")) {
            LOGD("+++++++++ deliver to start sga activity ++++++++++++");
            next.setAction(Intent.ACTION_VIEW);
            // setClassName with this activity as the context targets a class inside this app's own
            // package.
            next.setClassName(this, SGA_INSTALL_CLASS);
            next.setDataAndType(uri, "");
            startActivity(next);

            // 处理.scel文件执行安装：
        } else if (localFileName.endsWith(".scel")) {
            LOGD("+++++++++ deliver to start scel activity ++++++++++++");
            next.setAction(Intent.ACTION_VIEW);
            next.setClassName(this, SCEL_INSTALL_CLASS);
            next.setDataAndType(uri, "");
            startActivity(next);

        }
        // Called on every path, including when no extension matched.
        finish();
    }

    private static void LOGD(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }

}
