/*
 * Unchecked request-validation error whose text comes either from a message id with parameters or
 * from a given message.
 */
package com.ibm.mfp.push.server.exceptions;

public class PushWorksBadRequestException extends PushWorksException {

    private static final long serialVersionUID = 1L;

    /**
     * Wraps the single offending parameter name as the only substitution argument.
     */
    public PushWorksBadRequestException(String messageId, String invalidParamName) {
        super (messageId, new Object[] {invalidParamName});
    }

    public PushWorksBadRequestException(String messageId, String[] params) {
        super(messageId, params);
    }

    public PushWorksBadRequestException(String message) {
        super(message);
    }

}
