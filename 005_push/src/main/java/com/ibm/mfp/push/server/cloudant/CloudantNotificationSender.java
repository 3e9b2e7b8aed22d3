/*
 * Base class for the Cloudant senders. Each subclass implements send to collect its devices, and
 * they share sendNotificationToDevices, which turns a device list into notifications and hands
 * them to the dispatcher. For SMS types, a notification is dispatched first. An empty device list
 * then raises an exception. Next, multicast notifications are grouped by platform, using
 * notification-key grouping when the GCM sync flag is set. For push types, the dispatcher's
 * mediator for each environment is kept in step with the stored credentials before each
 * notification is sent. The caller gets back the summed per-platform delay estimate.
 */
package com.ibm.mfp.push.server.cloudant;

import com.ibm.mfp.push.server.beans.Message;
import com.ibm.mfp.push.server.beans.NotificationDevice;
import com.ibm.mfp.push.server.common.Platform;
import com.ibm.mfp.push.server.core.PushServiceStore;
import com.ibm.mfp.push.server.core.PushServiceThreadPool;
import com.ibm.mfp.push.server.core.PushServiceUtils;
import com.ibm.mfp.push.server.core.api.PushEnvironmentInfo;
import com.ibm.mfp.push.server.core.api.PushService;
import com.ibm.mfp.push.server.exceptions.PushWorksException;
import com.ibm.mfp.push.server.logger.BaseLogger;
import com.ibm.mfp.push.server.logger.PushWorksLogger;
import com.ibm.mfp.push.server.notification.Dispatcher;
import com.ibm.mfp.push.server.notification.Notification;
import com.ibm.mfp.push.server.notification.NotificationFactory;
import com.ibm.mfp.push.server.notification.sms.SMSNotification;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class CloudantNotificationSender {
	
	private static final PushWorksLogger logger = new PushWorksLogger(CloudantNotificationSender.class, BaseLogger.MessagesBundles.CORE);
	protected PushServiceStore cloudantStore;
	protected Dispatcher dispatcher;
	protected PushServiceThreadPool pushServiceThreadPool;
	protected PushService pushService;
	
	public CloudantNotificationSender(PushServiceStore cloudantStore, Dispatcher dispatcher,
			PushServiceThreadPool pushServiceThreadPool, PushService pushService){
		this.cloudantStore = cloudantStore;
		this.dispatcher = dispatcher;
		this.pushServiceThreadPool = pushServiceThreadPool;
		this.pushService = pushService;
	}
	
	/**
	 * Each subclass picks its own devices for the message and application, and reports the result
	 * as a NotificationSummary.
	 */
	public abstract NotificationSummary send(Message message, String applicationId) throws PushWorksException;
	
	/**
	 * Returns the sum of the per-platform delay estimates. For example, platforms estimated at 100
	 * ms and 250 ms give 350. Type 2 skips the platform loop entirely and returns 0.
	 */
	protected long sendNotificationToDevices(Message message, List<NotificationDevice> notificationDevices) throws PushWorksException {
		final String SOURCEMETHOD = "sendNotificationToDevices()";
		logger.entering(SOURCEMETHOD);
		Long notificationType = Long.valueOf(0);
		long delayTimeoutInMillisecs = 0;
		boolean sync = false;
		
		notificationType = message.getNotificationType();		
		logger.debug(SOURCEMETHOD, "type of the notification is " + notificationType);
		
		//sms notification
		if(notificationType!=null && notificationType>=2){
			Notification notification = new SMSNotification(notificationDevices, message);
			dispatcher.sendNotification(notification);
		}
		
		if (notificationDevices != null){
			logger.debug(SOURCEMETHOD, "Attempt sending notification to " + notificationDevices.size() + " devices");
		}
		
		// A null or empty list throws with the message key "logger.noDevicesFound", so no
		// per-platform work is done.
		if(notificationDevices==null || (notificationDevices!=null && notificationDevices.isEmpty())) {
			
			logger.debug(SOURCEMETHOD, "There are no devices to send the notification");
			throw new PushWorksException("logger.noDevicesFound", new Object[0]);
		}
		
		Map<Platform, List<Notification>> notificationsByPlatform = new HashMap<>();
		
		// sync is set only when GCM settings exist and getSync is Boolean.TRUE. A null value keeps
		// the ordinary multicast path.
		if(message.getSettings()!=null){
			Message.GCMSettings gcm = message.getSettings().gcm();
			if(gcm!=null && gcm.getSync()!=null && gcm.getSync())
				sync = true;
		}
		
		
		if(sync){
			//we create multicast notifications for the given devices as a notification key
			NotificationFactory.buildMulticastNotificationsForNotificationKey(
					notificationsByPlatform, notificationDevices, message);
		} else {
			//we create multicast notifications for the given devices
			NotificationFactory.buildMulticastNotifications(
					notificationsByPlatform, notificationDevices, message);
		}
		
		// Push delivery happens only for a null type, 1 or 3. Type 2 and types of 4 or more send
		// SMS only.
		if(notificationType==null || notificationType==1 || notificationType==3){
			//for each platform we send notifications
			for (Platform platform : notificationsByPlatform.keySet()) {			
				List<Notification> notifications = notificationsByPlatform.get(platform);
				//how many devices will receive this notification for this platform
				int numDevices = getNumDevices(notifications);
				
				logger.debug(SOURCEMETHOD, "Number of devices for the platform " + platform.getType() + " is "+ numDevices);
				
				// Each platform's estimate depends on how many devices it targets, as counted by
				// getNumDevices, and the estimates add up across platforms.
				delayTimeoutInMillisecs += PushServiceUtils.getDelayTimeoutInMilliSecs(dispatcher, platform, numDevices);
				
				for (Notification notification : notifications) {	
					logger.debug(SOURCEMETHOD, "For the application "
							+ notification.getApplicationId() + " + the notification alert is: "
							+ notification.getAlert());
					
					PushEnvironmentInfo ps = pushService.getEnvironment(notification.getApplicationId(), platform);
								
					// If the environment no longer has credentials, its mediator is unregistered.
					// If the mediator is not registered with the current credentials, it is
					// registered first. In both cases the notification is still handed to the
					// dispatcher below.
					if (ps == null) {
						//remove mediator since creds are no longer available:
						dispatcher.unregister(notification.getEnvironmentId(), platform);
					} else if (!dispatcher.isRegistered(notification.getEnvironmentId(), platform, ps)) {
						logger
								.debug(
										SOURCEMETHOD,
										"Mediator is not in a registered state for the application "
												+ notification.getApplicationId()
												+ " for the platform " + platform
												+ " register with creds "
												+ ps.asJson());
						dispatcher.register(notification.getEnvironmentId(), ps, notification.getApplicationId());
					}
					//if the queue is full, the sender will wait until we can insert messages to the queue
					long queueFullDelayTimeout = dispatcher.sendNotification(notification);
					// A positive return means the dispatcher queue is full, so this thread blocks
					// for that many milliseconds before the next notification. An interrupt during
					// the wait is rethrown as a RuntimeException.
					if(queueFullDelayTimeout > 0){
						try {
							Thread.sleep(queueFullDelayTimeout);
						} catch (InterruptedException e) {
							throw new RuntimeException(e);
						}
					}
				}
			}
		}
		logger.exiting(SOURCEMETHOD);
		return delayTimeoutInMillisecs;
	}
	
	/**
	 * Adds up the device count of each multicast notification. For example, batches of 1000 and
	 * 200 devices give 1200.
	 */
	private int getNumDevices(List<Notification> notifications){
		int numDevices = 0;
		for (Notification notification : notifications) {
			numDevices += notification.getNumDevices();
		}
		return numDevices;
	}

}
