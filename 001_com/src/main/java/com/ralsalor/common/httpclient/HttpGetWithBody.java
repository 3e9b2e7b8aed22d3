package com.ralsalor.common.httpclient;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

/**
 * Extension of {@link org.apache.http.client.methods.HttpGet} to support sending a GET method request with a request body.
 *
 */
public class HttpGetWithBody extends HttpEntityEnclosingRequestBase {
	
	/**
	 * Reported as GET although the base class allows an entity, so a body can go with a GET
	 * request.
	 */
	public static final String METHOD_NAME = "GET";

	public HttpGetWithBody(){
		super();
	}
	
	public HttpGetWithBody(URI uri) {
        super();
        setURI(uri);
    }

    public HttpGetWithBody(String uri) {
        // URI.create throws IllegalArgumentException for a malformed string.
        this(URI.create(uri));
    }
    
    @Override
    public String getMethod() {
        return METHOD_NAME;
    }

}
