/*
 * Jackson mix-in and Swagger model for a device subscription, published as
 * PushSubscriptionResponse. Getter auto-detection is off, so only subscriptionId, deviceId,
 * tagName, userId and href are written.
 */
package com.ibm.mfp.push.server.rest.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("PushSubscriptionResponse")
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public abstract class DeviceSubscriptionMixin {
	
	@ApiModelProperty(name = "subscriptionId", value = "The identifier of the device subscription", example = "1")
	@JsonProperty("subscriptionId")
	public abstract String getSubscriptionId();
	
	@ApiModelProperty(name = "deviceId", value = "The identifier of the device", required = true, example = "TestDevice")
	@JsonProperty("deviceId")
	public abstract String getDeviceId();
	
	/**
	 * The annotated setters bind the incoming deviceId, tagName and userId keys when JSON is read.
	 * subscriptionId and href get no setter annotation in this mix-in.
	 */
	@JsonProperty("deviceId")
	public abstract void setDeviceId(String tagName);
	
	@ApiModelProperty(name = "tagName", value = "The name of the tag", required = true, example = "SampleTag")
	@JsonProperty("tagName")
	public abstract String getTagName();
	
	@JsonProperty("tagName")
	public abstract void setTagName(String tagName);
	
	@ApiModelProperty(name = "userId", value = "The user identifier of the device")
	@JsonProperty("userId")
	public abstract String getUserId();
	
	@JsonProperty("userId")
	public abstract void setUserId(String userId);
	
	@ApiModelProperty(name = "href", value = "The REST API of the device subscription", example = "http://localhost:9080/imfpush/v1/apps/TestApplication/subscriptions/5")
	@JsonProperty("href")
	public abstract String getHref();
}
