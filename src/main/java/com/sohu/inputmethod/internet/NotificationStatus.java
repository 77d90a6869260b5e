/*
 * Posts and clears status-bar notices for dictionary updates, dictionary changes, new software and
 * install messages, all under one notification id, so each new notice replaces whatever was
 * showing. Every notice opens a broadcast to the same receiver class, and only the intent action
 * tells the receiver which notice was tapped. A static flag records whether that id is currently
 * posted: every update method sets it and clearNotify resets it.
 */
package com.sohu.inputmethod.internet;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sohu.inputmethod.sogoupad.R;

public class NotificationStatus {

    private static final boolean DEBUG = false;
    private static final String TAG = "Notification";

    /**
     * Id shared by every notice this class posts, so posting any of them replaces the previous one
     * rather than stacking.
     */
    private static final int NOTIFY_DICT_ID = 1;
    private static final int NOTIFY_LARGE_FILE_ID = 2;
    
    /**
     * True after any update method posts a notice, false after clearNotify; it is not reset if the
     * user dismisses the notice some other way.
     */
    public static boolean mNotify_dict_id_show = false;


    /**
     * Cancels the shared id, which removes whichever of the notices is showing, since they all use
     * it.
     */
    public static void clearNotify(Context c) {
        NotificationManager nm = (NotificationManager)
                c.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(NOTIFY_DICT_ID);
        mNotify_dict_id_show = false;
    }

    static void updateDictNotificationStart(Context c) {
        
        NotificationManager nm = (NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(c,com.sohu.inputmethod.settings.AutoUpgradeReceiver.class);
        notificationIntent.setAction("sogou.action.closenotify");
        // With request code 0 and flags 0, an existing pending intent for the same action is
        // reused as is; this intent carries no extras, so nothing stale can leak through.
        PendingIntent contentIntent = PendingIntent.getBroadcast(c, 0, notificationIntent, 0);
        CharSequence text = c.getString(R.string.sum_dict_notify);

        Notification notification = new Notification(R.drawable.logo, text, System.currentTimeMillis());
        notification.setLatestEventInfo(c, c.getString(R.string.title_dict_notify), text, contentIntent);
        nm.notify(NOTIFY_DICT_ID, notification);
        mNotify_dict_id_show = true;
    }
    
    /**
     * Posts the finished state of a dictionary update over the start notice, tapping through to
     * the same close action.
     */
    static void updateDictNotificationEnd(Context c,Request request) {
        
        NotificationManager nm = (NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(c,com.sohu.inputmethod.settings.AutoUpgradeReceiver.class);
        notificationIntent.setAction("sogou.action.closenotify");
        PendingIntent contentIntent = PendingIntent.getBroadcast(c, 0, notificationIntent, 0);

        CharSequence text = request.mWork.getResultString();
        // A null result string from the request's work falls back to the generic finished text; an
        // empty string is shown as is.
        if(text == null) text =c.getString(R.string.sum_dict_notify_finish);

        Notification notification = new Notification(R.drawable.logo, text, System.currentTimeMillis());
        notification.setLatestEventInfo(c, c.getString(R.string.title_dict_notify), text, contentIntent);
        
        nm.notify(NOTIFY_DICT_ID, notification);
        
        mNotify_dict_id_show = true;
    }
    /**
     * Uses a different action from the start and end notices, so the receiver can tell a
     * dictionary change from a close.
     */
    static void updateDictChangedNotifyEnd(Context c) {
        
        NotificationManager nm = (NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(c,com.sohu.inputmethod.settings.AutoUpgradeReceiver.class);
        notificationIntent.setAction("sogou.action.modifydict");
        PendingIntent contentIntent = PendingIntent.getBroadcast(c, 0, notificationIntent, 0);

        CharSequence text =c.getString(R.string.sum_dict_modify);

        Notification notification = new Notification(R.drawable.logo, text, System.currentTimeMillis());
        notification.setLatestEventInfo(c, c.getString(R.string.title_dict_notify), text, contentIntent);
        
        nm.notify(NOTIFY_DICT_ID, notification);
        
        mNotify_dict_id_show = true;
    }
    static void updateFindNewSoftwareNotify(Context c,String s){
        NotificationManager nm = (NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(c,com.sohu.inputmethod.settings.AutoUpgradeReceiver.class);

        notificationIntent.setAction("sogou.action.newsoftware");
        // The tip extra is added only for a non-empty string; because the update flag replaces
        // extras, a tip from an earlier notice is dropped when this call has none.
        if(s != null && !s.equals("")){
        	notificationIntent.putExtra("sogou.upgrade.tips", s);
        }
        // the shared pending intent takes this notice's extras
        PendingIntent contentIntent = PendingIntent.getBroadcast(c, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        
        CharSequence text = c.getString(R.string.sum_new_software_tips);
        Notification notification = new Notification(R.drawable.logo, text, System.currentTimeMillis());
        notification.setLatestEventInfo(c, c.getString(R.string.title_update_software), text, contentIntent);
        
        nm.notify(NOTIFY_DICT_ID, notification);
        
        mNotify_dict_id_show = true;
    }
    
    
    /**
     * Public entry for an arbitrary message under the install action.
     */
    public static  void updateNotifyMessage(Context c,String title,String text){
        NotificationManager nm = (NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(c,com.sohu.inputmethod.settings.AutoUpgradeReceiver.class);
        notificationIntent.setAction("sogou.action.installsoftware");
        PendingIntent contentIntent = PendingIntent.getBroadcast(c, 0, notificationIntent, 0);
        
        // The title doubles as the ticker text, so the body text appears only in the expanded
        // view.
        Notification notification = new Notification(R.drawable.logo, title, System.currentTimeMillis());
        notification.setLatestEventInfo(c, title, text, contentIntent);
        
        nm.notify(NOTIFY_DICT_ID, notification);
        mNotify_dict_id_show = true;
    }
}
