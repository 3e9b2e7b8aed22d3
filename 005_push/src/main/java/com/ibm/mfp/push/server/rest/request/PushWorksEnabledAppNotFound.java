/*
 * Thrown by PushServiceProvider.fetchPushService when an application is missing or disabled,
 * carrying its id into the message.
 */
package com.ibm.mfp.push.server.rest.request;

import com.ibm.mfp.push.server.exceptions.PushWorksException;

public class PushWorksEnabledAppNotFound extends PushWorksException {

	private static final long serialVersionUID = 1L;

	public PushWorksEnabledAppNotFound(String applicationId) {
		super("logger.enabledAppNotFound", new Object[] { applicationId });
	}

}
