package com.sohu.handwritingtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HanvonHandwritingTestActivityTest {

    @Test
    public void launcherStartsThePluginActivity() {
        HanvonHandwritingTestActivity a = Robolectric.buildActivity(HanvonHandwritingTestActivity.class).setup().get();
        assertFalse(a.isFinishing());
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(a.getPackageName());
        List<ResolveInfo> found = a.getPackageManager().queryIntentActivities(launch, 0);
        assertEquals(HanvonHandwritingTestActivity.class.getName(), found.get(0).activityInfo.name);
    }
}
