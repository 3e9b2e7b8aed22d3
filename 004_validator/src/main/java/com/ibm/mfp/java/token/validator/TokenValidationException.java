package com.ibm.mfp.java.token.validator;

/**
 * A failure to validate a token: the authorization server could not be reached or answered with an error
 * status, which is kept.
 */
public class TokenValidationException extends Exception {

    private final int status;

    public TokenValidationException(String message, Throwable cause) {
        super(message, cause);
        this.status = -1;
    }

    public TokenValidationException(String message, int status) {
        super(message);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
