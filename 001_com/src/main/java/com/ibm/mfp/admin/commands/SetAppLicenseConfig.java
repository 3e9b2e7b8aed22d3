/*
 * Sends a license setting for one application in a runtime to the management service. getPath
 * builds the runtime's license URL. getResponse turns the three values given to the constructor
 * into one JSON object and POSTs it. The last two methods return the schema name and the XML root
 * element name for the ActionClient base.
 */
package com.ibm.mfp.admin.commands;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.ibm.mfp.admin.restclient.ActionClient;
import com.ibm.mfp.admin.restclient.ConnectionParams;
import com.ibm.mfp.admin.restclient.RESTException;

import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * 
 * Set application license config
 * 
 */
public class SetAppLicenseConfig extends ActionClient {
	// Fields
	private final String runtime;
	private final String name;
	private final String appType;
	private final String licenseType;

	public SetAppLicenseConfig(String runtime, String name, String appType,
			String licenseType) {
		this.runtime = runtime;
		this.name = name;
		this.appType = appType;
		this.licenseType = licenseType;
	}

	@Override
	protected String getPath() {
		return "management-apis/2.0/runtimes/" + encodeForURLPath(runtime)
				+ "/license";
	}

	@Override
	protected CloseableHttpResponse getResponse(URI uri, CloseableHttpClient client, ConnectionParams cp)
			throws RESTException {
		// The constructor's name and appType go out under the keys appID and category. For
		// example, name "app1" and appType "x" give {"appID":"app1","category":"x",...}.
		JsonObject payload = new JsonObject();
		payload.add("appID", new JsonPrimitive(name));
		payload.add("category", new JsonPrimitive(appType));
		payload.add("licenseType", new JsonPrimitive(licenseType));
		// Serialization uses the same helper on SetSomeJSONProperty that the read-modify-write
		// commands call, so the body text is produced the same way.
		String payloadString = SetSomeJSONProperty.convertJSONToString(payload);
		HttpEntity entity = new StringEntity(payloadString, ContentType.APPLICATION_JSON);
		return getPOSTResponse(uri, entity, "text/xml", client, cp);
	}

	@Override
	protected String getSchemaBaseName() {
		return "set-app-license-config.xsd";
	}

	@Override
	protected String getExpectedXMLRootElement() {
		return "set-app-licenseconfig-result";
	}

}
