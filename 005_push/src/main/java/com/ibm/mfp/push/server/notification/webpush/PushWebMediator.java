package com.ibm.mfp.push.server.notification.webpush;

import com.ibm.json.java.JSONObject;
import com.ibm.mfp.push.server.beans.Message;
import com.ibm.mfp.push.server.common.Utils;
import com.ibm.mfp.push.server.core.PushServiceImpl;
import com.ibm.mfp.push.server.core.api.WebPushEnvironmentInfo;
import com.ibm.mfp.push.server.logger.BaseLogger;
import com.ibm.mfp.push.server.logger.PushWorksLogger;
import com.ibm.mfp.push.server.notification.Mediator;
import com.ibm.mfp.push.server.notification.Notification;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.martijndwars.webpush.PushService;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;

/**
 * Common part of the browser mediators: turns a web push notification into one encrypted request
 * per device and reads the push services' error answers.
 */
public abstract class PushWebMediator extends Mediator {
	private static final PushWorksLogger LOG = new PushWorksLogger(PushWebMediator.class, BaseLogger.MessagesBundles.CORE);

	/**
	 * The requests of one notification, with the ids of the devices they go to (in the same
	 * order) and the ids of the devices whose subscription is unusable.
	 */
	public static class WebPushBulkRequst {
		private final List<nl.martijndwars.webpush.Notification> requestList = new ArrayList<nl.martijndwars.webpush.Notification>();
		private final List<Long> validDeviceIds = new ArrayList<Long>();
		private final List<Long> invalidDeviceIds = new ArrayList<Long>();

		public List<nl.martijndwars.webpush.Notification> getRequestList() {
			return requestList;
		}

		public List<Long> getValidDeviceIds() {
			return validDeviceIds;
		}

		public List<Long> getInvalidDeviceIds() {
			return invalidDeviceIds;
		}
	}

	/**
	 * The web settings of each application, by application id, for their VAPID keys.
	 */
	private final Map<String, WebPushEnvironmentInfo> vapidSettings = new HashMap<String, WebPushEnvironmentInfo>();

	protected PushWebMediator(PushServiceImpl pushService) {
		super(pushService);
		// The web push library reads the subscription and VAPID keys through the Bouncy Castle
		// provider, which has to be registered.
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	protected void keepVapidKeys(String applicationId, WebPushEnvironmentInfo settings) {
		vapidSettings.put(applicationId, settings);
	}

	/**
	 * Signs the requests with the VAPID keys of the application's web settings when they hold
	 * both; without them the requests go unsigned.
	 */
	protected void setVapidKeys(PushService service, String applicationId)
			throws NoSuchProviderException, NoSuchAlgorithmException, InvalidKeySpecException {
		WebPushEnvironmentInfo settings = vapidSettings.get(applicationId);
		if (settings != null && !Utils.isStringEmpty(settings.getVapidPublicKey())
				&& !Utils.isStringEmpty(settings.getVapidPrivateKey())) {
			service.setPublicKey(settings.getVapidPublicKey());
			service.setPrivateKey(settings.getVapidPrivateKey());
		}
	}

	/** The configuration key naming this mediator's queue. */
	protected abstract String getTopicName();

	/** Adds the push service's authorization headers to a request. */
	public abstract void setProviderHeaders(HttpPost request, WebPushNotification notification);

	public abstract void destroy();

	/**
	 * The content shown by the browser: alert, title, icon, URL, payload and notification id.
	 */
	public JSONObject getHttpRequestBodyJson(WebPushNotification notification, int index) {
		JSONObject body = new JSONObject();
		body.put("alert", notification.getAlert());
		body.put("url", notification.getURL());
		body.put(Notification.NID, notification.getNotificationId());
		Message.WebSettings web = notification.getWebSettings();
		if (web != null) {
			body.put("title", web.getTitle());
			body.put("iconUrl", web.getIconUrl());
			body.put("payload", web.getPayload());
		}
		return body;
	}

	/**
	 * One request per device whose subscription holds an endpoint and both keys; the others are
	 * listed as invalid.
	 */
	protected WebPushBulkRequst prepareHttpRequest(WebPushNotification notification) {
		WebPushBulkRequst bulk = new WebPushBulkRequst();
		List<String> subscriptions = notification.getEndpoint();
		List<Long> deviceIds = notification.getDeviceIds();
		for (int i = 0; i < subscriptions.size(); i++) {
			try {
				JSONObject subscription = JSONObject.parse(subscriptions.get(i));
				JSONObject keys = (JSONObject) subscription.get("keys");
				byte[] payload = getHttpRequestBodyJson(notification, i).toString().getBytes(StandardCharsets.UTF_8);
				Message.WebSettings web = notification.getWebSettings();
				int ttl = web != null && web.getTimeToLive() != null ? web.getTimeToLive() : 0;
				nl.martijndwars.webpush.Notification request = new nl.martijndwars.webpush.Notification(
						(String) subscription.get("endpoint"), (String) keys.get("p256dh"), (String) keys.get("auth"),
						payload);
				if (ttl > 0) {
					request = new nl.martijndwars.webpush.Notification(request.getEndpoint(),
							request.getUserPublicKey(), request.getUserAuth(), payload, ttl);
				}
				bulk.getRequestList().add(request);
				bulk.getValidDeviceIds().add(deviceIds.get(i));
			} catch (IOException | GeneralSecurityException | RuntimeException e) {
				LOG.debug("prepareHttpRequest", "Unusable web push subscription of device " + deviceIds.get(i) + ": " + e);
				bulk.getInvalidDeviceIds().add(deviceIds.get(i));
			}
		}
		return bulk;
	}

	/**
	 * Reads the error answer of a push service and adds it to the receivers' context.
	 */
	protected String recordErrorMessage(HttpResponse httpResponse, List<String> ctxMessageReceivers) {
		String errMessage;
		try {
			errMessage = httpResponse.getEntity() == null ? "" : EntityUtils.toString(httpResponse.getEntity());
		} catch (IOException e) {
			errMessage = e.getLocalizedMessage();
		}
		String entry = httpResponse.getStatusLine().getStatusCode() + " " + errMessage;
		LOG.debug("recordErrorMessage", "Web push error: " + entry);
		ctxMessageReceivers.add(entry);
		return errMessage;
	}

	protected void setMessageContextError(String sourceMethod, List<String> ctxMessageReceivers, Exception e) {
		LOG.debug(sourceMethod, "Web push send failed: " + e.getLocalizedMessage());
		ctxMessageReceivers.add(e.getClass().getSimpleName() + " " + e.getLocalizedMessage());
	}

	/** The subscription is gone or expired (answers 404 and 410 carry these words). */
	protected boolean isNotRegisteredHtmlError(String errMessage) {
		String text = errMessage.toLowerCase();
		return text.contains("notregistered") || text.contains("not found") || text.contains("expired")
				|| text.contains("unsubscribed");
	}

	protected boolean isUnauthorizedHtmlError(String errMessage) {
		String text = errMessage.toLowerCase();
		return text.contains("unauthorized") || text.contains("authorization");
	}
}
