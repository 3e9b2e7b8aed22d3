/*
 * Mutable bean carrying one webhook event's data: application, notification, platform, device ids
 * and reason. Every field starts null, no setter checks its argument, and setDeviceIds keeps the
 * caller's list itself, so later changes to that list show through getDeviceIds.
 */
package com.ibm.mfp.push.server.extensions.spi;

import java.util.List;

/**
 * What a notification webhook event tells about a sent or failed notification.
 */
public class PushNotificationWebhookModel {
	private String applicationId;
	private String notificationId;
	private String platform;
	/**
	 * A list and a single device id both exist; nothing here ties them together, so either, both
	 * or neither may be set.
	 */
	private List<Long> deviceIds;
	private Long deviceId;
	private String reason;

	public String getApplicationId() {
		return applicationId;
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	public String getNotificationId() {
		return notificationId;
	}

	public void setNotificationId(String notificationId) {
		this.notificationId = notificationId;
	}

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public List<Long> getDeviceIds() {
		return deviceIds;
	}

	public void setDeviceIds(List<Long> deviceIds) {
		this.deviceIds = deviceIds;
	}

	public Long getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(Long deviceId) {
		this.deviceId = deviceId;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}
}
