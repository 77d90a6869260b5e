/*
 * Passes a plugin's notice that one of its interface-type instances changed on to the
 * PluginManager given at construction, which performs the replacement.
 */
package com.sohu.inputmethod.plugin;

import android.util.Log;

import com.evrovan.inputmethod.plugin.SogouPluginTypeChangedObserverNative;

public class SogouPluginTypeChanedObserverImpl implements SogouPluginTypeChangedObserverNative {

    private PluginManager gPluginManager;
    private static final boolean DEBUG = false;
    private static final String TAG = "SogouPluginTypeChanedObserverImpl";
    
    SogouPluginTypeChanedObserverImpl(PluginManager pluginManager) {
        gPluginManager = pluginManager;
    }
    
    @Override
    public void notifyPluginTypeInstanceChanged(Object plugin, String type, Object newInstance) {
        // newInstance must not be null, because its class name is read to build this message even
        // when DEBUG is off.
        LOGD("replace the interface type : " + type + " with new instace : " + newInstance.getClass().getName());
        gPluginManager.replaceTypeInstance(plugin, type, newInstance);
    }
    
    private static final void LOGD(String s) {
        if (DEBUG) {
            Log.d(TAG, s);
        }
    }

}
