/*
 * Sets the status of one device in a runtime by PUTting a small body to the device's URL. It
 * differs from SetDeviceAppStatus only in the path and in the schema and root element names.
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
 * Update the device with status.
 */
public class SetDeviceStatus extends ActionClient {
	// Fields
	private final String runtime;
	private final String id;
	private final String value;

	public SetDeviceStatus(String runtime, String id, String value) {
		this.runtime = runtime;
		this.id = id;
		this.value = value;
	}

	@Override
	protected String getPath() {
		return "management-apis/2.0/runtimes/" + encodeForURLPath(runtime) + "/devices/"
				+ encodeForURLPath(id);
	}

	@Override
	protected CloseableHttpResponse getResponse(URI uri, CloseableHttpClient client, ConnectionParams cp)
			throws RESTException {
		// The value goes into the body without quotes or escaping, so value x produces {status:x}.
		HttpEntity entity = new StringEntity("{status:" + value + "}", ContentType.APPLICATION_JSON);
		return getPUTResponse(uri, entity, "text/xml", client, cp);
	}

	@Override
	protected String getSchemaBaseName() {
		return "device-set-status.xsd";
	}

	@Override
	protected String getExpectedXMLRootElement() {
		return "set-device-status-result";
	}
}
