/*
 * Lets every push request through: verify logs one debug line and returns true without reading the
 * request or response, and init and setParameter ignore what they are given.
 */
package com.ibm.mfp.push.server.plugins;

import com.ibm.mfp.push.server.exceptions.PushWorksException;
import com.ibm.mfp.push.server.extensions.spi.PushSecurityPluginException;
import com.ibm.mfp.push.server.extensions.spi.PushServerSecurityInterceptor;
import com.ibm.mfp.push.server.logger.BaseLogger;
import com.ibm.mfp.push.server.logger.PushWorksLogger;

import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * No authentication security plugin with no validations.
 */
public class NoAuthSecurityPlugin implements PushServerSecurityInterceptor {

	private static final PushWorksLogger LOGGER = new PushWorksLogger(NoAuthSecurityPlugin.class, BaseLogger.MessagesBundles.CORE);
	/**
	 * Accepts every request without any validation.
	 */
	@Override
	public boolean verify(ServletRequest request, ServletResponse response) throws PushWorksException {
		LOGGER.debug("verify", "Passing through the default non validating security plugin");
		// true is the only result, and this method never throws PushWorksException.
		return true;
	}

	@Override
	public void init(ServletContext context, Properties configProperties) throws PushSecurityPluginException {
		

	}

	/**
	 * Values passed here are not stored, so they cannot change what verify returns.
	 */
	@Override
	public void setParameter(String key, Object value) {
		

	}
}
