/*
 * Collects Apache HttpClient options through chained with... setters and turns them into a pooled
 * HttpClient in build(). build() checks the connection count and cookie policy, then creates a
 * pooling connection manager (with a custom https socket factory when an SSLContext is given) and
 * sizes it by the connection count. It then attaches proxy credentials when a proxy user is set
 * and applies a RequestConfig built from the stored fields. A connection count of at least 1 must
 * be set before build(), or it throws IllegalArgumentException.
 */
package com.ibm.mfp.push.server.common;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

public class PushHttpClientBuilder {

	/**
	 * build() uses this for both the per-route and total pool limits, and it rejects any value
	 * below 1.
	 */
	private int connections                = 0;

	private int socketTimeout              = 0;

	private int connectionTimeout          = 0;

	private boolean allowCircularRedirects= true;

	private String  cookiePolicy           = CookieSpecs.STANDARD;

	private boolean checkStaleConnections  = true;

	/**
	 * With -1, HttpHost falls back to the scheme's default port and AuthScope matches any port.
	 */
	private int proxyPort  = -1;

	private String proxyUser = null;

	private String proxyPassword = null;

	private String proxyHost = null;

	private String proxyScheme = null;

	private SSLContext sslContext = null;

	/**
	 * The flags let build() tell an explicit 0 (which RequestConfig treats as an infinite timeout)
	 * from an unset value, which leaves RequestConfig's default in place.
	 */
	private boolean socketTimeoutSet = false;

	private boolean connectionTimeoutSet = false;

	public PushHttpClientBuilder() {
	}

	public PushHttpClientBuilder withConnections(int connections) {
		this.connections = connections;
		return this;
	}

	public PushHttpClientBuilder withSocketTimeout(int socketTimeout) {
		this.socketTimeout = socketTimeout;
		this.socketTimeoutSet = true;
		return this;
	}

	public PushHttpClientBuilder withConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
		this.connectionTimeoutSet = true;
		return this;
	}

	/**
	 * Parameter order is connectionTimeout, socketTimeout, connections, and the method marks both
	 * timeouts as set.
	 */
	public PushHttpClientBuilder withTimeouts(int connectionTimeout, int socketTimeout, int connections) {
		this.connections = connections;
		this.connectionTimeout = connectionTimeout;
		this.connectionTimeoutSet = true;
		this.socketTimeout = socketTimeout;
		this.socketTimeoutSet = true;
		return this;
	}

	public PushHttpClientBuilder withCircularRedirects(boolean allowCircularRedirects) {
		this.allowCircularRedirects = allowCircularRedirects;
		return this;
	}

	public PushHttpClientBuilder withCookiePolicy(String cookiePolicy) {
		this.cookiePolicy = cookiePolicy;
		return this;
	}

	public PushHttpClientBuilder withSslContext(SSLContext sslContext){
		this.sslContext = sslContext;
		return this;
	}

	public PushHttpClientBuilder withProxy(String proxyHost, int proxyPort, String proxyScheme, String proxyUser, String proxyPassword) {
		this.proxyPort = proxyPort;
		this.proxyUser = proxyUser;
		this.proxyPassword = proxyPassword;
		this.proxyHost = proxyHost;
		this.proxyScheme = proxyScheme;
		return this;
	}

	/**
	 * Returns void, so it cannot be chained with the with... methods.
	 */
	public void enableStaleConnectionsCheck(boolean enableStaleConnectionsCheck) {
		this.checkStaleConnections = enableStaleConnectionsCheck;
	}

	public HttpClient build() {

		// Rejects the default 0, so withConnections or withTimeouts must be called first. Values
		// such as 0 or -5 fail here.
		if (connections < 1) {
			throw new IllegalArgumentException("Illegal number of connections: " + connections);
		}

		if (cookiePolicy == null) {
			throw new IllegalArgumentException("Cookie policy cannot be null");
		}
		
		PoolingHttpClientConnectionManager connManager = null;

		if (this.sslContext == null) {
			connManager = new PoolingHttpClientConnectionManager();
		} else {
			// With a custom SSLContext, "https" uses it and plain "http" uses the default socket factory.
			SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(this.sslContext);
			RegistryBuilder<ConnectionSocketFactory> registryBuilder = RegistryBuilder.<ConnectionSocketFactory>create(); 
			Registry<ConnectionSocketFactory> sslSocketFactoryRegistry = registryBuilder.register("https", 
					sslSocketFactory).register("http", PlainConnectionSocketFactory.getSocketFactory()).build();
			connManager = new PoolingHttpClientConnectionManager(sslSocketFactoryRegistry);
		}
		// The per-route and total limits are equal, so with connections = 10 a single host can
		// take all 10 pooled connections.
		connManager.setDefaultMaxPerRoute(this.connections);
		connManager.setMaxTotal(this.connections);
		HttpClientBuilder clientBuilder = HttpClientBuilder.create();
		clientBuilder.setConnectionManager(connManager);
		//Set proxy credentials if user was specified on config
		if (this.proxyUser != null) {
			// Added whenever a user is set, even with no proxyHost. In that case AuthScope has a
			// null host and matches any host.
			CredentialsProvider credsProvider = new BasicCredentialsProvider();  
			credsProvider.setCredentials(new AuthScope(proxyHost, proxyPort),   
					new UsernamePasswordCredentials(proxyUser, proxyPassword));  
			clientBuilder.setDefaultCredentialsProvider(credsProvider);
		}

		RequestConfig.Builder requestConfigBuilder = RequestConfig.custom();
		requestConfigBuilder.setCircularRedirectsAllowed(this.allowCircularRedirects);
		requestConfigBuilder.setCookieSpec(this.cookiePolicy);
		//Sending header that specifies expect: 100 continue
		requestConfigBuilder.setExpectContinueEnabled(true);
		requestConfigBuilder.setStaleConnectionCheckEnabled(this.checkStaleConnections);
		if (this.socketTimeoutSet) {
			requestConfigBuilder.setSocketTimeout(this.socketTimeout);
		}
		if (this.connectionTimeoutSet) {
			requestConfigBuilder.setConnectTimeout(this.connectionTimeout);
		}
		if (this.checkStaleConnections) {
			requestConfigBuilder.setExpectContinueEnabled(true);
		}
		// Without a host, no proxy is set. A null proxyScheme makes HttpHost default to 'http'.
		if (this.proxyHost != null) {
			requestConfigBuilder.setProxy(new HttpHost(this.proxyHost, this.proxyPort, this.proxyScheme));
		}
		RequestConfig requestConfig = requestConfigBuilder.build();
		clientBuilder.setDefaultRequestConfig(requestConfig);

		// Each build() creates a new connection manager, so clients from repeated calls never
		// share a pool.
		HttpClient httpClient = clientBuilder.build();

		return httpClient;

	}
}
