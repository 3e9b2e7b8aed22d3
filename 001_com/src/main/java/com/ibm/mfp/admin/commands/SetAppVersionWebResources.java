/*
 * Uploads a file of web resources for one application version. getPath builds the version's web
 * URL from four encoded path segments, and getResponse POSTs the file as given. The schema and
 * root element names are returned for the ActionClient base.
 */
package com.ibm.mfp.admin.commands;

import com.ibm.mfp.admin.restclient.ActionClient;
import com.ibm.mfp.admin.restclient.ConnectionParams;
import com.ibm.mfp.admin.restclient.RESTException;

import java.io.File;
import java.net.URI;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * 
 * Set application version web resources
 * 
 */
public class SetAppVersionWebResources extends ActionClient {
	// Fields
	private final String runtime;
	private final String name;
	private final String environment;
	private final String version;
	private final File file;

	public SetAppVersionWebResources(String runtime, String name, String environment, String version, File file) {
		this.runtime = runtime;
		this.name = name;
		this.environment = environment;
		this.version = version;
		this.file = file;
	}

	@Override
	protected String getPath() {
		return "management-apis/2.0/runtimes/" + encodeForURLPath(runtime)
				+ "/applications/" + encodeForURLPath(name) + "/" + encodeForURLPath(environment) + "/" + encodeForURLPath(version) + "/web";
	}

	@Override
	protected CloseableHttpResponse getResponse(URI uri, CloseableHttpClient client, ConnectionParams cp)
			throws RESTException {
		// Unlike the user configuration command, this does not look at the file's first byte, so
		// no content type is chosen here and the file is passed straight to getPOSTFileResponse.
		return getPOSTFileResponse(uri, file, "text/xml", client, cp);
	}

	@Override
	protected String getSchemaBaseName() {
		return "set-app-version-web-resources.xsd";
	}

	@Override
	protected String getExpectedXMLRootElement() {
		return "set-appversion-webresources-result";
	}
	
}
