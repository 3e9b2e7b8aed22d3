/*
 * Defines a fixed set of GCM error names as enum constants.
 */
package com.ibm.mfp.push.server.notification.gcm;

public enum GCMErrorMessage {
		
	InternalServerError,
	Unavailable,
	NotRegistered,
	MissingRegistration,
	InvalidRegistration,
	MismatchSenderId,
	MessageTooBig,
	InvalidTtl;
	
}
