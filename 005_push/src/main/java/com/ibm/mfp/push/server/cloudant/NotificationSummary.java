/*
 * Holds the result of a send, the delay timeout in milliseconds and the reported device count,
 * both of which can be changed after construction.
 */
package com.ibm.mfp.push.server.cloudant;

public class NotificationSummary {
	
	private long delayTimeoutInms;
	private int numDevices;
	
	public NotificationSummary(long delayTimeout, int totalDevices) {
		this.delayTimeoutInms = delayTimeout;
		this.numDevices = totalDevices;
	}
	
	

	public long getDelayTimeoutInms() {
		return delayTimeoutInms;
	}
	public void setDelayTimeoutInms(long delayTimeoutInms) {
		this.delayTimeoutInms = delayTimeoutInms;
	}
	public int getNumDevices() {
		return numDevices;
	}
	public void setNumDevices(int numDevices) {
		this.numDevices = numDevices;
	}
}
