package com.ibm.mfp.push.server.notification;

import com.ibm.mfp.push.server.core.api.PushService;

/**
 * A task for periodic notification related maintenance and clean up.
 */
public class NotificationCleanupTask implements Runnable {

	private PushService pushService = null;

	public NotificationCleanupTask(PushService pushService) {
		this.pushService = pushService;
	}

	/**
	 * Each run delegates a full maintenance pass to the push service.
	 */
	@Override
	public void run() {
		pushService.maintain();
	}
}
