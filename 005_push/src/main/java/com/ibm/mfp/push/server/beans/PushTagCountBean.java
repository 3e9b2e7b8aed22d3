package com.ibm.mfp.push.server.beans;

import com.ibm.mfp.push.server.common.Platform;

/**
 * One row of the subscription count query: the devices of one platform subscribed to one tag.
 */
public class PushTagCountBean {
	private final String tagName;
	private final Platform platform;
	private final long count;

	public PushTagCountBean(String tagName, Platform platform, Long count) {
		this.tagName = tagName;
		this.platform = platform;
		this.count = count;
	}

	public String getTagName() {
		return tagName;
	}

	public Platform getPlatform() {
		return platform;
	}

	public long getCount() {
		return count;
	}
}
