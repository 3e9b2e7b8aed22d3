package com.ibm.mfp.push.server.rest.request;

import java.io.Serializable;
import java.util.List;

/**
 * This class is used to transfer the tag names in which the device has to be
 * subscribed.
 */
public class PushSubscriptionRequest implements Serializable {

	/**
	 * tagName holds one tag and tagNames a list. Both may be set.
	 */
	private String tagName;
	private List<String> tagNames;
	private String deviceId;

	public String getTagName() {
		return this.tagName;
	}

	public void setTagName(String tagName) {
		this.tagName = tagName;
	}

	public List<String> getTagNames() {
		return this.tagNames;
	}

	/**
	 * The list is stored as given, not copied.
	 */
	public void setTagNames(List<String> tags) {
		this.tagNames = tags;
	}

	public String getDeviceId() {
		return this.deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
}
