/*
 * Jackson mix-in for the short application reference, which writes only applicationId and href.
 * The ApiModel name makes Swagger list it as PushApplicationsResponse.
 */
package com.ibm.mfp.push.server.rest.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("PushApplicationsResponse")
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public abstract class ApplicationRefMixin {
	
	@ApiModelProperty(name = "applicationId")
	@JsonProperty("applicationId")
	public abstract String getName(); 
	
	@ApiModelProperty(name = "href")
	@JsonProperty("href")
	public abstract String getHref();
	
}
