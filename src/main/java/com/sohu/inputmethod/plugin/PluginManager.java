/*
 * Finds plugin services through the platform package manager, loads each plugin's code into this
 * process, and runs its lifecycle through reflective calls made by PluginInvokeHelper: install,
 * start, stop, settings and uninstall. Scanning or loading builds one PluginInfo per package, and
 * reading its base info fills the type-to-plugin indexes. Enabling asks the plugin for one
 * interface object per declared type and installs it as the only listener of that type's
 * PluginInterfaceTypeInvokeHelper, so a plugin already holding the type is disabled first. Any
 * reflective call may set the shared mPluginProcessError flag through onPluginMethodError; callers
 * test the flag right after their calls, pass the plugin to the matching error callback, and clear
 * it. The enabled packages are tracked in mEnablePluginPackageNameList and written to the default
 * shared preferences by refreshPluginEnableList.
 */
package com.sohu.inputmethod.plugin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.Log;

import com.sohu.inputmethod.sogoupad.Environment;
import com.sohu.inputmethod.sogoupad.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Process-wide singleton that is its own error listener, both for the invoke helper and for the
 * load, start, stop and unload steps. Plugin failures therefore come back here and end in a
 * disable or an unload through the callbacks below.
 */
public class PluginManager implements PluginInvokeHelper.PluginErrorListener, PluginProcessErrorListener
{
    /** The key for sypplier information of plugin **/
    private static final String DES_INFO = "sogou.plugin.info.description";
    /**
     * Meta-data keys read from the plugin's service entry in getPluginBaseInfo; a value that is
     * present replaces the one taken from the package's application info.
     */
    private static final String AUTHOR_INFO = "sogou.plugin.info.author";
    private static final String NAME_INFO = "sogou.plugin.info.name";
    private static final String VERSION_INFO = "sogou.plugin.info.version";
    private static final String DISABLE_ICON = "sogou.plugin.info.disableicon";
    /** The log tag**/
    private static final String TAG = "PluginManager";
    /**
     * Compile-time switch for LOGD. While it is false nothing is logged, but callers still build
     * their message strings before the call.
     */
    private static final boolean DEBUG = false;

    /**
     * Codes stored in PluginInfo.errorCode. This class assigns the create, start and stop codes
     * when the plugin's install, start or stop callback returns false.
     */
    public static final int ERROR_ATTACH_PACKAGE_CONTEXT = -1;
    public static final int ERROR_CREATE_PLUGIN = -2;
    public static final int ERROR_START_PLUGIN = -3;
    public static final int ERROR_RESUME_PLUGIN = -4;
    public static final int ERROR_PAUSE_PLUGIN = -5;
    public static final int ERROR_STOP_PLUGIN = -6;
    public static final int ERROR_DESTROY_PLUGIN = -7;

    /** Maps each enabled plugin package name to its enabled type names **/
    private HashMap<String, HashSet<String> > mEnablePluginPackageNameList = new HashMap<String, HashSet<String> >();
    /**
     * Reverse index from any plugin object, either a base instance or a per-type interface
     * instance, to its PluginInfo. It finds the owner of a type's current listener and of an
     * object reported by onPluginMethodError.
     */
    private HashMap<Object, PluginInfo> mObjectInfoMap = new HashMap<Object, PluginInfo>();
    /** Current Context **/
    private Context mContext;
    /** The loaded plugin infos **/
    private HashMap<String, PluginInfo> mPluginInfoMap;
    /** The Plugin invoke helper **/
    private PluginInvokeHelper mPluginInvokeHelper = PluginInvokeHelper.getInstance();
    /** Interface interfaceInstance type to the invoke helper **/
    private HashMap<String, PluginInterfaceTypeInvokeHelper> mInterfaceToHelperTypeMap = new HashMap<String, PluginInterfaceTypeInvokeHelper>();
    /**
     * Type name to the package names of every loaded plugin that declares it. It is filled in
     * getPluginBaseInfo whether or not the plugin is enabled.
     */
    private HashMap<String, HashSet<String> > mAllTypesToPluginNameMap = new HashMap<String, HashSet<String> >();
    /**
     * Type name to plugin display names. This is a list, so a name added by two packages appears
     * twice.
     */
    private HashMap<String, ArrayList<String> > mTypeToPluginNameMap = new HashMap<String, ArrayList<String> >();
    /** The static plugin Manager **/
    private static PluginManager gPluginManager;
    /** Whether all the plugins loaded **/
    private boolean mLoaded = false;
    /**
     * Set by onPluginMethodError or by a failed package load. Each caller checks it right after
     * its reflective calls and clears it once the error callback has run; if it stayed true, the
     * next check would blame a different plugin.
     */
    private boolean mPluginProcessError;
    /**
     * Always this manager, assigned in the constructor, so error dispatch runs the callbacks of
     * this class.
     */
    private PluginProcessErrorListener mPluginProcessErrorListener;
    private PluginOperatorListener mPluginOperatorListener;

    /**
     * Registering this object as the invoke helper's error listener is what routes reflective
     * method failures to onPluginMethodError.
     */
    private PluginManager(Context context) {
        mContext = context;
        mPluginInfoMap = new HashMap<String, PluginInfo>();

        mPluginInvokeHelper.setPluginErrorListener(this);
        mPluginProcessErrorListener = this;
    }

