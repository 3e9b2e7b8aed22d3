/*
 * Jackson mix-in that turns off automatic getter detection, so a subscription reference is written
 * with only the five annotated properties; it takes effect only once registered on a mapper for
 * the target type.
 */
package com.ibm.mfp.push.server.rest.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Mixin for describing the device subscription reference.
 */
@JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public abstract class DeviceSubscriptionRefMixin {

	@JsonProperty("subscriptionId")
	public abstract String getSubscriptionId();

	@JsonProperty("deviceId")
	public abstract String getDeviceId();

	@JsonProperty("tagName")
	public abstract String getTagName();

	@JsonProperty("userId")
	public abstract String getUserId();

	@JsonProperty("href")
	public abstract String getHref();
}
