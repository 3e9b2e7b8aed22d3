/*
 * Unchecked PushWorksException whose text is built from a bundle message id and its substitution
 * parameters.
 */
package com.ibm.mfp.push.server.exceptions;

public class PushWorksAuthorizationException  extends PushWorksException {
	public PushWorksAuthorizationException(java.lang.String messageId,
            Object[] messageParams) {
        super(messageId, messageParams);
    }
}
