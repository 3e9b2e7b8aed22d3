/*
 * Builds the JSON text of push-service events, with one static method per event kind. Each method
 * creates a fresh JSONObject, fills in an "eventType" value and the event's identifiers, and
 * returns the object's string form. Most methods stamp a "time" field from
 * Utils.getCurrentTime_ISO8601(). The notification send-success, send-failure and inactive-device
 * purge events carry no time. The methods keep no state of their own, so they need no call order.
 */
package com.ibm.mfp.push.server.core;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mfp.push.server.common.Utils;

import java.util.Collection;

/**
 * Holds no instance state; every builder is static and self-contained.
 */
@SuppressWarnings("unchecked")
public class PushEventBuilder {
		
	public static String buildAppCreatedEventJson(String appId) {
		JSONObject eventData = new JSONObject();
		eventData.put("eventType", "APP_CREATED");
		eventData.put("appId", appId);
		eventData.put("time", Utils.getCurrentTime_ISO8601());
		return eventData.toString();
	}
	
	public static String buildAppDeletedEventJson(String appId) {
		JSONObject eventData = new JSONObject();
		eventData.put("eventType", "APP_DELETED");
		eventData.put("appId", appId);
		eventData.put("time", Utils.getCurrentTime_ISO8601());
		return eventData.toString();
	}

	
	/**
	 * Device registration event: the device id goes under "id" and devEnv under "environment", the
	 * same keys the unregister event uses.
	 */
	public static String buildDevRegisterEventJson(String appId, String deviceId, String devEnv) {
		JSONObject eventData = new JSONObject();
		eventData.put("eventType", "DEVICE_REGISTRED");
		eventData.put("id", deviceId);
		eventData.put("appId", appId);
		eventData.put("time", Utils.getCurrentTime_ISO8601());
		eventData.put("environment", devEnv);
		return eventData.toString();
	}
	
	public static String buildDevUnregisterEventJson(String appId, String deviceId, String devEnv) {
		JSONObject eventData = new JSONObject();
		eventData.put("eventType", "DEVICE_UNREGISTERED");
		eventData.put("id", deviceId);
		eventData.put("appId", appId);
		eventData.put("time", Utils.getCurrentTime_ISO8601());
		eventData.put("environment", devEnv);
		return eventData.toString();
	}
	
	public static String buildTagSubscribeEventJson(String appId, String deviceId, String tagName) {
		JSONObject eventData = new JSONObject();
		eventData.put("eventType", "TAG_SUBSCRIBED");
		eventData.put("tag", tagName);
		eventData.put("id", deviceId);
		eventData.put("appId", appId);
		eventData.put("time", Utils.getCurrentTime_ISO8601());
		return eventData.toString();
	}
		
	/**
	 * Richer form of the tag-subscription event. It has the same eventType, tag, id and appId as
	 * the three-argument overload, plus seven device and app descriptors copied as given, so
	 * consumers may receive either shape under TAG_SUBSCRIBED.
	 */
	public static String buildTagSubscribeEventJson(String appId, String deviceId, String tagName, String deviceModel, String deviceOs, String deviceOsVersion, String appName, String appVersion, String appVersionCode, String deviceBrand) {
		JSONObject eventData = new JSONObject();
		eventData.put("eventType", "TAG_SUBSCRIBED");
		eventData.put("tag", tagName);
		eventData.put("id", deviceId);
		eventData.put("appId", appId);
		eventData.put("deviceModel", deviceModel);
		eventData.put("deviceOs",deviceOs);
		eventData.put("deviceOsVersion",deviceOsVersion);
		eventData.put("appName",appName);
		eventData.put("appVersion",appVersion);
		eventData.put("appVersionCode",appVersionCode);
		eventData.put("deviceBrand",deviceBrand);
		eventData.put("time", Utils.getCurrentTime_ISO8601());
		return eventData.toString();
	}	
	
	public static String buildTagCreateEventJson(String appId, String tagName) {
		JSONObject eventData = new JSONObject();
		eventData.put("eventType", "TAG_CREATED");
		eventData.put("tag", tagName);
		eventData.put("appId", appId);
		eventData.put("time", Utils.getCurrentTime_ISO8601());
		return eventData.toString();
	}
	
	public static String buildTagDeleteEventJson(String appId, String tagName) {
		JSONObject eventData = new JSONObject();
		eventData.put("eventType", "TAG_DELETED");
		eventData.put("tag", tagName);
		eventData.put("appId", appId);
		eventData.put("time", Utils.getCurrentTime_ISO8601());
		return eventData.toString();
	}
	
	/**
	 * Counterpart of the three-argument buildTagSubscribeEventJson, with the same keys and a
	 * TAG_UNSUBSCRIBED type.
	 */
	public static String buildTagUnscribeEventJson(String appId, String deviceId, String tagName) {
		JSONObject eventData = new JSONObject();
		eventData.put("eventType", "TAG_UNSUBSCRIBED");
		eventData.put("tag", tagName);
		eventData.put("id", deviceId);
		eventData.put("appId", appId);
		eventData.put("time", Utils.getCurrentTime_ISO8601());
		return eventData.toString();
	}
	
