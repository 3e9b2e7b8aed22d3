package com.ibm.mfp.push.server.rest.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ibm.mfp.push.server.common.Mode;

import io.swagger.annotations.ApiModelProperty;

/**
 * Mixin for describing webhook definitions.
 */
@JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public abstract class PushWebhookMixin {

	// name
	@ApiModelProperty(name = "name", value = "The unique name of the webhook", required = true, example = "SampleWebhook")
	@JsonProperty("name")
	public abstract String getName();

	// createdTime
	@ApiModelProperty(name = "createdTime", value = "The time of creation of the webhook", required = true, example = "2016-05-06T13:45:44Z")
	@JsonProperty("createdTime")
	public abstract String getCreatedTime();

	// lastUpdatedTime
	@ApiModelProperty(name = "lastUpdatedTime", value = "The last updated time of the webhook", example = "2016-05-06T13:45:44Z")
	@JsonProperty("lastUpdatedTime")
	public abstract String getLastUpdatedTime();

	// created mode
	@ApiModelProperty(name = "createdMode", value = "The mode of creation of the tag", example = "API")
	@JsonProperty("createdMode")
	public abstract Mode getCreatedMode();

	// url
	@ApiModelProperty(name = "url", value = "The url of the webhook", required = true, example = "http://webhookserver/pushwebhooks")
	@JsonProperty("url")
	public abstract String getUrl();

	// event types
	@ApiModelProperty(name = "eventTypes", value = "Event types to be registered ", required = true, example = "onDeviceRegister,onDeviceUpdate,onDeviceUnregister,onSubscribe,onUnsubscribe,onNotificationSuccess,onNotificationFailure")
	@JsonProperty("eventTypes")
	public abstract String[] getEventTypes();

}
