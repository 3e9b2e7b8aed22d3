/*
 * Routes push work for one Platform value to per-platform HTTP senders that share one pooled
 * HttpClient. The register and unregister methods are synchronized on this instance and keep maps
 * from environment ID to a sender or sender key. The send methods read those maps under the same
 * lock to pick a sender for each notification. For platform G, GCMSender objects are shared by API
 * key, and a TimeoutQueue hands postponed notifications back to sendNotification; S senders are
 * shared by gateway name, and W gets one sender per environment.
 */
package com.ibm.mfp.push.server.notification.http;

import com.ibm.json.java.JSONObject;
import com.ibm.mfp.push.server.common.Platform;
import com.ibm.mfp.push.server.common.PushHttpClientBuilder;
import com.ibm.mfp.push.server.core.PushServiceImpl;
import com.ibm.mfp.push.server.core.api.PushEnvironmentInfo;
import com.ibm.mfp.push.server.core.api.PushGcmEnvironmentInfo;
import com.ibm.mfp.push.server.core.api.PushSmsEnvironmentInfo;
import com.ibm.mfp.push.server.core.api.PushWnsEnvironmentInfo;
import com.ibm.mfp.push.server.exceptions.GCMException;
import com.ibm.mfp.push.server.logger.BaseLogger;
import com.ibm.mfp.push.server.logger.PushWorksLogger;
import com.ibm.mfp.push.server.notification.Mediator;
import com.ibm.mfp.push.server.notification.Notification;
import com.ibm.mfp.push.server.notification.gcm.GCMNotification;
import com.ibm.mfp.push.server.notification.gcm.GCMSender;
import com.ibm.mfp.push.server.notification.gcm.TimeoutQueue;
import com.ibm.mfp.push.server.notification.sms.Gateway;
import com.ibm.mfp.push.server.notification.sms.SMSConfiguration;
import com.ibm.mfp.push.server.notification.sms.SMSNotification;
import com.ibm.mfp.push.server.notification.sms.SMSSender;
import com.ibm.mfp.push.server.notification.wns.WNSMessage;
import com.ibm.mfp.push.server.notification.wns.WNSNotification;
import com.ibm.mfp.push.server.notification.wns.WNSSender;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

/**
 * The Platform value is fixed at construction, so every switch below takes the same branch for the
 * life of the object.
 */
public class HttpMediator extends Mediator {
	private static final PushWorksLogger logger = new PushWorksLogger(HttpMediator.class,
			BaseLogger.MessagesBundles.CORE);

	// Keys are sender keys, values are the sender itself
	private final Map<String, GCMSender> senders = new HashMap<String, GCMSender>();// Google
	/**
	 * Keyed by gateway name, so environments that name the same gateway share one SMSSender.
	 */
	private final Map<String, SMSSender> SMSsenders = new HashMap<String, SMSSender>();// SMS
	/**
	 * Keyed by environment ID, so each W environment owns its own sender.
	 */
	private final Map<String, WNSSender> WNSsenders = new HashMap<String, WNSSender>();// WNS
	// next map maps environmentId to sender key
	private final Map<String, String> senderKeys = new HashMap<String, String>();
	// The maximum number of postponed sending actions that we are willing to
	// hold on to before start dropping them
	private static final int MAX_SENDER_QUEUE_LENGTH = 50000;

	// If a postponed push message is older than this many seconds, we drop it
	private static final int MAX_SENDER_WAIT_SEC = 600;

	/**
	 * Created in the constructor only for platform G and stays null otherwise; every GCMSender
	 * receives this same instance.
	 */
	private TimeoutQueue timeoutQueue = null;

	/**
	 * Built once and used by every send path, the SMS senders and the token calls, so the pool
	 * size from getMaxConnections bounds concurrent requests across all of them.
	 */
	private final HttpClient httpClient;
	/**
	 * Maps environment ID to gateway name; unregisterSMSEnvironment uses it to find the SMSSender
	 * to release, and getRegisteredEnvironments lists its keys for S.
	 */
	private final Map<String, String> environments = new HashMap<String, String>();// SMS

	/**
	 * Holds the API key from the most recent registerGCMEnvironment call, whichever environment
	 * that call was for.
	 */
	public String senderApiKey;
	private Platform platform;

