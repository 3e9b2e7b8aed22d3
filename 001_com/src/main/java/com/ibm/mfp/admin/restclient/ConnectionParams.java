/*
 * Immutable bundle of what a REST call needs: endpoint, credentials, a secure flag and five
 * timeout values, all fixed at construction and read through getters.
 */
package com.ibm.mfp.admin.restclient;

public strictfp class ConnectionParams {
    private final String endpoint;
    private final String user;
    private final String password;
    private final boolean secure;
    private final double timeout, connectTimeout, socketTimeout, connectionRequestTimeout, lockTimeout;

    /**
     * Passes -1 for all five timeouts, so each timeout getter returns -1.
     */
    public ConnectionParams(String endpoint, String user, String password, boolean secure) {
        this(endpoint, user, password, secure, -1, -1, -1, -1, -1);
    }
    
    /**
     * Stores every value as given, with no checks, so null credentials or negative timeouts pass
     * through.
     */
    public ConnectionParams(String endpoint, String user, String password, boolean secure, double timeout, double connectTimeout, double socketTimeout, double connectionRequestTimeout, double lockTimeout) {
        this.endpoint = endpoint;
        this.user = user;
        this.password = password;
        this.secure = secure;
        this.timeout = timeout;
        this.connectTimeout = connectTimeout;
        this.socketTimeout = socketTimeout;
        this.connectionRequestTimeout = connectionRequestTimeout;
        this.lockTimeout = lockTimeout;
    }
    
    public String getEndpoint() { 
        return endpoint; 
    }
    
    public String getUser() { 
        return user; 
    }
    
    public String getPassword() { 
        return password; 
    }
    
    public boolean getSecure() { 
        return secure; 
    }
    
    public double getTimeout() { 
        return timeout;
    }

    public double getConnectTimeout() { 
        return connectTimeout;
    }
    
    public double getSocketTimeout() { 
        return socketTimeout;
    }

    public double getConnectionRequestTimeout() { 
    	return connectionRequestTimeout;
    }

    public double getLockTimeout() { 
        return lockTimeout;
    }
    
    /**
     * Returns a new instance with the same endpoint and timeouts but with user and password null
     * and secure false; this object is left unchanged.
     */
    public ConnectionParams insecure() {
        return new ConnectionParams(endpoint, null, null, false, timeout, connectTimeout, socketTimeout, connectionRequestTimeout, lockTimeout);
    }
}
