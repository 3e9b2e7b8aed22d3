package com.ibm.mfp.push.server.notification;

import java.util.concurrent.CountDownLatch;

/**
 * Synchronization utility for the notification simulation.
 * When a push notification requests the semaphore to send, it should
 * either wait until the external service is free or get a negative response.
 *
 */
public class ServiceSemaphore {

	private CountDownLatch latch;
	private int maxWaitSec;
	private long timeoutEnd;

	/**
	 * Creates a {@link ServiceSemaphore} which can't have idle time longer than the given maximal waiting time.
	 * @param maxWaitSec The maximum waiting time in seconds
	 */
	public ServiceSemaphore(int maxWaitSec){
		this.maxWaitSec = maxWaitSec;
	}

	/**
	 * @return True if the caller is able to "send a notification", false if the caller should fail the notification sending.
	 */
	public boolean canSend(){
		CountDownLatch theLatch;
		long theEnd;
		// Both fields are read under the lock so the end time belongs to the same latch that is
		// awaited.
		synchronized(this){
			theLatch = this.latch;
			theEnd = this.timeoutEnd;
		}
		if (theLatch != null){
			// A caller refuses instead of waiting when more than maxWaitSec remains. With
			// maxWaitSec 5, 8 s left gives false, while 3 s left blocks until release.
			if (theEnd - System.currentTimeMillis() > maxWaitSec * 1000){
				return false;
			}
			try {
				theLatch.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return true;
	}

	/**
	 *  Latches the {@link ServiceSemaphore} for the given amount of time; subsequent calls to {@link #canSend} will return false
	 *  or wait on a latch, depending on the value passed to {@link #ServiceSemaphore(int) ServiceSemaphore}
	 *
	 * @param timeoutSec the latch duration in seconds
	 */
	public void setTimeout(final int timeoutSec){
		if (timeoutSec <= 0){
			throw new IllegalArgumentException("Timeout value is negative: " + timeoutSec);
		}
		synchronized (this){
			// Only one latch is active at a time. A call made while it is still held returns at
			// once and does not extend the end time.
			if (this.latch == null || this.latch.getCount() == 0){
				this.latch = new CountDownLatch(1);
				this.timeoutEnd = System.currentTimeMillis() + timeoutSec * 1000;
			} else {
				return;
			}
		}
		try {
			// The calling thread sleeps for the whole timeout. An interrupt ends the sleep early
			// and releases all waiters immediately.
			Thread.sleep(Math.max(0, timeoutEnd - System.currentTimeMillis()));
		} catch (InterruptedException e) {
		}
		this.latch.countDown();
	}
}
