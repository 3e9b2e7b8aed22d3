/*
 * Builds an FCM downstream request: the Builder gathers recipients, options and data entries,
 * build hands them to the private constructor, and toJson turns the result into the request body.
 * Optional values left null are omitted from the JSON rather than sent as null. The message shares
 * the builder's recipient list and data map, so adding data through the same builder after build
 * also changes messages already built.
 */
package com.ibm.mfp.push.server.notification.gcm;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A downstream message to FCM: its recipients, options and data entries.
 */
public class GCMMessage {
	private final List<String> registrationIds;
	private final String collapseKey;
	private final Boolean delayWhileIdle;
	private final Integer timeToLive;
	private final Map<String, String> data;

	private GCMMessage(Builder builder) {
		this.registrationIds = builder.registrationIds;
		this.collapseKey = builder.collapseKey;
		this.delayWhileIdle = builder.delayWhileIdle;
		this.timeToLive = builder.timeToLive;
		this.data = builder.data;
	}

	/** The request body FCM takes: registration_ids, collapse_key, delay_while_idle, time_to_live and data. */
	@SuppressWarnings("unchecked")
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		JSONArray ids = new JSONArray();
		// registration_ids is always written, as an empty array when no recipients were set.
		ids.addAll(registrationIds);
		json.put("registration_ids", ids);
		if (collapseKey != null) {
			json.put("collapse_key", collapseKey);
		}
		if (delayWhileIdle != null) {
			json.put("delay_while_idle", delayWhileIdle);
		}
		if (timeToLive != null) {
			json.put("time_to_live", timeToLive);
		}
		// data is never null, since the builder creates its map up front, so only emptiness
		// decides whether the data object appears.
		if (!data.isEmpty()) {
			JSONObject dataJson = new JSONObject();
			dataJson.putAll(data);
			json.put("data", dataJson);
		}
		return json;
	}

	public static class Builder {
		private List<String> registrationIds = new ArrayList<String>();
		private String collapseKey;
		private Boolean delayWhileIdle;
		private Integer timeToLive;
		private final Map<String, String> data = new LinkedHashMap<String, String>();

		public Builder setRegistrationIds(List<String> registrationIds) {
			this.registrationIds = registrationIds;
			return this;
		}

		public Builder collapseKey(String collapseKey) {
			this.collapseKey = collapseKey;
			return this;
		}

		public Builder delayWhileIdle(Boolean delayWhileIdle) {
			this.delayWhileIdle = delayWhileIdle;
			return this;
		}

		public Builder timeToLive(Integer timeToLive) {
			this.timeToLive = timeToLive;
			return this;
		}

		public Builder addData(String key, String value) {
			// A repeated key replaces the earlier value.
			data.put(key, value);
			return this;
		}

		public GCMMessage build() {
			return new GCMMessage(this);
		}
	}
}
