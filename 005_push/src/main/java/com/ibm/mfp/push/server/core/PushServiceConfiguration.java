package com.ibm.mfp.push.server.core;

public interface PushServiceConfiguration {
	
	/**
	 * The context/namespace of the Push Service .
	 * @return The context/namespace.
	 */
	String getContextPath();
	
	/**
	 * Implementations may return an empty string, as MFPFConfiguration does.
	 */
	String getCloudantDocVersion();
}
