package com.ibm.mfp.push.server.configuration;

import com.ibm.mfp.push.server.core.PushServiceConfiguration;

/**
 * Returns fixed, non-empty values for both the context path and the Cloudant document version.
 */
public class BMSConfiguration implements PushServiceConfiguration {
	
	@Override
	public String getContextPath() {
		return "_production";
	}
	
	@Override
	public String getCloudantDocVersion() {
		return "1.0.0.0";
	}
}
