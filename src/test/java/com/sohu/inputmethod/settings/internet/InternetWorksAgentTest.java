/*
 * Checks that InternetWorksAgent runs submitted Thread jobs one at a time. The first job blocks on
 * a latch and then sets firstDone. The second job records whether it started before that flag was
 * set. The test asserts that the second job finished and did not overlap the first.
 */
package com.sohu.inputmethod.settings.internet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class InternetWorksAgentTest {
    @Test
    public void aJobSubmittedWhileAnotherRunsWaitsForIt() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch secondDone = new CountDownLatch(1);
        AtomicBoolean firstDone = new AtomicBoolean();
        AtomicBoolean overlapped = new AtomicBoolean();
        InternetWorksAgent.getInstance().submit(new Thread(() -> {
            try {
                release.await();
            } catch (InterruptedException e) {
            }
            firstDone.set(true);
        }));
        InternetWorksAgent.getInstance().submit(new Thread(() -> {
            // This is true only if this job began before the first job got past its latch.
            overlapped.set(!firstDone.get());
            secondDone.countDown();
        }));
        // The pause gives the second job time to start early, if the agent let jobs overlap,
        // before the first job is released.
        Thread.sleep(200);
        release.countDown();
        assertTrue(secondDone.await(5, TimeUnit.SECONDS));
        assertFalse(overlapped.get());
    }
}
