package com.ibm.mfp.push.server.common;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.client.utils.URLEncodedUtils;

public class HttpUtil {

	public static final String UTF_8 = "UTF-8";
	
	/**
	 * Create a GET Http request
	 * 
	 * @param path The path for the request (excluding host name, port, query string, hash)
	 * @param query Query params (may be null)
	 * @return The HttpGet object
	 * @throws IllegalArgumentException If the path argument is null
	 */
	public static HttpGet createGet(String path, List<NameValuePair> query) {
		if (path == null) {
			throw new IllegalArgumentException("Path cannot be null.");
		}
		
		try {
			// A null or empty list gives no query part at all.
			String queryStr = (query != null && !query.isEmpty() ? URLEncodedUtils.format(query, UTF_8) : null);
			
			URIBuilder uriBuilder = new URIBuilder();
			// Port -1 leaves the port out. With no scheme or host, the result is a relative URI
			// made of the path and query only.
			uriBuilder.setPort(-1);
			uriBuilder.setPath(path);
			uriBuilder.setCustomQuery(queryStr);
			URI uri = uriBuilder.build();
			
			return new HttpGet(uri);
		} catch (URISyntaxException e) {
			// Wrapped as an unchecked exception, so callers need no checked handling.
			throw new RuntimeException("Failed to create URI for the GET request: " + e, e);
		}
	}
}
