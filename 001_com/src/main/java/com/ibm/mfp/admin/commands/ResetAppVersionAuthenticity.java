/*
 * Resets the authenticity data of one app version by sending a POST to its resetAuthenticity path
 * and accepting text/xml. The path is built from the encoded runtime, app name, environment and
 * version. The reply is expected to match reset-app-version-authenticity.xsd with root element
 * reset-authenticity-data-result.
 */
package com.ibm.mfp.admin.commands;

import com.ibm.mfp.admin.restclient.ActionClient;
import com.ibm.mfp.admin.restclient.ConnectionParams;
import com.ibm.mfp.admin.restclient.RESTException;

import java.net.URI;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;

public class ResetAppVersionAuthenticity extends ActionClient {
	private final String runtime;
	private final String name;
	private final String environment;
	private final String version;

	public ResetAppVersionAuthenticity(String runtime, String name, String environment, String version) {
		this.runtime = runtime;
		this.name = name;
		this.environment = environment;
		this.version = version;
	}

	@Override
	protected String getPath() {
		// For example runtimes/mfp/applications/app1/android/1.0/resetAuthenticity.
		return "management-apis/2.0/runtimes/" + encodeForURLPath(runtime) + "/applications/" + encodeForURLPath(name)	
				+ "/" + encodeForURLPath(environment) + "/" + encodeForURLPath(version) + "/resetAuthenticity"; 
	}

	@Override
	protected CloseableHttpResponse getResponse(URI uri, CloseableHttpClient client, ConnectionParams cp) throws RESTException {
		// The POST carries an empty text/plain body, because the path alone names the app version
		// to reset.
		StringEntity entity = new StringEntity("", ContentType.TEXT_PLAIN);
		return getPOSTResponse(uri, entity, "text/xml", client, cp);
	}

	@Override
	protected String getSchemaBaseName() {
		return "reset-app-version-authenticity.xsd";
	}

	@Override
	protected String getExpectedXMLRootElement() {
		return "reset-authenticity-data-result";
	}
}