	/**
	 * Relies on pushConfig, inherited and usable after super(pds), for both the connection count
	 * and the proxy flag.
	 */
	public HttpMediator(PushServiceImpl pds, Platform platform) {
		super(pds);
		this.platform = platform;
		PushHttpClientBuilder clientBuilder = new PushHttpClientBuilder();

		// Add number of connection to HTTP client
		logger.debug("HTTPMediator()", "The number of maximum connections for HTTP is " + getMaxConnections());
		// With the default from getMaxConnections, the pool allows 10 connections.
		clientBuilder.withConnections(getMaxConnections());

		clientBuilder.withCookiePolicy("netscape");

		// set read socket timeout to 15 seconds:
		clientBuilder.withSocketTimeout(15 * 1000);
		// Both timeouts are in milliseconds: 15 * 1000 = 15000, so a stalled connect or read makes
		// execute throw after 15 seconds.
		clientBuilder.withConnectionTimeout(15 * 1000);

		// The flag is only logged; none of the builder calls receive it.
		boolean proxyEnabled = this.pushConfig.getBoolean("mfp.push.gcm.proxy.enabled");
		logger.debug("HttpMediator()", "proxy enabled is " + proxyEnabled);
		this.httpClient = clientBuilder.build();
		switch (platform) {
		case G:
			// The queue holds at most 50000 postponed notifications and drops any older than 600
			// seconds (10 minutes). Its resend callback goes back through sendNotification, which
			// on platform G reaches sendGCMNotification again.
			this.timeoutQueue = new TimeoutQueue("HTTPMediator", MAX_SENDER_QUEUE_LENGTH, MAX_SENDER_WAIT_SEC,
					new TimeoutQueue.ResendAction() {

						@Override
						public void resend(GCMNotification notification, TimeoutQueue queue) {
							HttpMediator.this.sendNotification(notification);
						}
					});
			break;

		default:
			break;
		}
	}

	/**
	 * Passes this instance's own maps to the per-platform helpers; platforms other than G, S and W
	 * are ignored without error.
	 */
	@Override
	public synchronized void registerEnvironment(String environmentId, PushEnvironmentInfo credentials,
			String applicationId) {
		switch (platform) {
		case G:
			registerGCMEnvironment(environmentId, credentials);
			break;
		case S:
			registerSMSEnvironment(environmentId, credentials, this, SMSsenders, environments);
			break;
		case W:
			registerWNSEnvironment(environmentId, credentials, this, WNSsenders);
			break;
		default:
			break;
		}
	}

	/**
	 * Unknown environment IDs do nothing in every branch, because each helper checks its map
	 * lookup for null first.
	 */
	@Override
	public synchronized void unregisterEnvironment(String environmentId) {
		switch (platform) {
		case G:
			unregisterGCMEnvironment(environmentId);
			break;
		case S:
			unregisterSMSEnvironment(environmentId, SMSsenders, environments);
			break;
		case W:
			unregisterWNSEnvironment(environmentId, WNSsenders);
			break;
		default:
			break;
		}
	}

	@Override
	public void maintain() {
		// currently does nothing
		return;
	}

	/**
	 * This is also the target of the TimeoutQueue resend callback, so retried notifications go
	 * through the same routing as new ones.
	 */
	@Override
	public void sendNotification(Notification notification) {
		switch (platform) {
		case G:
			sendGCMNotification(notification);
			break;
		case S:
			sendSMSNotification(notification);
			break;
		case W:
			sendWNSNotification(notification);
			break;
		default:
			break;
		}
	}

	public synchronized void registerGCMEnvironment(String environmentId, PushEnvironmentInfo credentials) {
		// The cast throws ClassCastException if the credentials are not a PushGcmEnvironmentInfo.
		PushGcmEnvironmentInfo gcmCredentials = (PushGcmEnvironmentInfo) credentials;
		// This field is overwritten on every G registration. sendGCMNotification uses it in
		// the Authorization header only when the notification's environment has no stored key.
		senderApiKey = gcmCredentials.getApiKey();
		String senderId = gcmCredentials.getSenderId();
		// Senders are keyed by API key, so a second environment with the same key joins the
		// existing sender instead of creating a new one.
		GCMSender sender = senders.get(senderApiKey);
		if (sender == null) {
			sender = new GCMSender(this, senderApiKey, senderId, timeoutQueue);
			this.senders.put(senderApiKey, sender);
		} else {
			if (sender.getSenderId() != senderId) {
				sender.setSenderId(senderId);
			}
		}

		// Adding the environment here is what lets the sender's unregisterEnvironment later report
		// that no environments remain.
		sender.registerEnvironment(environmentId);

		// Store association between environmentId and sender key (for removing
		// the environment later)
		String prevValue = this.senderKeys.put(environmentId, senderApiKey);
		// The environment moved to a different key, so it leaves the sender of the old key, which
		// is removed and destroyed once no other environment is registered on it.
		if (prevValue != null && !prevValue.equals(senderApiKey)) {
			logger.warn("registerGCMEnvironment()", "logger.appMediator", environmentId);
			// drop the sender of the previous key
			GCMSender prevSender = this.senders.get(prevValue);
			if (prevSender != null && prevSender.unregisterEnvironment(environmentId)) {
				this.senders.remove(prevValue);
				prevSender.destroy();
			}
		}

	}

