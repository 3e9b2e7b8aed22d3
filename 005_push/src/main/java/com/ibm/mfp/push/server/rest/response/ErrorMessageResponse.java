/*
 * Holds the code, message and documentation link of a failed REST call, for use as a JSON body.
 * PushWorksServerExceptionWriter fills it through the three-argument constructor and sends the
 * text from toString as the response entity. Because of the class-level NON_NULL rule, null fields
 * are left out of the JSON, so a missing docUrl yields no docUrl key.
 */
package com.ibm.mfp.push.server.rest.response;

import com.fasterxml.jackson.databind.AnnotationIntrospector;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize.Inclusion;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.ibm.json.java.JSONObject;
import com.ibm.mfp.push.server.logger.BaseLogger;
import com.ibm.mfp.push.server.logger.PushWorksLogger;

import java.io.ByteArrayOutputStream;

import javax.xml.bind.annotation.XmlTransient;

/**
 * Error Message response added to the JSON reponse when a rest call failed with an exception
 */
@JsonSerialize(include = Inclusion.NON_NULL)
public class ErrorMessageResponse {
	private static final PushWorksLogger logger = new PushWorksLogger(ErrorMessageResponse.class,
			BaseLogger.MessagesBundles.CORE);

	@XmlTransient
	private String code = null;
	private String message = null;
	private String docUrl = null;

	public ErrorMessageResponse(String code, String message, String docUrl) {
		super();
		this.code = code;
		this.message = message;
		this.docUrl = docUrl;
	}

	public ErrorMessageResponse() {
		super();
	}

	/**
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * @param message
	 *            the message to set
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * @return code
	 */
	public String getCode() {
		return code;
	}

	/**
	 * @param code
	 *            code to set
	 */
	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * @return docUrl
	 */
	public String getDocUrl() {
		return docUrl;
	}

	/**
	 * @param docUrl
	 *            docUrl to set
	 */
	public void setDocUrl(String docUrl) {
		this.docUrl = docUrl;
	}

	/**
	 * Serializes with a fresh mapper on each call: Jackson writes the bean as UTF-8 bytes, these
	 * are parsed back into a JSONObject, and that object's own toString gives the returned text.
	 */
	@Override
	public String toString() {
		JSONObject jo = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectMapper om = new ObjectMapper();

		AnnotationIntrospector introspector = new JacksonAnnotationIntrospector();
		om.setAnnotationIntrospector(introspector);

		// WRITE_NULL_MAP_VALUES only concerns map entries; null bean fields are already dropped by
		// the NON_NULL rule on the class.
		om.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
		om.configure(SerializationFeature.INDENT_OUTPUT, true);

		try {
			om.writeValue(baos, this);
			String jsonStr = baos.toString("UTF-8");
			jo = (JSONObject) JSONObject.parse(jsonStr);
		} catch (Exception e) {
			// A failure is logged under the responseConversionFailed key of the core bundle, and
			// jo is left unset.
			logger.error(e, "toString", "logger.responseConversionFailed");
		}

		return jo.toString();
	}
}
