/*
 * SSLSocketFactory wrapper that delegates socket creation to another factory. It narrows every SSL
 * socket it returns to the protocols and cipher suites that the caller asked for and the wrapped
 * factory also supports. The constructor computes both lists once, and each createSocket overload
 * passes the new socket through fix, which applies them. getDefaultCipherSuites and
 * getSupportedCipherSuites both report the narrowed cipher list.
 */
package com.ralsalor.common.httpclient;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class CustomizedSSLSocketFactory extends SSLSocketFactory {

	SSLSocketFactory origFactory;
	private String[] cipherSuites = null;
	private String[] protocols = null;

	public CustomizedSSLSocketFactory(SSLSocketFactory origFactory,
			String[] protocols, String[] cipherSuites) {
		this.origFactory = origFactory;
		String[] origSupportedCipherSuites = origFactory
				.getSupportedCipherSuites();
		// Fallback list kept if creating the probe socket or reading its protocols throws; that
		// exception is swallowed.
		String[] origProtocols = { "TLSv1" };
		SSLSocket socket = null;

		try {
			// SSLSocketFactory exposes only cipher suites, so an unconnected probe socket supplies
			// the supported protocols and is closed at once.
			socket = (SSLSocket) origFactory.createSocket();
			origProtocols = socket.getSupportedProtocols();
		} catch (Exception e) {
		} finally {
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (IOException e) {
			}
		}
		this.cipherSuites = filter(cipherSuites, origSupportedCipherSuites);
		this.protocols = filter(protocols, origProtocols);

	}

	@Override
	public String[] getDefaultCipherSuites() {
		return cipherSuites;
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return cipherSuites;
	}

	public String[] getSupportedProtocols() {
		return protocols;
	}

	/**
	 * Keeps the preferred entries that are also available, in preferred order. A null preferred
	 * returns all available entries, and a null available returns null. For example, preferred
	 * {TLSv1.2, SSLv3} with available {TLSv1, TLSv1.2} gives {TLSv1.2}, and no overlap gives an
	 * empty array.
	 */
	private String[] filter(String[] preferred, String[] available) {
		if (preferred == null) {
			return available;
		}
		if (available == null) {
			return available;
		}
		List<String> result = new ArrayList<String>();
		HashSet<String> avail = new HashSet<String>();
		for (String p : available) {
			avail.add(p);
		}
		for (String p : preferred) {
			if (avail.contains(p)) {
				result.add(p);
			}
		}
		return result.toArray(new String[] {});
	}

	@Override
	public Socket createSocket(Socket s, String host, int port,
			boolean autoClose) throws IOException {
		return fix(origFactory.createSocket(s, host, port, autoClose));
	}

	@Override
	public Socket createSocket(InetAddress address, int port,
			InetAddress localAddress, int localPort) throws IOException {
		return fix(origFactory.createSocket(address, port, localAddress,
				localPort));

	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost,
			int localPort) throws IOException {
		return fix(origFactory.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return fix(origFactory.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return fix(origFactory.createSocket(host, port));
	}

	@Override
	public Socket createSocket() throws IOException {
		return fix(origFactory.createSocket());
	}

	/**
	 * Non-SSL sockets pass through unchanged, and a null list leaves that setting as the wrapped
	 * factory made it.
	 */
	private Socket fix(Socket s) {
		if (s instanceof SSLSocket) {
			SSLSocket ss = (SSLSocket) s;
			if (protocols != null) {
				ss.setEnabledProtocols(protocols);
			}
			if (cipherSuites != null) {
				ss.setEnabledCipherSuites(cipherSuites);
			}
		}
		return s;
	}
}
