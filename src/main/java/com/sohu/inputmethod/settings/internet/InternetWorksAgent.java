package com.sohu.inputmethod.settings.internet;

import android.util.Log;

import java.util.ArrayList;

/**
 * Agent of internet communication threads. Only one internet thread can run at
 * the same time.
 * 
 */
public class InternetWorksAgent {
    /**
     * Lazily created with one worker. Once all workers have reset, the field goes back to null and
     * the next call builds a new agent.
     */
    public static final InternetWorksAgent getInstance() {
        if (gInternetWorksAgent == null)
            gInternetWorksAgent = new InternetWorksAgent(1);
        return gInternetWorksAgent;
    }

    /**
     * The job is queued under the workList lock. Workers are created only when none exist, and the
     * worker array is checked under mCheckedObj.
     */
    public void submit(Thread work) {
        synchronized (workList) {
            LOGD("entry into the worklist sync resgion, submit a new work : " + work.toString());
            workList.add(work);

            synchronized (mCheckedObj) {
                LOGD("entry into the thread worker list sync region --------");
                if (mWorkers == null) {
                    LOGD("Create new workers for count = " + mWorksThreadCount);
                    mWorkers = new Worker[mWorksThreadCount];

                    for (int i = 0; i < mWorksThreadCount; i++) {
                        mWorkers[i] = new Worker();
                        mWorkers[i].mThreadIndex = i;
                        mWorkers[i].start();
                    }
                }
            }
        }
    }

    private InternetWorksAgent(int workThreads) {
        mWorksThreadCount = workThreads;
        mCheckedObj = new Object();
    }

    private int mWorksThreadCount;

    private Worker[] mWorkers;

    private ArrayList<Thread> workList = new ArrayList<Thread>();

    private static InternetWorksAgent gInternetWorksAgent;
    
    private Object mCheckedObj;

    private static final boolean DEBUG = false;

    private static final String TAG = "InternetWorksAgent";

    private class Worker extends Thread {
        /**
         * Clears this worker's slot. When every slot is null, it drops the worker array and the
         * singleton, so a later submit starts over.
         */
        public void reset() {
            synchronized (mCheckedObj) {
                LOGD("entry sync object to check the workers =-============<<<<<");
                
                mWorkers[mThreadIndex] = null;
                boolean allFinished = true;
                for (Thread t : mWorkers) {
                    LOGD("+++++++++++ + " + (mWorkers[0] == null ));
                    
                    if (t != null) {
                        allFinished = false;
                        LOGD("thread not null");
                        break;
                    }
                    
                    LOGD("reset = " + allFinished);
                }
                
                
                if (allFinished) {
                    LOGD("resett");
                    mWorkers = null;
                    gInternetWorksAgent = null;
                }
                
                LOGD("leave----- sync object to check the workers =-============<<<<<");
            }
        }

        /**
         * Drains the queue until it is empty. Each job is taken under the workList lock, so jobs
         * run one at a time in submission order. The worker resets under the same lock once the
         * queue is empty, so a job submitted meanwhile gets a new worker.
         */
        public void run() {
            LOGD("Worker [" + mThreadIndex + "] start work");

            while (true) {
                LOGD("The work list size = " + workList.size());
                Thread r;
                synchronized (workList) {
                    LOGD("entry into the sync region =======>>>> ");
                    if (workList.isEmpty()) {
                        reset();
                        break;
                    }
                    r = workList.remove(0);
                }

                if (r != null) {
                    LOGD("Do job now ");
                    // The job's run() executes on this worker thread; the submitted Thread object
                    // is never started itself.
                    r.run();
                }

                LOGD("Leave the sync region to check the next work ========>>> ");
            }

            LOGD("there is no work to do ======================>>>>>>>");
        }

        int mThreadIndex;
    }

    private static void LOGD(String string) {
        if (DEBUG) {
            Log.d(TAG, "--> " + string);
        }
    }
}