	/**
	 * registerEnvironment supplies this instance, SMSsenders and environments as the arguments.
	 * Re-registering an environment ID always logs a warning, but only a change of gateway name
	 * releases the old sender.
	 */
	public synchronized void registerSMSEnvironment(String environmentId, PushEnvironmentInfo credentials,
			HttpMediator httpMediator, Map<String, SMSSender> senders, Map<String, String> environments) {
		PushSmsEnvironmentInfo smsCredentials = (PushSmsEnvironmentInfo) credentials;
		String gwId = smsCredentials.getGatewayName();
		logger.debug("registerSMSEnvironment()", "parameters are " + smsCredentials.getGatewayParameters());
		if (smsCredentials.getGatewayParameters() != null) {
			logger.debug("registerSMSEnvironment()", "parameters are " + smsCredentials.getGatewayParameters().size());
		}
		// Store association between environmentId and gateway name (for removing
		// lately)
		String prevValue = environments.put(environmentId, gwId);
		if (prevValue != null) {
			logger.warn("registerSMSEnvironment()", "logger.appMediator", environmentId);
			if (!prevValue.equals(gwId)) {
				SMSSender previousSender = senders.get(prevValue);
				if (previousSender != null && previousSender.unregisterEnvironment(environmentId)) {
					senders.remove(prevValue);
				}
			}
		}

		// A gateway is built from the credentials on every call. If a sender for this gateway name
		// already exists, createSMSSender keeps that sender, and this gateway is only checked for
		// null.
		SMSConfiguration smsConfig = new SMSConfiguration(smsCredentials.getGatewayHost(),
				smsCredentials.getGatewayPort(), smsCredentials.getGatewayName(),
				smsCredentials.getGatewayProgramName(), smsCredentials.getGatewayParameters());

		if (smsConfig.getGateway().getParameters() != null) {
			logger.debug("registerSMSEnvironment()",
					"gate way paratemeters " + smsConfig.getGateway().getParameters());
		}

		Gateway gateway = smsConfig.getGateway();
		createSMSSender(gateway, gwId, environmentId, senders, httpMediator);
	}

	/**
	 * Throws a RuntimeException naming gwId when the configuration produced no gateway. Otherwise
	 * it reuses or creates the sender for gwId and adds the environment to it.
	 */
	private void createSMSSender(Gateway gateway, String gwId, String environmentId, Map<String, SMSSender> senders,
			HttpMediator httpMediator) {
		if (gateway == null) {
			logger.error("createSMSSender()", "logger.smsConfigNull");
			throw new RuntimeException("Gateway '" + gwId + "' doesn't exist.");
		}
		SMSSender sender = senders.get(gwId);
		if (sender == null) {
			sender = new SMSSender(httpMediator, gateway);
			senders.put(gwId, sender);
		}

		sender.registerEnvironment(environmentId);
	}

	/**
	 * Each call yields a fresh WNSSender bound to this environment ID, so changed credentials
	 * always take effect.
	 */
	public synchronized void registerWNSEnvironment(String environmentId, PushEnvironmentInfo credentials,
			HttpMediator mediator, Map<String, WNSSender> senders) {
		PushWnsEnvironmentInfo wnsEnvInfo = (PushWnsEnvironmentInfo) credentials;
		// Destroys old sender for this environment, if exists
		unregisterWNSEnvironment(environmentId, senders);

		// Create a new sender for this environment
		WNSSender sender = new WNSSender(mediator, wnsEnvInfo, environmentId);

		senders.put(environmentId, sender);
	}

