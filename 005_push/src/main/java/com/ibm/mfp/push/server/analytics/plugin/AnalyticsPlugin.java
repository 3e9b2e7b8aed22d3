/*
 * init reads the configuration, and every send method for an event kind hands its JSON to post.
 * post drops the event when no endpoint is set; otherwise it queues one HTTP POST on the plug-in's
 * single worker thread. endpoint and authorization are written in init and read later on that
 * worker, so init has to run before any event is sent.
 */
package com.ibm.mfp.push.server.analytics.plugin;

import com.ibm.mfp.push.server.extensions.spi.PushEventStore;
import com.ibm.mfp.push.server.logger.BaseLogger;
import com.ibm.mfp.push.server.logger.PushWorksLogger;

import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.logging.LogRecord;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

/**
 * Analytics plug-in posting each event, as its JSON text, to the analytics endpoint
 * (mfp.push.analytics.endpoint), with Basic authentication when mfp.push.analytics.user is set.
 * Events are posted one after another on a background thread, so a slow or absent analytics
 * server does not hold up the push requests; a failed post is logged and the event dropped.
 */
public class AnalyticsPlugin implements PushEventStore {

	private static final PushWorksLogger LOGGER = new PushWorksLogger(AnalyticsPlugin.class, BaseLogger.MessagesBundles.CORE);

	/**
	 * A single thread means events are posted one at a time, in the order they were submitted. The
	 * daemon flag lets the JVM exit without waiting for posts still in the queue.
	 */
	private final ExecutorService poster = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "analytics-events");
			thread.setDaemon(true);
			return thread;
		}
	});
	/**
	 * One client serves every post, and only the single poster thread uses it.
	 */
	private final HttpClient client = HttpClientBuilder.create().build();
	private String endpoint;
	private String authorization;

	@Override
	public void init(Properties config) {
		// A missing or empty endpoint turns every later post into a no-op.
		endpoint = config.getProperty("mfp.push.analytics.endpoint");
		String user = config.getProperty("mfp.push.analytics.user");
		if (user != null && !user.isEmpty()) {
			// The password defaults to empty, so user "ops" with no password encodes "ops:".
			// Without a user, authorization stays null and no header is sent.
			String credentials = user + ":" + config.getProperty("mfp.push.analytics.password", "");
			authorization = "Basic " + Base64.encodeBase64String(credentials.getBytes(StandardCharsets.UTF_8));
		}
	}

	private void post(final String eventJson) {
		// The endpoint is checked when the event is submitted, so events sent while it is unset
		// are never queued.
		if (endpoint == null || endpoint.isEmpty()) {
			return;
		}
		poster.submit(new Runnable() {
			@Override
			public void run() {
				HttpPost request = new HttpPost(endpoint);
				request.setEntity(new StringEntity(eventJson, ContentType.APPLICATION_JSON));
				if (authorization != null) {
					request.setHeader("Authorization", authorization);
				}
				try {
					HttpResponse response = client.execute(request);
					// The response body is consumed even though it is not read, so the connection
					// is freed before the next post.
					EntityUtils.consumeQuietly(response.getEntity());
					// Only 2xx counts as success. For example, 204/100 is 2 and passes, while 302
					// (3) or 500 (5) is logged.
					if (response.getStatusLine().getStatusCode() / 100 != 2) {
						LOGGER.debug("post", "The analytics server answered " + response.getStatusLine() + " to " + eventJson);
					}
				} catch (Exception e) {
					// Every failure is caught here so the worker thread survives and later events
					// are still posted.
					LOGGER.debug("post", "The event could not be posted to " + endpoint + ": " + e);
				} finally {
					// The connection is released on every path, including after an exception.
					request.releaseConnection();
				}
			}
		});
	}

	/**
	 * Every event kind below follows the same path: only the JSON text is sent, and no marker of
	 * the event kind is added to the request.
	 */
	@Override
	public void sendCreateAppEvent(String eventJson) {
		post(eventJson);
	}

	@Override
	public void sendDeleteAppEvent(String eventJson) {
		post(eventJson);
	}

	@Override
	public void sendDeviceRegEvent(String eventJson) {
		post(eventJson);
	}

	@Override
	public void sendDeviceUnRegEvent(String eventJson) {
		post(eventJson);
	}

	@Override
	public void sendTagCreateEvent(String eventJson) {
		post(eventJson);
	}

	@Override
	public void sendTagDeleteEvent(String eventJson) {
		post(eventJson);
	}

	@Override
	public void sendTagsSubEvent(String eventJson) {
		post(eventJson);
	}

	@Override
	public void sendTagsUnSubEvent(String eventJson) {
		post(eventJson);
	}

	@Override
	public void sendMessageRequestAcceptedEvent(String eventJson) {
		post(eventJson);
	}

	@Override
	public void sendMessageDispatchFailedEvent(String eventJson) {
		post(eventJson);
	}

	@Override
	public void sendNotificationDispatchEvent(String eventJson) {
		post(eventJson);
	}

	@Override
	public void sendNotificationSuccessEvent(String eventJson) {
		post(eventJson);
	}

	@Override
	public void sendNotificationFailureEvent(String eventJson) {
		post(eventJson);
	}

	@Override
	public void sendInactiveDevicePurgeEvent(String eventJson) {
		post(eventJson);
	}

	@Override
	public void sendLog(LogRecord logRecord) {
	}
}
