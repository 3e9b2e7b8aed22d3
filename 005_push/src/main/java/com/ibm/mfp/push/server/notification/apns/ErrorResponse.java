package com.ibm.mfp.push.server.notification.apns;

import java.util.Date;

/**
 * The JSON body APNs answers a rejected notification with: the reason and, for a device token no
 * longer valid, the time it stopped being valid.
 */
public class ErrorResponse {
	private String reason;
	private Date timestamp;

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}
}
