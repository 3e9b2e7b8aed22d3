package com.ralsalor.common.httpclient;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * SSL socket factories for outgoing HTTPS connections.
 */
public class HttpsUtil {

	/**
	 * A factory that checks server certificates against the JVM's default trust store.
	 * @param sslConfiguration the SSL protocol to use (for example TLSv1.2); null for the JVM's default
	 */
	public static SSLSocketFactory getNormalSSLFactory(String sslConfiguration) {
		if (sslConfiguration == null) {
			return (SSLSocketFactory) SSLSocketFactory.getDefault();
		}
		try {
			SSLContext context = SSLContext.getInstance(sslConfiguration);
			context.init(null, null, null);
			return context.getSocketFactory();
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