    /**
     * Creates the single instance lazily with the first context passed in. Contexts passed on
     * later calls are ignored.
     */
    public static PluginManager getInstance(Context context) {
        if (gPluginManager == null) {
            gPluginManager = new PluginManager(context);
        }
        return gPluginManager;
    }

    public void setPluginOperatorListener(PluginOperatorListener l) {
        mPluginOperatorListener = l;
    }

    /**
     * Returns false for a package that has not been scanned or loaded yet.
     */
    public boolean checkIfSameTypePluginStarted(String packageName) {
        PluginInfo info = mPluginInfoMap.get(packageName);
        if (info != null) {
            return checkIfSameTypePluginStarted(info);
        }
        return false;
    }

    /**
     * True as soon as any type this plugin declares already has an available helper, even when
     * this plugin itself holds it. A plugin not in mPluginInfoMap gives false.
     */
    public boolean checkIfSameTypePluginStarted(PluginInfo plugin) {
        LOGD("******* checkSameTypeStarted for " + plugin.pluginPackageName + " *******");
        if (mPluginInfoMap.containsKey(plugin.pluginManageServiceInfo.packageName)) {
            Set<String> types = null;
            if (plugin.pluginType != null) {
                types = plugin.pluginType.keySet();
            }

            boolean sameTypeStarted = false;
            for (String type : types) {
                LOGD("Check the type if started, type = " + type);
                if (typeIsStarted(type)) {
                    sameTypeStarted = true;
                    break;
                }
            }
            return sameTypeStarted;
        }
        return false;
    }

    /**
     * Reports the started flag. It is set only after onPluginStart returns true and is cleared in
     * disablePlugin.
     */
    public boolean isPluginEnabled(PluginInfo plugin) {
        return plugin.hasStarted;
    }

    public boolean isPluginEnabled(String packageName) {
        PluginInfo info = mPluginInfoMap.get(packageName);
        if (info != null) {
            return info.hasStarted;
        }
        return false;
    }

    /**
     * Checks the types declared through getSupportTypeNames during loading, not whether the type
     * is currently enabled.
     */
    public boolean isPluginSupportType(PluginInfo plugin, String type) {
        if (type != null && plugin != null) {
            return plugin.pluginType.containsKey(type);
        }
        return false;
    }

    public boolean enablePlugin(String packageName) {
        PluginInfo info = mPluginInfoMap.get(packageName);
        if (info != null) {
            return enablePlugin(info);
        }
        return false;
    }

    /**
     * Frees a type held by another started plugin, since each type has a single listener. It then
     * starts this plugin if needed and registers its interface object for every declared type.
     * Returns false if start fails, if a reflective call reported an error, or if a type yields no
     * interface object. Returns true without doing anything for a plugin not in mPluginInfoMap.
     */
    public boolean enablePlugin(PluginInfo plugin) {
        LOGD("======= enable plugin :" + plugin.pluginPackageName + " , enable all the types : " + plugin.pluginType);
        if (mPluginInfoMap.containsKey(plugin.pluginManageServiceInfo.packageName)) {
            Set<String> types = null;
            if (plugin.pluginType != null) {
                types = plugin.pluginType.keySet();
            }

            /** Check if the type is installed, if so diable it first **/
            boolean sameTypeStarted = false;
            String startedType = null;
            for (String type : types) {
                if (typeIsStarted(type)) {
                    sameTypeStarted = true;
                    startedType = type;
                    break;
                }
            }

            // Only the first conflicting type is handled here, but disabling its owner releases
            // all of that owner's types. If the owner is this same plugin, it is stopped here and
            // started again below.
            if (sameTypeStarted) {
                LOGD("find the same type plugin started, disable it [[ " + startedType + " ]]");
                // The helper's current listener is an interface object, so mObjectInfoMap maps it
                // back to the PluginInfo that owns it.
                Object listener = mInterfaceToHelperTypeMap.get(startedType).getListener();
                disablePlugin(mObjectInfoMap.get(listener));
            }

            if (!plugin.hasStarted) {
                // The service objects are handed over before onPluginStart, and the names returned
                // are passed to that call as the list of supported functions.
                ArrayList<String> supportedFunctions = setSogouFunctionToPlugin(plugin, types);
                boolean startPlugin = ((Boolean)mPluginInvokeHelper.invokeMethod(plugin.pluginInstance,
                        "onPluginStart",
                        supportedFunctions)).booleanValue();
                if (!startPlugin) {
                    plugin.errorCode = ERROR_START_PLUGIN;
                    return false;
                } else {
                    plugin.hasStarted = true;
                }
            }
            // Catches an error reported during the setup or start calls above. onPluginStartError
            // disables the plugin and removes it from mPluginInfoMap, so it has to be scanned or
            // loaded again before it can be used.
            if (mPluginProcessError) {
                mPluginProcessErrorListener.onPluginStartError(plugin);
                mPluginProcessError = false;
                return false;
            }

            if (types != null) {
                // Reuses a set that already exists, so enabling again merges types instead of
                // replacing them.
                HashSet<String> enabledTypes = mEnablePluginPackageNameList.get(plugin.pluginPackageName);
                if (enabledTypes == null) {
                    enabledTypes = new HashSet<String>();
                }

                for (String type : types) {
                    LOGD("------>>> get plugin type instance for : " + type + "<<<--------");
                    // Stops at the first type whose interface object cannot be obtained; in that
                    // case the set is not stored.
                    if (!addPluginSupportedInterface(plugin, type)) {
                        return false;
                    } else {
                        enabledTypes.add(type);
                    }
                }

                // Recording the package here is what makes refreshPluginEnableList save it as
                // enabled.
                mEnablePluginPackageNameList.put(plugin.pluginPackageName, enabledTypes);
            }

        }

        return true;
    }