	/**
	 * Message-accepted event; the application id is written as "appId" and the text as "msgTxt".
	 */
	public static String buildMsgReqAcceptedEventJson(String applicationId, String msgId, String msgText, Collection<String> tags) {
		JSONObject eventData = new JSONObject();
		eventData.put("eventType", "MSGREQ_ACCEPTED");
		eventData.put("appId", applicationId);
		eventData.put("time", Utils.getCurrentTime_ISO8601());
		// A null tags collection leaves out the "tag" key entirely, while an empty collection
		// still writes an empty array. For tags ["news","sport"] the event holds "tag":
		// ["news","sport"].
		if (tags != null) {
			JSONArray tagsArray = new JSONArray();
			tagsArray.addAll(tags);
			eventData.put("tag", tagsArray);
		}
		eventData.put("msgId", msgId);
		eventData.put("msgTxt", msgText);
		return eventData.toString();
	}
	
	/**
	 * Failure event for one batch of a message: batchNumber is stored as a JSON number, and no
	 * appId is included.
	 */
	public static String buildMsgDisptachFailedEventJson(String messageId, int batchNumber, String reason) {
		JSONObject eventData = new JSONObject();
		eventData.put("eventType", "MSG_DISPATCH_FAILED");
		eventData.put("time", Utils.getCurrentTime_ISO8601());
		eventData.put("msgId", messageId);
		eventData.put("batch", batchNumber);
		eventData.put("reason", reason);
		return eventData.toString();
	}

	/**
	 * Per-batch dispatch event: platformType is written under "environment" and noOfDevices under
	 * "targets". For example, batch 2 sent to 500 devices gives "batch": 2 and "targets": 500.
	 */
	public static String buildNotificationDispatchEventJson(String applicationId, String notificationId, int batchNumber, String platformType, long noOfDevices) {
		JSONObject eventData = new JSONObject();
		eventData.put("eventType", "NOTIFICATION_DISPATCH");
		eventData.put("time", Utils.getCurrentTime_ISO8601());
		eventData.put("notificationId", notificationId);
		eventData.put("batch", batchNumber);
		eventData.put("environment", platformType);
		eventData.put("targets", noOfDevices);
		eventData.put("appId", applicationId);
		return eventData.toString();
	}
	
	/**
	 * This overload has the same base fields but a different parameter order (notificationId
	 * first, applicationId fifth) and adds "alert", "tag" and "mediator". Swapped String arguments
	 * between the two overloads would still compile, so check positions when calling.
	 */
	public static String buildNotificationDispatchEventJson(String notificationId, int batchNumber, String platformType, long noOfDevices, String applicationId, String tagId, String messageAlert, String mediatorName) {
		JSONObject eventData = new JSONObject();
		eventData.put("eventType", "NOTIFICATION_DISPATCH");
		eventData.put("time", Utils.getCurrentTime_ISO8601());
		eventData.put("notificationId", notificationId);
		eventData.put("batch", batchNumber);
		eventData.put("environment", platformType);
		eventData.put("targets", noOfDevices);
		eventData.put("appId", applicationId);
		eventData.put("alert", messageAlert);
		eventData.put("tag", tagId);
		eventData.put("mediator", mediatorName);
		return eventData.toString();
	}

	/**
	 * Per-device send result keyed by notificationId and deviceToken, with no time field.
	 */
	public static String buildNotificationSuccessEventJson(String notificationId, String platformType, String deviceToken) {
		JSONObject eventData = new JSONObject();
		eventData.put("eventType", "NOTIFICATION_SEND_SUCCESS");
		eventData.put("notificationId", notificationId);
		eventData.put("deviceToken", deviceToken);
		return eventData.toString();
	}
	
	/**
	 * Same shape as the success event, plus the failure reason.
	 */
	public static String buildNotificationFailureEventJson(String notificationId, String platformType, String deviceToken, String reason) {
		JSONObject eventData = new JSONObject();
		eventData.put("eventType", "NOTIFICATION_SEND_FAILURE");
		eventData.put("notificationId", notificationId);
		eventData.put("deviceToken", deviceToken);
		eventData.put("reason", reason);
		return eventData.toString();
	}
	
	/**
	 * Lists the purged device tokens as a JSON array under the key "deivceTokens", which consumers
	 * must match exactly. deviceTokens has no null guard, unlike the tags in
	 * buildMsgReqAcceptedEventJson; an empty collection yields an empty array.
	 */
	public static String buildInactiveDevicePurgeEventJson(String appId, Collection<String> deviceTokens) {
		JSONObject eventData = new JSONObject();
		JSONArray tokensArray = new JSONArray();
		tokensArray.addAll(deviceTokens);
		eventData.put("eventType", "INACTIVE_DEVICE_PURGE");
		eventData.put("appId", appId);
		eventData.put("deivceTokens", tokensArray);
		return eventData.toString();
	}
	
}
