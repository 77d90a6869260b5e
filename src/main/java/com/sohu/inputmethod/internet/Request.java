package com.sohu.inputmethod.internet;

import com.sohu.inputmethod.settings.internet.ForegroundWindowListener;

import org.apache.http.client.HttpClient;

/**
 * A unit of network work: its type code, label, URL, destination path, the work process that runs
 * it, and status bits accumulated in mStatus.
 */
public class Request {
    
    // Normal Type Begin
    public static final int NORMAL_TYPE_BEGIN = 0;
    // Dict Type
    public static final int DICT_BACKUP = NORMAL_TYPE_BEGIN + 1;
    /**
     * Type codes are grouped in bands: normal codes below 50, large codes from 50 below 100, and
     * special codes from 100. SCEL_DOWNLOAD is 52 and THEME_DOWNLOAD is 51.
     */
    public static final int DICT_RESTORE = NORMAL_TYPE_BEGIN + 2;
    public static final int DICT_PC_MERGE = NORMAL_TYPE_BEGIN + 3;
    public static final int DICT_UPDATE = NORMAL_TYPE_BEGIN + 4;
    // Software Type
    public static final int SOFTWARE_UPDATE = 5;
    public static final int SOFTWARE_STATISTICS = 6;
    // Feedback
    public static final int FEEDBACK = 7;
    // Normal Type End
    public static final int NORMAL_TYPE_END = 50;
    
    // Large Type Begin
    public static final int LARGE_TYPE_BEGIN = NORMAL_TYPE_END;
    // Scel Type
    public static final int SCEL_DOWNLOAD = LARGE_TYPE_BEGIN + 2;
    // Theme
    public static final int THEME_DOWNLOAD = LARGE_TYPE_BEGIN + 1;
        //Large Type End
    public static final int LARGE_TYPE_END = 100;
    
    public static final int SPECIAL_TYPE_BEGIN = LARGE_TYPE_END;
    //Emulator Mode
    public static final int EMULATOR_WORK = SPECIAL_TYPE_BEGIN + 100;
    public static final int SPECIAL_TYPE_END = 150;
    
    // User
    public static final int LOGIN = 101;
    /**
     * LOGIN (101) and REGISTER (102) sit in the special band. getTypeString switches on every code,
     * so each code must stay distinct or that switch no longer compiles.
     */
    public static final int REGISTER = 102;
    
    // Status Flags
    public static final int FLAG_CANCELED = 1;
    /**
     * Status bits are 1, 2, 4 and 8. setFlags ORs them together and never clears any of them.
     */
    public static final int FLAG_READY = 1 << 1;
    public static final int FLAG_RUN = 1 << 2;
    public static final int FLAG_FINISH = 1 << 3;
    
    // Members
    int mType;
    String mName;
    String mUrl;
    String mDestPath;
    WorkProcessInterface mWork;
    DictOperateInterface mDictOperator;
    NotifyListener mNotifyListener;
    /**
     * Starts at 0, which getStatusString reports as "Unknow_Status" until a flag is set.
     */
    int mStatus;
    boolean mHide = false;
    boolean mIsBackground;
    
    public static final int NO_FIND = -1;
    
    BackgroundService mBgService;
    
    /**
     * Taken from the last boolean argument of each Builder.build overload.
     */
    boolean modifyDict;
    
    /**
     * Reachable only through Builder. A new request starts in the foreground with no status bits
     * set.
     */
    private Request(int rqType, String label, String url, String destPath,
            WorkProcessInterface work, DictOperateInterface dictOperate,
            NotifyListener notifyl, boolean modifyDictType) {
        mType = rqType;
        mName = label;
        mUrl = url;
        mDestPath = destPath;
        mWork = work;
        mDictOperator = dictOperate;
        mNotifyListener = notifyl;
        mStatus = 0;
        modifyDict = modifyDictType;
        mIsBackground = false;
    }

    /**
     * Check Request is running in background mode.
     * 
     * @return True : the request is run on background<br>
     * False : the request is run on foreground.
     */
    public boolean isBackground() {
        return mIsBackground;
    }

    /**
     * Mark the Request status,
     * called please ensure the flag is one of those Flags defined in this class.
     * 
     * <br>Request.FLAG_CANCELED
     * <br>Request.FLAG_FINISH
     * <br>Request.FLAG_READY
     * <br>Request.FLAG_RUN
     * 
     * @param flags The flags.
     */
    public void setFlags(int flags) {
        // Bits can only be added here. For example, READY then FINISH leaves 2|8 = 10.
        mStatus |= flags;
    }
    
    /**
     * Set the request to run in hide mode, that is this request is no need to be seen by users.
     * Default is false.
     * 
     * @param hide The mark.
     */
    public void setHide(boolean hide) {
        mHide = hide;
    }
    