	/**
	 * The senderKeys entry is removed first, so a second call for the same ID finds no key and
	 * does nothing.
	 */
	public synchronized void unregisterGCMEnvironment(String environmentId) {
		// find the sender key for this environment
		String senderKey = senderKeys.remove(environmentId);
		if (senderKey != null) {

			// remove environment form sender info
			GCMSender sender = senders.get(senderKey);
			if (sender != null) {
				if (sender.unregisterEnvironment(environmentId)) {
					// no more registered environments - removing the sender
					// from
					// service
					senders.remove(senderKey);
					sender.destroy();
				}
			}
		}
	}

	/**
	 * A released SMSSender is only dropped from the map; no destroy call is made on this path.
	 */
	public synchronized void unregisterSMSEnvironment(String environmentId, Map<String, SMSSender> senders,
			Map<String, String> environments) {
		// find the sender key/GatewayId for this environment
		String gwId = environments.remove(environmentId);
		if (gwId != null) {
			SMSSender sender = senders.get(gwId);
			if (sender != null && sender.unregisterEnvironment(environmentId)) {
				// no more registered environments - removing the sender from
				// service
				senders.remove(gwId);
			}
		}
	}

	/**
	 * The sender is destroyed at once, since W senders are never shared between environments.
	 */
	public synchronized void unregisterWNSEnvironment(String environmentId, Map<String, WNSSender> senders) {
		WNSSender sender = senders.get(environmentId);
		if (sender != null) {
			senders.remove(environmentId);
			sender.destroy();
		}
	}

	/**
	 * Returns live read-only views of the map keys, so later registrations show up in a collection
	 * already handed out. Platform A and any unlisted platform get null.
	 */
	@Override
	public Collection<String> getRegisteredEnvironments() {
		switch (platform) {
		case G:
			return Collections.unmodifiableCollection(this.senderKeys.keySet());
		case A:
			break;
		case S:
			return Collections.unmodifiableCollection(this.environments.keySet());
		case W:
			return Collections.unmodifiableCollection(this.WNSsenders.keySet());
		default:
			break;
		}
		return null;
	}

	/**
	 * Posts the notification's JSON to an endpoint assembled from configuration and only logs the
	 * outcome; no status or exception reaches the caller.
	 */
	protected final void sendGCMNotification(Notification notification) {
		String sourceMethod = "sendGCMNotification()";
		GCMNotification gcmNotification = (GCMNotification) notification;
		HttpResponse httpResponse = null;
		try {
			// DataPower Info
			String Datapower = pushConfig.getProperty("mfp.push.dp.endpoint");
			String GCMPort = pushConfig.getProperty("mfp.push.dp.gcm.port");

			String FCM_SEND_ENDPOINT = "https://" + Datapower + ":" + GCMPort + "/fcm/send";
			logger.debug(sourceMethod, "FCM_SEND_ENDPOINT : " + FCM_SEND_ENDPOINT);

			HttpPost request = new HttpPost(FCM_SEND_ENDPOINT);

			String requestBody = gcmNotification.getMessage().toJson().toString();
			logger.debug(sourceMethod, "Request : " + request);
			logger.debug(sourceMethod, "Sending JSON : " + requestBody);
			String apiKey;
			// The lock matches the synchronized register methods that write senderKeys.
			synchronized (this) {
				apiKey = senderKeys.get(notification.getEnvironmentId());
			}
			// Falls back to the key of the most recent G registration when no key is stored for
			// this environment.
			if (apiKey == null) {
				apiKey = senderApiKey;
			}
			logger.debug(sourceMethod, "senderApiKey set : " + (apiKey != null));

			HttpEntity jsonEntity = new StringEntity(requestBody, ContentType.APPLICATION_JSON);

			request.setEntity(jsonEntity);
			request.setHeader("Authorization", "key=" + apiKey);
			httpResponse = this.httpClient.execute(request);

			StatusLine statusLine = httpResponse.getStatusLine();

			int httpResponseCode = statusLine.getStatusCode();
			logger.debug(sourceMethod, "httpResponseCode : " + httpResponseCode);
			// A non-200 status is only logged at debug level; the response body is not read.
			if (httpResponseCode == 200) {
				// Success Messaage
				logger.debug(sourceMethod, "Http Resposne Code : 200");
			} else {
				logger.debug(sourceMethod, "failure to send Http ");
			}

		} catch (Exception e) {
			// Every failure is reported with the same not-registered message key, including
			// connection and timeout errors from execute.
			logger.error(sourceMethod, "logger.gcmNotRegistered", notification.getEnvironmentId());
		} finally {
			// Consuming the entity releases the pooled connection. Without it, repeated sends
			// could exhaust the pool sized by getMaxConnections.
			if (httpResponse != null) {
				HttpEntity entity = httpResponse.getEntity();
				try {
					EntityUtils.consume(entity);
				} catch (IOException e) {
					logger.error(sourceMethod, "logger.gcmNotRegistered", notification.getEnvironmentId());
				}
			}
		}

	}

