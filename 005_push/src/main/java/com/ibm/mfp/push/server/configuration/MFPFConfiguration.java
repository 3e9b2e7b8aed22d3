/*
 * Implements PushServiceConfiguration with an empty context path and an empty Cloudant document
 * version.
 */
package com.ibm.mfp.push.server.configuration;

import com.ibm.mfp.push.server.core.PushServiceConfiguration;

public class MFPFConfiguration implements PushServiceConfiguration {
	
	@Override
	public String getContextPath() {
		return "";
	}

	@Override
	public String getCloudantDocVersion() {
		return "";
	}
}