    public boolean disablePlugin(String packageName) {
        PluginInfo info = mPluginInfoMap.get(packageName);
        if (info != null) {
            return disablePlugin(info);
        }
        return false;
    }

    /**
     * Reverses enablePlugin: it takes each enabled type's interface out of its helper, then calls
     * onPluginStop once no recorded type remains. Returns true for a plugin that is unknown or not
     * started. Returns false only when onPluginStop returns false; hasStarted is still cleared and
     * the operator listener is not told.
     */
    public boolean disablePlugin(PluginInfo plugin) {
        LOGD("Disable the plugin : " + plugin.pluginPackageName);
        if (mPluginInfoMap.containsKey(plugin.pluginManageServiceInfo.packageName) && plugin.hasStarted) {
            Set<String> types = null;
            if (plugin.pluginType != null) {
                types = plugin.pluginType.keySet();
            }
            HashSet<String> enableTypes = mEnablePluginPackageNameList.get(plugin.pluginPackageName);
            if (enableTypes == null) {
                // Started, but its types were not all enabled: none was recorded.
                enableTypes = new HashSet<String>();
            }

            for (String type : types) {
                PluginInterfaceType interfaceType = plugin.interfaceTypeInstance.get(type);
                if (interfaceType != null && interfaceType.enabled) {
                    removePluginSupportedInterface(plugin, type);
                }
                enableTypes.remove(type);
            }
            // The set is empty here unless it held types outside pluginType, because every
            // declared type was removed above.
            if (enableTypes.isEmpty()) {
                mEnablePluginPackageNameList.remove(plugin.pluginPackageName);
                // hasStarted is cleared even when the stop fails, so the plugin counts as stopped
                // either way.
                boolean stopPlugin = ((Boolean)mPluginInvokeHelper.invokeMethod(plugin.pluginInstance, "onPluginStop")).booleanValue();
                plugin.hasStarted = false;
                if (!stopPlugin) {
                    plugin.errorCode = ERROR_STOP_PLUGIN;
                    return false;
                }
            } else {
                Log.d(TAG, "Error -------- >>>>> the enable types should be empty ......");
            }

            // Reached after a stop that succeeded, or when recorded types remained. A failed stop
            // has already returned.
            if (mPluginOperatorListener != null) {
                mPluginOperatorListener.onDisablePlugin(plugin);
            }

            // An error reported by the stop call unloads the plugin through onPluginStopError. The
            // operator listener has already been told it was disabled.
            if (mPluginProcessError) {
                mPluginProcessErrorListener.onPluginStopError(plugin);
                mPluginProcessError = false;
            }
        }
        return true;
    }

    public boolean onSettings(String packageName) {
        PluginInfo info = mPluginInfoMap.get(packageName);
        if (info != null) {
            return onSettings(info);
        }
        return false;
    }

    /**
     * An error reported by the settings call is handled as a stop error, which unloads the plugin.
     * Returns true for an unknown plugin.
     */
    public boolean onSettings(PluginInfo plugin) {
        LOGD("on setting the for plugin : " + plugin.pluginPackageName);
        if (mPluginInfoMap.containsKey(plugin.pluginManageServiceInfo.packageName)) {
            mPluginInvokeHelper.invokeMethod(plugin.pluginInstance, "onStartSettings");
            if (mPluginProcessError) {
                mPluginProcessErrorListener.onPluginStopError(plugin);
                mPluginProcessError = false;
                return false;
            }
        }
        return true;
    }

    public PluginInfo getPluginInfoByPackageName(String packageName) {
        return mPluginInfoMap.get(packageName);
    }

    public PluginInterfaceTypeInvokeHelper getInvokeHelperByTypeName(String type) {
        return mInterfaceToHelperTypeMap.get(type);
    }

    /**
     * Returns the live view of the map, so entries appear and disappear as plugins are loaded and
     * unloaded.
     */
    public Collection<PluginInfo> getInstalledPluginInfo() {
        return mPluginInfoMap.values();
    }

    /**
     * Scan all the plugins installed on current device and register the ones not yet known to the plugin manager.
     * @return The number of plugins found.
     */
    public int scanInstalledPlugin() {
        PackageManager pm = mContext.getPackageManager();
        if (pm == null) {
            return 0;
        }

        // Matches every service that declares the plugin action. The meta-data flag makes each
        // resolved service info carry its meta-data bundle.
        List<ResolveInfo> plugins = pm.queryIntentServices(new Intent("com.evrovan.inputmethod.plugin.action"),
                PackageManager.GET_META_DATA);

        // Create plugin info according to these installed plugins.
        Iterator<ResolveInfo> it = plugins.iterator();
        while(it.hasNext()) {
            ResolveInfo info = it.next();
            String packageName = info.serviceInfo.packageName;
            LOGD(" find plugin apk, packageName = " + packageName);
            // Packages already known are skipped. The map is keyed by package, so a second
            // matching service in the same package is ignored, yet the return value counts every
            // match. Example: two packages with one service each, one of them already known,
            // returns 2 but loads only one.
            if (!mPluginInfoMap.containsKey(packageName)) {
                LOGD("create a new plugin info to description plugin");
                PluginInfo pluginInfo = new PluginInfo();
                pluginInfo.pluginManageServiceInfo = info.serviceInfo;
                pluginInfo.pluginPackageName = info.serviceInfo.packageName;
                mPluginInfoMap.put(packageName, pluginInfo);
                // Loads the code and reads the base info. If loading fails, onPluginLoadError
                // removes the entry again.
                getPluginBaseInfo(pm, pluginInfo);
            }
        }
        return plugins.size();
    }

