/*
 * Jackson mix-in that limits a message's JSON to messageId and message; getMessageAsJSON is
 * renamed to message, so its JSONObject is nested under that key.
 */
package com.ibm.mfp.push.server.rest.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ibm.json.java.JSONObject;

/**
 * Mixin for describing message
 */
@JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public abstract class PushMessageMixin {

	@JsonProperty("messageId")
	public abstract String getMessageId();

	@JsonProperty("message")
	public abstract JSONObject getMessageAsJSON();
}
