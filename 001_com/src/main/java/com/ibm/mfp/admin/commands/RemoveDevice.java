/*
 * Removes one registered device from a runtime by sending DELETE to the device's path, built from
 * the encoded runtime and device id, and accepting text/xml. The reply names remove-device.xsd as
 * its schema and remove-device-result as its expected root element.
 */
package com.ibm.mfp.admin.commands;

import com.ibm.mfp.admin.restclient.ActionClient;
import com.ibm.mfp.admin.restclient.ConnectionParams;
import com.ibm.mfp.admin.restclient.RESTException;

import java.net.URI;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Command to remove a registered device.
 * 
 */
public class RemoveDevice extends ActionClient {
	private final String runtime;
	private final String id;

	public RemoveDevice(String runtime, String id) {
		this.runtime = runtime;
		this.id = id;
	}

	@Override
	protected String getPath() {
		// For runtime mfp and id abc the path is management-apis/2.0/runtimes/mfp/devices/abc.
		return "management-apis/2.0/runtimes/" + encodeForURLPath(runtime) + "/devices/" + encodeForURLPath(id);
	}

	@Override
	protected CloseableHttpResponse getResponse(URI uri, CloseableHttpClient client, ConnectionParams cp)
			throws RESTException {
		return getDELETEResponse(uri, "text/xml", client, cp);
	}

	@Override
	protected String getSchemaBaseName() {
		return "remove-device.xsd";
	}

	@Override
	protected String getExpectedXMLRootElement() {
		return "remove-device-result";
	}
}
