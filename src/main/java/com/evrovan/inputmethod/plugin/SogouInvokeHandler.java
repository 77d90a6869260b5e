/*
 * Forwards each call made on a dynamic proxy to a public method of a wrapped object. The method is
 * found by reflection from the called method's name and parameter types. Lookups are cached by
 * method name in a map owned by each handler, so later calls to the same name skip getMethod.
 * Reflection failures are logged, when logging is on, and rethrown.
 */
package com.evrovan.inputmethod.plugin;

import android.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

class SogouInvokeHandler implements InvocationHandler {

	private static final String TAG = "||||| SogouInvokeHandler |||||";
	private static final boolean DEBUG = false;

	private Object mOriginObject;
	private HashMap<String, Method> mNameToMethodMap;

	SogouInvokeHandler(Object originObject) {
		mOriginObject = originObject;
		mNameToMethodMap = new HashMap<String, Method>();
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		LOGD("entry invoke ---------> : " + method.getName());
		LOGD("declearing class = " + method.getDeclaringClass().getName());

		Object ret = null;
		try {
			Method method_new = mNameToMethodMap.get(method.getName());
			if (method_new == null && mOriginObject != null) {
				// getMethod sees only public methods, inherited ones included; a target without a
				// matching signature throws NoSuchMethodException, which is rethrown below.
				method_new = mOriginObject.getClass().getMethod(method.getName(), method.getParameterTypes());
				if (method_new != null) {
					LOGD("insert a new method : " + method_new.getName() + " int cache");
					mNameToMethodMap.put(method_new.getName(), method_new);
				}
			}

			// With no cached method and no wrapped object, nothing is invoked and the proxy call
			// returns null.
			if (method_new != null) {
				ret = method_new.invoke(mOriginObject, args);
			}
		} catch (NullPointerException e) {
			LOGD("NullPointerException " + e.getMessage());
			throw e;
		} catch (IllegalAccessException e) {
			LOGD("IllegalAccessException " + e.getMessage());
			throw e;
		} catch (IllegalArgumentException e) {
			LOGD("IllegalArgumentException " + e.getMessage());
			throw e;
		} catch (InvocationTargetException e) {
			LOGD("InvocationTargetException " + e.getMessage());
			// The caller gets what the wrapped method threw.
			throw e.getTargetException();
		} catch (NoSuchMethodException e) {
			LOGD("NoSuchMethodException " + e.getMessage());
			throw e;
		} catch (SecurityException e) {
			LOGD("SecurityException " + e.getMessage());
			throw e;
		}
		LOGD(" after do the method : " + method.getName());
		return ret;
	}

	private static void LOGD(String msg) {
		if (DEBUG) {
			Log.i(TAG, "" + ") " + msg);
		}
	}
}
