package com.ibm.mfp.admin.restclient;

/**
 * Superclass for exceptions thrown by the various REST execution functions in
 * the Ralsalor admin commands library.
 */
public class RESTException extends Exception {
    /**
     * Null from the first two constructors; only the status-line constructor sets it, so callers
     * of getStatusLine must handle null.
     */
    private final String statusLine;

    /**
     * {@inheritDoc}
     */
    public RESTException(String message) {
        super(message);
        this.statusLine = null;
    }

    /**
     * {@inheritDoc}
     */
    public RESTException(String message, Throwable cause) {
        super(message, cause);
        this.statusLine = null;
    }

    /**
     * Constructor for REST errors that mandates reporting the status line in
     * addition to a human-readable message.
     */
    public RESTException(String message, String statusLine) {
        // The status line is kept apart from the message and is not part of getMessage.
        super(message);
        this.statusLine = statusLine;
    }

    public String getStatusLine() {
        return statusLine;
    }
}
