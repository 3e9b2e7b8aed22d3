/*
 * Routes GCM notifications to a GCMSender chosen through two maps: senderKeys maps an environment
 * id to an API key, and senders maps that API key to one shared sender, so environments with the
 * same key share a sender. registerEnvironment and unregisterEnvironment keep both maps in step
 * under the object lock, and they destroy a sender once its unregisterEnvironment returns true.
 * sendOrWait sends through the sender and keeps retrying while the service semaphore allows it,
 * adjusting a shared back-off from what sendAndVerify returns. The TimeoutQueue built in the
 * constructor feeds resends back into sendOrWait.
 */
package com.ibm.mfp.push.server.notification.gcm;

import com.ibm.mfp.push.server.common.Platform;
import com.ibm.mfp.push.server.common.PushHttpClientBuilder;
import com.ibm.mfp.push.server.common.Utils;
import com.ibm.mfp.push.server.core.PushServiceImpl;
import com.ibm.mfp.push.server.core.api.PushEnvironmentInfo;
import com.ibm.mfp.push.server.core.api.PushGcmEnvironmentInfo;
import com.ibm.mfp.push.server.exceptions.GCMException;
import com.ibm.mfp.push.server.logger.BaseLogger;
import com.ibm.mfp.push.server.logger.PushWorksLogger;
import com.ibm.mfp.push.server.notification.Mediator;
import com.ibm.mfp.push.server.notification.Notification;
import com.ibm.mfp.push.server.notification.ServiceSemaphore;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.HttpClient;

/**
 * A mediator between the Push service and GCM service.
 * The mediator is responsible for an http connection to each app, sending notifications and working against GCM.
 */
public class GCMMediator extends Mediator {

	private static final PushWorksLogger logger = new PushWorksLogger(GCMMediator.class, BaseLogger.MessagesBundles.CORE);

	/**
	 * Starting back-off in seconds; a successful send resets serviceTimeoutSec to this value, and
	 * a 0 result doubles from it.
	 */
	private static final int INITIAL_SERVICE_TIMEOUT_SEC = 1; 

	/**
	 * Passed to the ServiceSemaphore constructor.
	 */
	private static final int MAX_WAIT_SERVICE_SEC = 10 *60;

	/**
	 * Keyed by API key, not by environment id; one sender can serve several environments.
	 */
	private final Map<String,GCMSender> senders = new HashMap<String, GCMSender>(); 

	/**
	 * Environment id to API key, the first lookup step before senders.
	 */
	private final java.util.Map<String, String> senderKeys = new HashMap<String, String>();

	/**
	 * Queue length and wait seconds handed to the TimeoutQueue that every new GCMSender receives.
	 */
	private static final int MAX_SENDER_QUEUE_LENGTH = 50000;
	
	private static final int MAX_SENDER_WAIT_SEC = 10 * 60;
	
	/**
	 * Current back-off, for example 1, then 2, then 4 after two 0 results, or exactly the value
	 * sendAndVerify asks for.
	 */
	private int serviceTimeoutSec = INITIAL_SERVICE_TIMEOUT_SEC;

	private final ServiceSemaphore serviceSemaphore = new ServiceSemaphore(MAX_WAIT_SERVICE_SEC);

	private TimeoutQueue timeoutQueue = null;
	
	private final HttpClient httpClient;
	
	public GCMMediator(
			PushServiceImpl pushService) {
		super(pushService);
		final PushHttpClientBuilder clientBuilder = new PushHttpClientBuilder();
		logger.debug("GCMMediator()", "The number of maximum connections for GCM is "+ getMaxConnections());
		// The pool size comes from getMaxConnections, which also sets getMaxThreads, so threads
		// and connections match.
		clientBuilder.withCookiePolicy("netscape");
		clientBuilder.withTimeouts(getconnectionTimeout(), getSocketTimeout(), getMaxConnections());
		final boolean proxyEnabled = pushConfig.getBoolean("mfp.push.gcm.proxy.enabled");
		logger.debug("GCMMediator", "proxy enabled is " + proxyEnabled);
		if (proxyEnabled) {
			String proxyProtocol = pushConfig.getProperty("mfp.push.gcm.proxy.protocol");
			logger.debug("GCMMediator", "proxyProtocol is "+proxyProtocol);
			final String proxyHost = pushConfig.getProperty("mfp.push.gcm.proxy.host");
			logger.debug("GCMMediator", "proxyHost is "+proxyHost);
			final int proxyPort = pushConfig.getInt("mfp.push.gcm.proxy.port");
			logger.debug("GCMMediator", "proxyPort is "+ proxyPort);
			String user = pushConfig.getProperty("mfp.push.gcm.proxy.user");
			logger.debug("GCMMediator", "proxyUser is "+user);
			String password = pushConfig.getProperty("mfp.push.gcm.proxy.password");
			// The password is masked, so only whether one is set reaches the log.
			logger.debug("GCMMediator", "proxyPassword is "+ (password == null ? null : "****"));
			// An empty user drops both credentials, so the proxy is set up without authentication
			// even if a password is configured.
			if (Utils.isStringEmpty(user)) {
				user = null;
				password = null;
			}
			clientBuilder.withProxy(proxyHost, proxyPort, proxyProtocol, user, password);
		}				
		httpClient = clientBuilder.build(); 
		// Resends pass checkSender false, so a retried message skips the sender's isClear check;
		// this action sets no retry limit.
		timeoutQueue = new TimeoutQueue("GCM-sender", MAX_SENDER_QUEUE_LENGTH,
				MAX_SENDER_WAIT_SEC, new TimeoutQueue.ResendAction() {
			@Override
			public void resend(GCMNotification message, TimeoutQueue queue) { // no limit on retries
				sendOrWait(message, false);
			}
		});
	}
	
