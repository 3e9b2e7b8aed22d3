/*
 * Pairs an application id with a notification count, both set in the constructor and changeable
 * through setters; the count is a primitive long, so it is never null.
 */
package com.ibm.mfp.push.server.billing;

public class AppNotificationCount {

	private String applicationId;
	private long notificationCount;
	public AppNotificationCount(String applicationId,long notificationCount){
		this.applicationId = applicationId;
		this.notificationCount = notificationCount;
	}
	public String getApplicationId() {
		return applicationId;
	}
	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}
	public long getNotificationCount() {
		return notificationCount;
	}
	public void setNotificationCount(long notificationCount) {
		this.notificationCount = notificationCount;
	}

}
