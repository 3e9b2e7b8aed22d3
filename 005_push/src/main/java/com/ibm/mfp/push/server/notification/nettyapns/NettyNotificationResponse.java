/*
 * Records the outcome of one push: the notification, whether it was accepted, the rejection reason
 * and an optional token expiration time. The Date is copied on the way in and out, so callers
 * cannot change the stored value.
 */
package com.ibm.mfp.push.server.notification.nettyapns;

import java.util.Date;

import javax.annotation.Nullable;

public class NettyNotificationResponse{

	private final NettyApnsNotification pushNotification;

	private final boolean success;

	private final String rejectionReason;

	private final Date tokenExpirationTimestamp;

	public NettyNotificationResponse(final NettyApnsNotification pushNotification, final boolean success,
			final String rejectionReason, @Nullable final Date tokenExpirationTimestamp) {

		this.pushNotification = pushNotification;
		this.success = success;
		this.rejectionReason = rejectionReason;
		
		// A null timestamp is allowed and stays null.
		if (tokenExpirationTimestamp != null) {
			this.tokenExpirationTimestamp = new Date(tokenExpirationTimestamp.getTime());
		} else {
			this.tokenExpirationTimestamp = null;
		}
	}
	
	public final NettyApnsNotification getPushNotification() {
		return pushNotification;
	}
	
	public final boolean isAccepted() {
		return success;
	}
	
	public final String getRejectionReason() {
		return rejectionReason;
	}
	
	public final Date getTokenExpirationTimestamp() {
		// Returns a copy each time, or null when no timestamp was given.
		if (tokenExpirationTimestamp == null) {
			return null;
		}
		return new Date(tokenExpirationTimestamp.getTime());
	}
}
