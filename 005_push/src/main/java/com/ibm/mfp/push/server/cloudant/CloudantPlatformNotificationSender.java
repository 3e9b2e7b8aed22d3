/*
 * Sends a message to the registered devices of each platform named in the message target. Device
 * counts and ID ranges come from Cloudant statistics, and each range is split into batches of 5000
 * IDs. Each batch runs on the shared thread pool, where it loads its devices from the store and
 * hands them to the inherited sendNotificationToDevices. The summary is returned as soon as all
 * batches are submitted, without waiting for any of them to run.
 */
package com.ibm.mfp.push.server.cloudant;

import com.ibm.mfp.push.server.beans.Message;
import com.ibm.mfp.push.server.beans.NotificationDevice;
import com.ibm.mfp.push.server.common.Platform;
import com.ibm.mfp.push.server.core.PushServiceCloudantStore;
import com.ibm.mfp.push.server.core.PushServiceStore;
import com.ibm.mfp.push.server.core.PushServiceThreadPool;
import com.ibm.mfp.push.server.core.PushServiceUtils;
import com.ibm.mfp.push.server.core.api.PushService;
import com.ibm.mfp.push.server.exceptions.PushWorksException;
import com.ibm.mfp.push.server.logger.BaseLogger;
import com.ibm.mfp.push.server.logger.PushWorksLogger;
import com.ibm.mfp.push.server.notification.Dispatcher;

import java.util.List;

public class CloudantPlatformNotificationSender extends CloudantNotificationSender {
	
	private static final PushWorksLogger logger = new PushWorksLogger(CloudantPlatformNotificationSender.class, BaseLogger.MessagesBundles.CORE);

	public CloudantPlatformNotificationSender(PushServiceStore cloudantStore, Dispatcher dispatcher, PushServiceThreadPool pushServiceThreadPool, PushService pushService) {
		super(cloudantStore, dispatcher, pushServiceThreadPool, pushService);
	}

	/**
	 * Platform based notification
	 */
	@Override
	public NotificationSummary send(Message message, String applicationId) throws PushWorksException {
		int numDevices = 0;
		long delayTimeoutInMils = 0;
		
		List<String> platforms = message.getTarget().getPlatforms();

		for (String p : platforms) {
			// Platform.valueOf throws IllegalArgumentException for a name that is not a constant,
			// which ends the send; batches already submitted for earlier platforms still run.
			Platform platform = Platform.valueOf(p);
			
			// query in Cloudant for the stats
			PushServiceCloudantStore.CloudantStatsObject platformStats = cloudantStore.getPlatformStats(applicationId, platform);
								
			// update the number of devices notified
			int thisPlatformDevices = (int) platformStats.getCount();
										
			// A platform with no devices adds nothing to the count or the timeout and submits no
			// batches.
			if (thisPlatformDevices > 0) {
				numDevices += thisPlatformDevices;
				// calculate the time-out to complete the process
				delayTimeoutInMils += PushServiceUtils.getDelayTimeoutInMilliSecs(dispatcher, platform, thisPlatformDevices);
												
				// create batches to notify
				long minId = (long)platformStats.getMin();
				long maxId = (long)platformStats.getMax();
				int splitSize = 5000;
											
				// use maxId as end of range 
				for (long i=minId; i<=maxId; i+=splitSize) {					
					long beginId = i;
					// Ranges are inclusive blocks from min upward. For min 1 and max 12000 the
					// batches are 1–5000, 5001–10000 and 10001–15000, and the last one reaches
					// past max.
					long endId = i+splitSize-1;
																		
					submitSendMessageBatch(applicationId, platform, beginId, endId, message);
				}
			}
		}
		
		// The timeout is summed over the platforms that have devices, and the count comes from the
		// stats, not from the devices later found in each batch.
		return new NotificationSummary(delayTimeoutInMils, numDevices);
		
	}
	
	/**
	 * Dispatch messages to devices in Cloudant with ID between beginId and endId
	 * Platform based send
	 * @param applicationId
	 * @param platform
	 * @param beginId
	 * @param endId
	 * @param message
	 */
	private void submitSendMessageBatch(final String applicationId, final Platform platform,
			final long beginId, final long endId, final Message message) {
		
		logger.debug("submitSendMessageBatch()", "The platform based send with beginId " + beginId + " and endId " + endId);
		
		pushServiceThreadPool.submit(new Runnable() {
			public void run() {
				try {
						
					// retrieve batches depending on id
					List<NotificationDevice> notificationDevices = cloudantStore.getNotificationDevices(applicationId, platform, beginId, endId);
						
					// A range with no matching devices sends nothing.
					if ((notificationDevices != null) && (notificationDevices.size() > 0)) {
						sendNotificationToDevices(message, notificationDevices);
					}
						
					} catch (Throwable th) {
						// Failures are only logged and never reach the caller, whose summary has
						// already been returned.
						logger.error(th, "submitNotification", "logger.submitNotificationFailed");
					} 
			}
		});
	}
}