    /**
     * Registers only the listed packages that are installed and not yet known, and can enable each
     * one right after loading it. Packages already known are neither reloaded nor enabled here.
     */
    public void loadPackages(HashSet<String> pluginsEnabled, boolean enableThem) {
        PackageManager pm = mContext.getPackageManager();

        List<ResolveInfo> plugins = pm.queryIntentServices(new Intent("com.evrovan.inputmethod.plugin.action"),
                PackageManager.GET_META_DATA);

        for (String packageName : pluginsEnabled) {
            if (!mPluginInfoMap.containsKey(packageName)) {
                LOGD("create a new plugin info to description plugin on load Packages");
                for (ResolveInfo info : plugins) {
                    if (info.serviceInfo.packageName.equals(packageName)) {
                        LOGD("find not inited package : " + packageName);
                        PluginInfo pluginInfo = new PluginInfo();
                        pluginInfo.pluginManageServiceInfo = info.serviceInfo;
                        pluginInfo.pluginPackageName = info.serviceInfo.packageName;
                        mPluginInfoMap.put(packageName, pluginInfo);
                        getPluginBaseInfo(pm, pluginInfo);

                        // A package whose load failed has already been removed from
                        // mPluginInfoMap, so enablePlugin does nothing for it and returns true.
                        if (enableThem) {
                            enablePlugin(pluginInfo);
                        }
                    }
                }
            }
        }
    }

    /**
     * Unload the plugin interfaceInstance from the memory, so the related resource of this plugin will be clear from memory.
     * @param packageName The Package name of the plugin will be unloaded.
     */
    public void unloadPlugin(String packageName) {
        // Disables the plugin first, so its interfaces leave their helpers before the uninstall
        // callback runs. The entry is removed even if that callback then reports an error, which
        // onPluginUnloadError only logs.
        if (mPluginInfoMap.containsKey(packageName)) {
            PluginInfo info = mPluginInfoMap.get(packageName);

            disablePlugin(info);
            mPluginInfoMap.remove(packageName);

            LOGD("========>>>>>> begin uninstall the plugin : " + packageName);
            mPluginInvokeHelper.invokeMethod(info.pluginInstance, "onPluginUninstall");
            if (mPluginProcessError) {
                mPluginProcessErrorListener.onPluginUnloadError(info);
                mPluginProcessError = false;
            }
        }
    }

    /**
     * Unload all the plugins.
     */
    public void unloadAllPlugin() {
        // Iterate over a copy, unloadPlugin removes entries from the map
        Set<String> packages = new HashSet<String>(mPluginInfoMap.keySet());
        for (String packageName : packages) {
            unloadPlugin(packageName);
        }
    }

    /**
     * Callback when the plugin method invoked return error.
     */
    @Override
    public void onPluginMethodError(Object instance, String error) {
        // The reported object is compared with each per-type interface instance to flag the
        // failing type. A failure on the base instance matches no type and flags only the plugin.
        // A null instance changes nothing.
        if (instance != null) {
            PluginInfo info = mObjectInfoMap.get(instance);
            if (info != null) {
                Set<String> types = info.interfaceTypeInstance.keySet();
                for (String type : types) {
                  if (info.interfaceTypeInstance.get(type).interfaceInstance == instance) {
                      info.interfaceTypeInstance.get(type).error = true;
                      break;
                  }
                }
                info.pluginError = true;
            }
            // Set even when the object belongs to no known plugin, so the next flag check by any
            // caller reacts to it.
            mPluginProcessError = true;
        }
    }

    /**
     * Covers the types of every loaded plugin, enabled or not, as the live key view.
     */
    public Set<String> getAllPluginTypes() {
        return mAllTypesToPluginNameMap.keySet();
    }

    public HashSet<String> getPluginPackageNamesByType(String typeName) {
        return mAllTypesToPluginNameMap.get(typeName);
    }