	/**
	 * Looks up the gateway by application ID with a -sms suffix, not by the notification's
	 * environment ID. For application app1, the key is app1-sms.
	 */
	protected void sendSMSNotification(Notification notification) {
		SMSNotification smsNotification = (SMSNotification) notification;
		logger.debug("sendSMSNotification()", "phone number is " + smsNotification.getPhoneNumber());
		String envId = smsNotification.getApplicationId();
		// We added a suffix for SMS environment ID
		envId = envId.concat("-sms");
		String gatewayId;
		synchronized (this) {
			gatewayId = this.environments.get(envId);
		}
		logger.debug("sendSMSNotification()", "gate way id is " + gatewayId);
		// Fallback: when the tag ID contains a dot, the phone number field is parsed as JSON and
		// its wl.sms.gateway.id value names the gateway. A parse failure only prints the stack
		// trace and leaves gatewayId null.
		if (gatewayId == null) {
			String eventSource = smsNotification.getTagId();
			logger.debug("sendSMSNotification()", "eventsource is " + eventSource);
			if (eventSource != null && eventSource.contains(".")) {
				try {
					JSONObject options = JSONObject.parse(smsNotification.getPhoneNumber());
					gatewayId = (String) options.get("wl.sms.gateway.id");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		SMSSender sender;
		synchronized (this) {
			sender = SMSsenders.get(gatewayId);
		}
		// If no sender is found, the notification is not retried, and one failure event is fired
		// for the whole notification.
		if (sender != null) {
			sender.sendNotification(this.httpClient, smsNotification);
		} else {
			logger.warn("sendSMSNotification()", "logger.smsNotRegistered", smsNotification.getEnvironmentId());
			fireMsgDispatchFailureEvent(notification.getNotificationId(), notification.getBatchNumber(),
					"smsNotRegistered");
		}
	}

	/**
	 * The dispatch event counts every message before any is sent. Messages that later fail for
	 * lack of a sender therefore appear both in that count and in the failure events.
	 */
	public void sendWNSNotification(Notification notification) {
		logger.debug("sendWNSNotification()", "Inside send Notification for WNS");
		WNSNotification wnsNotification = (WNSNotification) notification;

		// Here we count notification dispatch to all devices

		this.fireNotificationDispatchEvent(notification.getNotificationId(), notification.getBatchNumber(),
				wnsNotification.getMessages().size(), notification.getApplicationId(), notification.getTagId(),
				notification.getAlert(), notification.getDeviceIds(), "Windows");

		for (WNSMessage message : wnsNotification.getMessages()) {
			// WNSsendOrWait looks up the sender again, so a sender unregistered between the two
			// lookups reaches that method's else branch.
			if (getWNSSender(message.environmentId()) != null)
				WNSsendOrWait(message);
			else {
				logger.error("sendWNSNotification()", "logger.wnsNotRegistered", message.environmentId());
				// Fire message failure event

				fireMsgDispatchFailureEvent(notification.getNotificationId(), notification.getBatchNumber(),
						"appNotRegistered");
			}
		}
	}

	/**
	 * Repeats sendAndVerify while it returns 1. A result of 0 queues the message on the sender's
	 * retry queue, and any other value ends the loop with no further action. Example: results 1,
	 * 1, 0 mean three sends and one queued retry.
	 */
	public void WNSsendOrWait(WNSMessage message) {
		WNSSender sender = getWNSSender(message.environmentId());
		logger.debug("WNSsendOrWait()", "Enrty");
		if (sender != null) {
			boolean RequestFailed = true;
			while (RequestFailed) {
				int SendOrWaitStatus = sender.sendAndVerify(message);
				switch (SendOrWaitStatus) {
				case 0: {
					// In case the request is not successfully resent, put
					// it into the retry
					// queue.
					sender.getRetryQueue().addMessage(message);
					RequestFailed = false;
					break;
				}
				case 1: {
					break;
				}
				default: {
					RequestFailed = false;
				}
				}
			}
		} else {
			logger.error("WNSsendOrWait()", "logger.wnsNotRegistered", message.environmentId());
			// Should never happen
			incrementMessageErrorsCount(message.applicationId(), message.tagId(), "appNotRegistered");
		}
	}

	/**
	 * Synchronized so the lookup sees the map as left by the synchronized register and unregister
	 * methods.
	 */
	private synchronized WNSSender getWNSSender(String environmentId) {
		return this.WNSsenders.get(environmentId);
	}

	/**
	 * Both callbacks are package-private and only forward to the inherited token-based
	 * subscription methods.
	 */
	void invalidDevice(String deviceRegistrationId) {
		deleteDeviceSubscriptionByToken(deviceRegistrationId);
	}

	void updateDeviceSubsciption(String oldDeviceRegistrationId, String newDeviceRegistrationId) {
		updateDeviceSubscriptionByToken(oldDeviceRegistrationId, newDeviceRegistrationId);
	}

	/**
	 * Uses the http client for the mediator to send the request.
	 */
	public String addTokenToAndroidKey(String applicationId, String token, String userId, String androidKey) {
		// The applicationId is used as a senderKeys key, so it must match an environment ID
		// registered through registerGCMEnvironment. When no sender is found, the method logs a
		// warning and returns null; a GCMException also ends in null.
		GCMSender sender = this.senders.get(senderKeys.get(applicationId));

		// if there is no registered environment we don't need to do anything
		if (sender != null) {
			try {
				return sender.addTokenToAndroidKey(this.httpClient, token, userId, androidKey);
			} catch (GCMException e) {
				logger.warn(e, "addTokenToAndroidKey()", "logger.errorAddingTokenToGCMKey", token,
						e.getLocalizedMessage());
			}
		} else {
			logger.warn("addTokenToAndroidKey()", "logger.gcmNotRegistered", applicationId);
		}
		return null;
	}

	/**
	 * Uses the http client for the mediator to send the request.
	 */
	public String deleteTokenFromAndroidKey(String applicationId, String token, String userId, String androidKey) {
		// Uses the same lookup and the same null-on-failure handling as addTokenToAndroidKey.
		GCMSender sender = this.senders.get(senderKeys.get(applicationId));
		// if there is no registered environment we don't need to do anything
		if (sender != null) {
			try {
				return sender.deleteTokenFromAndroidKey(this.httpClient, token, userId, androidKey);
			} catch (GCMException e) {
				logger.warn(e, "deleteTokenFromAndroidKey()", "logger.errorDeletingTokenFromGCMKey", token,
						e.getLocalizedMessage());
			}
		} else {
			logger.warn("deleteTokenFromAndroidKey()", "logger.gcmNotRegistered", applicationId);
		}
		return null;
	}

	@Override
	public boolean isRegistered(String environmentId, PushEnvironmentInfo ps) {
		switch (platform) {
		case G:
			return isGCMRegistered(environmentId, ps, this.senderKeys);
		case A:
			return false;
		case W:
			return false;
		default:
			break;
		}
		return false;
	}

	/**
	 * Examples: stored k1 and new k1 give true; nothing stored and a new key k1 give false; both
	 * null give true; stored k1 and a new null key give false, since equals(null) is false.
	 */
	public boolean isGCMRegistered(String env, PushEnvironmentInfo newCredentials, Map<String, String> senderKeys) {
		String currentSenderKey = senderKeys.get(env);
		PushGcmEnvironmentInfo gcmCredentials = (PushGcmEnvironmentInfo) newCredentials;
		String newApiKey = gcmCredentials.getApiKey();
		if (currentSenderKey == null && newApiKey == null) {
			// both null
			return true;
		} else if (currentSenderKey == null) {
			return false;
		} else if (currentSenderKey.equals(newApiKey)) {
			return true;
		}
		return false;
	}

	@Override
	public int getMaxConnections() {
		// Defaults to 10 when mfp.push.gcm.connections is not configured. This one value sizes the
		// client pool and is also returned by getMaxThreads.
		return pushConfig.getInt("mfp.push.gcm.connections", 10);
	}

	@Override
	protected int getMaxThreads() {
		return getMaxConnections();
	}

	@Override
	public Platform getPlatform() {
		return null;
	}
}
