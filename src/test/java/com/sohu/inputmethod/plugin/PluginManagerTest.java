package com.sohu.inputmethod.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class PluginManagerTest {
    private Context mContext;
    private PluginManager mManager;

    @Before
    public void setUp() throws Exception {
        Field f = PluginManager.class.getDeclaredField("gPluginManager");
        f.setAccessible(true);
        f.set(null, null);
        mContext = RuntimeEnvironment.getApplication();
        mManager = PluginManager.getInstance(mContext);
        mManager.loadPackages(new HashSet<String>(Collections.singleton(mContext.getPackageName())), true);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void enabledPluginRecognizesStrokesAndIsRemembered() {
        short[] cross = {10, 50, 90, 50, -1, 0, 50, 10, 50, 90, -1, 0, -1, -1};
        ArrayList<CharSequence> cands = (ArrayList<CharSequence>) mManager
                .getInvokeHelperByTypeName(PluginManager.SOGOU_HW_PLUGIN_TYPE).invokeMethod("onHandleStroke", cross);
        assertEquals("十", cands.get(0).toString());
        assertEquals(mContext.getPackageName(), PreferenceManager.getDefaultSharedPreferences(mContext)
                .getString("pref_plugin_enabled", null));
        mManager.disablePlugin(mContext.getPackageName());
        assertNull(mManager.getInvokeHelperByTypeName(PluginManager.SOGOU_HW_PLUGIN_TYPE));
    }

    @Test
    public void unloadStopsTheRunningPlugin() {
        mManager.unloadPlugin(mContext.getPackageName());
        assertNull(mManager.getInvokeHelperByTypeName(PluginManager.SOGOU_HW_PLUGIN_TYPE));
    }
}
