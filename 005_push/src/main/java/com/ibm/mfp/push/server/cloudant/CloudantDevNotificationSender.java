/*
 * Sends a message to an explicit list of device ids for one application, using a Cloudant-backed
 * store. send asks the store how many of the listed devices exist and returns an empty summary
 * when the list or that count is zero. Otherwise it splits the id list into chunks of 5000, and
 * each chunk is handed to the shared thread pool. Each pooled task loads the notification devices
 * for its chunk and passes them to sendNotificationToDevices, so send returns before delivery is
 * done.
 */
package com.ibm.mfp.push.server.cloudant;

import com.ibm.mfp.push.server.beans.Message;
import com.ibm.mfp.push.server.beans.NotificationDevice;
import com.ibm.mfp.push.server.core.PushServiceCloudantStore;
import com.ibm.mfp.push.server.core.PushServiceStore;
import com.ibm.mfp.push.server.core.PushServiceThreadPool;
import com.ibm.mfp.push.server.core.api.PushService;
import com.ibm.mfp.push.server.exceptions.PushWorksException;
import com.ibm.mfp.push.server.logger.BaseLogger;
import com.ibm.mfp.push.server.logger.PushWorksLogger;
import com.ibm.mfp.push.server.notification.Dispatcher;

import java.util.List;

/**
 * The details of submitting notifications by device id (for Cloudant).
 */
public class CloudantDevNotificationSender extends CloudantNotificationSender {

	private static final PushWorksLogger logger = new PushWorksLogger(CloudantDevNotificationSender.class,
			BaseLogger.MessagesBundles.CORE);

	public CloudantDevNotificationSender(PushServiceStore cloudantStore, Dispatcher dispatcher,
			PushServiceThreadPool pushServiceThreadPool, PushService pushService) {
		super(cloudantStore, dispatcher, pushServiceThreadPool, pushService);
	}

	@Override
	public NotificationSummary send(final Message message, final String applicationId) throws PushWorksException {
		int totalDevices = 0;
		long delayTimeout = 0;
		final List<String> devices = message.getTarget().getDeviceIds();
		if (devices.size() == 0) {
			return new NotificationSummary(0, 0);
		}
		PushServiceCloudantStore.CloudantStatsObject stats = cloudantStore
				.getDeviceStats(applicationId, devices);
		if (stats.getCount() == 0) {
			return new NotificationSummary(0, 0);
		}
		// The summary count comes from the store's stats, not from the size of the id list, so ids
		// with no stored device are not counted.
		totalDevices = (int) stats.getCount();

		int splitSize = 5000;
		int minId = 0;
		int maxId = devices.size();

		// Submit the devices in chunks of splitSize to the thread pool
		for (int i = minId; i <= maxId; i = i + splitSize) {

			// Chunks cover [i, i+5000) clipped to the list end. For example, 12000 ids give tasks
			// for 0-5000, 5000-10000 and 10000-12000.
			final int beginId = i;
			int endId = i + splitSize;

			if (endId > devices.size()) {
				endId = devices.size();
			}

			// subList is a view over the message's id list that a pool thread reads later, so that
			// list must not be changed structurally while tasks are pending.
			final List<String> subList = devices.subList(beginId, endId);
			logger.debug("send()",
					"Send the message by DeviceId for beginId " + beginId + " and endId " + endId + " the size of sublist is " + subList.size());
			pushServiceThreadPool.submit(new Runnable() {
				@Override
				public void run() {
					try {
						List<NotificationDevice> notificationDevices = cloudantStore.getNotificationDevices(
								applicationId, subList);
						if (notificationDevices != null && notificationDevices.size() > 0) {
							sendNotificationToDevices(message, notificationDevices);
						}
					} catch (Throwable th) {
						logger.error(th, "submitNotification", "logger.submitNotificationFailed");
						
					}
				}
			});

		}

		// delayTimeout stays 0 in this method, so the summary reports no delay.
		return new NotificationSummary(delayTimeout, totalDevices);

	}

}
