/*
 * Queues background requests and runs them on two worker threads that start on demand. One worker
 * serves a dictionary queue, which holds normal and special request types, through each request's
 * work callbacks; the other streams large downloads to a file. postRequest sorts a request by its
 * type range, marks it ready, and starts the matching worker if that worker's slot in mWorkThread
 * is empty. Each worker drops cancelled requests, runs the head of its queue, and then removes
 * that head with the finish flag set. Status is a bit set shared by callers and workers and
 * changed under the queue's monitor. Finished requests that modify the dictionary are collected in
 * ModifyDictWork until doModifyProcess runs them.
 */
package com.sohu.inputmethod.internet;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class  BackgroundService {

    private static final String TAG = "BackgroundService";
    private static final boolean DEBUG = false;
    private static final boolean DEBUG_DICT_QUEUE = false;
    /**
     * Slot indexes into mWorkThread; updateForegroundStatus also uses LARGE_THREAD_INDEX's value 1
     * as a queue position.
     */
    private static final int DICT_THREAD_INDEX = 0;
    private static final int LARGE_THREAD_INDEX = 1;
    /**
     * Process-wide instance created by the first getInstance call.
     */
    private static BackgroundService gBackgroundService;
    private Context mContext;
    /**
     * The head (index 0) is the request the dictionary worker is running or will pick next; this
     * list's monitor also guards status changes of its requests.
     */
    private final ArrayList<Request> mDictQueue = new ArrayList<Request>();
    private final ArrayList<Request> mLargeQueue = new ArrayList<Request>();
    /**
     * A null slot means no worker of that kind is alive; the slot is only read or written under
     * this array's monitor, taken inside a queue lock.
     */
    private Thread[] mWorkThread = new Thread[2];
    private BackgroundTraceListener mBackgroundTraceListener;
    /**
     * Filled by setHasSpecialTipsSoftware and read by the dictionary worker once its queue drains.
     */
    private SpecialTips mSpecialTips = new SpecialTips();

    private BackgroundService(Context context) {
        mContext = context;
    }

    /**
     * Tells the work it went to the background; if the worker has already flagged it running, the
     * dictionary progress notification is shown for it.
     */
    void updateBackgroundStatus(Request rq) {
        if(rq == null) {
            return;
        }
        rq.mWork.onSwitchToBackground(rq);
        if((rq.mStatus&Request.FLAG_RUN) != 0) {
            NotificationStatus.updateDictNotificationStart(mContext);
        }
    }

    /**
     * A request not yet running is moved to position 1, just behind the head the worker may be
     * running, so it is picked next; a running one only clears the notification.
     */
    void updateForegroundStatus(Request rq) {
        if(rq == null) {
            return;
        }
        synchronized(mDictQueue) {
            // status bit 4: request is running
            if((rq.mStatus&Request.FLAG_RUN) == 0) {
                mDictQueue.remove(rq);
                // Example: queue [A, B, C] with C not running gives [A, B] after the remove, then
                // C is inserted at min(1, 2) = 1, giving [A, C, B]; if C was alone, min(1, 0) = 0
                // puts it back at the head.
                mDictQueue.add(Math.min(LARGE_THREAD_INDEX, mDictQueue.size()), rq);
            } else {
                NotificationStatus.clearNotify(mContext);
            }
            rq.mWork.onSwitchToForeground(rq);
        }
    }

    public void setBackgroundTraceListener(BackgroundTraceListener l) {
        this.mBackgroundTraceListener = l;
    }

    /**
     * Only the Context from the first call is kept; later calls return the same instance and
     * ignore their argument.
     */
    public static BackgroundService getInstance(Context context) {
        if (gBackgroundService == null)
            gBackgroundService = new BackgroundService(context);

        return gBackgroundService;
    }

    /**
     * The tip is shown once, the next time the dictionary worker finds its queue empty, and the
     * flag is then reset.
     */
    public void setHasSpecialTipsSoftware(boolean has, String tips) {
        mSpecialTips.hasSoftwareNeedUpdated = has;
        mSpecialTips.softwareNeedUpdateTips = tips;
    }

    public void setAllRequestBackground() {
        synchronized (mDictQueue) {
            for(Request r : mDictQueue) {
                r.setBackground(true);
            }
        }
    }

    /**
     * Foreground requests other than SOFTWARE_UPDATE are flagged cancelled and told through
     * onCancel with a null client; all others are moved to the background and keep running. The
     * worker drops cancelled entries on its next pass over the queue.
     */
    public void cancelForeground() {
        synchronized (mDictQueue) {
            for(Request rq : mDictQueue) {
                // status bit 1: request is cancelled
                if(rq.isBackground() == false && rq.mType != Request.SOFTWARE_UPDATE) {
                    rq.mStatus |= Request.FLAG_CANCELED;
                    rq.mWork.onCancel(null, rq);
                } else {
                    rq.setBackground(true);
                }
            }
        }
    }

    /**
     * Same rule as cancelForeground() for one request, checked under the dictionary queue lock;
     * the request need not be queued.
     */
    public void cancelForeground(Request rq) {
        synchronized (mDictQueue) {
            if(rq.isBackground() == false && rq.mType != Request.SOFTWARE_UPDATE) {
                rq.mStatus |= Request.FLAG_CANCELED;
                rq.mWork.onCancel(null, rq);
            } else {
                rq.setBackground(true);
            }
        }
    }

    /**
     * 判断后台队列里正在执行的任务类型
     * 
     * @return 返回Request里的常量
     */
    public int getBackgroundRunningRequestType() {
        // Only the head is examined: its type is returned if it is a background request that is
        // running, not cancelled and not finished, otherwise -1.
        synchronized (mDictQueue) {
            if(mDictQueue.size() > 0) {
                Request rq = mDictQueue.get(0);
                LOGD("[[getBackgroundRunningRequestType]] rq index 0 type = " + rq.getTypeString(rq));
                // not cancelled (1), running (4) and not complete (8)
                if(rq.mIsBackground == true && (rq.mStatus&Request.FLAG_CANCELED) == 0 && (rq.mStatus&Request.FLAG_RUN) != 0 && (rq.mStatus&Request.FLAG_FINISH) == 0) {
                    LOGD("[[getBackgroundRunningRequestType]] return the type = " + rq.getTypeString(rq));
                    return rq.mType;
                }
            }
        }
        LOGD("[[getBackgroundRunningRequestType]] return -1");
        return -1;
    }

    /**
     * Type bounds are exclusive, so a type equal to a BEGIN or END constant matches no range and
     * the request is ignored. Normal and special types share the dictionary queue. The method
     * returns -1 whether or not the request was queued.
     */
    public synchronized int postRequest(Request rq) {
        if(rq == null) {
            return -1;
        }

        if(rq.mType > Request.NORMAL_TYPE_BEGIN && rq.mType < Request.NORMAL_TYPE_END) {
            rq.mStatus = Request.FLAG_READY;
            rq.mBgService = this;
            synchronized (mDictQueue) {
                mDictQueue.add(rq);
                synchronized (mWorkThread) {
                    // The worker clears its slot under this same queue lock when it finds the
                    // queue empty, so a request added here either is seen by the running worker or
                    // starts a new one.
                    if (mWorkThread[DICT_THREAD_INDEX] == null) {
                        mWorkThread[DICT_THREAD_INDEX] = new DictThread();
                        mWorkThread[DICT_THREAD_INDEX].start();
                    }
                }
            }
        } else if(rq.mType > Request.LARGE_TYPE_BEGIN && rq.mType < Request.LARGE_TYPE_END) {
            rq.mStatus = Request.FLAG_READY;
            rq.mBgService = this;
            synchronized (mLargeQueue) {
                mLargeQueue.add(rq);
                synchronized (mWorkThread) {
                    if(mWorkThread[LARGE_THREAD_INDEX] == null) {
                        mWorkThread[LARGE_THREAD_INDEX] = new LargeFileThread();
                        mWorkThread[LARGE_THREAD_INDEX].start();
                    }
                }
            }
        } else if(rq.mType > Request.SPECIAL_TYPE_BEGIN && rq.mType < Request.SPECIAL_TYPE_END) {
            rq.mStatus = Request.FLAG_READY;
            rq.mBgService = this;
            synchronized (mDictQueue) {
                mDictQueue.add(rq);
                synchronized (mWorkThread) {
                    if (mWorkThread[DICT_THREAD_INDEX] == null) {
                        mWorkThread[DICT_THREAD_INDEX] = new DictThread();
                        mWorkThread[DICT_THREAD_INDEX].start();
                    }
                }
            }                  
        }

        return -1;
    }

    /**
     * Inserts at the given position and returns the request's index in its queue. An index past
     * the end appends: with two queued requests and index 5 the request is appended and 2 is
     * returned. Index 0 places it ahead of a head that may already be running.
     */
    public synchronized int postRequest(int index, Request rq) {
        if(rq == null) {
            return -1;
        }

        if(rq.mType > Request.NORMAL_TYPE_BEGIN && rq.mType < Request.NORMAL_TYPE_END) {
            // 词库谨慎使用这个方法
            rq.mStatus = Request.FLAG_READY;
            rq.mBgService = this;
            synchronized (mDictQueue) {
                // A negative index returns -1 after the status and service fields were already
                // set.
                if(index < 0) {
                    return -1;
                }
                if(index > mDictQueue.size()) {
                    mDictQueue.add(rq);
                } else {
                    mDictQueue.add(index, rq);
                }
                synchronized (mWorkThread) {
                    if (mWorkThread[DICT_THREAD_INDEX] == null) {
                        mWorkThread[DICT_THREAD_INDEX] = new DictThread();
                        mWorkThread[DICT_THREAD_INDEX].start();
                    }
                }
                return mDictQueue.indexOf(rq);
            }
        } else if(rq.mType > Request.LARGE_TYPE_BEGIN && rq.mType < Request.LARGE_TYPE_END) {
            rq.mStatus = Request.FLAG_READY;
            rq.mBgService = this;
            synchronized (mLargeQueue) {
                if(index < 0) {
                    return -1;
                }
                if(index > mLargeQueue.size()) {
                    mLargeQueue.add(rq);
                } else {
                    mLargeQueue.add(index, rq);
                }
                synchronized (mWorkThread) {
                    if (mWorkThread[LARGE_THREAD_INDEX] == null) {
                        mWorkThread[LARGE_THREAD_INDEX] = new LargeFileThread();
                        mWorkThread[LARGE_THREAD_INDEX].start();
                    }
                }
                return mLargeQueue.indexOf(rq);
            }                  
        } else if(rq.mType > Request.SPECIAL_TYPE_BEGIN && rq.mType < Request.SPECIAL_TYPE_END) {
            rq.mStatus = Request.FLAG_READY;
            rq.mBgService = this;
            synchronized (mDictQueue) {
                if(index < 0) {
                    return -1;
                }
                if(index > mDictQueue.size()) {
                    mDictQueue.add(rq);
                } else {
                    mDictQueue.add(index, rq);
                }
                synchronized (mWorkThread) {
                    if (mWorkThread[DICT_THREAD_INDEX] == null) {
                        mWorkThread[DICT_THREAD_INDEX] = new DictThread();
                        mWorkThread[DICT_THREAD_INDEX].start();
                    }
                }
                return mDictQueue.indexOf(rq);
            }                  
        }

        return -1;
    }

    public void bindRunningRequest(Request rq) {

    }

    /**
     * Matches by type, not identity, and skips cancelled entries; returns the position of the
     * first such request in the dictionary queue or -1.
     */
    public int findRequest(Request rqCheck) {
        if(rqCheck == null) {
            return -1;
        }

        synchronized (mDictQueue) {
            if(mDictQueue.size() == 0) {
                return -1;
            }
            for(Request r : mDictQueue) {
                if(r.mType == rqCheck.mType && (r.mStatus&Request.FLAG_CANCELED) == 0) {
                    return mDictQueue.indexOf(r);
                }
            }
        }
        return -1;
    }

    public int findRequest(int requestType) {
        synchronized (mDictQueue) {
            if(mDictQueue.size() == 0) {
                return -1;
            }
            for(Request r : mDictQueue) {
                if(r.mType == requestType && (r.mStatus&Request.FLAG_CANCELED) == 0) {
                    return mDictQueue.indexOf(r);
                }
            }
        }
        return -1;
    }

    /**
     * Returns the first queued request of that type, cancelled or not, and clears its cancelled
     * flag so the worker no longer drops it.
     */
    public Request getRequest(int requestType) {
        synchronized (this.mDictQueue) {
            for(Request r : mDictQueue) {
                if(r.mType == requestType) {
                    r.mStatus &= ~Request.FLAG_CANCELED;
                    return r;
                }
            }
        }
        return null;
    }

    /**
     * Reports the head's type even if the worker has not yet flagged it running; -1 for an empty
     * queue.
     */
    public int getRunningRequestType() {
        synchronized (mDictQueue) {
            return mDictQueue.size() > 0 ? mDictQueue.get(0).mType : -1;
        }
    }

    /**
     * True when the head has the same type as rq; the two need not be the same object.
     */
    public boolean RequestIsRunning(Request rq) {
        if(rq == null) {
            return false;
        }

        synchronized (mDictQueue) {
            if(mDictQueue.size() == 0) {
                return false;
            } else {
                if(mDictQueue.get(0).mType == rq.mType) {
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * True as soon as one queued dictionary request is not cancelled.
     */
    public boolean containDictRequest() {
        synchronized (mDictQueue) {
            boolean b = false;
            for(Request r : mDictQueue) {
                if((r.mStatus&Request.FLAG_CANCELED) == 0) {
                    b = true;
                    break;
                }
            }
            return b;
        }
    }

    /**
     * When the head has rq's type only the head is flagged cancelled; otherwise every later entry
     * of that type, from index 1 on, is flagged. The worker removes flagged entries on its next
     * pass.
     */
    public synchronized void cancelRequest(Request rq) {
        if(rq == null) {
            return;
        }

        synchronized (mDictQueue) {
            if(mDictQueue.size() != 0) {
                LOGD("[[cancelRequest]] mDictQueue 0 type = " + rq.getTypeString(mDictQueue.get(0).mType) + " input request type = " + rq.getTypeString(rq.mType));
            }
            if(mDictQueue.size() == 0 || mDictQueue.get(0).mType != rq.mType) {
                for(int i = 1; i < mDictQueue.size(); i++) {
                    if(mDictQueue.get(i).mType == rq.mType) {
                        mDictQueue.get(i).setFlags(Request.FLAG_CANCELED);
                    }
                }
            } else {
                if((mDictQueue.get(0).mStatus&Request.FLAG_RUN) != 0) {
                    mDictQueue.get(0).setFlags(Request.FLAG_CANCELED);
                } else {
                    mDictQueue.get(0).setFlags(Request.FLAG_CANCELED);
                }
            }
        }
    }

    /**
     * DEBUG_DICT_QUEUE is a false constant, so these logs never print.
     */
    private void LOGD(String str) {
        if(DEBUG_DICT_QUEUE) {
            Log.d(TAG, str);
        }
    }

    /**
     * Runs dictionary and special requests one at a time in queue order, holding a partial wake
     * lock for the whole run.
     */
    private final class DictThread extends Thread {
        @Override
        public void run() {
            PowerManager pm = (PowerManager) mContext
                    .getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = pm.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, "DictThread");
            wakeLock.acquire();
            // The partial wake lock is held until the queue drains. The queue is found empty and the
            // slot cleared under the queue lock, so a request posted meanwhile starts a new worker.
            while(true) {
                Request rq = null;
                synchronized (mDictQueue) {
                    // Collects the requests that are not cancelled so retainAll can drop the rest
                    // in one step.
                    ArrayList<Request> activeList = new ArrayList<Request>();
                    for(Request rqCheck : mDictQueue) {
                        if((rqCheck.mStatus&Request.FLAG_CANCELED) == 0) {
                            activeList.add(rqCheck);
                        }
                    }
                    mDictQueue.retainAll(activeList);
                    if(mDictQueue.isEmpty() == false) {
                        rq = mDictQueue.get(0);
                        // The head stays in the queue while it runs, so the status queries see it
                        // with the run flag set.
                        rq.mStatus |= Request.FLAG_RUN;
                    } else {
                        synchronized (mWorkThread) {
                            mWorkThread[DICT_THREAD_INDEX] = null;
                        }
                        break;
                    }
                }
                if(rq != null && rq.mWork != null) {
                    HttpClient hc = null;
                    try {
                        if(rq.mIsBackground == true && rq.mHide == false) {
                            NotificationStatus.updateDictNotificationStart(mContext);
                        }
                        rq.mWork.onPrepare(hc, rq);
                        // Cancellation is checked once, after onPrepare; a flag set during onWork
                        // does not stop it here. The continue still passes through finally, so the
                        // cancelled request is removed.
                        if((rq.mStatus&Request.FLAG_CANCELED) != 0) {
                            rq.mWork.onCancel(hc, rq);
                            continue;
                        } else {
                            rq.mWork.onWork(hc, rq);
                            if(rq.mIsBackground == true && rq.mHide == false) {
                                NotificationStatus.updateDictNotificationEnd(mContext, rq);
                            }
                            rq.mWork.onFinish(hc, rq);
                            
                            //! 处理词库修改任务
                            if(rq.modifyDict && rq.mWork.isOK() && rq.mIsBackground) {
                                ModifyDictWork.getInstance().addFinishWork(rq);
                            }
                        }
                    } catch (Exception ex) {
                        // empty
                    } finally {
                        // Runs after success, cancellation or an exception from a callback, so the
                        // head always leaves the queue and the loop moves to the next one.
                        synchronized (mDictQueue) {
                            rq.mStatus |= Request.FLAG_FINISH;
                            mDictQueue.remove(rq);
                        }
                    }
                }
                // The listener is called after the request left the queue and outside the lock,
                // only for successful background requests.
                if(rq != null && rq.isBackground() && rq.mWork.isOK() && rq.mNotifyListener != null) {
                    rq.mNotifyListener.notifyRequestFinish(rq);
                }
            }
            // Reached only after the queue was found empty and the slot cleared; the drain
            // listener and any pending tip are handled on this thread.
            wakeLock.release();
            if(mBackgroundTraceListener != null) {
                mBackgroundTraceListener.onBackgroundAllDone();
            }
            if(mSpecialTips.hasSoftwareNeedUpdated) {
                NotificationStatus.updateFindNewSoftwareNotify(mContext, mSpecialTips.softwareNeedUpdateTips);
                mSpecialTips.hasSoftwareNeedUpdated = false;
            }
        }

    }

    /**
     * Downloads large-file requests one at a time at background thread priority, under a partial
     * wake lock.
     */
    private final class LargeFileThread extends Thread {
        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DictThread");
            wakeLock.acquire();
            while(true) {
                Request rq = null;
                synchronized (mLargeQueue) {
                    ArrayList<Request> activeList = new ArrayList<Request>();
                    for(Request rqCheck : mLargeQueue) {
                        if((rqCheck.mStatus&Request.FLAG_CANCELED) == 0) {
                            activeList.add(rqCheck);
                        }
                    }
                    mLargeQueue.retainAll(activeList);
                    if(mLargeQueue.isEmpty() == false) {
                        rq = mLargeQueue.get(0);
                        rq.mStatus |= Request.FLAG_RUN;
                    } else {
                        synchronized (mWorkThread) {
                            mWorkThread[LARGE_THREAD_INDEX] = null;
                        }
                        break;
                    }
                }
                if(rq != null) {
                    if(rq.mDestPath != null && rq.mUrl != null) {
                        HttpGet getMethod = new HttpGet();
                        try {
                            String urlPathFixed = rq.mUrl;
                            // Spaces are removed before parsing, so "/a b.dat" is requested as
                            // "/ab.dat"; a string that still does not parse leaves the URI unset.
                            urlPathFixed = urlPathFixed.replace(" ", "");
                            URI url = new URI(urlPathFixed);
                            getMethod.setURI(url);
                        } catch (URISyntaxException e1) {
                            e1.printStackTrace();
                        }
                        // Client parameters and request headers both come from
                        // NetWorkSettingInfoManager.
                        HttpClient hc = new DefaultHttpClient(NetWorkSettingInfoManager.getInstance(mContext).getParams());
                        NetWorkSettingInfoManager.getInstance(mContext).setHeader(getMethod);
                        try {
                            // A URL that did not parse left no URI: the request fails like any
                            // other that the client refuses.
                            if(getMethod.getURI() == null) {
                                throw new ClientProtocolException(rq.mUrl);
                            }
                            HttpResponse response = hc.execute(getMethod);
                            File file = new File(rq.mDestPath);
                            // An existing file is kept here and later truncated when the body is
                            // copied, since the stream opens with append false.
                            if(file.exists() == false) {
                                file.createNewFile();
                            }
                            int length = 0;
                            // length stays 0 without a Content-Length header, takes the parsed
                            // value, or becomes -1 if the value is not a number; for example
                            // "2048" gives 2048 and "abc" gives -1.
                            if(response.getHeaders("Content-Length") != null && response.getHeaders("Content-Length").length != 0) {
                                try {
                                    length = Integer.parseInt(response.getFirstHeader("Content-Length").getValue().trim());
                                } catch (NumberFormatException e) {
                                    length = -1;
                                }
                            }
                            boolean workDone = true;
                            // Only a length of 0 skips the copy; in that case the file is left as
                            // it was and the request still counts as done.
                            if(length != 0) {
                                BufferedInputStream fis = new BufferedInputStream(response.getEntity().getContent());
                                FileOutputStream fos = new FileOutputStream(file, false);
                                byte[] data = new byte[1024];
                                int counter = 0;
                                // length is reused to count the bytes written.
                                length = 0;
                                // The cancel flag is checked before each read, so a cancellation
                                // stops the copy within one 1024-byte chunk.
                                while((rq.mStatus&Request.FLAG_CANCELED) == 0 && (counter = fis.read(data, 0, 1024)) != -1) {
                                    fos.write(data, 0, counter);
                                    fos.flush();
                                    length += counter;
                                }
                                fos.close();
                                fis.close();
                                // drop the partial file of a cancelled download
                                if((rq.mStatus&Request.FLAG_CANCELED) != 0) {
                                    file.delete();
                                    getMethod.abort();
                                    workDone = false;
                                }
                            }
                            
                            //! 处理词库修改任务
                            if(rq.modifyDict && workDone) {
                                ModifyDictWork.getInstance().addFinishWork(rq);
                            }
                        } catch (ClientProtocolException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Every dequeued request is flagged finished and removed, including one with
                    // no path or URL and one whose download failed.
                    synchronized (mLargeQueue) {
                        rq.mStatus |= Request.FLAG_FINISH;
                        mLargeQueue.remove(rq);
                    }
                }
            }
            wakeLock.release();
        }
    }

    /**
     * Collects finished requests that modify the dictionary, at most one per type, until
     * doModifyProcess applies them; all access except getFinishWork locks the instance.
     */
    public static class ModifyDictWork {

        private static ModifyDictWork gModifyDictWork;
        private ArrayList<Request> modifyDictWorkList = new ArrayList<Request>();

        private ModifyDictWork() {

        }

        public static synchronized ModifyDictWork getInstance() {
            if (gModifyDictWork == null)
                gModifyDictWork = new ModifyDictWork();
            return gModifyDictWork;
        }

        /**
         * A request whose type is already listed is dropped, so a second finished request of the
         * same type waits until the list is cleared.
         */
        synchronized void addFinishWork(Request rq) {
            for(Request rqCheck : modifyDictWorkList) {
                if(rqCheck.mType == rq.mType) {
                    return;
                }
            }
            modifyDictWorkList.add(rq);
        }
        
        /**
         * Runs each listed request's operator in the order added, skips requests without one, then
         * empties the list; it returns true every time.
         */
        public synchronized boolean doModifyProcess() {
            for(Request rq : modifyDictWorkList) {
                if(rq.mDictOperator != null) {
                    rq.mDictOperator.doWork(rq);
                }
            }
            modifyDictWorkList.clear();
            return true;
        }

        /**
         * Returns the live list itself, not a copy.
         */
        ArrayList<Request> getFinishWork() {
            return modifyDictWorkList;
        }
        
        public synchronized int getModifyDictWorkSize() {
            return modifyDictWorkList.size();
        }

    }

    /**
     * Called on the dictionary worker's thread each time that worker drains its queue; the
     * large-file worker never calls it.
     */
    public static interface BackgroundTraceListener {
        public void onBackgroundAllDone();
    }

    static class SpecialTips {
        boolean hasSoftwareNeedUpdated;
        String softwareNeedUpdateTips;
    }

}
