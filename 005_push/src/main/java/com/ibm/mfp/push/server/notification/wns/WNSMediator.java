/*
 * Routes WNS notifications to one sender per environment. registerEnvironment and
 * unregisterEnvironment keep a map from environment id to WNSSender under the mediator's lock, and
 * they destroy any earlier sender for the same id. sendNotification reports the dispatch and then
 * hands each message to sendOrWait. sendOrWait loops on the sender's result: it resends at once,
 * parks the message on that sender's retry queue, or stops.
 */
package com.ibm.mfp.push.server.notification.wns;

import com.ibm.mfp.push.server.common.Platform;
import com.ibm.mfp.push.server.core.PushServiceImpl;
import com.ibm.mfp.push.server.core.api.PushEnvironmentInfo;
import com.ibm.mfp.push.server.core.api.PushWnsEnvironmentInfo;
import com.ibm.mfp.push.server.logger.BaseLogger;
import com.ibm.mfp.push.server.logger.PushWorksLogger;
import com.ibm.mfp.push.server.notification.Mediator;
import com.ibm.mfp.push.server.notification.Notification;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Mediator to the wns APIs.
 */
public class WNSMediator extends Mediator {
	
	private static final PushWorksLogger logger = new PushWorksLogger(WNSMediator.class, BaseLogger.MessagesBundles.CORE);
	
	/**
	 * Keyed by environment id and guarded by this mediator's monitor in the synchronized methods.
	 */
	private final Map<String, WNSSender> senders = new HashMap<String, WNSSender>();

	/**
	 * Instantiates a new WNS mediator.
	 *
	 * @param pushService the push service
	 */
	public WNSMediator(PushServiceImpl pushService) {
		super(pushService);
	}

	@Override
	public synchronized void registerEnvironment(String environmentId, PushEnvironmentInfo credentials, String applicationId) {
		// Credentials of any other type fail here with ClassCastException.
		PushWnsEnvironmentInfo wnsCredentials = (PushWnsEnvironmentInfo) credentials;
		// Destroys any sender already registered for this id, so re-registering with new
		// credentials leaves one live sender.
		unregisterEnvironment(environmentId);

		WNSSender sender = new WNSSender(this, wnsCredentials, environmentId);
		this.senders.put(environmentId, sender);
	}

	@Override
	public synchronized void unregisterEnvironment(String environmentId) {
		
		WNSSender sender = senders.get(environmentId);
		
		if (sender != null){
			senders.remove(environmentId);
			
			sender.destroy();
		}
	}

	@Override
	public void maintain() {
	}

	@Override
	public void sendNotification(Notification notification) {
		fireNotificationDispatchEvent(notification.getNotificationId(), notification.getBatchNumber(),
                ((WNSNotification) notification).getMessages().size(), notification.getApplicationId(), notification.getTagId(), notification.getAlert(),
                notification.getDeviceIds(), "Windows");

		
		// Each message is checked on its own, so an unregistered environment fires one failure
		// event per message while the other messages still go out.
		for (WNSMessage message : ((WNSNotification) notification).getMessages()) {
			if (getSender(message.environmentId()) != null) {
				sendOrWait(message);
			} else {
				logger.error("sendOrWait", "logger.wnsNotRegistered", message.environmentId());
				fireMsgDispatchFailureEvent(notification.getNotificationId(), notification.getBatchNumber(), "appNotRegistered");
			}
		}
	}

	/**
	 * Send the message and retry when needed.
	 *
	 * @param message the message to send
	 */
	void sendOrWait(WNSMessage message) {
		WNSSender sender = getSender(message.environmentId());

		if (sender != null){
			boolean tryAgain = true;
			
			// Result codes from sendAndVerify: 1 sends again at once, 0 queues the message for a
			// delayed retry and ends the loop, and any other value ends the attempt.
			while (tryAgain) {
				int result = sender.sendAndVerify(message);
				
				switch (result) {

				// retry the request right away
				case 1:
					tryAgain = true;
					break;
	
				// schedule the request on the retry queue
				case 0:
					// The retry queue's own thread resends the message later, once its timeoutEnd
					// has passed.
					sender.getRetryQueue().addMessage(message);
					tryAgain = false;
					break;
	
				default:
					tryAgain = false;
					break;
				}
			}
		}
		else {
			// Reached when no sender is registered, for example when the environment was
			// unregistered between the check in sendNotification and this lookup.
			logger.error("sendOrWait", "logger.wnsNotRegistered", message.environmentId());
            incrementMessageErrorsCount(message.applicationId(), message.tagId(), "appNotRegistered");
		}
	}

	/**
	 * Synchronized so that lookups see the map as written by registerEnvironment and
	 * unregisterEnvironment.
	 */
	private synchronized WNSSender getSender(String environmentId) {
		return senders.get(environmentId);
	}

	/**
	 * Delete the expired uri.
	 *
	 * @param uri the uri
	 */
	void expiredSubscription(String uri) {
		logger.debug("sendAndVerify", "Dropping expired subscription " + uri);

		// The WNS uri is the device token (WNSNotification reads it from getToken), so it serves
		// as the lookup key for the subscription.
		deleteDeviceSubscriptionByToken(uri);
	}

	@Override
	public Platform getPlatform() {
		return Platform.W;
	}

	@Override
	public Collection<String> getRegisteredEnvironments() {
		return Collections.unmodifiableCollection(senders.keySet());
	}

	@Override
	public int getMaxConnections() {
		// Defaults to 10 when the property is absent; getMaxThreads uses the same value as its
		// thread count.
		return pushConfig.getInt("mfp.push.wns.connections",10);
	}

	@Override
	protected int getMaxThreads() {
		return getMaxConnections();
	}
}
