/*
 * Collects a Safari push payload in three JSON objects (root, aps and alert) through chained
 * setters, and serializes them only in build(). The alert object is attached to aps only if some
 * alert field was set. aps is put into root last, so build() must come after every setter.
 */
package com.ibm.mfp.push.server.notification.webpush.safari;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.List;

/**
 * Builds the APNs payload of a Safari push notification:
 * {"aps":{"alert":{"title":..,"body":..,"action":..},"url-args":[..]}, custom fields..}.
 */
@SuppressWarnings("unchecked")
public class SafariNotificationBuilder {

	private final JSONObject root = new JSONObject();
	private final JSONObject aps = new JSONObject();
	private final JSONObject alert = new JSONObject();

	public static SafariNotificationBuilder newPayload() {
		return new SafariNotificationBuilder();
	}

	/** Marks the notification for background delivery (content-available). */
	public SafariNotificationBuilder forNewsstand() {
		// The value is the long 1, so it serializes as the JSON number 1 rather than a string or
		// boolean.
		aps.put("content-available", 1L);
		return this;
	}

	public SafariNotificationBuilder alertTitle(String title) {
		alert.put("title", title);
		return this;
	}

	public SafariNotificationBuilder alertBody(String body) {
		alert.put("body", body);
		return this;
	}

	public SafariNotificationBuilder alertAction(String action) {
		alert.put("action", action);
		return this;
	}

	/**
	 * Each call replaces any earlier url-args array rather than appending to it.
	 */
	public SafariNotificationBuilder urlArgs(List<String> urlArgs) {
		JSONArray args = new JSONArray();
		args.addAll(urlArgs);
		aps.put("url-args", args);
		return this;
	}

	public SafariNotificationBuilder customField(String key, Object value) {
		root.put(key, value);
		return this;
	}

	public String build() {
		// An empty alert is left out, so a background-only payload from forNewsstand carries no
		// alert key.
		if (!alert.isEmpty()) {
			aps.put("alert", alert);
		}
		// Put after the custom fields, so a custom field named aps is replaced by the built aps
		// object.
		root.put("aps", aps);
		return root.toString();
	}
}
