package com.ibm.mfp.push.server.notification.webpush;

import com.ibm.mfp.push.server.beans.Message;
import com.ibm.mfp.push.server.beans.NotificationDevice;
import com.ibm.mfp.push.server.common.Platform;
import com.ibm.mfp.push.server.notification.Notification;

import java.util.ArrayList;
import java.util.List;

/**
 * A notification to browsers through the web push protocol. Each device's token is the browser's
 * push subscription, {"endpoint":..., "keys":{"p256dh":..., "auth":...}}; the tokens keep the
 * order of the devices, so position i matches device id i.
 */
public abstract class WebPushNotification extends Notification {

	private final List<String> endpoint = new ArrayList<String>();
	private final Message.WebSettings webSettings;

	protected WebPushNotification(List<NotificationDevice> notificationDevices, Message message, boolean shouldSync,
			Platform platform) throws WebPushNotificationException {
		super(message, first(notificationDevices), platform);
		setDeviceIds(notificationDevices);
		for (NotificationDevice notificationDevice : notificationDevices) {
			endpoint.add(notificationDevice.getToken());
		}
		this.webSettings = getWebSettings(message);
	}

	private static NotificationDevice first(List<NotificationDevice> notificationDevices) {
		if (notificationDevices == null || notificationDevices.isEmpty()) {
			throw new WebPushNotificationException("A web push notification needs at least one device");
		}
		return notificationDevices.get(0);
	}

	/** The browser-specific settings of the message, or null when it has none. */
	public abstract Message.WebSettings getWebSettings(Message message);

	/** The push subscriptions of the devices, one per device. */
	public List<String> getEndpoint() {
		return endpoint;
	}

	public Message.WebSettings getWebSettings() {
		return webSettings;
	}
}