    /**
     * Change to background mode.
     */
    public void setBackground(boolean background) {
        // Only run once.
        if(!mIsBackground && background) {
            // Acts only on a foreground-to-background change. A false argument, or a repeat call
            // while already in the background, does nothing until setForeground resets the mode.
            // The service is notified only when it is attached and the request is not hidden.
            mIsBackground = background;
            if( background && mBgService != null && !mHide) {
                mBgService.updateBackgroundStatus(this);
            }
        }
    }
    
    public int getType() {
        return mType;
    }
    
    /**
     * Change to foreground mode.
     */
    public void setForeground() {
        // Unlike setBackground, this notifies the service on every call, even if the request is
        // already in the foreground.
        mIsBackground = false;
        if( mBgService != null && !mHide) {
            mBgService.updateForegroundStatus(this);
        }
    }
    
    /**
     * Get the WorkProcess which is designed for doing background job.
     */
    public WorkProcessInterface getWorkProcess() {
        return mWork;
    }
    
    /**
     * Pass the foreground window listener to the work process.
     */
    public void setForegroundWindowListener(ForegroundWindowListener l) {
        // mWork must be non-null. The Builder passes whatever work process it was given.
        mWork.setForegroundWindowListener(l);
    }

    @Override
    public String toString() {
        // The status part shows only the single highest-priority flag that getStatusString picks.
        return "Type = " + getTypeString(mType) + " " +
        		"Canceled = " + getStatusString(mStatus) +
        		"] Label = [" + mName + "] " +
        		"Url = [" + mUrl + "]";
    }
    
    /**
     * Get Status String.
     */
    public static String getStatusString(int status) {
        String res = "";
        // Earlier checks win. For example, 1|8 = 9 gives "Canceled" and 2|4 = 6 gives "Ready".
        if ((status & Request.FLAG_CANCELED) != 0) {
            res = "Canceled";
        } else if ((status & Request.FLAG_READY) != 0) {
            res = "Ready";
        } else if ((status & Request.FLAG_RUN) != 0) {
            res = "Running";
        } else if ((status & Request.FLAG_FINISH) != 0) {
            res = "Finished";
        } else {
            res = "Unknow_Status";
        }
        
        return res;
    }
    
    public static String getTypeString(Request r) {
        return getTypeString(r.mType);
    }
    
    public static String getTypeString(int type) {
        String res = "";
        switch(type) {
            case DICT_BACKUP: res = "dict_backup"; break;
            case DICT_RESTORE: res = "dict_restore"; break;
            case DICT_PC_MERGE: res = "dict_pc_merge"; break;
            case DICT_UPDATE: res = "dict_update"; break;
            case SOFTWARE_UPDATE: res = "softeare_update"; break;
            case SOFTWARE_STATISTICS: res = "software_statistics"; break;
            case FEEDBACK: res = "feedback"; break;
            case THEME_DOWNLOAD: res = "theme_download"; break;
            case SCEL_DOWNLOAD: res = "secl_download"; break;
            case LOGIN: res = "login"; break;
            case REGISTER: res = "resigter"; break;
            // Special
            case EMULATOR_WORK: res = "EMULATOR_WORK"; break;
            // Any code not listed above, including the band limits, falls through to "unknow".
            default: res = "unknow"; break;
        }
        return res;
    }
    
    /**
     * Overloads without a dict operator or a notify listener pass null for them. The final boolean
     * always becomes modifyDict.
     */
    public static class Builder {
        
        public static Request build(int type, String label, String url,
                String destPath, WorkProcessInterface work,
                DictOperateInterface dictOperate, NotifyListener n, boolean modifyDict) {
            return new Request(type, label, url, destPath, work, dictOperate, n, modifyDict);
        }
        
        public static Request build(int type, String label, String url,
                String destPath, WorkProcessInterface work, boolean modifyDict) {
            return new Request(type, label, url, destPath, work, null, null, modifyDict);
        }
        
        public static Request build(int type, String label, String url,
                String destPath, WorkProcessInterface work,
                DictOperateInterface dictOperate, boolean modifyDict) {
            return new Request(type, label, url, destPath, work, dictOperate, null, modifyDict);
        }
    }
    
    public static interface WorkProcessInterface {
        public void onPrepare(HttpClient client, Request r);
        public void onWork(HttpClient client, Request r);
        public void onFinish(HttpClient client, Request r);
        public void onCancel(HttpClient client, Request r);
        public void onError(HttpClient client, Request r);
        public void onSwitchToBackground(Request r);
        public void onSwitchToForeground(Request r);
        public boolean isOK();
        /**
         * get String from work process.
         */
        public String getResultString();
        public void setForegroundWindowListener(ForegroundWindowListener l);
    }
    
    public static interface DictOperateInterface {
        public boolean doWork(Request r);
    }
    
    public static interface NotifyListener {
        public void notifyRequestFinish(Request r);
    }
}
