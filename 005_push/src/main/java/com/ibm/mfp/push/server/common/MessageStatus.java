/*
 * Lists four message states: accepted, processing, failed processing and complete.
 */
package com.ibm.mfp.push.server.common;

public enum MessageStatus {
	ACCEPTED,
	PROCESSING,
	PROCESSINGFAILED,
	COMPLETE
}