    public ArrayList<String> getPluginNamesByType(String typeName) {
        return mTypeToPluginNameMap.get(typeName);
    }
    /**
     * Disable plugins which error happended, then store the enabled plugin list.
     */
    void refreshPluginEnableList() {
        LOGD(" refresh plugin enabled list");
        // The plugins to disable are collected first, because disablePlugin removes entries from
        // the map being iterated.
        ArrayList<PluginInfo> removeList = new ArrayList<PluginInfo>();
        Set<String> packageNames = mEnablePluginPackageNameList.keySet();
        for (String packageName : packageNames) {
            PluginInfo info = mPluginInfoMap.get(packageName);
            // Every enabled package is expected to still be in mPluginInfoMap at this point.
            if (info.pluginError) {
                removeList.add(info);
            }
        }

        for (PluginInfo info : removeList) {
            // Remove this plugin from the plugin enabled list.
            LOGD("-----> disable package : " + info.pluginPackageName + " because the plugin error");
            Set<String> typeNames = info.interfaceTypeInstance.keySet();
            // Only plugins whose failure was on a type interface get disabled; a plugin flagged
            // only through its base instance stays enabled. After the first disable the plugin is
            // no longer started, so later calls return at once.
            for (String typeName : typeNames) {
                if (info.interfaceTypeInstance.get(typeName).error) {
                    disablePlugin(info);
                }
            }
        }

        StringBuilder enabledPlugins = new StringBuilder();
        Set<String> enablePackageNames = mEnablePluginPackageNameList.keySet();
        Iterator<String> it = enablePackageNames.iterator();
        while(it.hasNext()) {
            enabledPlugins.append(it.next());
            enabledPlugins.append(";");
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        LOGD("commit the enabled plugin : " + enabledPlugins.toString());
        // Example: with "a" and "b" enabled the builder holds "a;b;" and "a;b" is stored; with
        // none enabled an empty string is stored. The order follows HashMap iteration, not the
        // order in which plugins were enabled.
        if (enabledPlugins.length() > 0) {
            editor.putString(mContext.getString(R.string.pref_plugin_enabled),
                    enabledPlugins.substring(0, enabledPlugins.length() - 1));
            editor.commit();
        } else {
            editor.putString(mContext.getString(R.string.pref_plugin_enabled), "");
            editor.commit();
        }
    }

    /**
     * Callback when an plugin error happened on the loading process.
     */
    @Override
    public void onPluginLoadError(PluginInfo info) {
        // A failed load leaves a half-built entry, so it is unloaded at once. disablePlugin does
        // nothing there because the plugin never started.
        LOGD("onPluginLoadError for package : " + info.pluginPackageName);
        unloadPlugin(info.pluginPackageName);
    }

    /**
     * Callback when the plugin start error. Removes this plugin information from plugin manager.
     */
    @Override
    public void onPluginStartError(PluginInfo pluginInfo) {
        LOGD("onPluginStartError for package : " + pluginInfo.pluginPackageName);
        if (mPluginInfoMap.containsKey(pluginInfo.pluginPackageName)) {
            PluginInfo info = mPluginInfoMap.get(pluginInfo.pluginPackageName);

            Set<String> typeNames = info.interfaceTypeInstance.keySet();
            for (String typeName : typeNames) {
                // The first disablePlugin call clears the enabled flag on every type, so later
                // iterations skip it. The entry is then removed without the uninstall callback
                // that unloadPlugin would make.
                if (info.interfaceTypeInstance.get(typeName).enabled) {
                    disablePlugin(info);
                }
            }
            mPluginInfoMap.remove(pluginInfo.pluginPackageName);
        }
    }

    @Override
    public void onPluginStopError(PluginInfo info) {
        LOGD("onPluginStopError for package : " + info.pluginPackageName);
        unloadPlugin(info.pluginPackageName);
    }

    @Override
    public void onPluginUnloadError(PluginInfo info) {
        LOGD("onPluginUnloadError for package : " + info.pluginPackageName);
    }

    /**
     * Replace the interfaceInstance of the type by the new listener, the old one will be removed, and the new one will be invoked
     * as the listener later.
     *
     * @param pluginBaseObj The plugin base object whose type interfaceInstance will be replaced.
     * @param type The listener type id, events will be listened by this type.
     * @param newTypeInstance The new interface interfaceInstance to instead the old one.
     * @return false if pluginBaseObj or newTypeInstance is null, or the plugin has no instance of this type yet,
     * otherwise true.
     */
    boolean replaceTypeInstance(Object pluginBaseObj, String type, Object newTypeInstance) {
        if (pluginBaseObj == null  || newTypeInstance == null) {
            return false;
        }

        LOGD("$%%%%%%% replace the type (" + type + ") instance");
        PluginInfo info = mObjectInfoMap.get(pluginBaseObj);
        if (info == null || info.interfaceTypeInstance.get(type) == null) {
            return false;
        }
        // The old object is taken out of the invoke helper before the new one is installed.
        Object oldInstance = info.interfaceTypeInstance.get(type).interfaceInstance;
        if (oldInstance != null) {
            mPluginInvokeHelper.removeInstance(oldInstance);
        }
        
        // The type helper is created again if disabling had removed it, so the new instance
        // becomes the type's listener whether or not the type was enabled.
        PluginInterfaceTypeInvokeHelper typeHelper = mInterfaceToHelperTypeMap.get(type);
        if (typeHelper == null) {
            typeHelper = new PluginInterfaceTypeInvokeHelper(type, this);
            mInterfaceToHelperTypeMap.put(type, typeHelper);
        }

        typeHelper.replaceListenerInstance(newTypeInstance);

        info.interfaceTypeInstance.get(type).interfaceInstance = newTypeInstance;
        // Maps the new object to the plugin, so errors it raises and the ownership lookup in
        // enablePlugin resolve to this plugin.
        mObjectInfoMap.put(newTypeInstance, info);
        return true;
    }

    /**
     * Add plugin support type interfaceInstance to plugin manager, if the type is not installed, plugin manager will init a new type interfaceInstance type container to add listeners
     * to the type described the interfaceInstance.
     * @param pluginInfo The plugin info.
     * @param pluginType The supported type of the type.
     */
    private boolean addPluginSupportedInterface(PluginInfo pluginInfo, String pluginType) {
        LOGD("The plugin Support type = " + pluginType + " interface");
        // Asks the plugin's base instance for its object for this type. A null answer makes the
        // enable fail.
        Object supportInterface = mPluginInvokeHelper.invokeMethod(pluginInfo.pluginInstance,
                "getInterfaceInstanceByTypeTag",
                pluginType);
        if (supportInterface != null) {
            mObjectInfoMap.put(supportInterface, pluginInfo);

            PluginInterfaceType type = pluginInfo.interfaceTypeInstance.get(pluginType);
            if (type == null) {
                type = new PluginInterfaceType();
                pluginInfo.interfaceTypeInstance.put(pluginType, type);
            }
            // Marking the type enabled is what lets disablePlugin and onPluginStartError find and
            // remove it later.
            type.enabled = true;
            type.interfaceInstance = supportInterface;

            // Replaces whatever listener the helper held, so the plugin enabled last owns the
            // type.
            addInterfaceInstanceToHelper(pluginType, supportInterface);
            return true;
        }
        return false;
    }

    /**
     * Hands the plugin the same two service objects as the overload below and returns the single
     * function name listed. The type name argument plays no part.
     */
    private ArrayList<String> setSogouFunctionToPlugin(PluginInfo pluginInfo, String typeName) {
        ArrayList<String> ret = new ArrayList<String>();
        mPluginInvokeHelper.invokeMethod(pluginInfo.pluginInstance, "setSogouService",
                "SogouPluginTypeChangedObserverNative", new SogouPluginTypeChanedObserverImpl(this));

        mPluginInvokeHelper.invokeMethod(pluginInfo.pluginInstance, "setSogouService",
                "SogouCandidateManager", new SogouCandidateImpl());
        ret.add("SogouCandidateManager");
        return ret;
    }

    /**
     * Passes two service objects through the plugin's service-setter callback: a type-change
     * observer bound to this manager and a candidate manager object. Only the candidate manager's
     * name is returned, and the type set is not consulted.
     */
    private ArrayList<String> setSogouFunctionToPlugin(PluginInfo pluginInfo, Set<String> typeNames) {
        ArrayList<String> ret = new ArrayList<String>();
        mPluginInvokeHelper.invokeMethod(pluginInfo.pluginInstance, "setSogouService",
                "SogouPluginTypeChangedObserverNative", new SogouPluginTypeChanedObserverImpl(this));

        mPluginInvokeHelper.invokeMethod(pluginInfo.pluginInstance, "setSogouService",
                "SogouCandidateManager", new SogouCandidateImpl());
        ret.add("SogouCandidateManager");
        return ret;
    }
    /**
     * Remove the plugin support type interfaceInstance from plugin manager, mark the type disabled and remove
     * the related invoke helper.
     * @param pluginInfo The plugin Info.
     * @param typeName The plugin support type Name.
     * @return Success or not.
     */
    private boolean removePluginSupportedInterface(PluginInfo pluginInfo, String typeName) {
        LOGD("###### remove one type interface : " + typeName + " from package : " + pluginInfo.pluginPackageName + " ######");
        // Expects the type to have an entry in interfaceTypeInstance; disablePlugin checks this
        // before calling.
        mObjectInfoMap.remove(pluginInfo.interfaceTypeInstance.get(typeName).interfaceInstance);
        pluginInfo.interfaceTypeInstance.get(typeName).enabled = false;
        removeInterfaceInstanceFromHelper(pluginInfo, typeName);
        return true;
    }

    /**
     * Check if current type is in use.
     * @param typeName The type name to check
     * @return if this type already in used.
     */
    private boolean typeIsStarted(String typeName) {
        // A type counts as started only while a helper exists for it and reports itself available.
        // Helpers are removed when their type is disabled.
        PluginInterfaceTypeInvokeHelper helper = mInterfaceToHelperTypeMap.get(typeName);
        LOGD("The current type started, types = " + mInterfaceToHelperTypeMap.keySet());
        if (helper != null) {
            return helper.isAvailable();
        }
        return false;
    }

    /**
     * Add the interfaceInstance to the plugin manager maps, if the corresponding type interfaceInstance array not exit, create one.
     *  @param typeName The interfaceInstance's corresponding type.
     * @param interfaceInstance The interfaceInstance type interfaceInstance.
     */
    private void addInterfaceInstanceToHelper(String typeName, Object interfaceInstance) {
        PluginInterfaceTypeInvokeHelper interfaceHelper = mInterfaceToHelperTypeMap.get(typeName);

        if (interfaceHelper == null) {
            interfaceHelper = new PluginInterfaceTypeInvokeHelper(typeName, this);
            mInterfaceToHelperTypeMap.put(typeName, interfaceHelper);
        }

        // One listener per type: any earlier instance, possibly from another plugin, is replaced.
        interfaceHelper.replaceListenerInstance(interfaceInstance);
    }

    /**
     * Clear the listener of the related helper and remove the helper from store.
     * @param pluginInfo The plugin Info object of the plugin to be removed.
     * @param type The plugin support interface type Name.
     * @return Success or not.
     */
    private boolean removeInterfaceInstanceFromHelper(PluginInfo pluginInfo, String type) {
        LOGD("(((( remove interface by type id : " + type + "))))))");
        HashMap<String, PluginInterfaceType> interfaceInstanceMap = pluginInfo.interfaceTypeInstance;
        if (interfaceInstanceMap != null) {
            PluginInterfaceTypeInvokeHelper helper = mInterfaceToHelperTypeMap.get(type);
            if (helper != null) {
                // The listener is cleared before the helper is dropped, so anything still holding
                // the helper finds no listener. Removing the map entry makes typeIsStarted false
                // for this type.
                helper.replaceListenerInstance(null);
                mInterfaceToHelperTypeMap.remove(type);
            }
            // Also removes the interface object from the invoke helper.
            mPluginInvokeHelper.removeInstance(interfaceInstanceMap.get(type).interfaceInstance);
        }
        return true;
    }

    /**
     * Get base information of plugin, because before get plugin base information the plugin should be loaded, if the plugin
     * load process failed, do not support.
     * @param pm The package manager helps to get the plugin Info
     * @param pluginInfo An object which can describe the plugin
     */
    private void getPluginBaseInfo(PackageManager pm, PluginInfo pluginInfo) {
        // Loading runs the plugin's install callback. A null context means the load failed, and
        // the error path below runs.
        Context packageContext = loadPluginPackage(pm, pluginInfo);
        if (packageContext != null) {
            try{
                LOGD("Begin get the plugin info ......");
                pluginInfo.pluginVersion = packageContext.getPackageManager().getPackageInfo(packageContext.getPackageName(), 0).versionName;
                ApplicationInfo appInfo = packageContext.getPackageManager().getApplicationInfo(packageContext.getPackageName(),
                        PackageManager.GET_META_DATA);
                CharSequence text = packageContext.getPackageManager().getApplicationLabel(appInfo);
                // The application label sets the name first; a meta-data name found below replaces
                // it. Example: a label of "Foo" with meta-data name "Bar" ends as "Bar".
                pluginInfo.pluginName = text != null ? text.toString() : pluginInfo.pluginName;
                text = appInfo.loadDescription(packageContext.getPackageManager());
                pluginInfo.pluginDescription = text != null ? text.toString() : pluginInfo.pluginDescription;
                pluginInfo.pluginIcon = appInfo.loadIcon(packageContext.getPackageManager());

                LOGD(">>>>>>>>>>>>> Override the plugin info =========>>>>>>");
                ComponentName CN = new ComponentName(pluginInfo.pluginPackageName, pluginInfo.pluginManageServiceInfo.name);
                ServiceInfo serviceInfo = packageContext.getPackageManager().getServiceInfo(CN, PackageManager.GET_META_DATA);

                String tmp;
                if (serviceInfo.metaData != null) {
                  tmp = serviceInfo.metaData.getString(AUTHOR_INFO);
                  pluginInfo.pluginAuthor = tmp != null ? tmp : pluginInfo.pluginAuthor;
                  tmp = serviceInfo.metaData.getString(NAME_INFO);
                  pluginInfo.pluginName = tmp != null ? tmp : pluginInfo.pluginName;
                  // The version meta-data is read as a float, so a value of 1.2 becomes "1.2" and
                  // replaces the package's versionName.
                  tmp = serviceInfo.metaData.containsKey(VERSION_INFO) ? String.valueOf(serviceInfo.metaData.getFloat(VERSION_INFO)) : null;
                  pluginInfo.pluginVersion = tmp != null ? tmp : pluginInfo.pluginVersion;
                  tmp = serviceInfo.metaData.getString(DES_INFO);
                  pluginInfo.pluginDescription = tmp != null ? tmp : pluginInfo.pluginDescription;
                }

                LOGD(pluginInfo.toString());

                // The declared types come from the plugin itself. Each one is recorded in
                // pluginType and in both type indexes.
                HashSet<String> types = (HashSet<String>) mPluginInvokeHelper.invokeMethod(pluginInfo.pluginInstance,
                        "getSupportTypeNames");

                if (types != null) {
                    for (String type : types) {
                        Object ret = mPluginInvokeHelper.invokeMethod(pluginInfo.pluginInstance,
                                "getTypeInfoByName",
                                type);
                        PluginTypeInfo pluginTypeInfo = new PluginTypeInfo();
                        // A null answer still records the type, with an info whose fields are all
                        // null.
                        if (ret != null) {
                            @SuppressWarnings("unchecked")
                            HashMap<Integer, String> typeInfo = (HashMap<Integer, String>) ret;
                            // Reads three entries by integer key; a missing key leaves that field
                            // null.
                            pluginTypeInfo.typeName = typeInfo.get(6);
                            pluginTypeInfo.typeDescription = typeInfo.get(7);
                            pluginTypeInfo.typeVersion = typeInfo.get(8);
                        }
                        pluginInfo.pluginType.put(type, pluginTypeInfo);

                        HashSet<String> pluginPackageNames = mAllTypesToPluginNameMap.get(type);
                        if (pluginPackageNames == null) {
                            pluginPackageNames = new HashSet<String>();
                            mAllTypesToPluginNameMap.put(type, pluginPackageNames);
                        }

                        ArrayList<String> pluginNames = mTypeToPluginNameMap.get(type);
                        if (pluginNames == null) {
                            pluginNames = new ArrayList<String>();
                            mTypeToPluginNameMap.put(type, pluginNames);
                        }
                        // Uses the display name as it stands after the meta-data override.
                        pluginNames.add(pluginInfo.pluginName);
                        pluginPackageNames.add(pluginInfo.pluginPackageName);
                    }
                }

                LOGD(pluginInfo.toString());
            } catch (Exception e) {
                Log.e(TAG, "get plugin info error, MSG = " + e.getMessage());
            }
        } else {
            mPluginProcessError = true;
        }

        // Also catches errors that the plugin's own callbacks reported during the calls above.
        // onPluginLoadError then unloads the entry the caller has just added to the map.
        if (mPluginProcessError) {
            mPluginProcessErrorListener.onPluginLoadError(pluginInfo);
            mPluginProcessError = false;
        }
    }

    /**
     * Builds a context for the plugin package, loads and instantiates the service class through
     * that context's class loader, attaches the context, and runs the install callback. Returns
     * null on any failure.
     */
    private Context loadPluginPackage(PackageManager pm, PluginInfo pluginInfo) {
        String packageName = pluginInfo.pluginManageServiceInfo.packageName;
        String serviceName = pluginInfo.pluginManageServiceInfo.name;

        Context packageContext = null;
        LOGD(" package name = " + packageName);
        try {
            // Only this app's own package, or one signed as it is, may run code in this process.
            if (!packageName.equals(mContext.getPackageName())
                    && pm.checkSignatures(mContext.getPackageName(), packageName) != PackageManager.SIGNATURE_MATCH) {
                return null;
            }
            // CONTEXT_INCLUDE_CODE is needed so the context's class loader can load the plugin's
            // classes.
            packageContext = mContext.createPackageContext(packageName,
                    Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            if (packageContext == null) {
                packageContext = null;
            } else {
                Class<?> pluginClass = packageContext.getClassLoader().loadClass(serviceName);
                // newInstance needs an accessible no-argument constructor; otherwise an exception
                // is thrown and one of the catch blocks returns null.
                Object pluginInstance = pluginClass.newInstance();

                if (pluginInstance == null ) {
                    Log.e(TAG, "Create class instance failed!");
                    packageContext = null;
                } else {
                    LOGD( " attch package context into the plugin, current time = " + Environment.getCurrentTime());
                    mPluginInvokeHelper.invokeMethod(pluginInstance,
                            "attachPackageContext", packageContext);

                    // The instance is stored and indexed before onPluginInstall, so an error that
                    // call reports can be traced to this plugin.
                    pluginInfo.pluginInstance = pluginInstance;
                    mObjectInfoMap.put(pluginInstance, pluginInfo);

                    boolean pluginInstalled = ((Boolean)mPluginInvokeHelper.invokeMethod(pluginInstance,
                            "onPluginInstall")).booleanValue();
                    // A false install result records ERROR_CREATE_PLUGIN and returns null, but the
                    // instance stays set on the PluginInfo.
                    if (!pluginInstalled) {
                        pluginInfo.errorCode = ERROR_CREATE_PLUGIN;
                        packageContext = null;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // packageContext is still null here, because creating it threw.
            Log.e(TAG, e.toString());
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
            packageContext = null;
        } catch (IllegalAccessException e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
            packageContext = null;
        } catch (InstantiationException e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
            packageContext = null;
        } catch (Exception e) {
            e.printStackTrace();
            packageContext = null;
        }

        return packageContext;
    }

    private static void LOGD(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }

    /**
     * Record for one plugin package, created on scan or load and keyed by package name. Its
     * private fields are read only by the enclosing manager.
     */
    public static class PluginInfo {
        public boolean pluginError;
        public Drawable pluginIcon;
        public String pluginAuthor;
        private Object pluginInstance;
        public String pluginCompany;
        public String pluginName;
        /** The base information of plugin **/
        public String pluginVersion;
        public String pluginDescription;
        /** Detail information of plugin **/
        public String pluginPackageName;
        /**
         * True from a successful onPluginStart until disablePlugin runs.
         */
        public boolean hasStarted;
        private ServiceInfo pluginManageServiceInfo;

        /**
         * Zero until a lifecycle callback returns false.
         */
        int errorCode;

        /**
         * For each type, the object obtained when it was enabled. It is kept after a disable with
         * enabled cleared, so a later enable reuses the entry.
         */
        private HashMap<String, PluginInterfaceType> interfaceTypeInstance = new HashMap<String, PluginInterfaceType>();
        /** Plugin Interface Type **/
        public HashMap<String, PluginTypeInfo> pluginType = new HashMap<String, PluginTypeInfo>();

        @Override
        public String toString() {
            return " [[[[[[ Plugin name = " + pluginName + "; Plugin version = " + pluginVersion + "; Plugin company = " + pluginCompany
                + "; Plugin type = " + pluginType.keySet().toString() + "; Plugin package Name = " + pluginManageServiceInfo.name
                + "; Plugin authoer = " + pluginAuthor + " ]]]]]]";
        }
    }

    /**
     * enabled is switched by the add and remove helpers. error is set by onPluginMethodError and
     * read by refreshPluginEnableList.
     */
    public static class PluginInterfaceType {
        public boolean enabled;
        public boolean error;
        public Object interfaceInstance;
    }

    /**
     * Filled from the plugin's getTypeInfoByName answer; the fields are null when the plugin gave
     * no info.
     */
    public static class PluginTypeInfo {
        public String typeName;
        public String typeVersion;
        public String typeDescription;
    }

    public static final String SOGOU_HW_PLUGIN_TYPE = "SogouStrokePluginListener";

    /**
     * Called from disablePlugin after a plugin has been disabled.
     */
    public interface PluginOperatorListener {
        void onDisablePlugin(PluginInfo plugin);
    }
}
