package com.ibm.mfp.push.server.exceptions;

/**
 * Checked failure from GCM calls that carries an advised wait in seconds before retrying. The
 * value -1 means no retry is advised.
 */
public class GCMException extends Exception {

	private static final long serialVersionUID = 6774174863429679519L;

	private int retryAfter;

    /**
     * Initialize the class with a message and the number of seconds it is advised to wait before retrying.
     * @param retryAfter A recommendation of how many seconds should be elapsed before an attempt to resend the messages.
     *                   when set to -1, no retry is advised.
     * @param message A message to append to the generic error message.
     */
    public GCMException(int retryAfter, String message, Throwable cause) {
        // The given message is always wrapped in this fixed prefix, so getMessage() never returns
        // the caller's text alone.
        super("GCM Service invocation failed (reason: " + message + ")", cause);
        this.retryAfter = retryAfter;
    }
    
    /**
     * Initialize the class with a message and the number of seconds it is advised to wait before retrying.
     * @param retryAfter A recommendation of how many seconds should be elapsed before an attempt to resend the messages.
     *                   when set to -1, no retry is advised.
     * @param message A message to append to the generic error message.
     */
    public GCMException(int retryAfter, String message) {
        this(retryAfter, message, null);
    }

    /**
     * Initialize the class with a message. No retry is recommended when creating the exception this way.
     * @param message A message to append to the generic error message.
     */
    public GCMException(String message) {
        this(-1, message);
    }

    public int getRetryAfter() {
        return retryAfter;
    }

    /**
     * @return whether a retry is recommended
     */
    public boolean isRetryPossible() {
        // Any value from 0 upward counts as retryable, so a delay of 0 still allows a retry.
        return retryAfter > -1;
    }
}
