/*
 * Tests how PluginManager discovers, signature-checks, enables and stops plug-ins, using this test
 * app's own package as a handwriting (stroke) plug-in. setUp clears the singleton and loads the
 * app's package, so each test starts with that plug-in enabled for the handwriting type.
 * installPlugin adds fake packages to the Robolectric package manager whose service answers the
 * plug-in action. signOwnPackage gives the app a signature that those fake packages can match or
 * lack.
 */
package com.sohu.inputmethod.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.preference.PreferenceManager;

import com.evrovan.inputmethod.plugin.SogouPluginBase;
import com.evrovan.inputmethod.plugin.interfacetype.SogouStrokePluginListener;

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
        // Clearing gPluginManager makes getInstance build a new manager, so enabled state does not
        // carry over between tests.
        Field f = PluginManager.class.getDeclaredField("gPluginManager");
        f.setAccessible(true);
        f.set(null, null);
        mContext = RuntimeEnvironment.getApplication();
        mManager = PluginManager.getInstance(mContext);
        mManager.loadPackages(new HashSet<String>(Collections.singleton(mContext.getPackageName())), true);
    }

    /** A stroke plug-in of another package. */
    public static class StrokePlugin extends SogouPluginBase {
        /**
         * Registers a listener that returns an empty candidate list; if registering throws, the
         * install reports failure by returning false.
         */
        public boolean onPluginInstall() {
            try {
                setSogouStrokePluginListener((SogouStrokePluginListener) points -> new ArrayList<CharSequence>());
            } catch (Exception e) {
                return false;
            }
            return true;
        }

        /**
         * Start, stop and uninstall always succeed, so any failure a test sees comes from the
         * manager.
         */
        public boolean onPluginStart(ArrayList<String> reserved) {
            return true;
        }

        public boolean onPluginStop() {
            return true;
        }

        public boolean onPluginUninstall() {
            return true;
        }

        public void onStartSettings() {
        }
    }

    /** Installs a package whose service answers the plug-in action, signed with sig (null: unsigned). */
    private void installPlugin(String packageName, String service, Signature sig) {
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = packageName;
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = packageName;
        // A null array models an unsigned package.
        pkg.signatures = sig == null ? null : new Signature[] {sig};
        ServiceInfo si = new ServiceInfo();
        si.packageName = packageName;
        si.name = service;
        si.applicationInfo = pkg.applicationInfo;
        // The package, the service and its intent filter are all needed for the service to be
        // found by the plug-in action.
        shadowOf(mContext.getPackageManager()).installPackage(pkg);
        shadowOf(mContext.getPackageManager()).addOrUpdateService(si);
        shadowOf(mContext.getPackageManager()).addIntentFilterForService(new ComponentName(packageName, service),
                new IntentFilter("com.evrovan.inputmethod.plugin.action"));
    }

    /** Signs this app's package with sig, as a device would, and returns sig. */
    private Signature signOwnPackage() {
        // Signature(String) takes hex bytes; the value only has to be the same wherever it is
        // used, so that plug-ins signed with it match the app.
        Signature sig = new Signature("0102");
        // Edits the stored package info in place, as a device's installed signature would appear.
        shadowOf(mContext.getPackageManager()).getInternalMutablePackageInfo(mContext.getPackageName())
                .signatures = new Signature[] {sig};
        return sig;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void enabledPluginRecognizesStrokesAndIsRemembered() {
        // Pairs of x,y values: the first two points run across at y=50 and the next two down at
        // x=50, which with the expected 十 forms a cross.
        short[] cross = {10, 50, 90, 50, -1, 0, 50, 10, 50, 90, -1, 0, -1, -1};
        // The helper for the handwriting type calls onHandleStroke on the enabled plug-in, and the
        // app's own plug-in must rank 十 first.
        ArrayList<CharSequence> cands = (ArrayList<CharSequence>) mManager
                .getInvokeHelperByTypeName(PluginManager.SOGOU_HW_PLUGIN_TYPE).invokeMethod("onHandleStroke", cross);
        assertEquals("十", cands.get(0).toString());
        assertEquals(mContext.getPackageName(), PreferenceManager.getDefaultSharedPreferences(mContext)
                .getString("pref_plugin_enabled", null));
        // After disabling, there is no helper for the type at all, rather than one that returns
        // nothing.
        mManager.disablePlugin(mContext.getPackageName());
        assertNull(mManager.getInvokeHelperByTypeName(PluginManager.SOGOU_HW_PLUGIN_TYPE));
    }

    @Test
    public void unloadStopsTheRunningPlugin() {
        mManager.unloadPlugin(mContext.getPackageName());
        assertNull(mManager.getInvokeHelperByTypeName(PluginManager.SOGOU_HW_PLUGIN_TYPE));
    }

    @Test
    public void onlyPluginsSignedAsThisAppLoad() {
        // This package runs the real StrokePlugin class but is unsigned, so it must be rejected
        // even though its code loads.
        installPlugin("com.example.other", StrokePlugin.class.getName(), null);
        Signature sig = signOwnPackage();
        // This package is signed like the app but names a class that does not exist, so a matching
        // signature alone is not enough to load.
        installPlugin("com.example.broken", "com.example.broken.NoSuchPlugin", sig);
        mManager.scanInstalledPlugin();
        assertNull(mManager.getPluginInfoByPackageName("com.example.other"));
        assertNull(mManager.getPluginInfoByPackageName("com.example.broken"));
        // The scan must leave the already enabled own plug-in enabled.
        assertTrue(mManager.isPluginEnabled(mContext.getPackageName()));
    }

    @Test
    public void replacedListenerIsStoppedWhenAnotherPluginOfItsTypeStarts() throws Exception {
        // A second package, signed as the app and running the same class, so it also provides the
        // handwriting type.
        installPlugin("com.example.second", StrokePlugin.class.getName(), signOwnPackage());
        mManager.scanInstalledPlugin();
        Field f = PluginManager.PluginInfo.class.getDeclaredField("pluginInstance");
        f.setAccessible(true);
        // pluginInstance is private and is read by reflection so that its listener can be swapped.
        SogouPluginBase plugin = (SogouPluginBase) f.get(mManager.getPluginInfoByPackageName(mContext.getPackageName()));
        // The running plug-in now holds a listener other than the one set at install; enabling the
        // other plug-in must still stop it.
        plugin.setSogouStrokePluginListener((SogouStrokePluginListener) points -> new ArrayList<CharSequence>());
        assertTrue(mManager.enablePlugin("com.example.second"));
        assertFalse(mManager.isPluginEnabled(mContext.getPackageName()));
        assertTrue(mManager.isPluginEnabled("com.example.second"));
    }

    @Test
    public void pluginWithATypeItCannotEnableStillStops() {
        mManager.disablePlugin(mContext.getPackageName());
        // Adds a type entry the plug-in cannot provide, so enabling fails; disabling must still
        // succeed and leave no handwriting helper behind.
        mManager.getPluginInfoByPackageName(mContext.getPackageName()).pluginType
                .put("SogouCallbackPluginListener", new PluginManager.PluginTypeInfo());
        assertFalse(mManager.enablePlugin(mContext.getPackageName()));
        assertTrue(mManager.disablePlugin(mContext.getPackageName()));
        assertFalse(mManager.isPluginEnabled(mContext.getPackageName()));
        assertNull(mManager.getInvokeHelperByTypeName(PluginManager.SOGOU_HW_PLUGIN_TYPE));
    }
}
