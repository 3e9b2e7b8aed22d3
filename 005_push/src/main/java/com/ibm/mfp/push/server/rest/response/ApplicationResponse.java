/*
 * JSON body for one push application: its id, its enabled flag and fixed links to the
 * application's settings, devices, tags, subscriptions and messages. The links are templates
 * holding the {{base_url}} and {applicationId} placeholders, which Resource.injectBaseUrl fills
 * once the response text exists. There are no setters for the links. Null properties are left out
 * of the output.
 */
package com.ibm.mfp.push.server.rest.response;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.AnnotationIntrospector;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("PushApplicationResponse")
@JsonSerialize(
		include=JsonSerialize.Inclusion.NON_NULL)
public class ApplicationResponse {

	/**
	 * Being static, this is never a JSON property; it only prefixes the link templates below.
	 */
	@JsonIgnore
	private static String BASE_PATH = "{{base_url}}";
	
	private String applicationId;
	
	/**
	 * Hidden only from the Swagger model. Jackson still writes environment through its public
	 * getter whenever it is not null.
	 */
	@ApiModelProperty(hidden = true)
	private String environment;
	
	private boolean enabled;
	private String settings = BASE_PATH + "apps/" + "{" + "applicationId" + "}" + "/settings";
	private String devices = BASE_PATH + "apps/" + "{" + "applicationId" + "}" + "/devices";
	private String tags = BASE_PATH + "apps/" + "{" + "applicationId" + "}" + "/tags";
	private String subscriptions = BASE_PATH + "apps/" + "{" + "applicationId" + "}" + "/subscriptions";
	private String messages = BASE_PATH + "apps/" + "{" + "applicationId" + "}" + "/messages";
	
	@ApiModelProperty(name = "applicationId", value = "The unique identifier of the push application", required = true, example = "TestApplication")
	public String getApplicationId() {
		return applicationId;
	}
	
	@ApiModelProperty(hidden = true)
	public String getEnvironment() {
		return environment;
	}
	
	@ApiModelProperty(hidden = true)
	public void setEnvironment(String environment) {
		this.environment = environment;
	}
	
	public void setApplicationId(String id) {
		this.applicationId = id;
	}
	
	@ApiModelProperty(name = "settings", value = "The REST API for application settings", example = "http://localhost:9080/imfpush/v1/apps/TestApplication/settings")
	public String getSettings() {
		return settings;
	}
	
	@ApiModelProperty(name = "tags", value = "The REST API for application tags", example = "http://localhost:9080/imfpush/v1/apps/TestApplication/tags")
	public String getTags() {
		return tags;
	}
	
	@ApiModelProperty(name = "devices", value = "The REST API for registered devices of the application", example = "http://localhost:9080/imfpush/v1/apps/TestApplication/devices")
	public String getDevices() {
		return devices;
	}
	
	@ApiModelProperty(name = "subscriptions", value = "The REST API for device subscriptions of the application", example = "http://localhost:9080/imfpush/v1/apps/TestApplication/subscriptions")
	public String getSubscriptions() {
		return subscriptions;
	}
	
	@ApiModelProperty(name = "messages", value = "The REST API for messages sent to the application", example = "http://localhost:9080/imfpush/v1/apps/TestApplication/messages")
	public String getMessages() {
		return messages;
	}
	
	@Override
	public String toString() {
		// Serializes this object as indented JSON, using a fresh mapper on every call. Any
		// serialization failure is swallowed, and the method then returns null, so callers cannot
		// count on a non-null result.
		String json = null;
		ObjectMapper om = new ObjectMapper();
		AnnotationIntrospector introspector = new JacksonAnnotationIntrospector();
		om.getDeserializationConfig().withAppendedAnnotationIntrospector(introspector);
		om.getSerializationConfig().withAppendedAnnotationIntrospector(introspector);
		om.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
		om.configure(SerializationFeature.INDENT_OUTPUT, true);
		
		try {
			json = om.writer().writeValueAsString(this);
		} catch (Exception e) { }
	
		return json;
	}

	@ApiModelProperty(name = "enabled", value = "The status of the application", example = "true")
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
}
