package com.ibm.mfp.push.server.notification.gcm;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * FCM's answer to a message sent to several recipients: the failure count and one result per
 * recipient, in the order of the registration ids.
 */
public class GCMMulticastResult {
	private final int failure;
	private final List<GCMResult> results;

	private GCMMulticastResult(int failure, List<GCMResult> results) {
		this.failure = failure;
		this.results = results;
	}

	/**
	 * Reads {"failure":n, "results":[{"message_id":..}|{"error":..}|{"registration_id":..}]}; an
	 * error name FCM documents but this server does not know fails the parse.
	 */
	public static GCMMulticastResult parse(InputStream is) throws IOException {
		JSONObject json = JSONObject.parse(is);
		List<GCMResult> results = new ArrayList<GCMResult>();
		JSONArray resultsJson = (JSONArray) json.get("results");
		if (resultsJson != null) {
			for (Object o : resultsJson) {
				JSONObject result = (JSONObject) o;
				String error = (String) result.get("error");
				GCMErrorMessage errorCode = null;
				if (error != null) {
					try {
						errorCode = GCMErrorMessage.valueOf(error);
					} catch (IllegalArgumentException e) {
						throw new IOException("Unknown FCM error " + error);
					}
				}
				results.add(new GCMResult(errorCode, (String) result.get("registration_id")));
			}
		}
		Number failure = (Number) json.get("failure");
		return new GCMMulticastResult(failure == null ? 0 : failure.intValue(), results);
	}

	public int getFailure() {
		return failure;
	}

	public List<GCMResult> getResults() {
		return results;
	}
}
