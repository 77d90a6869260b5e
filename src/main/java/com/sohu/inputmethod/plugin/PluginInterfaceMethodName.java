/*
 * Method-name constants for plugin callbacks, so callers share one spelling.
 */
package com.sohu.inputmethod.plugin;

public class PluginInterfaceMethodName {
    public static final String METHOD_CALLBACK_GESTURE = "handleGesture";
    
    public static final String METHOD_CALLBACK_DOCOMMIT = "commitCandidateCallback";
    
}