	@Override
	public synchronized void registerEnvironment(String environmentId, PushEnvironmentInfo credentials, String ApplicationId) {
		// Credentials must be PushGcmEnvironmentInfo, or the cast throws ClassCastException.
		PushGcmEnvironmentInfo gcmCredentials = (PushGcmEnvironmentInfo)credentials;
		String senderApiKey = gcmCredentials.getApiKey();
		String senderId = gcmCredentials.getSenderId();
		// A known API key reuses its sender and only updates the sender id when it differs.
		GCMSender sender = senders.get(senderApiKey);
		if (sender == null) {
			sender = new GCMSender(this, senderApiKey, senderId, this.timeoutQueue);
			senders.put(senderApiKey, sender);
		} else if (!Utils.areSame(sender.getSenderId(), senderId)) {
			sender.setSenderId(senderId);
		}
		sender.registerEnvironment(environmentId);
		// put returns the environment's previous key; if that key differs, the environment is
		// moved off the old sender.
		final String previousValue = senderKeys.put(environmentId, senderApiKey);
		if (previousValue != null && !previousValue.equals(senderApiKey)) {
			logger.warn("registerEnvironment", "logger.appMediator", environmentId);
			// unregister app from previous connection
			GCMSender oldSender = senders.get(previousValue);
			if (oldSender != null && oldSender.unregisterEnvironment(environmentId)) {
				senders.remove(previousValue);
				oldSender.destroy();
			}
		}
	}

	@Override
	public synchronized void unregisterEnvironment(String environmentId) {
		// Removing the mapping first means later sends for this environment find no sender.
		final String senderKey = senderKeys.remove(environmentId);
		if (senderKey != null) {
			GCMSender sender = senders.get(senderKey);
			if (sender != null && sender.unregisterEnvironment(environmentId)) {
				senders.remove(senderKey);
				sender.destroy();
			}			
		}
	}
	
	@Override
	public void maintain() {
	}
	
	
	/**
	 * Sends the notification through the sender registered for its environment.
	 */
	@Override
	public void sendNotification(final Notification message) {
			// First attempts pass true so the sender's isClear check runs.
			sendOrWait((GCMNotification)message, true);		
	}
	
	// checkSender will be false for notification which have been retried
	void sendOrWait(GCMNotification message, boolean checkSender) {

		GCMSender sender;
		// The maps are read under the same lock their writers hold; the send itself runs outside
		// it.
		synchronized (this) {
			// An unknown environment gives a null key, and HashMap.get(null) returns null here,
			// leading to the not-registered branch.
			sender = senders.get(senderKeys.get(message.getEnvironmentId()));
		}
		logger.entering("sendOrWait");
		if (sender != null) {
			boolean tryAgain = true;
			while (tryAgain) {
				// If the semaphore refuses, the loop ends with no send.
				if (serviceSemaphore.canSend()) {
					logger.debug("sendOrWait", "Yes semaphore can send");
					// When the sender reports the message is not clear, the loop stops without
					// sending it.
					if (checkSender && !sender.isClear(message)) {
						tryAgain = false;
					} else {
						// The endpoint is read on every attempt; a null or empty value falls back
						// to the FCM URL.
						String gcmEndpoint = pushConfig.getProperty("mfp.push.gcm.endpoint");
						if (gcmEndpoint == null || gcmEndpoint.equals("")){
							gcmEndpoint = "https://fcm.googleapis.com/fcm/send";
						}
						logger.debug("sendOrWait", "FCM endpoints : " + gcmEndpoint);
						// -1 means success, 0 doubles the back-off, and any other value becomes
						// the back-off in seconds; in the last two cases tryAgain stays true, so
						// the loop waits on the semaphore and resends.
						final int requestedTimeout = sender.sendAndVerify(httpClient, message, gcmEndpoint);
						logger.debug("sendOrWait", "requestedTimeout is " + requestedTimeout);
						switch (requestedTimeout) {
						case (-1): // OK
							serviceTimeoutSec = INITIAL_SERVICE_TIMEOUT_SEC;
							tryAgain = false;
							break;
						// Double the semaphore timeout
						case (0):
							serviceTimeoutSec *= 2 ;
							serviceSemaphore.setTimeout(serviceTimeoutSec);						
							break;
							// Wait as long as requested
						default :
							serviceTimeoutSec = requestedTimeout;
							serviceSemaphore.setTimeout(serviceTimeoutSec);
							break;						
						}
					}
					logger.debug("sendOrWait", "serviceTimeoutSec is "+ serviceTimeoutSec+" try Again : "+tryAgain);
				} else {
					tryAgain = false;
				}
			}
		} else { // no sender registered for the notification's environment
			// The failure is logged, counted against the application and tag, and reported as a
			// dispatch failure with reason appNotRegistered.
			logger.error("sendOrWait", "logger.gcmNotRegistered", message.getEnvironmentId());
			incrementMessageErrorsCount(message.getApplicationId(), message.getTagId(), "appNotRegistered");
			fireMsgDispatchFailureEvent(message.getNotificationId(), message.getBatchNumber(), "appNotRegistered");
		}
	}	
	
