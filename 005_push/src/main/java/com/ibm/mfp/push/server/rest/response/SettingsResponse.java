/*
 * Reports, as links, which push provider settings an application has. Each of the seven conf
 * fields holds a link template, and its getter returns it only after the matching set…Exists(true)
 * call, otherwise null. With NON_NULL inclusion the null links are dropped, so the JSON lists only
 * applicationId and the configured providers. The {{base_url}} and {applicationId} placeholders
 * are left as they are in this class, and toString gives the pretty-printed JSON.
 */
package com.ibm.mfp.push.server.rest.response;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.AnnotationIntrospector;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize.Inclusion;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;

import io.swagger.annotations.ApiModelProperty;

/**
 * This class is used to represent the settings configured for a Push application
 */
@JsonSerialize(include = Inclusion.NON_NULL)
public class SettingsResponse {
	
	/**
	 * Shared placeholder prefix. Jackson never serializes static fields, and each link template
	 * copies its current value when an instance is built.
	 */
	@JsonIgnore
	private static String BASE_PATH = "{{base_url}}";
	
	/**
	 * This expands to "{{base_url}}apps/{applicationId}/settings/apnsConf"; no slash is inserted
	 * between the placeholder and "apps/".
	 */
	private String apnsConf = BASE_PATH + "apps/"  + "{applicationId}/settings/apnsConf";
	
	private String gcmConf = BASE_PATH + "apps/"  + "{applicationId}/settings/gcmConf";
	
	private String wnsConf = BASE_PATH + "apps/"  + "{applicationId}/settings/wnsConf";

	private String smsConf = BASE_PATH + "apps/"  + "{applicationId}/settings/smsConf";
	
	private String safariWebConf = BASE_PATH + "apps/"  + "{applicationId}/settings/safariWebConf";
	
	private String chromeWebConf = BASE_PATH + "apps/"  + "{applicationId}/settings/chromeWebConf";
	
	private String firefoxWebConf = BASE_PATH + "apps/"  + "{applicationId}/settings/firefoxWebConf";
		
	
	/**
	 * Stays null until setApplicationId is called, and is omitted from the JSON while null.
	 */
	private String applicationId;
	
	/**
	 * All flags start false, so a new instance exposes no links. The flags have no getters, so
	 * they never appear in the JSON themselves.
	 */
	private boolean apnsExists = false;
	
	private boolean gcmExists = false;
	
	private boolean wnsExists = false;

	private boolean smsExists = false;
	
	private boolean safariWebExists = false;
	
	private boolean chromeWebExists = false;
	
	private boolean firefoxWebExists = false;
	
	/**
	 * @return the applicationId
	 */
	@ApiModelProperty(name = "applicationId", value = "The unique identifier of the push application", example = "TestApplication")
	public String getApplicationId() {
		return applicationId;
	}
	
	/**
	 * For example, setAPNSExists(true) makes getApnsConf return the APNS template, and a later
	 * false hides it again.
	 */
	public void setAPNSExists(boolean flag) {
		this.apnsExists = flag;
	}

	/**
	 * @return the apnsConf
	 */
	@ApiModelProperty(name = "apnsConf", value = "The REST API for APNS settings of the application", example = "http://localhost:9080/imfpush/v1/apps/TestApplication/settings/apnsConf")
	public String getApnsConf() {
		// Jackson finds each link through these public getters, since the backing fields are
		// private; the flag decides whether the key is written.
		if (apnsExists)
			return apnsConf;
		else
			return null;
	}

	public void setGCMExists(boolean flag) {
		this.gcmExists = flag;
	}

	/**
	 * @return the gcmConf
	 */
	@ApiModelProperty(name = "gcmConf", value = "The REST API for GCM settings of the application", example = "http://localhost:9080/imfpush/v1/apps/TestApplication/settings/gcmConf")
	public String getGcmConf() {
		// Same gating as getApnsConf, keyed on gcmExists, which setGCMExists sets.
		if (gcmExists)
			return gcmConf;
		else
			return null;
	}

	public void setSafariWebExists(boolean flag) {
		this.safariWebExists = flag;
	}
	
	/**
	 * @return the safariWebConf
	 */
	@ApiModelProperty(name = "safariWebConf", value = "The REST API for SAFARI settings of the application", example = "http://localhost:9080/imfpush/v1/apps/TestApplication/settings/safariWebConf")
	public String getSafariWebConf() {
		if (safariWebExists)
			return safariWebConf;
		else
			return null;
	}
	
	public void setChromeWebExists(boolean flag) {
		this.chromeWebExists = flag;
	}
	
	/**
	 * @return the chromeWebConf
	 */
	@ApiModelProperty(name = "chromeWebConf", value = "The REST API for Chrome settings of the application", example = "http://localhost:9080/imfpush/v1/apps/TestApplication/settings/chromeWebConf")
	public String getChromeWebConf() {
		if (chromeWebExists)
			return chromeWebConf;
		else
			return null;
	}
	
	public void setFirefoxWebExists(boolean flag) {
		this.firefoxWebExists = flag;
	}
	
	/**
	 * @return the firefoxWebConf
	 */
	@ApiModelProperty(name = "firefoxWebConf", value = "The REST API for Firefox settings of the application", example = "http://localhost:9080/imfpush/v1/apps/TestApplication/settings/firefoxWebConf")
	public String getFirefoxWebConf() {
		if (firefoxWebExists)
			return firefoxWebConf;
		else
			return null;
	}

	public void setWNSExists(boolean flag) {
		this.wnsExists = flag;
	}

	/**
	 * @return the wnsConf
	 */
	@ApiModelProperty(name = "wnsConf", value = "The REST API for WNS settings of the application", example = "http://localhost:9080/imfpush/v1/apps/TestApplication/settings/wnsConf")
	public String getWnsConf() {
		if (wnsExists)
			return wnsConf;
		else
			return null;
	}
	
	public void setSMSExists(boolean flag) {
		this.smsExists = flag;
	}

	/**
	 * @return the smsConf
	 */
	@ApiModelProperty(name = "smsConf", value = "The REST API for SMS settings of the application", example = "http://localhost:9080/imfpush/v1/apps/TestApplication/settings/smsConf")
	public String getSmsConf() {
		// Same gating, keyed on smsExists; the JSON has smsConf only after setSMSExists(true).
		if (smsExists)
			return smsConf;
		else
			return null;
	}

	/**
	 * Builds a new mapper on each call; INDENT_OUTPUT makes the result span several lines.
	 */
	@Override
	public String toString() {
		String json = null;
		ObjectMapper om = new ObjectMapper();
		AnnotationIntrospector introspector = new JacksonAnnotationIntrospector();
		om.setAnnotationIntrospector(introspector);
		om.setAnnotationIntrospector(introspector);

		om.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
		om.configure(SerializationFeature.INDENT_OUTPUT, true);
		// Any serialization failure is swallowed, and the method then returns null.
		try {
			json = om.writer().writeValueAsString(this);
		} catch (Exception e) {
		}
		return json;
	}
	
	/**
	 * @param applicationId the applicationId to set
	 */
	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}
}
