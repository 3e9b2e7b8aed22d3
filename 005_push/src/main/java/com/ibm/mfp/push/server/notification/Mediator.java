/*
 * Sends notifications for one platform: subclasses supply the actual send, environment
 * registration and limits, and this class runs each send on a fixed-size thread pool fed by a
 * bounded queue. submitNotification asks the push service's dispatcher whether the notification's
 * environment is enabled, queues a task that calls sendNotification, and returns a back-off delay
 * based on send time and how full the queue is. The fire* methods build event payloads for
 * analytics, webhooks and billing persistence. Each analytics event is gated by its own config
 * flag, which defaults to true, and is sent only when the analytics service is non-null. Token
 * changes and removals are forwarded to the push service.
 */
package com.ibm.mfp.push.server.notification;

import com.ibm.mfp.push.server.common.Platform;
import com.ibm.mfp.push.server.common.Utils;
import com.ibm.mfp.push.server.core.PushEventBuilder;
import com.ibm.mfp.push.server.core.PushServiceImpl;
import com.ibm.mfp.push.server.core.api.PushConfig;
import com.ibm.mfp.push.server.core.api.PushEnvironmentInfo;
import com.ibm.mfp.push.server.entities.PushDevice;
import com.ibm.mfp.push.server.extensions.spi.PushDependencyServiceException;
import com.ibm.mfp.push.server.extensions.spi.PushDependencyServiceFactory;
import com.ibm.mfp.push.server.extensions.spi.PushEventStore;
import com.ibm.mfp.push.server.extensions.spi.PushNotificationWebhookModel;
import com.ibm.mfp.push.server.logger.BaseLogger;
import com.ibm.mfp.push.server.logger.PushWorksLogger;
import com.ibm.mfp.push.server.notification.persistence.PushMessagePersistence;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class Mediator {
	
	public abstract void maintain();
	
	public abstract Collection<String> getRegisteredEnvironments();
	
	public abstract Platform getPlatform();
	
	public abstract int getMaxConnections();

	/**
	 * The default treats every environment as registered; both arguments are ignored.
	 */
	public boolean isRegistered(String environmentId, PushEnvironmentInfo PushEnvironmentInfo) {
		return true;
	}

	protected abstract void sendNotification(Notification notification);
	
	protected abstract void registerEnvironment(String environmentId, PushEnvironmentInfo credentials, String applicationId);
	
	protected abstract void unregisterEnvironment(String environmentId);
	
	protected abstract int getMaxThreads();

	/**
	 * No-op by default; allEnvs is ignored.
	 */
	public void retainEnvironments(Map<String, PushEnvironmentInfo> allEnvs) {
	}

	private static final PushWorksLogger logger = new PushWorksLogger(Mediator.class,
			BaseLogger.MessagesBundles.CORE);
	/**
	 * Created once in the constructor; every submitted send task runs on this pool.
	 */
	private ExecutorService threadPool;
	private PushServiceImpl pushService = null;
	private PushEventStore analyticsService = null;
	private PushMessagePersistence pushMessagePersistence = null;
	protected PushConfig pushConfig = null;
	protected Object projectLocal = null;
	protected Object authenticationContext = null;
	PushNotificationWebhookModel pushNotificationWebhookModel;

	/**
	 * The same queue backs threadPool, so its remaining capacity reflects send tasks that are
	 * waiting for a thread.
	 */
	private BlockingQueue<Runnable> blockingQueue;
	private int maxQueueLength;
	/**
	 * Written by worker threads after each send and returned by submitNotification; it holds the
	 * delay computed after the most recent finished send and starts at 0.
	 */
	private long fullQueueDelayTimeout;

	protected Mediator(PushServiceImpl pushService) {
		this.pushService = pushService;
		pushConfig = pushService.getConfig();
		pushMessagePersistence = pushService.getPushMessagePersistence();
		try {
			// A failure to obtain the analytics service aborts construction by wrapping the
			// checked exception in a RuntimeException.
			analyticsService = PushDependencyServiceFactory.getAnalyticsService(true);
		} catch (PushDependencyServiceException e) {
			throw new RuntimeException(e);
		}
		// The queue bound comes from config and defaults to 200000; it is also the denominator of
		// the fill ratio in getQueueFullDelayTimeout.
		maxQueueLength = pushConfig.getInt("mfp.push.internalQueue.maxLength", 200000);
		blockingQueue = new LinkedBlockingQueue<Runnable>(maxQueueLength);
		// Core and maximum sizes are equal and keep-alive is 0, so the pool keeps a fixed thread
		// count; with the bounded queue full, the default abort policy makes submit throw
		// RejectedExecutionException.
		threadPool = new ThreadPoolExecutor(getMaxThreads(), getMaxThreads(), 0L, TimeUnit.MILLISECONDS, blockingQueue,
				new ThreadFactory() {
					private int _count;

					@Override
					public Thread newThread(Runnable r) {
						// The counter is pre-incremented, so names run platform + "-pool-1",
						// "-pool-2" and so on.
						return new Thread(r, getPlatform() + "-pool-" + ++_count);
					}
				});
	}

	public long submitNotification(final Notification notification) {
		// The environment id is derived from the application id and platform and is used for the
		// dispatcher's enabled check.
		String environmentId = Utils.getEnvironmentId(notification.getApplicationId(), notification.getPlatform());
		if (pushService.getDispatcher().isNotificationsEnabledFor(environmentId)) {

			try {
				threadPool.submit(new Runnable() {
					@Override
					public void run() {
						try {
							// The timing covers only sendNotification, not the time the task
							// waited in the queue.
							long startTimeStamp = System.currentTimeMillis();

							sendNotification(notification);

							long endTimeStamp = System.currentTimeMillis();
							fullQueueDelayTimeout = getQueueFullDelayTimeout(startTimeStamp, endTimeStamp);
						} catch (Throwable th) {
							logger.error(th, "submitNotification", "logger.submitNotificationFailed");
						}
					}
				});
			} catch (RejectedExecutionException e) {
				// The notification is dropped when the pool rejects it, for example when the queue
				// is at capacity; only a log entry records this.
				logger.error(e, "submitNotification", "logger.addNotificationToQueueFailed", getPlatform(),
						e.getMessage());
			}

			// This is the delay from the last finished send, not from this notification, which may
			// still be queued.
			return fullQueueDelayTimeout;
		} else {
			logger.debug("submitNotification",
					"The message was not sent as the notifications are disabled for the application "
							+ notification.getApplicationId() + " with platform " + notification.getPlatform());
			// Disabled environments send nothing and ask for no back-off.
			return 0;
		}

	}

	public void register(String environmentId, PushEnvironmentInfo credentials, String applicationId) {
		
		registerEnvironment(environmentId, credentials, applicationId);

	}

	public void unregister(String environmentId) {
		unregisterEnvironment(environmentId);
	}

	/**
	 * Example: with a capacity of 200000, 50000 free slots and a 40 ms send, the ratio is 0.25 and
	 * the delay is 40 / 0.25 = 160 ms; with more than half the queue free, the delay is 0.
	 */
	private long getQueueFullDelayTimeout(long startTimeStamp, long endTimeStamp) {
		long deltaTime = endTimeStamp - startTimeStamp;
		int remainingQueueCapacity = blockingQueue.remainingCapacity();
		// Clamping to at least 1 keeps the ratio above zero when the queue is full, so the
		// division stays finite: at 0 free slots a 40 ms send yields 40 * 200000 ms.
		double remainingCapacityRelative = (double) Math.max(remainingQueueCapacity, 1) / maxQueueLength;
		if (remainingCapacityRelative > 0.5) {
			return 0;
		}
		return (long) (deltaTime / remainingCapacityRelative);
	}

	protected void updateDeviceSubscriptionByToken(String oldToken, String newToken) {
		// Every device holding the old token is fetched, retokened and updated one at a time; an
		// empty list changes nothing.
		List<PushDevice> oldTokenDevices = pushService.getDevicesByToken(oldToken);
		for (PushDevice device : oldTokenDevices) {
			device.setToken(newToken);
			pushService.updateDevice(device.getApplicationId(), device, true);
		}
	}

	protected void deleteDeviceSubscriptionByToken(String token) {
		getPushService().deleteDeviceByToken(token);
	}

	public void incrementMessageSentCount(String applicationId, String tagId) {

	}

	public void incrementMessageErrorsCount(String applicationId, String tagId, String errorType) {

	}

	public void incrementMessageErrorsCount(String applicationId, String tagId, String errorType, int incrementCount) {

	}

	/**
	 * Instead of sending, this logs the notification and sleeps for a random delay between the
	 * platform's configured min and max; an interrupt ends the wait early and is logged at debug.
	 */
	protected void sendSimulatorNotification(Notification notification) {
		logger.info("sendNotification", "logger.skipPushNotification",
				notification);
		try {
			NotificationsSimulationManager mgr = pushService.getNotificationsSimulationManager();
			int min = mgr.getMediatorManager(getPlatform()).getMin();
			int max = mgr.getMediatorManager(getPlatform()).getMax();
			int delayTimeout = mgr.getRandomDelayTimeout(min, max);
			Thread.sleep(delayTimeout);
		} catch (InterruptedException e) {
			logger.debug(e, "sendSimulatorNotification",
					"Error while waiting the delay timeout before returning.");
		}
	}
	

	public PushServiceImpl getPushService(){
		return pushService;
	}
	
	public PushDevice getDeviceByToken(String applicationId, String token){
		return getPushService().getDeviceByToken(applicationId, token);
	}

	public void fireMsgDispatchFailureEvent(String messageId, int batchNumber, String reason) {
		// The flag defaults to true, so the event is sent unless config turns it off and an
		// analytics service is present.
		if (pushConfig.getBoolean("mfp.push.analytics.events.msgDispatchFailed", true) && analyticsService != null) {
			analyticsService.sendMessageDispatchFailedEvent(PushEventBuilder.buildMsgDisptachFailedEventJson(messageId, batchNumber, reason));
		}
	}

	public void fireNotificationDispatchEvent(String applicationId, String notificationId, int batchNumber,
			int noOfDevices) {
		logger.debug("fireNotificationDispatchEvent",
				"event dispath enabled " + pushConfig.getBoolean("mfp.push.analytics.events.notificationDispatch",
						true));
		if (pushConfig.getBoolean("mfp.push.analytics.events.notificationDispatch",
				true) && analyticsService != null) {
			logger.debug("fireNotificationDispatchEvent", "calling the analytic service");
			analyticsService.sendNotificationDispatchEvent(
					PushEventBuilder.buildNotificationDispatchEventJson(applicationId, notificationId, batchNumber,
							getPlatform().getType(), noOfDevices));
		}
		// Billing persistence is independent of the analytics flag and runs whenever the config
		// requires billing.
		if (pushService.getConfig().isBillingRequired()) {
			pushMessagePersistence.persistNotificationDispatchEvent(applicationId, notificationId, batchNumber, getPlatform(), noOfDevices);			
		}
	}

	/**
	 * Unlike the other overload, this also posts an onNotificationSuccess webhook carrying the
	 * device ids, before the analytics check and whatever its outcome.
	 */
	public void fireNotificationDispatchEvent(String notificationId, int batchNumber, int noOfDevices, String applicationId, String tagId, String messageText,
			List<Long> deviceIds, String mediatorName) {
		// Each call builds its own model.
		PushNotificationWebhookModel pushNotificationWebhookModel = new PushNotificationWebhookModel();
	    pushNotificationWebhookModel.setApplicationId(applicationId);
	    pushNotificationWebhookModel.setNotificationId(notificationId);
	    pushNotificationWebhookModel.setPlatform(getPlatform().toString());
	    pushNotificationWebhookModel.setDeviceIds(deviceIds);
		getPushService().webhookFeedExecutor(null, null, pushNotificationWebhookModel, "onNotificationSuccess");
		logger.debug("fireNotificationDispatchEvent",
				"event dispatch enabled " + pushConfig.getBoolean("mfp.push.analytics.events.notificationDispatch",
						true));
		if (pushConfig.getBoolean("mfp.push.analytics.events.notificationDispatch",
				true) && analyticsService != null) {
			logger.debug("fireNotificationDispatchEvent", "calling the analytic service");
			analyticsService.sendNotificationDispatchEvent(
					PushEventBuilder.buildNotificationDispatchEventJson(notificationId, batchNumber,
							getPlatform().getType(), noOfDevices, applicationId, tagId, messageText, mediatorName));
		}
		if (pushService.getConfig().isBillingRequired()) {
			pushMessagePersistence.persistNotificationDispatchEvent(applicationId, notificationId, batchNumber, getPlatform(), noOfDevices);			
		}
	}

	/**
	 * Fires an event for indicating that a notification was sent successfully.
	 * 
	 * @param notificationId
	 * @param deviceToken
	 */
	public void fireNotificationSuccessEvent(String notificationId, String deviceToken) {
		if (pushConfig.getBoolean("mfp.push.analytics.events.notificationSendSuccess",
				true) && analyticsService != null) {
			analyticsService.sendNotificationSuccessEvent(PushEventBuilder
					.buildNotificationSuccessEventJson(notificationId, getPlatform().getType(), deviceToken));
		}
	}

	/**
	 * Fires an event for indicating that there was an error while sending the
	 * given notification.
	 * 
	 * @param deviceId
	 *            the id of the device the notification was sent to.
	 * @param applicationId
	 *            the application id the notification was sent to.
	 * @param notificationId
	 *            the id of the notification.
	 * @param deviceToken
	 *            the device token the notification was sent to.
	 * @param reason
	 *            the reason for the failure.
	 */
	public void fireNotificationFailureEvent(Long deviceId, String applicationId, String notificationId,
			String deviceToken, String reason) {
		// The failure webhook is posted whatever the analytics flag says; it carries the device id
		// and reason, while the device token goes only into the analytics event.
		PushNotificationWebhookModel pushNotificationWebhookModel = new PushNotificationWebhookModel();
		pushNotificationWebhookModel.setDeviceId(deviceId);
		pushNotificationWebhookModel.setApplicationId(applicationId);
		pushNotificationWebhookModel.setNotificationId(notificationId);
		pushNotificationWebhookModel.setReason(reason);
	    pushNotificationWebhookModel.setPlatform(getPlatform().toString());
		getPushService().webhookFeedExecutor(null, null, pushNotificationWebhookModel, "onNotificationFailure");
		if (pushConfig.getBoolean("mfp.push.analytics.events.notificationSendFailure",
				true) && analyticsService != null) {
			analyticsService.sendNotificationFailureEvent(PushEventBuilder.buildNotificationFailureEventJson(
					notificationId, getPlatform().getType(), deviceToken, reason));
		}
	}

	/**
	 * Fires an event for indicating that some tokens have been deleted from the provider
	 * because they have been permanently removed from the device.
	 * 
	 * @param appId
	 * 			the application id the tokens belong to.
	 * @param inactivatedTokens
	 *          the tokens that have been permanently removed from the device.
	 */
	public void fireInactiveDevicePurgeEvent(String appId, Collection<String> inactivatedTokens) {
		// Gated by its own flag, default true, and by the analytics service being present.
		if (pushConfig.getBoolean("mfp.push.analytics.events.inactiveDevicePurge",
				true) && analyticsService != null) {
			analyticsService.sendInactiveDevicePurgeEvent(PushEventBuilder.buildInactiveDevicePurgeEventJson(appId, inactivatedTokens));
		}
	}
}
