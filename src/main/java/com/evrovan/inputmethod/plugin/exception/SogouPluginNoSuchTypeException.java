/*
 * Checked exception for a listener type that cannot be loaded or matched.
 */
package com.evrovan.inputmethod.plugin.exception;

public class SogouPluginNoSuchTypeException extends Exception {

	public SogouPluginNoSuchTypeException() {
		super();
	}

	public SogouPluginNoSuchTypeException(String detail) {
		super(detail);
	}

}
