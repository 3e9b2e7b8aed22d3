package com.ibm.mfp.push.server.notification.webpush.safari;

/**
 * One connection per environment, held by SafariMediator while HTTP/2 mode is enabled.
 */
public interface SafariApplicationConnection {

	/**
	 * Last update time of the credentials used by this connection
	 */
	String getLastUpdateTime();

	/**
	 * Disconnect this connection
	 */
	void disconnect();

	/**
	 * Send a push notification
	 * 
	 * @param notification
	 */
	void sendNotification(SafariNotification notification);
}
