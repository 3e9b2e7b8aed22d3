package com.ibm.mfp.push.server.notification.webpush;

/**
 * A web push notification that cannot be built from its message and devices.
 */
public class WebPushNotificationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public WebPushNotificationException(String message) {
		super(message);
	}
}
