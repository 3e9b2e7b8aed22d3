/*
 * Sends a runtime's user configuration to the server with an HTTP PUT, taking the body either from
 * a file or from a JSON string. The public constructors wrap the request in a
 * LockedActionInterface, while SetUserConfigProperty creates the nested SetUserConfigLocked
 * directly for its write step. The reply is read as XML with schema set-user-config.xsd and root
 * set-runtimeconfig-result.
 */
package com.ibm.mfp.admin.commands;

import com.ibm.mfp.admin.restclient.ActionClient;
import com.ibm.mfp.admin.restclient.ConnectionParams;
import com.ibm.mfp.admin.restclient.RESTException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;

public class SetUserConfig extends LockedActionInterface {
	/**
	 * Exactly one of file and contentsAsJSON is non-null, as chosen by the constructor, and
	 * getResponse branches on file.
	 */
	static class SetUserConfigLocked extends ActionClient {
		private final String runtime;
		private final File file;
		private final String contentsAsJSON;
		
		public SetUserConfigLocked(String runtime, File file) {
			super();
			this.runtime = runtime;
			this.file = file;
			contentsAsJSON = null;
		}

		public SetUserConfigLocked(String runtime, String contentsAsJSON) {
			super();
			this.runtime = runtime;
			file = null;
			this.contentsAsJSON = contentsAsJSON;
		}

		@Override
		protected String getPath() {
			return "management-apis/2.0/runtimes/" + encodeForURLPath(runtime) + "/config";
		}
		
		@Override
		protected String getQueryParameters() {
			return super.getQueryParameters();
		}
		
		@Override
		protected CloseableHttpResponse getResponse(URI uri, CloseableHttpClient client, ConnectionParams cp) throws RESTException {
			HttpEntity entity;
			
			if(file != null) {
				ContentType contentType;
				try {
					FileInputStream stream = new FileInputStream(file);
					try {
						// Only the first byte picks the content type: '<' means XML and '{' means
						// JSON. An empty file (read gives -1), leading whitespace or any other
						// byte raises RESTException before any request is sent.
						int firstByte = stream.read();
						if(firstByte == '<')
							contentType = ContentType.create("application/xml");
						else if(firstByte == '{')
							contentType = ContentType.APPLICATION_JSON;
						else
							throw new RESTException("Contents of file " + file + " is neither XML nor JSON.");
					} finally {
						// The probe stream is closed before FileEntity reopens the file to send
						// the whole body.
						stream.close();
					}
				} catch(IOException e) {
					throw new RESTException("Could not access file " + file + ": " + e.getMessage(), e);
				}
				entity = new FileEntity(file, contentType);
			}
			else
				entity = new StringEntity(contentsAsJSON, ContentType.APPLICATION_JSON);
			 
			// The body type varies, but the reply is requested as text/xml in both cases.
			return getPUTResponse(uri, entity, "text/xml", client, cp);
		}

		@Override
		protected String getSchemaBaseName() {
			return "set-user-config.xsd";
		}
		
		@Override
		protected String getExpectedXMLRootElement() {
			return "set-runtimeconfig-result";
		}

		}
	
	public SetUserConfig(String runtime, File file) {
		super(new SetUserConfigLocked(runtime, file));
	}
	
	public SetUserConfig(String runtime, String contentsAsJSON) {
		super(new SetUserConfigLocked(runtime, contentsAsJSON));
	}
}
