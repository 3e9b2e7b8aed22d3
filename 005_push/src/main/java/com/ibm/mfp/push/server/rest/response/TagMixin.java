package com.ibm.mfp.push.server.rest.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ibm.mfp.push.server.common.Mode;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * Mixin for filtering out required fields from the response JSON body.
 */
@ApiModel("PushTagResponse")
@JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public abstract class TagMixin {

	// name
	@ApiModelProperty(name = "name", value = "The unique name of the tag", required = true, example = "SampleTag")
	@JsonProperty("name")
	public abstract String getName();

	// description
	@ApiModelProperty(name = "description", value = "The description of the tag", example = "About SampleTag")
	@JsonProperty("description")
	public abstract String getDescription();

	// createdTime
	@ApiModelProperty(name = "createdTime", value = "The time of creation of the tag", example = "2016-05-06T13:45:44Z")
	@JsonProperty("createdTime")
	public abstract String getCreatedTime();

	// lastUpdatedTime
	@ApiModelProperty(name = "lastUpdatedTime", value = "The last updated time of the tag", example = "2016-05-06T13:45:44Z")
	@JsonProperty("lastUpdatedTime")
	public abstract String getLastUpdatedTime();

	// createdMode
	@ApiModelProperty(name = "createdMode", value = "The mode of creation of the tag", example = "API")
	@JsonProperty("createdMode")
	public abstract Mode getCreatedMode();

	// href
	@ApiModelProperty(name = "href", value = "The REST API of the tag", example = "http://localhost:9080/imfpush/v1/apps/TestApplication/tags/SampleTag")
	@JsonProperty("href")
	public abstract String getHref();

}
