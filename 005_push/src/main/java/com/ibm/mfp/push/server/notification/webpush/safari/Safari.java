package com.ibm.mfp.push.server.notification.webpush.safari;

/**
 * Entry point for instantiating Safari notification builders
 *
 */
public class Safari {

	private Safari(){
		// Thrown so that even reflective construction fails; newPayload is the only way in.
		throw new AssertionError("Uninstantiable class");
	}

	/**
	 * Return new instance of {@link SafariNotificationBuilder}
	 */
	public static SafariNotificationBuilder newPayload(){
		return new SafariNotificationBuilder();
	}
}
