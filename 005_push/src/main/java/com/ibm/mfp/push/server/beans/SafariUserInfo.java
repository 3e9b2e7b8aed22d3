/*
 * Holds a device id and a user id as settable fields; the class is final, so it cannot be
 * subclassed.
 */
package com.ibm.mfp.push.server.beans;

/**
 * JavaBean that encapsulates the safari user info
 *
 */
public final class SafariUserInfo {
	
	private String deviceId;
	private String userId;

	public final String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public final String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
}
