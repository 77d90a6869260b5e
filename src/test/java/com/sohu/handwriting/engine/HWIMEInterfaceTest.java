package com.sohu.handwriting.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HWIMEInterfaceTest {

    @Test
    public void strokesAreRecognized() {
        short[] points = {10, 40, 90, 40, -1, 0, 50, 10, 52, 50, 50, 90, -1, 0, -1, -1};
        char[] result = new char[16];
        assertTrue(HWIMEInterface.getInterface().recognize(points, result) > 0);
        assertEquals('十', result[0]);
    }
}
