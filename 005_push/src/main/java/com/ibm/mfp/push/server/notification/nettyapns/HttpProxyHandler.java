package com.ibm.mfp.push.server.notification.nettyapns;

import io.netty.handler.proxy.ProxyHandler;

import java.net.SocketAddress;

/**
 * Http Proxy for netty apns.
 */
public class HttpProxyHandler {

	private final SocketAddress proxyAddress;
	private final String username;
	private final String password;

	/**
	 * Create new instance of HttpProxyHandler.
	 * @param proxyAddress
	 */
	public HttpProxyHandler(SocketAddress proxyAddress) {
		this(proxyAddress, null, null);
	}

	/**
	 * Create new instance of HttpProxyHandler with authenticated proxy configurations.
	 * @param proxyAddress
	 * @param username
	 * @param password
	 */
	public HttpProxyHandler(SocketAddress proxyAddress, String username, String password) {
		this.proxyAddress = proxyAddress;
		this.username = username;
		this.password = password;
	}

	/**
	 * Credentials are used only when both username and password are non-null. If either is
	 * missing, the proxy is used without authentication. Every call returns a new netty handler,
	 * so each channel gets its own.
	 */
	public ProxyHandler createProxyHandler() {
		io.netty.handler.proxy.HttpProxyHandler handler;
		if (username != null && password != null) {
			handler = new io.netty.handler.proxy.HttpProxyHandler(proxyAddress, username, password);
		} else {
			handler = new io.netty.handler.proxy.HttpProxyHandler(proxyAddress);
		}
		return handler;
	}
}
