package com.ibm.mfp.push.server.notification.windows;

import java.io.Serializable;

/**
 *
 * Base class for all Windows Notification services messages (WNS/MPNS).
 */
public abstract class WindowsMessage implements Serializable, Comparable<WindowsMessage> {
	/**
	 * Changing this value stops previously serialized messages from deserializing.
	 */
	private static final long serialVersionUID = -7141956231190641566L;

	/**
	 * The Push Environment ID.
	 */
	protected String environmentId;

	/**
	 * The Push Application ID.
	 */
	protected String applicationId;

	/**
	 * The device uri.
	 */
	protected String uri;

	/**
	 * The tag ID assigned to the notification.
	 */
	protected String tagId;

	/**
	 * The HTTP response code as received from the push service.
	 */
	protected int responseCode;

	/**
	 * Suggested given by the push service initial waiting time before retry.
	 */
	protected int timeoutSec;

	/**
	 * The maximum accumulated waiting time since the native send notification service call.
	 */
	protected long maxWaitMillis;

	/**
	 * The time at which the retry must occur.
	 */
	protected long timeoutEnd;

	/**
	 * The notification ID
	 */
	protected String notificationId;

	/**
	 * Class builder
	 */
	public static abstract class Builder {
		private String environmentId;

		private String applicationId;

		private String uri;

		private String tagId;

		/**
		 * Sets the application id.
		 * @param value the application id
		 * @return builder
		 */
		public Builder applicationId(String value) {
			applicationId = value;
			return this;
		}

		/**
		 * Sets the environment id.
		 * @param value the environment id
		 * @return builder
		 */
		public Builder environmentId(String value) {
			environmentId = value;
			return this;
		}

		/**
		 * Sets the uri.
		 * @param value the uri
		 * @return builder
		 */
		public Builder uri(String value) {
			uri = value;
			return this;
		}

		/**
		 *
		 * Sets the tag id.
		 * @param value the tag id
		 * @return builder
		 */
		public Builder tagId(String value) {
			tagId = value;
			return this;
		}
	}

	/**
	 * Creates a new windows message.
	 */
	protected WindowsMessage(Builder builder) {
		// Copies only the shared builder fields. responseCode, the timeouts and notificationId
		// start at zero or null and are set later through the setters.
		applicationId = builder.applicationId;
		environmentId = builder.environmentId;
		uri = builder.uri;
		tagId = builder.tagId;
	}

	/**
	 * Returns the application id.
	 * @return the application id
	 */
	public String applicationId() { return applicationId; }

		/**
	 * Returns the environment id.
	 * @return the environment id
	 */
	public String environmentId() {
		return environmentId;
	}

	/**
	 * Returns the device uri.
	 * @return the device uri
	 */
	public String uri() { return uri; }

	/**
	 * Returns the tag id assigned to the notification.
	 * @return the tag id assigned to the notification
	 */
	public String tagId() {
		return tagId;
	}

	/**
	 * Set the response code.
	 * @param responseCode the response code
	 */
	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	/**
	 * Returns the response code.
	 * @return the response code
	 */
	public int getResponseCode() {
		return responseCode;
	}

	/**
	 * Sets the timeout in seconds.
	 * @param timeoutSec the timeout in seconds
	 */
	public void setTimeoutSec(int timeoutSec) {
		this.timeoutSec = timeoutSec;
	}

	/**
	 * Returns the timeout in seconds.
	 * @return the timeout in seconds
	 */
	public int getTimeoutSec() {
		return timeoutSec;
	}

	/**
	 * Sets the max wait in milliseconds.
	 * @param maxWaitMillis the max wait in milliseconds
	 */
	public void setMaxWaitMillis(long maxWaitMillis) {
		this.maxWaitMillis = maxWaitMillis;
	}

	/**
	 * Returns the max wait in milliseconds.
	 * @return the max wait in milliseconds
	 */
	public long getMaxWaitMillis() {
		return maxWaitMillis;
	}

	/**
	 * Sets the timeout end time for resending.
	 * @param timeoutEnd the timeout end time for resending
	 */
	public void setTimeoutEnd(long timeoutEnd) {
		// A PriorityBlockingQueue does not reorder an element whose timeoutEnd changes while
		// queued, so set this before the message is added.
		this.timeoutEnd = timeoutEnd;
	}

	/**
	 * Returns the timeout end time for resending.
	 * @return the timeout end time for resending
	 */
	public long getTimeoutEnd() {
		return timeoutEnd;
	}

	/**
	 * Creates the message to send.
	 * @return the created message
	 */
	public abstract byte[] toMessage();

	/**
	 * Returns the Notification ID.
	 * @return the notification ID
	 */
	public String getNotificationId() {
		return notificationId;
	}

	/**
	 * Sets the Notification ID.
	 *
	 * @param notificationId the notification ID
	 */
	public void setNotificationId(String notificationId) {
		this.notificationId = notificationId;
	}

	/**
	 * Orders messages by timeoutEnd alone, earliest first, so the head of a priority queue is the
	 * message due soonest. Two messages with the same timeoutEnd compare as 0 even if their uri or
	 * content differ.
	 */
	@Override
	public int compareTo(WindowsMessage windowsMessage) {
		long inputTimeoutEnd = windowsMessage.getTimeoutEnd();

		// Compared explicitly rather than by subtracting, since casting the difference of two
		// longs to int could overflow and flip the sign.
		if (this.timeoutEnd < inputTimeoutEnd) {
			return -1;
		} else if (this.timeoutEnd > inputTimeoutEnd) {
			return 1;
		}

		return 0;
	}
}
