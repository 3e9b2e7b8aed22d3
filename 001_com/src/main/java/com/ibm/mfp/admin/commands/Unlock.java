/*
 * Releases the server lock with an HTTP DELETE on the fixed lock path ending in ALWAYS, sending no
 * body and no lock id. It expects an XML reply with root release-general-purpose-lock and schema
 * release-lock.xsd.
 */
package com.ibm.mfp.admin.commands;

import com.ibm.mfp.admin.restclient.ConnectionParams;
import com.ibm.mfp.admin.restclient.LockActionClient;
import com.ibm.mfp.admin.restclient.RESTException;

import java.net.URI;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.impl.client.CloseableHttpClient;

public class Unlock extends LockActionClient {
	@Override
	protected String getPath() {
		return "management-apis/2.0/lock/ALWAYS";
	}
	
	@Override
	protected CloseableHttpResponse getResponse(URI uri, CloseableHttpClient client, ConnectionParams cp) throws RESTException {
		return getDELETEResponse(uri, "text/xml", client, cp);
	}

	@Override
	protected String getSchemaBaseName() {
		return "release-lock.xsd";
	}
	
	@Override
	protected String getExpectedXMLRootElement() {
		return "release-general-purpose-lock";
	}
}
