/*
 * Jackson mix-in and Swagger model for a full device registration, published to Swagger as
 * PushDeviceResponse. Getter auto-detection is off, so exactly the thirteen annotated getters are
 * written. The example values in the ApiModelProperty annotations appear only in the API docs,
 * never in responses.
 */
package com.ibm.mfp.push.server.rest.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ibm.mfp.push.server.common.Mode;
import com.ibm.mfp.push.server.common.Platform;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("PushDeviceResponse")
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public abstract class DeviceMixin {
	
	@ApiModelProperty(name = "deviceId", value = "The unique identifier of the device", required = true, example = "TestDevice")
	@JsonProperty("deviceId")
	public abstract String getDeviceId();
	
	@ApiModelProperty(name = "userId", value = "The user identifier of the device")
	@JsonProperty("userId")
	public abstract String getUserId();

	@ApiModelProperty(name = "platform", value = "The device platform", required = true, example = "G")
	@JsonProperty("platform")
	public abstract Platform getPlatform();
	
	@ApiModelProperty(hidden = true)
	@JsonProperty("latitude")
	public abstract String getLatitude();

	@ApiModelProperty(name = "locale", value = "The device locale")
	@JsonProperty("locale")
	public abstract String getLocale();

	@ApiModelProperty(hidden = true)
	@JsonProperty("longitude")
	public abstract String getLongitude();

	@ApiModelProperty(name = "phoneNumber", value = "The phone number (for SMS)", example = "12345678")
	@JsonProperty("phoneNumber")
	public abstract String getPhoneNumber();
	
	@ApiModelProperty(name = "token", value = "The device token", required = true, example = "abcdefg")
	@JsonProperty("token")
	public abstract String getToken();

	@ApiModelProperty(name = "createdTime", value = "The time of creation of the device registration", example = "2016-05-06T13:45:44Z")
	@JsonProperty("createdTime")
	public abstract String getCreatedTime();
	
	@ApiModelProperty(name = "lastUpdatedTime", value = "The last updated time of the device registration", example = "2016-05-06T13:45:44Z")
	@JsonProperty("lastUpdatedTime")
	public abstract String getLastUpdatedTime();
	
	@ApiModelProperty(name = "userAgent", value = "The user agent of the device")
	@JsonProperty("userAgent")
	public abstract String getUserAgent();
	
	/**
	 * Uses the same Mode enum that ApplicationMixin uses for createdMode.
	 */
	@ApiModelProperty(name = "createdMode", value = "The mode of creation of the device registration", example = "API")
	@JsonProperty("createdMode")
	public abstract Mode getCreatedMode();
	
	@ApiModelProperty(name = "href", value = "The REST API of the device registration", example = "http://localhost:9080/imfpush/v1/apps/TestApplication/devices/TestDevice")
	@JsonProperty("href")
	public abstract String getHref();
	
}
