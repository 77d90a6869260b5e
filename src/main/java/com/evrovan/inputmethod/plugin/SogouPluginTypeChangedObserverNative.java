package com.evrovan.inputmethod.plugin;

/**
 * Called to report that a plugin's instance for an interface type has been replaced.
 */
public interface SogouPluginTypeChangedObserverNative {
	
	/**
	 * notify observer type instance changed;
	 * @param plugin The plugin.
	 * @param type The interface type.
	 * @param newInstance The new instance.
	 */
	public void notifyPluginTypeInstanceChanged(Object plugin, String type, Object newInstance);
	
}
