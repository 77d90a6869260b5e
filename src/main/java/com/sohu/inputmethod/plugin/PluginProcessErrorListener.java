package com.sohu.inputmethod.plugin;

/**
 * Callbacks raised when a plugin fails to load, unload, start or stop.
 */
interface PluginProcessErrorListener {
	
	/**
	 * Plugin Load Error.
	 */
	void onPluginLoadError(PluginManager.PluginInfo pInfo);

	/**
	 * Plugin UnLoad Error.
	 */
	void onPluginUnloadError(PluginManager.PluginInfo pInfo);
	
	/**
	 * Plugin Start Error.
	 */
	void onPluginStartError(PluginManager.PluginInfo pInfo);

	/**
	 * Plugin Stop Error.
	 */
	void onPluginStopError(PluginManager.PluginInfo pInfo);
	
}
