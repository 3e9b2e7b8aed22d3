/*
 * Sets the status of one application on one device in a runtime. It PUTs a small body to the
 * device's application URL, built from the runtime, the device id and the application name.
 */
package com.ibm.mfp.admin.commands;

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
 * Set the application status for the specified device
 */
public class SetDeviceAppStatus extends ActionClient {
	// Fields
	private final String runtime;
	private final String id;
	private final String appName;
	private final String value;

	public SetDeviceAppStatus(String runtime, String id, String appName, String value) {
		this.runtime = runtime;
		this.id = id;
		this.appName = appName;
		this.value = value;
	}

	@Override
	protected String getPath() {
		return "management-apis/2.0/runtimes/" + encodeForURLPath(runtime) + "/devices/"
				+ encodeForURLPath(id) + "/applications/" + encodeForURLPath(appName);
	}

	@Override
	protected CloseableHttpResponse getResponse(URI uri, CloseableHttpClient client, ConnectionParams cp)
			throws RESTException {
		// The value is placed into the body text without quotes or escaping, so value x gives
		// {status:x}. Whatever the caller passes becomes part of the body exactly as given.
		HttpEntity entity = new StringEntity("{status:" + value + "}", ContentType.APPLICATION_JSON);
		return getPUTResponse(uri, entity, "text/xml", client, cp);
	}

	@Override
	protected String getSchemaBaseName() {
		return "device-set-appstatus.xsd";
	}

	@Override
	protected String getExpectedXMLRootElement() {
		return "set-applicationdevice-status-result";
	}
}
