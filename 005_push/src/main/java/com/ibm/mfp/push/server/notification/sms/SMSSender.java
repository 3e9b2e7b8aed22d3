/*
 * Sends each SMS notification as one HTTP GET and reports the outcome to the mediator. A dispatch
 * event comes first. On a 2xx answer it records a sent count and a success event; otherwise it
 * writes an error log, an error count and a failure event carrying the status or the exception
 * message. Only the synchronized methods touch the environment set, and sending does not use it.
 */
package com.ibm.mfp.push.server.notification.sms;

import com.ibm.json.java.JSONObject;
import com.ibm.mfp.push.server.logger.BaseLogger;
import com.ibm.mfp.push.server.logger.PushWorksLogger;
import com.ibm.mfp.push.server.notification.Mediator;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.util.EntityUtils;

/**
 * Sends SMS notifications through one gateway: an HTTP GET of http://host:port/programName with
 * the gateway's fixed parameters (each entry of each object in its parameter list), the phone
 * number and the text. Every environment using the gateway is registered to its sender.
 */
public class SMSSender {
	private static final PushWorksLogger logger = new PushWorksLogger(SMSSender.class, BaseLogger.MessagesBundles.CORE);

	private final Mediator mediator;
	private final Gateway gateway;
	/**
	 * Duplicate registrations collapse, so one unregister call removes an environment however
	 * often it was registered.
	 */
	private final Set<String> registeredEnvironments = new HashSet<String>();

	public SMSSender(Mediator mediator, Gateway gateway) {
		this.mediator = mediator;
		this.gateway = gateway;
	}

	public synchronized void registerEnvironment(String environmentId) {
		registeredEnvironments.add(environmentId);
	}

	/**
	 * Returns true when no environment uses the gateway any more.
	 */
	public synchronized boolean unregisterEnvironment(String environmentId) {
		// Removing an id that was never registered changes nothing and still reports whether the
		// set is empty.
		registeredEnvironments.remove(environmentId);
		return registeredEnvironments.isEmpty();
	}

	public void sendNotification(HttpClient httpClient, SMSNotification notification) {
		final String sourceMethod = "sendNotification";
		// The dispatch event precedes the request, so it is fired also for notifications that then
		// fail.
		mediator.fireNotificationDispatchEvent(notification.getNotificationId(), notification.getBatchNumber(), 1,
				notification.getApplicationId(), notification.getTagId(), notification.getAlert(),
				notification.getDeviceIds(), "SMS");
		String reason;
		try {
			HttpGet get = new HttpGet(buildURI(notification));
			HttpResponse response = httpClient.execute(get);
			int status = response.getStatusLine().getStatusCode();
			// The body is read and discarded before the status is judged, so HttpClient can
			// release the connection.
			EntityUtils.consumeQuietly(response.getEntity());
			// Example: 202 counts as sent, while 302 becomes the reason "HTTP 302".
			if (status >= 200 && status < 300) {
				mediator.incrementMessageSentCount(notification.getApplicationId(), notification.getTagId());
				mediator.fireNotificationSuccessEvent(notification.getNotificationId(), notification.getToken());
				return;
			}
			reason = "HTTP " + status;
		} catch (IOException | URISyntaxException e) {
			reason = e.getMessage();
		}
		logger.error(sourceMethod, "logger.smsSendFailed", gateway.getId(), reason);
		mediator.incrementMessageErrorsCount(notification.getApplicationId(), notification.getTagId(), reason);
		// Only the first device id is reported with the failure; an empty list reports null.
		Long deviceId = notification.getDeviceIds().isEmpty() ? null : notification.getDeviceIds().get(0);
		mediator.fireNotificationFailureEvent(deviceId, notification.getApplicationId(),
				notification.getNotificationId(), notification.getToken(), reason);
	}

	private URI buildURI(SMSNotification notification) throws URISyntaxException {
		URIBuilder builder = new URIBuilder().setScheme("http").setHost(gateway.getHostName());
		if (gateway.getPort() != null) {
			builder.setPort(gateway.getPort().intValue());
		}
		String programName = gateway.getProgramName();
		// One leading slash is stripped, so programName "/send" and "send" both give path /send;
		// null gives /.
		builder.setPath("/" + (programName == null ? "" : programName.replaceFirst("^/", "")));
		if (gateway.getParameters() != null) {
			for (Object parameter : gateway.getParameters()) {
				// Each parameter element is cast to JSONObject. A ClassCastException here is not
				// caught below and leaves the method without an error count or failure event.
				for (Object entry : ((JSONObject) parameter).entrySet()) {
					Map.Entry<?, ?> e = (Map.Entry<?, ?>) entry;
					builder.addParameter(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
				}
			}
		}
		// addParameter appends, so a fixed parameter with the same name as the phone or text
		// parameter is sent twice.
		builder.addParameter(gateway.getToParamName(), notification.getToken());
		builder.addParameter(gateway.getTextParamName(), notification.getAlert());
		return builder.build();
	}
}
