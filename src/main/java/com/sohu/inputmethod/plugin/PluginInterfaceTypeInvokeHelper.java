package com.sohu.inputmethod.plugin;

import android.util.Log;

/**
 * Holds the current listener object for one interface type and forwards calls to the shared
 * PluginInvokeHelper.
 */
public class PluginInterfaceTypeInvokeHelper {
    
    private final String mInterfaceType;
    private String mInterfaceName;
    private Object mPluginListener;
    private PluginInvokeHelper gPluginInvokeHelper;
    private static final boolean DEBUG = false;
    private static final String TAG = "PluginInterfaceTypeInvokeHelper";
    private PluginManager gPluginManager;
    

    
    PluginInterfaceTypeInvokeHelper(String interfaceType, PluginManager pluginManager) {
        mInterfaceType = interfaceType;
        gPluginInvokeHelper = PluginInvokeHelper.getInstance();
        gPluginManager = pluginManager;
    }
    
    /**
     * Returns null when no listener is attached, when the lookup or the call fails, and when the
     * method itself returns null. Callers cannot tell these cases apart.
     */
    public Object invokeMethod(String methodName, Object...values) {
        LOGD(" inovke method [[" + methodName + "]] of instance = "
                + (mPluginListener == null ? "null" : mPluginListener.getClass().getName()));
        if (mPluginListener == null) {
            return null;
        } else {
            Object result = gPluginInvokeHelper.invokeMethod(mPluginListener, methodName, values);
            // Runs after every call made while a listener is attached, whether or not the call
            // succeeded.
            gPluginManager.refreshPluginEnableList();
            return result;
        }
    }
    
    /**
     * get the interface type string .
     */
    String getInterfaceType() {
        return mInterfaceType;
    }

    /**
     * get the interface type instance String.
     */
    String getInterfaceName() {
        return mInterfaceName;
    }
    
    /**
     * replace the interface instance.
     */
    void replaceListenerInstance(Object newInstance) {
        // Passing null makes isAvailable false, and invokeMethod then returns null without calling
        // anything.
        mPluginListener = newInstance;
    }
    
    /**
     * get the current Type Instance available or not.
     * 
     * @return True : available, otherwise not.
     */
    boolean isAvailable() {
        return mPluginListener != null;
    }

    /**
     * get the current Interface instance .
     */
    Object getListener() {
        return mPluginListener;
    }
    
    private static final void LOGD(String s) {
        if (DEBUG) {
            Log.d(TAG, s);
        }
    }
    
}
