package com.ibm.mfp.push.server.rest.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ibm.json.java.JSONObject;

/**
 * Mixin for filtering out required fields from the response JSON body.
 */
@JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public abstract class TagRefMixin {

	// name
	@JsonProperty("name")
	public abstract String getName();

	// href
	@JsonProperty("href")
	public abstract String getHref();

	// subscription count
	@JsonProperty("subscriptionCount")
	public abstract JSONObject getSubscriptionCount();
}
