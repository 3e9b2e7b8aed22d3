/*
 * Documents the JSON shape of the public GCM settings as a single senderId string; with getter
 * detection off, the @JsonProperty annotation alone decides which methods become properties.
 */
package com.ibm.mfp.push.server.rest.swagger;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "GCMPublicSettings")
@JsonAutoDetect(getterVisibility = NONE, isGetterVisibility = NONE)
public abstract class SwaggerGCMPublicSettingsResponse {

	@ApiModelProperty(name = "senderId", value = "Project Number in the Google Developers Console", example = "12345678")
	@JsonProperty("senderId")
	public abstract String getSenderId();
}
