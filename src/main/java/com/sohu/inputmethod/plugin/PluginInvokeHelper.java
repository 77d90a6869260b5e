/*
 * Calls methods on plugin objects by name through reflection and caches each resolved Method per
 * target object. invokeMethod asks getMethodFromCache, which builds a parameter-type array from
 * the runtime classes of the arguments, maps a few implementation classes to Context or Object,
 * then has getMethod walk up the class chain until a match is found. Failures in lookup or
 * invocation go to the optional PluginErrorListener and become a null result. getInstance hands
 * out one shared helper, so the method cache and the reusable parameter-type arrays are shared by
 * every caller; removeInstance drops a target's cached methods.
 */
package com.sohu.inputmethod.plugin;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;

class PluginInvokeHelper {
    
    private static final boolean DEBUG = false;
    private static final String TAG = "PluginInvokeHelper";
    
    /**
     * Keyed by the target object itself, not its class, so two instances of one plugin class each
     * get their own PluginItem; entries stay until removeInstance.
     */
    private HashMap<Object, PluginItem> mMethodCache;
    /**
     * Maps an argument's runtime class name to the type used in the lookup, so a Context
     * implementation matches a method declared with a Context parameter and the two listed
     * implementations match Object parameters.
     */
    private HashMap<String, Class<?>> mClassMap;
    
    /**
     * Set when lookup throws and cleared once the listener has been told; errorMsg keeps the last
     * message.
     */
    private boolean error = false;
    private String errorMsg = null;
    /**
     * The only constructor call, in getInstance, passes true, so mMethodCache is always created.
     */
    private final boolean mCacheMethod;
    private PluginErrorListener mErrorListener;

    /**
     * Preallocated arrays for zero, one and two arguments; getParaType returns the same array each
     * time, and getMethodFromCache overwrites its slots before each lookup.
     */
    private Class<?>[] mZeroParaType = new Class[0];
    private Class<?>[] mOneParaType = new Class[1];
    private Class<?>[] mTwoParaType = new Class[2];

    /**
     * Returns the preallocated array for count arguments, or null for three or more.
     */
    private Class<?>[] getParaType(int count) {
    	Class[] ret = null;
    	switch(count) {
    		case 0:
    			ret = mZeroParaType;
    			break;
    		case 1:
    			ret = mOneParaType;
    			break;
    		case 2:
    			ret = mTwoParaType;
    			break;
    		default:
    			break;
    	}
    	return ret;
    }
    
    private static PluginInvokeHelper gPluginInvokeHelper;
    
    /**
     * Lazily creates the single helper with caching on; later calls return that same object.
     */
    public static PluginInvokeHelper getInstance() {
        if (gPluginInvokeHelper == null) {
            gPluginInvokeHelper = new PluginInvokeHelper(true);
        }
        return gPluginInvokeHelper;
    }

    private PluginInvokeHelper(boolean cacheMethod) {
        mCacheMethod = cacheMethod;
        if (mCacheMethod)
            mMethodCache = new HashMap<Object, PluginItem>();
        
        mClassMap = new HashMap<String, Class<?>>();
        mClassMap.put("android.app.ApplicationContext", Context.class);
        mClassMap.put("android.app.ContextImpl", Context.class);
        mClassMap.put("com.sohu.inputmethod.plugin.SogouCandidateImpl", Object.class);
        mClassMap.put("com.sohu.inputmethod.plugin.SogouPluginTypeChanedObserverImpl", Object.class);
    }

    public void setPluginErrorListener(PluginErrorListener l) {
        mErrorListener = l;
    }
    
    /**
     * Forgets every cached Method for this target, so the next invokeMethod on it repeats the
     * reflective lookup.
     */
    public void removeInstance(Object object) {
        LOGD("remove instance from invoke helper , package : " + object.getClass().getPackage().getName());
        mMethodCache.remove(object);
    }
    