	/**
	 * Called when GCM notifies invalid device.
	 */
	void invalidDevice(String deviceRegistrationId){
		// Delegates to the base class to remove subscriptions holding this token.
		deleteDeviceSubscriptionByToken(deviceRegistrationId);			
	}
	
	/**
	 * Called when GCM notifies on updated device ID.
	 */
	void updateDeviceSubsciption(String oldDeviceRegistrationId, String newDeviceRegistrationId) {
		updateDeviceSubscriptionByToken(oldDeviceRegistrationId, newDeviceRegistrationId);
	}

	@Override
	public Platform getPlatform() {
		return Platform.G;
	}

	@Override
	public Collection<String> getRegisteredEnvironments() {
		// A read-only view of the live key set, so it reflects later registrations and
		// unregistrations.
		return Collections.unmodifiableCollection(senderKeys.keySet());
	}

	@Override
	public int getMaxConnections() {
		// Defaults to 10 when the property is not set.
		return pushConfig.getInt("mfp.push.gcm.connections", 10);
	}

	@Override
	protected int getMaxThreads() {
		return getMaxConnections();
	}

	private int getSocketTimeout() {
		// The 5000 and 10000 defaults are passed unchanged to withTimeouts in the constructor.
		return pushConfig.getInt("mfp.push.socketTimeout", 5000);
	}
	
	private int getconnectionTimeout() {
		return pushConfig.getInt("mfp.push.connectionTimeout", 10000);
	}

	public String addTokenToAndroidKey(String applicationId, String token, String userId, String androidKey) {
		// Returns the sender's result, or null after logging a warning when no sender is found or
		// GCMException is thrown.
		GCMSender sender = senders.get(senderKeys.get(applicationId));
		if (sender != null) {
			try {
				return sender.addTokenToAndroidKey(httpClient, token, userId, androidKey); 
			} catch (final GCMException e) {
				logger.warn(e, "addTokenToAndroidKey", "logger.errorAddingTokenToGCMKey", token, e.getLocalizedMessage());
			}
		} else {
			logger.warn("addTokenToAndroidKey", "logger.gcmNotRegistered", applicationId);
		}
		return null;
	}

	public String deleteTokenFromAndroidKey(String applicationId, String token, String userId, String androidKey) {
		// Same lookup and null-on-failure handling as addTokenToAndroidKey.
		GCMSender sender = senders.get(senderKeys.get(applicationId));
		if (sender != null) {
			try {
				return sender.deleteTokenFromAndroidKey(httpClient, token, userId, androidKey); 
			} catch (final GCMException e) {
				logger.warn(e, "deleteTokenFromAndroidKey", "logger.errorDeletingTokenFromGCMKey", token, e.getLocalizedMessage());
			}
		} else {
			logger.warn("deleteTokenFromAndroidKey", "logger.gcmNotRegistered", applicationId);
		}
		return null;
	}

	@Override
    public boolean isRegistered(String environmentId, PushEnvironmentInfo ps) {
		// Registered when the stored key equals the new key, or when both are null; a stored key
		// with a null new key gives false.
		String currentSenderKey = senderKeys.get(environmentId);
		PushGcmEnvironmentInfo gcmCredentials = (PushGcmEnvironmentInfo)ps;
		String newApiKey =  gcmCredentials.getApiKey();
		if (currentSenderKey == null && newApiKey == null) {
			return true;
		} else if (currentSenderKey == null) {
			return false;
		} else if (currentSenderKey.equals(newApiKey)){
			 return true; //registered
		} else {
			return false;

		}
	}
	
}
