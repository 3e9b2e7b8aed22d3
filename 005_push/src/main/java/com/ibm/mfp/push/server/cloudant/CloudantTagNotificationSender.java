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

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Sends to devices carrying any of the target tag names, batched over the combined ID range of all
 * those tags.
 */
public class CloudantTagNotificationSender extends CloudantNotificationSender {

	private static final PushWorksLogger logger = new PushWorksLogger(CloudantTagNotificationSender.class, BaseLogger.MessagesBundles.CORE);

	public CloudantTagNotificationSender(PushServiceStore cloudantStore, Dispatcher dispatcher, PushServiceThreadPool pushServiceThreadPool, PushService pushService) {
		super(cloudantStore, dispatcher, pushServiceThreadPool, pushService);
	}

	/**
	 * Tag based notification
	 */
	@Override
	public NotificationSummary send(Message message, String applicationId) throws PushWorksException {
		int numDevices = 0;
		long delayTimeoutInMils = 0;

		Message.Target target = message.getTarget();

		if (target.hasTagNames()) {

			// A list of tag names specified, but it is empty. Just return summary with empty data
			if (target.getTagNames().isEmpty()) {
				// An explicit but empty tag list notifies nobody.
				return new NotificationSummary(delayTimeoutInMils, numDevices);
			}

			// Check if there's any device at all
			boolean hasDevices = false;
			long numDevicesToReport = 0;
			List<String> tagNames = message.getTarget().getTagNames();
			for (String tagName : tagNames) {
				// Adds up the device counts of all tags. Tag stats are fetched again below for
				// the range.
				PushServiceCloudantStore.CloudantStatsObject tag = cloudantStore.getTagStats(applicationId, tagName);
				long count = (long) tag.getCount();
				if (count > 0) {
					hasDevices = true;
					numDevicesToReport += count;
				}
			}

			// Nopes, there is no device to notify for this given list of tags
			if (!hasDevices) {
				return new NotificationSummary(delayTimeoutInMils, numDevices);
			}

			// At least one device exists, need to find the range
			long min=0, max=0;
			// The ID range spans every listed tag, so one batch can serve several tags.
			for (String tagName : tagNames) {
				PushServiceCloudantStore.CloudantStatsObject tag = cloudantStore.getTagStats(applicationId, tagName);
				if (min > tag.getMin()) {
					min = (long)tag.getMin();
				}
				if (max < tag.getMax()) {
					max = (long)tag.getMax();
				}
			}

			// Create batches and query Cloudant and go through callback to send
			// the messages to devices
			int splitSize = 5000;
			long minId = min;
			long maxId = max;
			// Batches are inclusive 5000-ID ranges, as in the platform sender. The delay timeout
			// stays 0 for tag sends.
			for (long i = minId; i <= maxId; i += splitSize) {
				long beginId = i;
				long endId = i + splitSize - 1;

				submitSendMessageBatch(applicationId, beginId, endId, message);
			}

			return new NotificationSummary(delayTimeoutInMils, (int)numDevicesToReport);
		} else {
			// List of tags not specified
			return new NotificationSummary(delayTimeoutInMils, numDevices);
		}
	}

	/**
	 * Dispatch messages to devices in Cloudant with ID between beginId and endId
	 * Tag based send - can cause multiple hits on Cloudant for each batch if multiple tags to select from are requested
	 * @param applicationId
	 * @param beginId
	 * @param endId
	 * @param message
	 */
	private void submitSendMessageBatch(final String applicationId, final long beginId, final long endId, final Message message) {
		logger.debug("submitSendMessageBatch()", "The tag based send with beginId " + beginId + " and endId " + endId);
		pushServiceThreadPool.submit(new Runnable() {
			public void run() {
				try {
					// A device matching several tags is queued once when NotificationDevice
					// equality treats the copies as equal.
					Set<NotificationDevice> notificationBatch = new HashSet<NotificationDevice>();

					// retrieve batches depending on id
					List<String> tagNames = message.getTarget().getTagNames();
					for (String tagName : tagNames) {
						List<NotificationDevice> notificationDevices = cloudantStore.getNotificationDevices(applicationId, tagName, beginId, endId);
						notificationBatch.addAll(notificationDevices);
					}

					if ((notificationBatch != null) && (notificationBatch.size() > 0)) {
						List<NotificationDevice> notBatchAsList = new ArrayList<NotificationDevice>();
						notBatchAsList.addAll(notificationBatch);
						logger.debug("submitSendMessageBatch()", "The number of devices for tag based notification to dispatch is " + notBatchAsList.size());
						sendNotificationToDevices(message, notBatchAsList);
					}

				} catch (Throwable th) {
					logger.error(th, "submitSendMessageBatch", "logger.submitNotificationFailed");
				}
			}
		});
	}
}
