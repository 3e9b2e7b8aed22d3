/*
 * Sends a message to the devices of the users listed in the message target. After a health check
 * on the push service, the user ID list is cut into sublists of up to 5000 IDs. Each sublist goes
 * to the thread pool as a BatchedSender, which looks up those users' devices in the store and
 * passes them to the inherited sendNotificationToDevices. The summary is built before any batch
 * runs and reports no delay.
 */
package com.ibm.mfp.push.server.cloudant;

import com.ibm.mfp.push.server.beans.Message;
import com.ibm.mfp.push.server.beans.NotificationDevice;
import com.ibm.mfp.push.server.core.PushServiceStore;
import com.ibm.mfp.push.server.core.PushServiceThreadPool;
import com.ibm.mfp.push.server.core.api.PushService;
import com.ibm.mfp.push.server.exceptions.PushWorksException;
import com.ibm.mfp.push.server.logger.BaseLogger;
import com.ibm.mfp.push.server.logger.PushWorksLogger;
import com.ibm.mfp.push.server.notification.Dispatcher;

import java.util.ArrayList;
import java.util.List;

public class CloudantUserNotificationSender extends CloudantNotificationSender {

	private static final PushWorksLogger logger = new PushWorksLogger(CloudantUserNotificationSender.class, BaseLogger.MessagesBundles.CORE);

	public CloudantUserNotificationSender(PushServiceStore cloudantStore, Dispatcher dispatcher, PushServiceThreadPool pushServiceThreadPool, PushService pushService) {
		super(cloudantStore, dispatcher, pushServiceThreadPool, pushService);
	}

	@Override
	public NotificationSummary send(Message message, String applicationId) throws PushWorksException {

		int numDevices = 0;
		long delayTimeoutInMils = 0;

		List<String> userIds = message.getTarget().getUserIds();

		// With no users, nothing is submitted and the summary reports zero devices and no delay.
		if (userIds.size() == 0) {
			return new NotificationSummary(delayTimeoutInMils, numDevices);
		}


		// List <user Id> based Send
		//
		// Get only the first of userIds available
		List<String> singleUserId = new ArrayList<String>();
		singleUserId.add(userIds.get(0));
        // The check runs before any batch is submitted, so a failed check sends nothing and
        // reaches the caller as a PushWorksException.
        if (! this.pushService.chechPushHealth(false)) {
            throw new PushWorksException("Cloudant is down");
        }
        // The reported count is fixed at 1 whatever the number of users, because devices are only
        // looked up inside the batches.
        numDevices = 1;

		int splitSize = 5000;
		int minId = 0;
		int maxId = userIds.size();
		// endId is exclusive and clamped to the list size. For 12000 users the sublists cover
		// indexes 0–4999, 5000–9999 and 10000–11999.
		for (int i = minId; i <= maxId; i += splitSize) {
			int beginId = i;
			int endId = i + splitSize;
			if (endId > userIds.size()) endId = userIds.size();

			// subList is a view backed by userIds, so that list must not be structurally changed
			// while batches are pending.
			List<String> subList = userIds.subList(beginId, endId);
			logger.debug("send()", "Send the message by UserId for beginId " + beginId + " and endId " + endId + " and the size of sublist is " + subList.size());

			// The callback sends the actual message for every identified batch
			pushServiceThreadPool.submit(new BatchedSender(applicationId, subList, message));

		}

		return new NotificationSummary(delayTimeoutInMils, numDevices);
	}

	/**
	 * A Runnable that carries one batch's inputs; it reads cloudantStore and calls
	 * sendNotificationToDevices on the enclosing sender.
	 */
	class BatchedSender implements Runnable {

		private String applicationId = null;
		private List<String> userList = null;
		private Message message = null;

		public BatchedSender(String applicationId, List<String> userList, Message message) {
			this.applicationId = applicationId;
			this.userList = userList;
			this.message = message;
		}

		/*
		 * send the message to the given batch of users in the background
		 */
		public void run() {
			try {

				// send the message to a batch of users
				List<NotificationDevice> notificationDevices = cloudantStore.getNotificationDevicesByUser(applicationId, userList);

				if ((notificationDevices != null) && (notificationDevices.size() > 0)) {
					sendNotificationToDevices(message, notificationDevices);
				}

			} catch (Throwable th) {
				// Errors are only logged; other batches and the summary already returned are
				// unaffected.
				logger.error(th, "run()", "logger.submitNotificationFailed");
			}
		}
	}

}
