package com.ibm.mfp.push.server.notification.gcm;

/**
 * FCM's answer for one recipient: the error, or the new registration id when the one used was
 * replaced.
 */
public class GCMResult {
	private final GCMErrorMessage errorCode;
	private final String canonicalRegistrationId;

	public GCMResult(GCMErrorMessage errorCode, String canonicalRegistrationId) {
		this.errorCode = errorCode;
		this.canonicalRegistrationId = canonicalRegistrationId;
	}

	/** Null when the message was accepted for this recipient. */
	public GCMErrorMessage getErrorCode() {
		return errorCode;
	}

	public String getCanonicalRegistrationId() {
		return canonicalRegistrationId;
	}
}
