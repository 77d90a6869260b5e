/*
 * Lets a plugin hand the host its listener objects, one setter per listener type; each setter may
 * reject the instance with SogouPluginNoSuchTypeException.
 */
package com.evrovan.inputmethod.plugin;

import com.evrovan.inputmethod.plugin.exception.SogouPluginNoSuchTypeException;

/**
 * Registers a plugin's listener instances by type.
 */
public interface SogouListenerOperator {

    void setSogouCallbackPluginListener(Object instance) throws SogouPluginNoSuchTypeException;

    void setSogouStrokePluginListener(Object instance) throws SogouPluginNoSuchTypeException;
}
