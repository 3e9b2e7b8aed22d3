/*
 * Routes an outgoing message to one of four senders, picked by what the target names. The
 * constructor builds all four once, each sharing the same store, dispatcher, thread pool and push
 * service. In sendMessage, device ids take precedence over everything, then user ids, then tags,
 * then platforms. A target that names none of these is rejected with a PushWorksException.
 */
package com.ibm.mfp.push.server.cloudant;

import com.ibm.mfp.push.server.beans.Message;
import com.ibm.mfp.push.server.core.PushServiceStore;
import com.ibm.mfp.push.server.core.PushServiceThreadPool;
import com.ibm.mfp.push.server.core.api.PushService;
import com.ibm.mfp.push.server.exceptions.PushWorksException;
import com.ibm.mfp.push.server.notification.Dispatcher;

public class CloudantNotificationRouter {
	
	private CloudantDevNotificationSender devIdNot;
	private CloudantUserNotificationSender userIdNot;
	private CloudantTagNotificationSender tagNot;
	private CloudantPlatformNotificationSender patformNot;
	
	public CloudantNotificationRouter(PushServiceStore cloudantStore, Dispatcher dispatcher,
			PushServiceThreadPool pushServiceThreadPool, PushService pushService){
		this.devIdNot = new CloudantDevNotificationSender(cloudantStore, dispatcher, pushServiceThreadPool, pushService);
		this.userIdNot = new CloudantUserNotificationSender(cloudantStore, dispatcher, pushServiceThreadPool, pushService);
		this.tagNot = new CloudantTagNotificationSender(cloudantStore, dispatcher, pushServiceThreadPool, pushService);
		this.patformNot = new CloudantPlatformNotificationSender(cloudantStore, dispatcher, pushServiceThreadPool, pushService);
	}
	
	public NotificationSummary sendMessage(String applicationId,
			Message message, Message.Target target) {
		final NotificationSummary summary;
		// Tags are used only when no user ids and no device ids are present. A target with both
		// tags and user ids goes to the user sender, and its tags are not applied.
		if (target.hasTagNames() && !target.hasUserIds() && !target.hasDeviceIds()) {
			summary = tagNot.send(message, applicationId);
		} else if (target.hasUserIds() && !target.hasDeviceIds()) {
			summary = userIdNot.send(message, applicationId);
		} else if (target.hasDeviceIds()) {
			// Any target that has device ids ends up here, whatever tags, users or platforms it
			// also carries.
			summary = devIdNot.send(message, applicationId);
		} else if(target.hasPlatforms()) {
			summary = patformNot.send(message, applicationId);
		} else {
			throw new PushWorksException("Unkown type of notification");
		}
		
		return summary;
	}

}
