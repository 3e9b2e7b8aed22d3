/*
 * Unchecked error for security interceptor plugins; init and verify declare it, but callers are
 * not forced to catch it.
 */
package com.ibm.mfp.push.server.extensions.spi;

/**
 * Exception related to push security plugin.
 */
public class PushSecurityPluginException extends RuntimeException {

    public PushSecurityPluginException() {
        super();
    }

    public PushSecurityPluginException(String message) {
        super(message);
    }

    /**
     * Keeps the plugin's underlying failure as the cause.
     */
    public PushSecurityPluginException(Throwable cause) {
        super(cause);
    }

    public PushSecurityPluginException(String message, Throwable cause) {
        super(message, cause);
    }

}
