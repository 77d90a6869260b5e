/*
 * The host drives a plugin through install, start, stop and uninstall; every call returns a
 * boolean, and start also receives a string list.
 */
package com.evrovan.inputmethod.plugin;

import java.util.ArrayList;

/**
 * Lifecycle calls the host makes on a plugin.
 */
public interface SogouPluginLifeCycle {

    boolean onPluginInstall();

    boolean onPluginStart(ArrayList<String> reserved);

    boolean onPluginStop();

    boolean onPluginUninstall();
}
