/*
 * Replaces an adapter's user config with the contents of a file or of a JSON string, running the
 * write under a server lock. Each public constructor wraps the nested SetAdapterUserConfigLocked
 * in LockedActionInterface, which takes the lock, runs the nested action and then releases the
 * lock. The nested action sends a PUT to the adapter's config path, accepting text/xml replies.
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
 * Command to set the user config of an adapter.
 * 
 */
public class SetAdapterUserConfig extends LockedActionInterface {
	/**
	 * Package-visible so that SetAdapterUserConfigProperty can run this write directly while it
	 * already holds the lock.
	 */
	static class SetAdapterUserConfigLocked extends ActionClient {
		private final String runtime;
		private final String name;
		private final File file;
		private final String contentsAsJSON;

		public SetAdapterUserConfigLocked(String runtime, String name, File file) {
			this.runtime = runtime;
			this.name = name;
			this.file = file;
			this.contentsAsJSON = null;
		}

		public SetAdapterUserConfigLocked(String runtime, String name, String contentsAsJSON) {
			this.runtime = runtime;
			this.name = name;
			this.file = null;
			this.contentsAsJSON = contentsAsJSON;
		}

		@Override
		protected String getPath() {
			return "management-apis/2.0/runtimes/" + encodeForURLPath(runtime) + "/adapters/"
					+ encodeForURLPath(name) + "/config";
		}

		@Override
		protected String getQueryParameters() {
			return super.getQueryParameters();
		}

		@Override
		protected CloseableHttpResponse getResponse(URI uri, CloseableHttpClient client, ConnectionParams cp)
				throws RESTException {
			HttpEntity entity;
			// A non-null file is used as the body; otherwise contentsAsJSON is used, which the
			// string constructor sets while leaving file null.
			if (file != null) {
				ContentType fileType;
				try {
					FileInputStream stream = new FileInputStream(file);
					try {
						// The file contents is either XML, starting with '<',
						// or JSON, starting with '{'. Peek at the first byte to decide.
						int firstByte = stream.read();
						// Only the first byte is checked: a file starting with '<' is sent as
						// application/xml and one starting with '{' as JSON, while a leading
						// space, a byte-order mark or an empty file (where read returns -1) is
						// rejected.
						if (firstByte == (int) '<')
							fileType = ContentType.create("application/xml");
						else if (firstByte == (int) '{')
							fileType = ContentType.APPLICATION_JSON;
						else
							throw new RESTException(
									"Contents of file " + file + " is neither XML nor JSON.");
					} finally {
						// The stream is used only to peek at the first byte; the FileEntity below
						// sends the file from its path.
						stream.close();
					}
				} catch (IOException e) {
					// Failures to open, read or close the file become a RESTException naming the
					// file.
					throw new RESTException("Could not access file " + file + ": " + e.getMessage(), e);
				}
				entity = new FileEntity(file, fileType);
			} else {
				// The string is always sent as JSON, without checking what it contains.
				entity = new StringEntity(contentsAsJSON, ContentType.APPLICATION_JSON);
			}
			return getPUTResponse(uri, entity, "text/xml", client, cp);
		}

		@Override
		protected String getSchemaBaseName() {
			return "set-adapter-user-config.xsd";
		}

		@Override
		protected String getExpectedXMLRootElement() {
			return "set-adapterconfig-result";
		}
	}

	public SetAdapterUserConfig(String runtime, String name, File file) {
		super(new SetAdapterUserConfigLocked(runtime, name, file));
	}

	public SetAdapterUserConfig(String runtime, String name, String contentsAsJSON) {
		super(new SetAdapterUserConfigLocked(runtime, name, contentsAsJSON));
	}
}
