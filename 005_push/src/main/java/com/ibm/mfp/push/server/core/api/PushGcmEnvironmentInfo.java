/*
 * Holds the API key and sender id used to configure one application's push environment for
 * Platform.G, in the shape shared with the other PushEnvironmentInfo subclasses. Values come from
 * setters, from request binding, or from a JSON object passed to the constructor. asJson turns
 * them into the stored JSON string. merge fills any still-empty field from a stored JSON string,
 * and validate then checks the result. A flag set by setIgnoreSenderIdValidation lets validate
 * accept a missing sender id.
 */
package com.ibm.mfp.push.server.core.api;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONObject;
import com.ibm.mfp.push.server.common.Platform;
import com.ibm.mfp.push.server.common.Utils;
import com.ibm.mfp.push.server.exceptions.PushWorksBadRequestException;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

@ApiModel(value = "GCMSettings")
public class PushGcmEnvironmentInfo extends PushEnvironmentInfo {

	/**
	 * Minimum API key length enforced by validate; this is a lower bound, not an exact length.
	 */
	private static final int GCM_API_KEY_LENGTH = 10;

	private String apiKey;
	private String senderId;
	
	/**
	 * Defaults to false, so validate requires a sender id unless a caller sets this before
	 * validating.
	 */
	private boolean ignoreSenderIdValidation = false;

	public PushGcmEnvironmentInfo() {	}

	/**
	 * Reads the same two keys that asJson writes. A key that is absent leaves its field null, and
	 * a non-String value fails the cast.
	 */
	public PushGcmEnvironmentInfo(JSONObject gcmCredentialsJson) {
		apiKey = (String) gcmCredentialsJson.get("apiKey");
		senderId = (String) gcmCredentialsJson.get("senderId");
	}

	@ApiModelProperty(name = "apiKey", value = "An API key that gives the push service an authorized access to Google services", example = "abcdefgxyz123")
	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	@ApiModelProperty(name = "senderId", value = "Project Number in the Google Developers Console", example = "12345678")
	public String getSenderId() {
		return senderId;
	}

	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}
	
	public void setIgnoreSenderIdValidation(boolean ignoreSenderIdValidation){
		this.ignoreSenderIdValidation = ignoreSenderIdValidation;
	}

	@Override
	@ApiModelProperty(hidden=true)
	public byte[] getCertificateBlob() {
		// Returns null because these credentials have no binary certificate; everything is carried
		// in the JSON from asJson.
		return null;
	}

	@Override
	public String asJson() {
		JSONObject config = new JSONObject();
		config.put("apiKey", apiKey);
		config.put("senderId", senderId);

		return config.toString();
	};

	@Override
	public void validate() throws PushWorksBadRequestException {
		// A 13-character key such as "abcdefgxyz123" passes, while "abc123" (6 characters) is
		// rejected even though it is not empty.
		if (Utils.isStringEmpty(apiKey) || apiKey.length() < GCM_API_KEY_LENGTH) {
			throw new PushWorksBadRequestException("logger.invalidRequest", "apiKey");
		}
		
		if (!this.ignoreSenderIdValidation &&
				Utils.isStringEmpty(senderId)) {
			throw new PushWorksBadRequestException("logger.invalidRequest", "senderId");
		}
	}

	@Override
	public void merge(String configStr, byte[] configCertificateBlob) {
		try {
			JSONObject config = (JSONObject) JSON.parse(configStr);
			String configGcmApiKey = (String) config.get("apiKey");
			String configSenderId = (String) config.get("senderId");

			if (Utils.isStringEmpty(this.apiKey)) {
				this.setApiKey(configGcmApiKey);
			}
			if (Utils.isStringEmpty(this.senderId)) {
				this.setSenderId(configSenderId);
			}

		} catch (IOException e) {
		}
	}


	@Override
	@ApiModelProperty(hidden=true)
	public Platform getPlatform() {
		return Platform.G;
	}

	@Override
	public String toString() {
		// The API key goes through mask before formatting, but the sender id is printed as is.
		return String.format("GCMCredentials [apiKey=%s] [senderId=%s]", mask(this.apiKey), this.senderId);
	}

	/**
	 * Leaves out each key named in filter. For example, {"apiKey"} yields only senderId, and an
	 * empty array gives the same output as asJson(). The filter array must not be null, because
	 * Arrays.asList rejects null.
	 */
	public String asJson(String[] filter) {
		JSONObject config = new JSONObject();
		List<String> filerList = Arrays.asList(filter);

		if (!filerList.contains("apiKey")) {
			config.put("apiKey", apiKey);
		}
		
		if (!filerList.contains("senderId")) {
			config.put("senderId", senderId);
		}
		
		return config.toString();
	};

}
