/*
 * Turns one message and its target devices into Notification objects and adds them to a
 * caller-owned map grouped by platform. buildMulticastNotifications batches devices of platforms
 * with a multicast size above 1 by platform type, environment and tag, up to that size, and gives
 * every other device its own notification. buildMulticastNotificationsForNotificationKey first
 * gathers Platform.G devices that share a notification key and tag into one synced notification
 * per group. It then passes the remaining devices through buildMulticastNotifications.
 * buildNotification picks the concrete Notification class from the platform.
 */
package com.ibm.mfp.push.server.notification;

import com.ibm.mfp.push.server.beans.Message;
import com.ibm.mfp.push.server.beans.NotificationDevice;
import com.ibm.mfp.push.server.common.Platform;
import com.ibm.mfp.push.server.common.Utils;
import com.ibm.mfp.push.server.notification.apns.APNSNotification;
import com.ibm.mfp.push.server.notification.gcm.GCMNotification;
import com.ibm.mfp.push.server.notification.mpns.MPNSNotification;
import com.ibm.mfp.push.server.notification.sms.SMSNotification;
import com.ibm.mfp.push.server.notification.webpush.chrome.ChromeNotification;
import com.ibm.mfp.push.server.notification.webpush.firefox.FirefoxNotification;
import com.ibm.mfp.push.server.notification.webpush.safari.SafariNotification;
import com.ibm.mfp.push.server.notification.wns.WNSNotification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Factory for {@link Notification} instances.
 */
public class NotificationFactory {

	/**
	 * Holds only static methods, so no instances are created.
	 */
	private NotificationFactory() {
	}

	/**
	 * Only the GCM, Chrome and Firefox constructors receive shouldSync; a platform with no case
	 * leaves the result null, and that null is returned to the caller.
	 */
	private static Notification buildNotification(Platform mediatorType, List<NotificationDevice> devices,
			Message message, boolean shouldSync) {
		Notification notification = null;

		switch (mediatorType) {
		case G:
			notification = new GCMNotification(devices, message, shouldSync);
			break;
		case A:
			notification = new APNSNotification(devices, message);
			break;
		case S:
			notification = new SMSNotification(devices, message);
			break;
		case M:
			notification = new MPNSNotification(devices, message);
			break;
		case W:
			notification = new WNSNotification(devices, message);
			break;
		case WEB_SAFARI:
			notification = new SafariNotification(devices, message);
			break;
		case WEB_CHROME:
			notification = new ChromeNotification(devices, message, shouldSync);
			break;
		case WEB_FIREFOX:
			notification = new FirefoxNotification(devices, message, shouldSync);
			break;
		}

		return notification;
	}

	/**
	 * Creates the platform's list on first use, so lists keep the order in which notifications
	 * were built.
	 */
	private static void append(Map<Platform, List<Notification>> map, Platform platform, Notification notification) {
		List<Notification> list = map.get(platform);
		if (list == null) {
			list = new ArrayList<Notification>();
			map.put(platform, list);
		}
		list.add(notification);
	}

