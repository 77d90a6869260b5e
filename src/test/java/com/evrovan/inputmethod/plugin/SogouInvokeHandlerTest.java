/*
 * Checks that a dynamic proxy built with SogouInvokeHandler around a SogouCandidateManager lets
 * the exception thrown by the wrapped object reach the caller as the same IllegalStateException,
 * not wrapped in another exception type.
 */
package com.evrovan.inputmethod.plugin;

import com.evrovan.inputmethod.plugin.manager.SogouCandidateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SogouInvokeHandlerTest {

    /**
     * setCandidates always throws, so the test can only pass if that exception reaches the caller;
     * setCommitText is not used by the test.
     */
    public static class FailingCandidates implements SogouCandidateManager {
        public boolean setCandidates(ArrayList<CharSequence> list) {
            throw new IllegalStateException("no window");
        }

        public boolean setCommitText(String text) {
            return true;
        }
    }

    @Test(expected = IllegalStateException.class)
    public void proxiedCallThrowsWhatTheServiceThrew() {
        SogouCandidateManager proxy = (SogouCandidateManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {SogouCandidateManager.class}, new SogouInvokeHandler(new FailingCandidates()));
        proxy.setCandidates(new ArrayList<CharSequence>());
    }
}
