/*
 * Releases a general-purpose lock by sending DELETE to the lock's path, built from the encoded
 * lock id, and accepting text/xml. The reply is expected to match release-lock.xsd with root
 * element release-general-purpose-lock.
 */
package com.ibm.mfp.admin.commands;

import com.ibm.mfp.admin.restclient.ConnectionParams;
import com.ibm.mfp.admin.restclient.LockActionClient;
import com.ibm.mfp.admin.restclient.RESTException;

import java.net.URI;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Command to release a general-purpose lock.
 * 
 */
public class ReleaseLock extends LockActionClient {
	/**
	 * In LockedActionInterface this is the id obtained from TakeLock.getLockId.
	 */
	private final String lockId;

	public ReleaseLock(String lockId) {
		this.lockId = lockId;
	}

	@Override
	protected String getPath() {
		return "management-apis/2.0/lock/" + encodeForURLPath(lockId);
	}

	@Override
	protected CloseableHttpResponse getResponse(URI uri, CloseableHttpClient client, ConnectionParams cp)
			throws RESTException {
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
