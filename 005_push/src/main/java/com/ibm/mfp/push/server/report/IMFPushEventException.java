/*
 * Checked exception for event-store failures; each constructor passes its message and cause
 * straight to Exception.
 */
package com.ibm.mfp.push.server.report;

public class IMFPushEventException extends Exception {

	public IMFPushEventException(String message, Throwable cause) {
		super(message, cause);
	}

	public IMFPushEventException(String message) {
		super(message);
	}

	public IMFPushEventException(Throwable cause) {
		super(cause);
	}

	public IMFPushEventException() {
		super();
	}

}
