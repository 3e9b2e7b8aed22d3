/*
 * Stand-in for the Cloudant client's connection settings (com.cloudant.client.api.model.ConnectOptions),
 * which are not served. The in-memory stand-in client opens no connection, so it only keeps them.
 */
package com.cloudant.client.api.model;

import javax.net.ssl.SSLSocketFactory;

public class ConnectOptions {

    private int socketTimeout;
    private int connectionTimeout;
    private int maxConnections;
    private boolean sslAuthenticationDisabled;
    private SSLSocketFactory sslSocketFactory;
    private String proxyHost;
    private int proxyPort;

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public void setMaxConnections(int maxConnections) {
        this.maxConnections = maxConnections;
    }

    public void setSSLAuthenticationDisabled(boolean disabled) {
        this.sslAuthenticationDisabled = disabled;
    }

    public boolean isSSLAuthenticationDisabled() {
        return sslAuthenticationDisabled;
    }

    /**
     * The factory is only stored and nothing here reads it back, whereas the Cloudant client uses
     * it for its HTTPS connections.
     */
    public void setAuthenticatedModeSSLSocketFactory(SSLSocketFactory factory) {
        this.sslSocketFactory = factory;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }
}
