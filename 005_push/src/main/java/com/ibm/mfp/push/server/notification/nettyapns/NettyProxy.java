/*
 * Mutable holder for the address and login of the HTTP proxy the APNs connections use; every field
 * starts null and each setter stores its argument unchecked.
 */
package com.ibm.mfp.push.server.notification.nettyapns;

import java.net.SocketAddress;

/**
 * The HTTP proxy the APNs connections go through: its address (null for none) and credentials.
 */
public class NettyProxy {
	private SocketAddress socketAddress;
	private String apnsProxyUserName;
	private String apnsProxyPassword;

	public SocketAddress getSocketAddress() {
		return socketAddress;
	}

	/**
	 * The address is kept as given; it is not resolved or checked here.
	 */
	public void setSocketAddress(SocketAddress socketAddress) {
		this.socketAddress = socketAddress;
	}

	public String getApnsProxyUserName() {
		return apnsProxyUserName;
	}

	public void setApnsProxyUserName(String apnsProxyUserName) {
		this.apnsProxyUserName = apnsProxyUserName;
	}

	public String getApnsProxyPassword() {
		return apnsProxyPassword;
	}

	public void setApnsProxyPassword(String apnsProxyPassword) {
		this.apnsProxyPassword = apnsProxyPassword;
	}
}
