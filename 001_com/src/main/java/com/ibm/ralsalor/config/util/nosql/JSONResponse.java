package com.ibm.ralsalor.config.util.nosql;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;

import java.io.IOException;

/**
 * The status and JSON body of an HTTP response. An error body has the form
 * {"error": "...", "reason": "..."}.
 */
public class JSONResponse {

	private final int statusCode;
	private final String statusReason;
	private final JSONArtifact json;

	public JSONResponse(int statusCode, String statusReason, String body) {
		this.statusCode = statusCode;
		this.statusReason = statusReason;
		JSONArtifact parsed;
		try {
			parsed = (body == null || body.trim().isEmpty()) ? null : JSON.parse(body);
		} catch (IOException e) {
			parsed = null;
		}
		this.json = parsed;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public boolean isJSONObject() {
		return json instanceof JSONObject;
	}

	public JSONObject getJSONObject() {
		return (JSONObject) json;
	}

	public boolean isJSONArray() {
		return json instanceof JSONArray;
	}

	public JSONArray getJSONArray() {
		return (JSONArray) json;
	}

	public boolean containsError() {
		return isJSONObject() && getJSONObject().containsKey("error");
	}

	/**
	 * @return The "error" text of the body, else the reason phrase of the status.
	 */
	public String getErrorMessage() {
		return containsError() ? String.valueOf(getJSONObject().get("error")) : statusReason;
	}

	/**
	 * @return The "reason" text of the body, else "".
	 */
	public String getReasonMessage() {
		return isJSONObject() && getJSONObject().containsKey("reason") ? String.valueOf(getJSONObject().get("reason")) : "";
	}

}
