/*
 * Requests a server lock by POSTing a JSON body to a lock path named by an id generated in this
 * object. It expects an XML reply with root obtain-general-purpose-lock, and getLockId exposes the
 * same id used in the path.
 */
package com.ibm.mfp.admin.commands;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.ibm.mfp.admin.restclient.ConnectionParams;
import com.ibm.mfp.admin.restclient.LockActionClient;
import com.ibm.mfp.admin.restclient.RESTException;
import com.ibm.ralsalor.config.util.Util;

import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;

public class TakeLock extends LockActionClient {
	/**
	 * Util.randomString is given a digits-and-uppercase alphabet and a length of 32; the field is
	 * set once per object, so getLockId and getPath agree.
	 */
	private final String lockId = Util.randomString("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ", 32);
	private final Integer timeout;
	
	public TakeLock(Integer timeout) {
		this.timeout = timeout;
	}
	
	public String getLockId() {
		return lockId;
	}
	
	@Override
	protected String getPath() {
		return "management-apis/2.0/lock/" + encodeForURLPath(lockId);
	}
	
	@Override
	protected CloseableHttpResponse getResponse(URI uri, CloseableHttpClient client, ConnectionParams cp) throws RESTException {
		JsonObject payload = new JsonObject();
		// A null timeout sends an empty object, {}, while a timeout of 60, for example, sends
		// {"timeout":60}.
		if(timeout != null)
			payload.add("timeout", new JsonPrimitive(timeout));
		String payloadString = SetSomeJSONProperty.convertJSONToString(payload);
		HttpEntity entity = new StringEntity(payloadString, ContentType.APPLICATION_JSON);
		 
		return getPOSTResponse(uri, entity, "text/xml", client, cp);
	}

	@Override
	protected String getSchemaBaseName() {
		return "take-lock.xsd";
	}
	
	@Override
	protected String getExpectedXMLRootElement() {
		return "obtain-general-purpose-lock";
	}
}
