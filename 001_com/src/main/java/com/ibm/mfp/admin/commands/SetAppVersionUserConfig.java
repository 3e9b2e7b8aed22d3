/*
 * Replaces the user configuration of one application version with a PUT whose body comes either
 * from a file or from a JSON string. The nested ActionClient does the request, and the outer class
 * only passes it to the LockedActionInterface constructor. SetAppVersionUserConfigProperty
 * constructs the nested class directly to write back a configuration it has just read and edited.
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

/**
 * 
 * Set application version user config
 * 
 */
public class SetAppVersionUserConfig extends LockedActionInterface {
	static class SetAppVersionUserConfigLocked extends ActionClient {
		// Fields
		private final String runtime;
		private final String name;
		private final String environment;
		private final String version;
		private final File file;
		/**
		 * Exactly one of file and contentsAsJSON is non-null, depending on which constructor ran.
		 * getResponse picks the body by testing file.
		 */
		private final String contentsAsJSON;
		
		public SetAppVersionUserConfigLocked(String runtime, String name, String environment, String version, File file) {
			this.runtime = runtime;
			this.name = name;
			this.environment = environment;
			this.version = version;
			this.file = file;
			this.contentsAsJSON = null;
		}

		public SetAppVersionUserConfigLocked(String runtime, String name, String environment, String version, String contentsAsJSON) {
			this.runtime = runtime;
			this.name = name;
			this.environment = environment;
			this.version = version;
			this.file = null;
			this.contentsAsJSON = contentsAsJSON;
		}

		
		@Override
		protected String getPath() {
			return "management-apis/2.0/runtimes/" + encodeForURLPath(runtime)
					+ "/applications/" + encodeForURLPath(name) + "/" + encodeForURLPath(environment) + "/" + encodeForURLPath(version) + "/config";
		}

		@Override
		protected CloseableHttpResponse getResponse(URI uri, CloseableHttpClient client, ConnectionParams cp)
				throws RESTException {
			HttpEntity entity;
			if (file != null) {
				ContentType fileType;
				try {
					FileInputStream stream = new FileInputStream(file);
					try {
						// Only the first byte decides the type: '<' sends application/xml and '{'
						// sends JSON. A file that starts with whitespace or a byte-order mark
						// falls to the error branch, and so does an empty file, where read returns
						// -1.
						int firstByte = stream.read();
						if (firstByte == '<')
							fileType = ContentType.create("application/xml");
						else
						if (firstByte == '{')
							fileType = ContentType.APPLICATION_JSON;
						else
							throw new RESTException("Contents of file " + file + " is neither XML nor JSON.");
					}
					finally {
						// The stream is opened only to look at that one byte. FileEntity reads the
						// file again from its path when the body is written.
						stream.close();
					}
				} catch (IOException e) {
					// A missing or unreadable file is reported as a RESTException that keeps the
					// original cause.
					throw new RESTException("Could not access file " + file + ": " + e.getMessage(), e);
				}
				entity = new FileEntity(file, fileType);
			}
			else
				entity = new StringEntity(contentsAsJSON, ContentType.APPLICATION_JSON);
			// Unlike the license and authenticity commands, this request uses PUT.
			return getPUTResponse(uri, entity, "text/xml", client, cp);
		}

		@Override
		protected String getSchemaBaseName() {
			return "set-app-version-user-config.xsd";
		}

		@Override
		protected String getExpectedXMLRootElement() {
			return "set-appconfig-result";
		}

	}
	
	public SetAppVersionUserConfig(String runtime, String name, String environment, String version, File file) {
		super(new SetAppVersionUserConfigLocked(runtime, name, environment, version, file));
	}

	public SetAppVersionUserConfig(String runtime, String name, String environment, String version, String contentsAsJSON) {
		super(new SetAppVersionUserConfigLocked(runtime, name, environment, version, contentsAsJSON));
	}

}
