package com.ibm.mfp.push.server.result.filter;

import com.ibm.mfp.push.server.exceptions.PushWorksException;

/**
 * A filter that cannot be parsed or applied; the REST layer answers it with 400.
 */
public class PushWorksFilterException extends PushWorksException {

	private static final long serialVersionUID = 1L;

	public PushWorksFilterException(String messageId, String detail) {
		super(messageId, new Object[] { detail });
	}
}
