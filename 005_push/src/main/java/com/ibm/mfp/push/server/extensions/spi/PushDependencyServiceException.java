/*
 * Checked exception that the dependency service factory throws when a configured plugin class
 * cannot be loaded or instantiated; the original failure is kept as the cause.
 */
package com.ibm.mfp.push.server.extensions.spi;

public class PushDependencyServiceException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public PushDependencyServiceException() {
		super();
	}

	public PushDependencyServiceException(String message) {
		super(message);
	}

	public PushDependencyServiceException(Throwable cause) {
		super(cause);
	}

	public PushDependencyServiceException(String message, Throwable cause) {
		super(message, cause);
	}

}
