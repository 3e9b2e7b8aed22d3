/*
 * Fetches one app version's authenticity data from the runtime export endpoint and returns it as a
 * string. The constructor gives the super class an entry path built from name, environment and
 * version, while getPath and getQueryParameters pick the export URL and resource. The
 * string-returning execute calls the inherited stream-based execute with an in-memory buffer and
 * then decodes the collected bytes.
 */
package com.ibm.mfp.admin.commands;

import com.ibm.mfp.admin.restclient.ConnectionParams;
import com.ibm.mfp.admin.restclient.GetBinaryZipElementClient;
import com.ibm.mfp.admin.restclient.RESTException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.http.impl.client.CloseableHttpClient;

public class GetAppVersionAuthenticityData extends GetBinaryZipElementClient {
	private final String runtime;
	private final String name;
	private final String environment;
	private final String version;

	public GetAppVersionAuthenticityData(String runtime, String name, String environment, String version) {
		// For name app1, environment android and version 1.0 this is
		// application/authenticityData/app1_android_1.0.data; the values are joined unencoded with
		// underscores, while the query below joins them with $.
		super("application/authenticityData/" + name + "_" + environment + "_" + version + ".data");
		this.runtime = runtime;
		this.name = name;
		this.environment = environment;
		this.version = version;
	}

	@Override
	protected String getPath() {
		return "management-apis/2.0/runtimes/" + encodeForURLPath(runtime) + "/export";
	}

	@Override
	protected String getQueryParameters() {
		return combineQueryParameters(super.getQueryParameters(), "resourceInfos=" + encodeForQueryParameter(
				name + "$" + environment + "$" + version + "||APP_AUTHENTICITY_DATA"));
	}

	public String execute(CloseableHttpClient client, ConnectionParams cp) throws RESTException {
		ByteArrayOutputStream ostream = new ByteArrayOutputStream();
		try {
			try {
				execute(ostream, client, cp);
			} finally {
				ostream.close();
			}
		} catch (IOException e) {
			// The IOException is wrapped in an unchecked exception because this method declares
			// only RESTException.
			throw new RuntimeException(e);
		}
		byte[] output = ostream.toByteArray();
		// ISO-8859-1 maps each byte to exactly one char, so every byte value survives into the
		// returned string.
		Charset cs = Charset.forName("ISO-8859-1");
		return new String(output, cs);
	}
}
