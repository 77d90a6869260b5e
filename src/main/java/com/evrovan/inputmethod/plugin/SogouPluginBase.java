/*
 * Base service for a plugin that registers listener objects by type name and obtains host services
 * as dynamic proxies. setPluginListener loads an interface from the interfacetype package by its
 * simple name and checks that the instance implements it. It then records the instance in
 * mTypeInfoMap and mPluginTypeNames, notifying the type-changed observer when one is set.
 * setSogouService files a service under the matching interface it implements directly.
 * getSogouService wraps that service in a SogouInvokeHandler proxy built with this service's class
 * loader. Subclasses supply the lifecycle callbacks.
 */
package com.evrovan.inputmethod.plugin;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.evrovan.inputmethod.plugin.exception.SogouPluginNoSuchTypeException;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public abstract class SogouPluginBase extends Service
		implements SogouPluginLifeCycle, SogouListenerOperator {

	private static final String TAG = "***** SogouPluginBase *****" ;
	private static final boolean DEBUG = false;
	/**
	 * Prefix joined to a simple listener name, so "SogouStrokePluginListener" loads
	 * com.evrovan.inputmethod.plugin.interfacetype.SogouStrokePluginListener.
	 */
	private static final String SOGOU_PLUGIN_TYPE_PACKAGE = "com.evrovan.inputmethod.plugin.interfacetype.";

	/**
	 * The default gives no type info; subclasses override it for the types they register.
	 */
	protected HashMap<Integer, String> getTypeInfoByName(String type) {
		return null;
	}

	private Context mPackageContext;

	private SogouPluginTypeChangedObserverNative mTypeInstanceChangedObserver;
	private HashSet<String> mPluginTypeNames;
	private HashMap<String, PluginInfo> mTypeInfoMap;
	// for invoke to another listener
	private HashMap<String, SogouFunctionItem> mSogouFunctionNameMap;

	public SogouPluginBase() {
		super();
		mPluginTypeNames = new HashSet<String>();
		mTypeInfoMap = new HashMap<String, PluginInfo>();
		mSogouFunctionNameMap = new HashMap<String, SogouFunctionItem>();
	}

	// -------------------------------------------override methods about context
	@Override
	public final Context getApplicationContext() {
		// Returns the attached package context, not the application's, so callers get null before
		// attachPackageContext runs.
		return mPackageContext;
	}

	// -------------------------------------------implements methods for
	// PluginInterface
	protected final Object getSogouService(String serviceName) {
		if (serviceName == null) {
			return null;
		}
		SogouFunctionItem item = mSogouFunctionNameMap.get(serviceName);

		if (item == null) {
			return null;
		}

		LOGD("The proxy origin class : " + item.instance.getClass().getName() +
				" ,interface : " + item.interfaceClass);

		// A new proxy is built on every call and forwards to the stored instance, so callers must
		// cast it to the interface recorded in setSogouService.
		return Proxy.newProxyInstance(getClassLoader(), new Class[] { item.interfaceClass },
				new SogouInvokeHandler(item.instance));
	}

	// -------------------------------------------inner settings and gets
	private final void setPluginListener(Object instance, String listener)
			throws SogouPluginNoSuchTypeException {
		try {
			// A name with no matching class raises ClassNotFoundException, which is rethrown below
			// as SogouPluginNoSuchTypeException with the same message.
			Class<?> listenerClass = Class.forName(SOGOU_PLUGIN_TYPE_PACKAGE + listener);

			if (!listenerClass.isInstance(instance)) {
				LOGD("<<<<< Instance : " + instance.getClass().getName() +
						" is not instance of " + listener);
				throw new SogouPluginNoSuchTypeException("The instance is not extends " + listener);
			}
			LOGD(">>>>> Instance : " + instance.getClass().getName() + " is instance of " + listener);
			// Registration runs only after the type check passes, so a rejected instance leaves
			// both collections unchanged.
			registePluginType(listener, instance);
		} catch (ClassNotFoundException e) {
			throw new SogouPluginNoSuchTypeException(e.getMessage());
		}

	}

	public final void setSogouCallbackPluginListener(Object instance)
			throws SogouPluginNoSuchTypeException {
		setPluginListener(instance, "SogouCallbackPluginListener");
	}

	public final void setSogouStrokePluginListener(Object instance)
			throws SogouPluginNoSuchTypeException {
		setPluginListener(instance, "SogouStrokePluginListener");
	}

	private final HashSet<String> getSupportTypeNames() {
		return mPluginTypeNames;
	}

	private final String getSupportTypesNameByTag(String tag) {
		if (mTypeInfoMap.containsKey(tag)) {
			return mTypeInfoMap.get(tag).pluginName;
		}
		return null;
	}

	private final Object getInterfaceInstanceByTypeTag(String tag) {
		if (mTypeInfoMap.containsKey(tag)) {
			return mTypeInfoMap.get(tag).pluginInstance;
		}
		return null;
	}

	// set the iterface info if the instance extends the Sogou interface
	private final void setSogouService(String name, Object service) {
		if (name != null && service != null) {
			Class<?>[] interfaces = service.getClass().getInterfaces();
			if (interfaces != null) {
				for (int i = 0; i < interfaces.length; i++) {
					try {
						// This is a suffix match on the direct interfaces only; when several
						// interfaces match, the last one wins because each put replaces the
						// earlier entry.
						if (interfaces[i].getName().endsWith(name)) {
							LOGD("put sogou function : " + name + " into map");
							SogouFunctionItem item = new SogouFunctionItem();
							item.instance = service;
							item.interfaceClass = interfaces[i];
							// Reloads the interface through this service's class loader, and the
							// proxy is built from that class; if loading fails, this interface is
							// skipped without notice.
							item.interfaceClass = getClassLoader().loadClass(interfaces[i].getName());
							LOGD("the sogou function interface info : class = " +
									interfaces[i] + " ,name = " + interfaces[i].getName());
							mSogouFunctionNameMap.put(name, item);
						}
					} catch (ClassNotFoundException e) {
					}
				}
				// The observer is fetched only once its service is registered, so
				// registePluginType calls made before this point send no notification.
				if (name.equals("SogouPluginTypeChangedObserverNative")) {
					mTypeInstanceChangedObserver = (SogouPluginTypeChangedObserverNative)
							getSogouService("SogouPluginTypeChangedObserverNative");
				}
			}
		}
	}

	// attach the package context
	private final void attachPackageContext(Context packageContext) {
		// Setting the Service base context makes getBaseContext and resource lookups use the
		// package context; ContextWrapper throws if a base context is already set.
		attachBaseContext(packageContext);
		mPackageContext = packageContext;
	}

	// register the interface type info under its listener type name
	// (e.g. SogouStrokePluginListener) and notify the observer
	private final boolean registePluginType(String namespace, Object instance) {
		PluginInfo info = new PluginInfo();
		info.pluginName = namespace;
		info.pluginInstance = instance;
		// Registering the same name again replaces its entry, and the set still holds the name
		// once.
		mTypeInfoMap.put(namespace, info);
		mPluginTypeNames.add(namespace);

		if (mTypeInstanceChangedObserver != null && instance != null) {
			mTypeInstanceChangedObserver.notifyPluginTypeInstanceChanged(this, namespace, instance);
		}

		return true;
	}

	@Override
	public final IBinder onBind(Intent intent) {
		// Returning null gives binding clients no interface.
		return null;
	}

	private static final void LOGD(String msg) {
		if (DEBUG) {
			Log.i(TAG, "" + ") " + msg);
		}
	}

	@Override
	public abstract boolean onPluginInstall();

	@Override
	public abstract boolean onPluginStart(ArrayList<String> reserved);

	@Override
	public abstract boolean onPluginStop();

	@Override
	public abstract boolean onPluginUninstall();

	public abstract void onStartSettings();

	/**
	 * Pairs a listener type name with the instance registered under it.
	 */
	private static class PluginInfo {
		public String pluginName;
		public Object pluginInstance;
	}

	/**
	 * Holds a service object and the interface its proxy implements.
	 */
	private static class SogouFunctionItem {
		Object instance;
		Class interfaceClass;
	}

}
