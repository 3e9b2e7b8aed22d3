/*
 * Documents the JSON body that reports an application's status as a single boolean enabled field;
 * getter auto-detection is off, so only the annotated method maps to a property.
 */
package com.ibm.mfp.push.server.rest.swagger;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "ApplicationStatus")
@JsonAutoDetect(getterVisibility = NONE, isGetterVisibility = NONE)
public abstract class SwaggerApplicationStatus {

	@ApiModelProperty(name = "enabled", value = "The status of the application", example="true")
	@JsonProperty("enabled")
	public abstract boolean isEnabled();

}
