/*
 * Keeps a bounded record of accepted push message requests and ignores most other event-store
 * callbacks. sendMessageRequestAcceptedEvent parses the event JSON and stores the appId and tag
 * list under the msgId. The dispatch and failure handlers parse their JSON and look that record up
 * by notificationId, so an accepted event must arrive before a lookup can find it. The one shared
 * map keeps insertion order and drops its oldest entry once it grows past
 * MAX_NOTIFICATION_PROFILES.
 */
package com.ibm.mfp.push.server.plugins;

import com.ibm.json.java.JSONObject;
import com.ibm.mfp.push.server.extensions.spi.PushEventStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.LogRecord;

public class DefaultAnalyticsService implements PushEventStore {

	/**
	 * Holds the application id and tag list taken from one accepted message request.
	 */
	private class NotificationProfile {
		String appId;
		List<String> tags = new ArrayList<String>();

		NotificationProfile(String applicationid, List<String> tagList) {
			appId = applicationid;
			// The passed list replaces the initial empty list, so tags is null when the caller
			// passes null.
			tags = tagList;
		}
	}

	/** Profiles of the most recent notifications are kept; the eldest is dropped beyond this many. */
	private static final int MAX_NOTIFICATION_PROFILES = 10000;

	/**
	 * removeEldestEntry runs after each put: with a cap of 10000, the 10001st distinct msgId
	 * evicts the first one stored. Re-putting an existing key keeps its original place in that
	 * order.
	 */
	private Map<String, NotificationProfile> notificationsToAppIdMap = new LinkedHashMap<String, NotificationProfile>() {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, NotificationProfile> eldest) {
			return size() > MAX_NOTIFICATION_PROFILES;
		}
	};

	@Override
	public void init(Properties analyticsConfProperties) {
	}

	@Override
	public void sendTagCreateEvent(String createTagEventJson) {
	}

	@Override
	public void sendTagDeleteEvent(String tagsDeleteEventJson) {
	}

	@Override
	public void sendCreateAppEvent(String createAppEventJson) {
	}

	@Override
	public void sendDeleteAppEvent(String deleteAppEventJson) {
	}

	@Override
	public void sendDeviceRegEvent(String deviceRegEventJson) {
	}

	@Override
	public void sendDeviceUnRegEvent(String deviceUnRegEventJson) {
	}

	@Override
	public void sendTagsSubEvent(String tagsSubEventJson) {
	}

	@Override
	public void sendTagsUnSubEvent(String tagsUnSubEventJson) {
	}

	@Override
	public void sendMessageRequestAcceptedEvent(
			String msgReqAcceptedEvent) {
		JSONObject msgReqAcceptedEventJson;
		try {
			msgReqAcceptedEventJson = JSONObject.parse(msgReqAcceptedEvent);
			NotificationProfile np = new NotificationProfile(
					(String) msgReqAcceptedEventJson.get("appId"),
					(List<String>) msgReqAcceptedEventJson.get("tag"));
			// A repeated msgId overwrites the earlier profile without moving it in eviction order.
			notificationsToAppIdMap.put(
					(String) msgReqAcceptedEventJson.get("msgId"), np);

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void sendMessageDispatchFailedEvent(String msgDisptachFailedEvent) {
	}

	@Override
	public void sendNotificationDispatchEvent(String notificationDispatchEvent) {
		JSONObject notificationDispatchEventJson;
		try {
			notificationDispatchEventJson = JSONObject
					.parse(notificationDispatchEvent);
			// Finds the profile stored by sendMessageRequestAcceptedEvent under the same id, or
			// null if it was never stored or has been evicted.
			NotificationProfile nftObject = notificationsToAppIdMap
					.get(notificationDispatchEventJson
							.get("notificationId"));

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void sendNotificationSuccessEvent(String notificationSuccessEvent) {
	}

	@Override
	public void sendNotificationFailureEvent(String notificationFailureEvent) {

		JSONObject notificationFailureEventJson;
		try {
			notificationFailureEventJson = JSONObject
					.parse(notificationFailureEvent);
			// Same lookup as for dispatch events, keyed by the notificationId of the failure
			// event.
			NotificationProfile nftObject = notificationsToAppIdMap
					.get(notificationFailureEventJson
							.get("notificationId"));
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void sendInactiveDevicePurgeEvent(String inactiveDevicePurgeEvent) {
	}

	@Override
	public void sendLog(LogRecord record) {

	}
}