	public static void buildMulticastNotifications(Map<Platform, List<Notification>> multicastNotificationsByPlatform,
			List<NotificationDevice> notificationDevices, Message message) {
		Map<String, List<NotificationDevice>> notificationDevicesByPlatformAndTag = new HashMap<String, List<NotificationDevice>>();

		for (NotificationDevice notificationDevice : notificationDevices) {
			List<NotificationDevice> groupedNotificationDevices = null;
			Platform platform = notificationDevice.getPlatform();

			// Multicasting: group all devices with the same tag id and platform into batches of up to "multicastSize"
			if (platform.getMulticastSize() > 1) {
				// The key joins platform type, environment id and optional tag, so devices batch
				// together only when all three match.
				String key = platform.getType(); //converting platform to string
				key += "_" + Utils.getEnvironmentId(notificationDevice.getApplicationId(), platform); //concatenate "_" + environment id
				if (notificationDevice.getTagName() != null) {
					key += "_" + notificationDevice.getTagName(); //concatenate "_" + tag name
				}
				groupedNotificationDevices = notificationDevicesByPlatformAndTag.get(key); //getting notification devices object for pushing to same platform
				if (groupedNotificationDevices == null) {
					groupedNotificationDevices = new ArrayList<NotificationDevice>(); //creating new list of notification devices
					notificationDevicesByPlatformAndTag.put(key, groupedNotificationDevices); //push to getting notification devices object
				}
				groupedNotificationDevices.add(notificationDevice);
				// Example: with a multicast size of 3 and seven matching devices, two full batches
				// of three are built inside the loop, and removing the key lets the seventh device
				// start a fresh list.
				if (groupedNotificationDevices.size() == platform.getMulticastSize()) {
					// There is a full batch - send it
					notificationDevicesByPlatformAndTag.remove(key);
				} else {
					// batch not full yet - keep it in the map
					groupedNotificationDevices = null;
				}
			} else {
				// Platforms with a multicast size of 1 or less get one notification per device,
				// built at once.
				groupedNotificationDevices = new ArrayList<NotificationDevice>();
				groupedNotificationDevices.add(notificationDevice);
			}

			// A null list here means the device joined a batch that is still filling.
			if (groupedNotificationDevices != null) {
				Notification notification = buildNotification(platform, groupedNotificationDevices, message, false);
				append(multicastNotificationsByPlatform, platform, notification);
			}
		}

		// Partly filled batches are built after the loop; HashMap iteration gives them no fixed
		// order relative to each other.
		for (String key : notificationDevicesByPlatformAndTag.keySet()) {
			// handle the remainder tokens
			List<NotificationDevice> groupedNotificationDevices = notificationDevicesByPlatformAndTag.get(key);
			// Every device under one key shares the platform type in that key, so the first
			// device's platform stands for the group.
			Platform platform = groupedNotificationDevices.get(0).getPlatform();
			Notification notification = buildNotification(platform, groupedNotificationDevices, message, false);
			append(multicastNotificationsByPlatform, platform, notification);
		}
	}

	public static void buildMulticastNotificationsForNotificationKey(Map<Platform, List<Notification>> multicastNotificationsByPlatform, List<NotificationDevice> notificationDevices, Message message) {
		// Separating devices to groups by notification key
		Map<String, List<NotificationDevice>> notificationDevicesByNotificationKey = new HashMap<String, List<NotificationDevice>>(); //creating new devices map
		List<NotificationDevice> otherNotificationDevices = new ArrayList<NotificationDevice>();
		for (NotificationDevice notificationDevice : notificationDevices) {
			String key = notificationDevice.getKey();
			// Only Platform.G devices with a non-null key are grouped here; all others go straight
			// to regular batching.
			if (notificationDevice.getPlatform() == Platform.G && key != null) {
				List<NotificationDevice> groupedNotificationDevices = null;
				if (notificationDevice.getTagName() != null) {
					key += "_" + notificationDevice.getTagName();
				}
				groupedNotificationDevices = notificationDevicesByNotificationKey.get(key);
				if (groupedNotificationDevices == null) {
					groupedNotificationDevices = new ArrayList<NotificationDevice>();
					notificationDevicesByNotificationKey.put(key, groupedNotificationDevices);
				}
				groupedNotificationDevices.add(notificationDevice);
			} else {
				otherNotificationDevices.add(notificationDevice);
			}
		}

		// Distributing groups to multicast or single
		for (String key : notificationDevicesByNotificationKey.keySet()) {
			List<NotificationDevice> groupedNotificationDevices = notificationDevicesByNotificationKey.get(key);
			// A key held by one device gives no grouping benefit, so that device rejoins regular
			// batching.
			if (groupedNotificationDevices.size() == 1) {
				otherNotificationDevices.add(groupedNotificationDevices.get(0));
			} else {
				// A shared-key group becomes one notification built with shouldSync true, whatever
				// its size: for example, three devices under key k and tag t give a single
				// notification for all three.
				Notification notification = buildNotification(Platform.G, groupedNotificationDevices, message, true);
				append(multicastNotificationsByPlatform, Platform.G, notification);
			}
		}

		// Multicasting of devices
		buildMulticastNotifications(multicastNotificationsByPlatform, otherNotificationDevices, message);
	}
	
}
