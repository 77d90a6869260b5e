/*
 * Exercises BackgroundService's worker thread, its list of dictionary-modify requests, its wake
 * lock and one of its notifications. Before each test, reflection clears the singletons so that
 * getInstance builds a fresh service. request() builds hidden background requests whose isOK hook
 * runs on the worker thread, which lets a test hold the worker at a chosen point with latches.
 * Work runs on other threads, so tests poll with waitFor and then assert.
 */
package com.sohu.inputmethod.internet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.sohu.inputmethod.settings.SettingManager;
import com.sohu.inputmethod.settings.internet.ForegroundWindowListener;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import org.apache.http.client.HttpClient;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {
    private Context mApp;
    private BackgroundService mService;
    /**
     * Counts onFinish calls across every request built by request(); it is atomic because worker
     * threads increment it.
     */
    private final AtomicInteger mFinished = new AtomicInteger();

    @Before
    public void reset() throws Exception {
        // Each pair names a class and its static singleton field; nulling them before getInstance
        // keeps one test's service and settings from leaking into the next in the same JVM.
        for (Object[] f : new Object[][] {{BackgroundService.class, "gBackgroundService"},
                {BackgroundService.ModifyDictWork.class, "gModifyDictWork"},
                {SettingManager.class, "mSettingManager"}, {NetWorkSettingInfoManager.class, "gInstance"}}) {
            Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        mApp = RuntimeEnvironment.getApplication();
        mService = BackgroundService.getInstance(mApp);
    }

    /** A hidden background request whose work counts its finish and runs the step when asked isOK. */
    private Request request(int type, Runnable onOk, Request.DictOperateInterface op) {
        // Only onFinish and isOK do anything: isOK runs onOk on the worker thread and then returns
        // true, which gives tests a point to block the worker.
        Request.WorkProcessInterface work = new Request.WorkProcessInterface() {
            public void onPrepare(HttpClient client, Request r) { }
            public void onWork(HttpClient client, Request r) { }
            public void onFinish(HttpClient client, Request r) {
                mFinished.incrementAndGet();
            }
            public void onCancel(HttpClient client, Request r) { }
            public void onError(HttpClient client, Request r) { }
            public void onSwitchToBackground(Request r) { }
            public void onSwitchToForeground(Request r) { }
            public boolean isOK() {
                if (onOk != null) {
                    onOk.run();
                }
                return true;
            }
            public String getResultString() {
                return null;
            }
            public void setForegroundWindowListener(ForegroundWindowListener l) { }
        };
        // The last flag is true exactly when a dictionary operation is given.
        Request rq = Request.Builder.build(type, null, null, null, work, op, op != null);
        rq.setHide(true);
        rq.setBackground(true);
        return rq;
    }

    /**
     * Polls up to 250 times at 20 ms, about 5 seconds, and returns quietly on timeout, so callers
     * assert afterwards.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
    }

    /**
     * Reads a private instance field of the service under test by name.
     */
    private Object field(String name) throws Exception {
        Field f = BackgroundService.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(mService);
    }

    /**
     * Waits at most 5 seconds and ignores a timeout; an interrupt is rethrown unchecked so that
     * the helper can be used inside lambdas.
     */
    private static void await(CountDownLatch latch) {
        try {
            latch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void requestPostedAsTheWorkerLeavesIsDone() throws Exception {
        // finished tells the test the worker has reached the first request's isOK, and leave holds
        // the worker there until released.
        CountDownLatch finished = new CountDownLatch(1);
        CountDownLatch leave = new CountDownLatch(1);
        // the worker is done with its last request; the next one comes as it leaves its loop
        mService.postRequest(request(Request.DICT_UPDATE, () -> {
            finished.countDown();
            await(leave);
        }, null));
        await(finished);
        // mWorkThread is an array, and element 0 is the worker.
        Thread worker = ((Thread[]) field("mWorkThread"))[0];
        // Holding both monitors, the test releases the worker and waits until it blocks on one of
        // them, which is where it leaves its loop; the post is then made in that window, and the
        // test thread can re-enter these monitors.
        synchronized (field("mDictQueue")) {
            synchronized (field("mWorkThread")) {
                leave.countDown();
                waitFor(() -> worker.getState() == Thread.State.BLOCKED);
                mService.postRequest(request(Request.DICT_UPDATE, null, null));
            }
        }
        // Two finishes means the request posted during the exit was still run rather than dropped.
        waitFor(() -> mFinished.get() == 2);
        assertEquals(2, mFinished.get());
    }

    @Test
    public void largeRequestsLackingADestinationOrAValidUrlReleaseTheWakeLock() throws Exception {
        // Two cases: no URL at all, and a URL whose '|' is not legal in a URI; either way the wake
        // lock must end up released.
        for (String url : new String[] {null, "http://127.0.0.1/a|b.zip"}) {
            Request rq = Request.Builder.build(Request.SCEL_DOWNLOAD, null, url,
                    url == null ? mApp.getCacheDir() + "/a.scel" : mApp.getCacheDir() + "/b.scel", null, false);
            mService.postRequest(rq);
            waitFor(() -> ShadowPowerManager.getLatestWakeLock() != null
                    && !ShadowPowerManager.getLatestWakeLock().isHeld());
            assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
            // Resetting clears the latest wake lock, so the next case cannot pass on the previous
            // one's lock.
            ShadowPowerManager.reset();
        }
    }

    @Test
    public void modifyRequestFinishedWhileTheListIsProcessedIsKept() throws Exception {
        CountDownLatch added = new CountDownLatch(1);
        // The first request's dictionary operation posts a second modify request, waits until the
        // worker reaches that request's isOK, then parks for 200 ms so that the worker adds it to
        // the list while this list is still being run.
        mService.postRequest(request(Request.DICT_UPDATE, null, r -> {
            mService.postRequest(request(Request.DICT_BACKUP, added::countDown, r2 -> true));
            await(added);
            // the worker now adds the second while this list is being run
            LockSupport.parkNanos(200_000_000L);
            return true;
        }));
        // The first request's operation is queued on the modify list rather than run by the
        // worker.
        waitFor(() -> BackgroundService.ModifyDictWork.getInstance().getModifyDictWorkSize() == 1);
        // Runs on the test thread, so the operation above runs here and the worker adds the second
        // request concurrently.
        BackgroundService.ModifyDictWork.getInstance().doModifyProcess();
        // The finished first entry is removed and the one added mid-run stays, so the size settles
        // back at 1 instead of 0.
        waitFor(() -> BackgroundService.ModifyDictWork.getInstance().getModifyDictWorkSize() == 1);
        assertEquals(1, BackgroundService.ModifyDictWork.getInstance().getModifyDictWorkSize());
    }

    @Test
    public void newSoftwareNoticeCarriesItsOwnTip() throws Exception {
        // Both calls use notification id 1, and the content intent must carry the latest tip, not
        // the first.
        NotificationStatus.updateFindNewSoftwareNotify(mApp, "Version 2 is available.");
        NotificationStatus.updateFindNewSoftwareNotify(mApp, "Version 3 is available.");
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Version 3 is available.", shadowOf(shadowOf(nm).getNotification(1).contentIntent)
                .getSavedIntent().getStringExtra("sogou.upgrade.tips"));
    }
}
