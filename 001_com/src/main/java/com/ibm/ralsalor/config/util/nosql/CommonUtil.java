package com.ibm.ralsalor.config.util.nosql;

import com.ibm.ralsalor.config.util.appserver.Endpoint;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * HTTP helpers shared by the checks of the NoSQL and analytics servers.
 */
public class CommonUtil {

	protected CommonUtil() {
	}

	/**
	 * @return Protocol, host and port of the URL; the port is the protocol's default when the URL
	 *         has none.
	 */
	public static Endpoint getURLParts(URL url) {
		int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
		return new Endpoint(url.getProtocol(), url.getHost(), port);
	}

	/**
	 * @param ssl true for HTTPS: the client then takes its key and trust stores from the
	 *            javax.net.ssl system properties.
	 */
	public static CloseableHttpClient createHttpClient(boolean ssl) {
		return ssl ? HttpClients.createSystem() : HttpClients.createDefault();
	}

	public static URI makeConnectionURI(String protocol, String host, Integer port, String path) throws URISyntaxException {
		return new URI(protocol, null, host, port == null ? -1 : port.intValue(), path, null, null);
	}

	public static URI convertURLStringToURI(String url) throws URISyntaxException {
		return new URI(url);
	}

	/**
	 * @return true when the URL starts with http:// or https://.
	 */
	public static boolean isURLProtocolValid(String url) {
		String lower = url.toLowerCase();
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	/**
	 * Sends a request, with basic authentication when a user is given. The caller closes the
	 * response.
	 */
	public static CloseableHttpResponse executeHttpRequest(HttpRequestType type, URI uri, String user, String password,
			Map<String, String> headers) throws IOException {
		HttpRequestBase request;
		switch (type) {
		case GET:
		default:
			request = new HttpGet(uri);
		}
		if (user != null) {
			String credentials = user + ":" + (password != null ? password : "");
			request.addHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				request.addHeader(header.getKey(), header.getValue());
			}
		}
		// The body is read into memory, so the client can be closed before the response is handed on.
		CloseableHttpClient client = createHttpClient("https".equalsIgnoreCase(uri.getScheme()));
		try {
			CloseableHttpResponse response = client.execute(request);
			if (response.getEntity() != null) {
				response.setEntity(new BufferedHttpEntity(response.getEntity()));
			}
			return response;
		} finally {
			client.close();
		}
	}

	/**
	 * Sends a request and reads the JSON answer.
	 */
	public static JSONResponse executeRestRequest(HttpRequestType type, URI uri, String user, String password,
			Map<String, String> headers) throws IOException {
		CloseableHttpResponse response = executeHttpRequest(type, uri, user, password, headers);
		try {
			String body = response.getEntity() != null ? EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8) : null;
			return new JSONResponse(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase(), body);
		} finally {
			response.close();
		}
	}

}
