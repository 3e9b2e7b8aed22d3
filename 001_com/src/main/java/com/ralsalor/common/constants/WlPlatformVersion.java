package com.ralsalor.common.constants;

/**
 * The version of the platform these tools belong to.
 */
public class WlPlatformVersion {

	private static final String VERSION = "8.0.0.0";

	private static final WlPlatformVersion INSTANCE = new WlPlatformVersion();

	private WlPlatformVersion() {
	}

	public static WlPlatformVersion getInstance() {
		return INSTANCE;
	}

	public String getVersion() {
		return VERSION;
	}
}