    /**
     * Returns the invoked method's result, or null when no method is found or the call throws;
     * errors are reported, not rethrown.
     */
    public Object invokeMethod(Object object, String methodName, Object... values) {
        try {
            LOGD(" >>>>>>> method name = " + methodName + " paras = " + values.getClass().getName());
            // Get method
            Method method = getMethodFromCache(object, methodName, values);
            if (method != null) {
                // values goes in as the whole argument array, so its length must match the
                // method's parameter count.
                return method.invoke(object, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Notify Error
            if (mErrorListener != null) mErrorListener.onPluginMethodError(object, e.getMessage());
        }
        LOGD("can't find method ........");
        return null;
    }

    /**
     * Checks the target's cached methods first; on a miss it resolves the method from the argument
     * classes and stores it under the name alone, so a later call with the same name reuses it
     * whatever the argument types.
     */
    private Method getMethodFromCache(Object object, String methodName, Object... values) {
        Method res = null;
        try {
            // A first call for a target registers an empty PluginItem before the lookup, so the
            // put after a successful lookup finds an entry.
            PluginItem item = mMethodCache.get(object);
            if (item != null) {
                if (item.mMethodMap != null) {
                    res = item.mMethodMap.get(methodName);
                } else {
                    item.mMethodMap = new HashMap<String, Method>();
                }
            } else {
                PluginItem pItem = new PluginItem();
                mMethodCache.put(object, pItem);
            }

            // Look up and cache the method when it is not cached yet
            if (res == null) {

                // Types come from runtime classes, so a method declared with an interface or
                // superclass parameter matches only when mClassMap maps that runtime class to it.
                Class<?>[] parasType = getParaType(values.length);
                for (int index = 0; index < values.length; index++) {
                    if (mClassMap.containsKey(values[index].getClass().getName()))
                        parasType[index] = mClassMap.get(values[index].getClass().getName());
                    else
                        parasType[index] = values[index].getClass();
                    LOGD("the para type = " + parasType[index].getName());
                }

                LOGD("==== Getting method : " + methodName + " from isntance : " + object.getClass().getName() );
                res = getMethod(object.getClass(), methodName, parasType);
                // Record
                if (res != null)  {
                    mMethodCache.get(object).mMethodMap.put(methodName, res);
                    // Lets later calls reach private and protected methods found by
                    // getDeclaredMethod.
                    res.setAccessible(true);
                }
            }
            return res;
        } catch (NoSuchMethodException e) {
            errorMsg = "Not such method : " + methodName;
            error = true;
        } catch (SecurityException e) {
            errorMsg = "SecurityException for : " + methodName;
            error = true;
        } catch (Exception e) {
            error = true;
            errorMsg = "Exception : " + e.getMessage();
        }
        // The listener hears each lookup failure once, and the flag is then reset for the next
        // call.
        if (error && mErrorListener != null) {
            mErrorListener.onPluginMethodError(object, errorMsg);
            error = false;
        }
        return null;
    }

    /**
     * Tries the class's own declared methods, then its public ones including inherited, then
     * recurses into the superclass; it stops before Object and throws NoSuchMethodException when
     * nothing matches.
     */
    private Method getMethod(Class<?> objectClass, String methodName, Class<?>[] parasType) throws NoSuchMethodException {
        try {
            LOGD("getDeclaredMethod ::: get method : " + methodName + " from obj : " + objectClass.getName());
            return objectClass.getDeclaredMethod(methodName, parasType);
        } catch(NoSuchMethodException e) {
            try {
                LOGD("getMethod ::: get method : " + methodName + " from obj : " + objectClass.getName());
                return objectClass.getMethod(methodName, parasType);
            } catch(NoSuchMethodException e1) {
                Class<?> supers = objectClass.getSuperclass();
                if (supers != null && supers != Object.class) {
                    return getMethod(supers, methodName, parasType);
                } else {
                    throw new NoSuchMethodException("Can't find method [[" + methodName + "]] for sogou method scaner");
                }
            }
        }
    }
    
    /**
     * Per-target holder of resolved methods keyed by method name.
     */
    private static class PluginItem {
        private HashMap<String, Method> mMethodMap;
        
        PluginItem() {
            mMethodMap = new HashMap<String, Method>();
        }
    }
    
    
    /**
     * Method names of plugin lifecycle and query entry points, for use as invokeMethod's
     * methodName.
     */
    public static class MethodName {
        public static final String METHOD_PLUGIN_ATTACHCONTEXT = "attachPackageContext";
        public static final String METHOD_PLUGIN_START = "onPluginStart";
        public static final String METHOD_PLUGIN_GETTYPE = "getSupportTypeNames";
        public static final String METHOD_PLUGIN_GETNAME = "getSupportTypesNameByTag";
        public static final String METHOD_PLUGIN_GETINSTANCE = "getInterfaceInstanceByTypeTag";
        public static final String METHOD_PLUGIN_START_SETTINGS = "onStartSettings";
        public static final String METHOD_PLUGIN_STOP = "onPluginStop";
        public static final String METHOD_PLUGIN_GETTYPEINFO = "getTypeInfoByName";
        public static final String METHOD_PLUGIN_SETCANDIDATEIMPL = "setSogouService";
        public static final String METHOD_PLUGIN_INSTALL = "onPluginInstall";
        public static final String METHOD_PLUGIN_UNINSTALL = "onPluginUninstall";
    }
    
    private static final void LOGD(String s) {
        if (DEBUG) {
            Log.d(TAG, s);
        }
    }

    /**
     * Receives the target object and a message whenever lookup or invocation fails.
     */
    public interface PluginErrorListener {
        public void onPluginMethodError(Object pluginObject, String pMessage);
    }
    
}
