package com.ibm.mfp.push.server.notification.wns;

import com.ibm.json.java.JSONObject;
import com.ibm.mfp.push.server.common.PushHttpClientBuilder;
import com.ibm.mfp.push.server.core.api.PushWnsEnvironmentInfo;
import com.ibm.mfp.push.server.entities.PushDevice;
import com.ibm.mfp.push.server.logger.BaseLogger;
import com.ibm.mfp.push.server.logger.PushWorksLogger;
import com.ibm.mfp.push.server.notification.Mediator;
import com.ibm.mfp.push.server.notification.http.HttpMediator;
import com.ibm.mfp.push.server.notification.windows.WindowsMessage;
import com.ibm.mfp.push.server.notification.windows.WindowsRetryQueue;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Sends push notifications to Windows apps via the WNS service. <br>
 * An instance of this class holds a WNS OAuth token and uses it to send a WNS message to a WNS channel. <br>
 * The OAuth token is reused (under a lock) for subsequent WNS messages.
 * <br>
 * When the OAuth token expires another OAuth token is requested and used.
 *
 */
public class WNSSender {

	private static final PushWorksLogger logger = new PushWorksLogger(WNSSender.class,
			BaseLogger.MessagesBundles.CORE);

	/**
	 * mediator used when the sender is created from the HTTP mediator. Possibly <code>null</code>
	 */
	private final HttpMediator httpMediator;

	/**
	 * auxiliary instance of WNSMediator to be used when HTTP/SPDY mediators are not available. Possibly <code>null</code>
	 */
	private final WNSMediator mediator;

	/**
	 * Built per sender with 15-second socket and connection timeouts, and shared by token requests
	 * and notification posts.
	 */
	private final HttpClient httpClient;

	private final WindowsRetryQueue retryQueue;

	/**
	 * packageSID and clientSecret are sent as client_id and client_secret whenever a new OAuth
	 * token is requested.
	 */
	private final String packageSID;
	private final String clientSecret;
	/**
	 * Null means no usable token, which makes sendAndVerify return -1 before any request is built.
	 */
	private String oAuthToken;
	/**
	 * time at which the current OAuth token is considered expired
	 */
	private long oAuthTokenEndTime;

	private Object oAuthTokenLock = new Object();

	/**
	 * Capacity handed to each sender's retry queue.
	 */
	private static final int MAX_SENDER_QUEUE_LENGTH = 50000;

	private static final String WNS_TOKEN_ENDPOINT = "https://login.live.com/accesstoken.srf";

	/**
	 * used from HttpMediator.
	 */
	public WNSSender(HttpMediator httpMediator, PushWnsEnvironmentInfo wnsCredentials, String environmentId) {
		// Exactly one of mediator and httpMediator is set by each constructor; the other stays
		// null.
		this.mediator = null;
		this.httpMediator = httpMediator;
		this.packageSID = wnsCredentials.getPackageSID();
		this.clientSecret = wnsCredentials.getClientSecret();

		PushHttpClientBuilder builder = new PushHttpClientBuilder();

		// The connection pool size follows the mediator's connection limit.
		builder.withConnections(httpMediator.getMaxConnections());
		builder.withCookiePolicy("ignoreCookies");
		builder.withSocketTimeout(15000);
		builder.withConnectionTimeout(15000);
		this.httpClient = builder.build();

		// The queue name carries the environment id, so each environment gets its own retry queue.
		// On resend, messages that are not WNSMessage are ignored.
		this.retryQueue = new WindowsRetryQueue("WNS-sender-" + environmentId, MAX_SENDER_QUEUE_LENGTH,
				new WindowsRetryQueue.ResendAction() {

					@Override
					public void resend(WindowsMessage message) {
						if (message instanceof WNSMessage) {
							WNSSender.this.httpMediator.WNSsendOrWait((WNSMessage) message);
						}
					}
				});

	}

	/**
	 * This constructor can be used from other mediators.
	 */
	public WNSSender(WNSMediator mediator, PushWnsEnvironmentInfo wnsCredentials, String environmentId) {
		this.mediator = mediator;
		this.httpMediator = null;
		this.packageSID = wnsCredentials.getPackageSID();
		this.clientSecret = wnsCredentials.getClientSecret();

		PushHttpClientBuilder builder = new PushHttpClientBuilder();

		builder.withConnections(mediator.getMaxConnections());
		builder.withCookiePolicy("ignoreCookies");
		builder.withSocketTimeout(15000);
		builder.withConnectionTimeout(15000);
		this.httpClient = builder.build();

		this.retryQueue = new WindowsRetryQueue("WNS-sender-" + environmentId, MAX_SENDER_QUEUE_LENGTH,
				new WindowsRetryQueue.ResendAction() {

					@Override
					public void resend(WindowsMessage message) {
						if (message instanceof WNSMessage) {
							WNSSender.this.mediator.sendOrWait((WNSMessage) message);
						}
					}
				});
	}

	/**
	 * Request closing of this sender. Shuts down the HTTP client's connection manager.
	 */
	public void destroy() {
		this.httpClient.getConnectionManager().shutdown();
	}

	/**
	 * Checks if the application can send another message at current time.
	 *
	 * @return always true
	 */
	public boolean isClear(WNSMessage message) {
		return true;
	}

	/**
	 * Sends notification and verifies it was completed successfully
	 *
	 * @param message
	 *            object holding message and route to send
	 *
	 * @return 1 if the message should be resent right away, 0 if it should be retried after its timeout, -1 otherwise
	 */
	public int sendAndVerify(WNSMessage message) {

		// Make sure that we have a valid WNS OAuth token before sending.
		synchronized (oAuthTokenLock) {
			// oAuthTokenLock and then the instance monitor are taken, so at most one token request
			// runs at a time. A token still null after the attempt ends the send with -1.
			getOAuthToken();
			if (oAuthToken == null) {
				return -1;
			}
		}

		// The channel URI held by the message is the POST target.
		HttpPost request = new HttpPost(message.uri());
		HttpEntity body;
		HttpResponse httpResponse = null;
		byte[] pushContent;

		// retrieve message

		pushContent = message.toMessage();

		// set the whole message as the body

		body = new ByteArrayEntity(pushContent);

		request.setEntity(body);

		// This must come before the type branch: raw messages replace it with
		// application/octet-stream, because setHeader overwrites the earlier value.
		request.setHeader("Content-Type", "text/xml");
		// ask WNS to report the notification status in the response
		request.setHeader("X-WNS-RequestForStatus", "true");

		// If the expiration is set, pass it on as the TTL header
		if (message.expirationTime() != 0) {
			// Sent only for a non-zero expiration; zero means no TTL header is added.
			request.setHeader("X-WNS-TTL", String.valueOf(message.expirationTime()));
		}

		String cachePolicy = message.cachePolicy();
		// Only these two values are forwarded. Null or any other value sends no cache policy
		// header.
		if (cachePolicy != null && (cachePolicy.equals("cache") || cachePolicy.equals("no-cache"))) {
			request.setHeader("X-WNS-Cache-Policy", cachePolicy);
		}

		if (message instanceof WNSTileMessage) {
			request.setHeader("X-WNS-Type", "wns/tile");
			WNSTileMessage tileMessage = (WNSTileMessage) message;
			String tag = tileMessage.getTag();
			if (tag != null) {
				request.setHeader("X-WNS-Tag", tag);
			}
		} else if (message instanceof WNSToastMessage) {
			request.setHeader("X-WNS-Type", "wns/toast");
		} else if (message instanceof WNSBadgeMessage) {
			request.setHeader("X-WNS-Type", "wns/badge");
		} else if (message instanceof WNSRawMessage) {
			request.setHeader("X-WNS-Type", "wns/raw");
			request.setHeader("Content-Type", "application/octet-stream");
		} else {
			// Thrown before anything is sent, but after the token check has already run.
			throw new RuntimeException("Unsupported WNS message type");
		}

		request.setHeader("Authorization", "Bearer " + oAuthToken);

		// execute pushMessage request

		try {

			httpResponse = this.httpClient.execute(request);
			// evaluate response status code

			StatusLine statusLine = httpResponse.getStatusLine();
			int httpResponseCode = statusLine.getStatusCode();
			String httpReasonPhrase = statusLine.getReasonPhrase();

			// A missing header comes back as an empty string.
			String deviceConnectionStatus = getHeaderValue(httpResponse, "X-WNS-DeviceConnectionStatus");
			String notificationStatus = getHeaderValue(httpResponse, "X-WNS-NotificationStatus");
			String msgId = getHeaderValue(httpResponse, "X-WNS-Msg-ID");
			String debugTrace = getHeaderValue(httpResponse, "X-WNS-Debug-Trace");
			String status = getHeaderValue(httpResponse, "X-WNS-Status");
			String errorDescription = getHeaderValue(httpResponse, "X-WNS-Error-Description");
			logger.debug("sendAndVerify", "WNS Response Headers : { X-WNS-Msg-ID:" + msgId + ", X-WNS-Debug-Trace:" + debugTrace
					+ ", X-WNS-Status:" + status + "', X-WNS-NotificationStatus: '" + notificationStatus + ", X-WNS-DeviceConnectionStatus:"
					+ deviceConnectionStatus + ", X-WNS-Error-Description:" + errorDescription + "}");

			// A sender built from the HTTP mediator has no WNS mediator and reports through the HTTP one.
			Mediator mediator = this.mediator != null ? this.mediator : this.httpMediator;
			PushDevice pushDevice = mediator.getDeviceByToken(message.applicationId(), message.uri());

			switch (httpResponseCode) {

			case HttpStatus.SC_OK:
				if ("received".equals(status)) {
					mediator.incrementMessageSentCount(message.applicationId(), message.tagId());
					mediator.fireNotificationSuccessEvent(message.getNotificationId(), message.uri());
					addToReportsService(message);
				} else if ("dropped".equals(status)) {
					mediator.incrementMessageErrorsCount(message.applicationId(), message.tagId(), httpReasonPhrase);
					mediator.fireNotificationFailureEvent(pushDevice.getId(), message.applicationId(), message.getNotificationId(),
							message.uri(), httpReasonPhrase);
					logger.error("sendAndVerify", "logger.errorSendingWNSPushDropped", new Object[] { message.uri(), httpResponseCode,
							httpReasonPhrase, deviceConnectionStatus });
				}
				// Every 200 ends the send with -1, whatever X-WNS-Status holds. Only "received"
				// and "dropped" update counters and events.
				return -1;

			case HttpStatus.SC_UNAUTHORIZED:
				// the authentication token was rejected; request a new one

				logger.error("sendAndVerify", "logger.errorSendingWNSPush", new Object[] { message.uri(), httpResponseCode,
						httpReasonPhrase });
				// The rejected token is dropped so that a new one is fetched.
				// Returning 1 asks the caller to resend at once.
				synchronized (oAuthTokenLock) {
					oAuthToken = null;
					getOAuthToken();
				}

				return 1; // the caller should resend the message

			case HttpStatus.SC_BAD_REQUEST:
			case HttpStatus.SC_FORBIDDEN:
			case HttpStatus.SC_NOT_ACCEPTABLE:
			case HttpStatus.SC_REQUEST_TOO_LONG:
			case HttpStatus.SC_GONE:

				mediator.incrementMessageErrorsCount(message.applicationId(), message.tagId(), httpReasonPhrase);
				mediator.fireNotificationFailureEvent(pushDevice.getId(), message.applicationId(), message.getNotificationId(),
						message.uri(), httpReasonPhrase);
				logger.error("sendAndVerify", "logger.errorSendingWNSPush", new Object[] { message.uri(), httpResponseCode,
						httpReasonPhrase });
				return -1;

			case HttpStatus.SC_NOT_FOUND:
				// The channel is unknown to WNS, so the subscription is marked expired before the
				// error is counted.
				if (this.mediator != null) {
					this.mediator.expiredSubscription(message.uri());
				} else {
					mediator.getPushService().deleteDeviceByToken(message.uri());
				}
				mediator.incrementMessageErrorsCount(message.applicationId(), message.tagId(), httpReasonPhrase);
				mediator.fireNotificationFailureEvent(pushDevice.getId(), message.applicationId(), message.getNotificationId(),
						message.uri(), httpReasonPhrase);
				logger.debug("sendAndVerify", "Subscription " + message.uri()
						+ " to Windows Push Notification Service (WNS) is removed because the subscription is invalid and is not present on the Push Notification Service ("
						+ httpResponseCode + ").");
				return -1; // No point re-trying

			case HttpStatus.SC_INTERNAL_SERVER_ERROR:
			case HttpStatus.SC_SERVICE_UNAVAILABLE:
				// service temporarily unavailable: schedule a retry
				// with a growing timeout

				mediator.incrementMessageErrorsCount(message.applicationId(), message.tagId(), httpReasonPhrase);
				mediator.fireNotificationFailureEvent(pushDevice.getId(), message.applicationId(), message.getNotificationId(),
						message.uri(), httpReasonPhrase);
				logger.error("sendAndVerify", "logger.errorSendingWNSPush", new Object[] { message.uri(), httpResponseCode,
						httpReasonPhrase });

				// A repeat of the same 5xx code doubles the wait, while a first or different code
				// restarts at 120 s. Example: 120 + 240 + 480 + 960 + 1920 s add up to 3720 s, the
				// 3720000 ms cap, so about five delayed retries fit before -1.
				if (httpResponseCode == message.getResponseCode()) {
					if (System.currentTimeMillis() >= message.getMaxWaitMillis()) {
						return -1; // Max retry period reached.
					} else {
						// Double
						message.setTimeoutSec(message.getTimeoutSec() * 2);
					}
				} else {
					// First message
					message.setResponseCode(httpResponseCode);
					message.setTimeoutSec(120);
					message.setMaxWaitMillis(System.currentTimeMillis() + 3720000L);
				}
				// Set Timeout end time
				message.setTimeoutEnd(System.currentTimeMillis() + (message.getTimeoutSec() * 1000));
				// 0 tells the caller to retry once timeoutEnd has passed.
				return 0;
			// Unlisted status codes fall through to the final return -1.
			default:
				mediator.incrementMessageErrorsCount(message.applicationId(), message.tagId(), httpReasonPhrase);
				mediator.fireNotificationFailureEvent(pushDevice.getId(), message.applicationId(), message.getNotificationId(),
						message.uri(), httpReasonPhrase);
				logger.error("sendAndVerify", "logger.errorSendingWNSPushUnrecognizedResponseCode", new Object[] { message.uri(),
						httpResponseCode, httpReasonPhrase });
			}

		} catch (ClientProtocolException e) {
			logger.error(e, "sendAndVerify", "logger.errorSendingWNSPushUnrecognizedError", new Object[] { message.uri(),
					e.getLocalizedMessage() });
		} catch (IOException e) {
			logger.error(e, "sendAndVerify", "logger.errorSendingWNSPushUnrecognizedError", new Object[] { message.uri(),
					e.getLocalizedMessage() });
		} finally {

			// Consuming the entity lets the client reuse the connection. This is skipped when
			// execute threw and no response arrived.
			if (httpResponse != null) {
				HttpEntity entity = httpResponse.getEntity();
				try {
					entity.consumeContent();
				} catch (IOException e) {
					logger.error(e, "sendAndVerify", "logger.errorSendingWNSPushUnrecognizedError", new Object[] { message.uri(),
							e.getLocalizedMessage() });
				}
			}
		}
		// Reached for unlisted status codes and for protocol or I/O failures; none of these are
		// retried.
		return -1;
	}

	/**
	 * Does nothing unless no token is held or the held one has passed oAuthTokenEndTime. On a
	 * non-200 reply or an I/O error, the token fields are left as they were.
	 */
	private synchronized void getOAuthToken() {
		// Synchronized so that only one thread at a time requests a new token.
		if ((oAuthToken == null) || (System.currentTimeMillis() > oAuthTokenEndTime)) {

			HttpPost request = new HttpPost(WNS_TOKEN_ENDPOINT);
			request.setHeader("Content-Type", "application/x-www-form-urlencoded");

			List<NameValuePair> params = new ArrayList<NameValuePair>();

			params.add(new BasicNameValuePair("grant_type", "client_credentials"));
			params.add(new BasicNameValuePair("scope", "notify.windows.com"));
			params.add(new BasicNameValuePair("client_id", this.packageSID));
			params.add(new BasicNameValuePair("client_secret", this.clientSecret));

			UrlEncodedFormEntity entity = null;
			HttpResponse response = null;

			try {
				// The form body carries grant_type, scope, client_id and client_secret,
				// URL-encoded as UTF-8.
				entity = new UrlEncodedFormEntity(params, "UTF-8");
				request.setEntity(entity);
				response = this.httpClient.execute(request);

				StatusLine statusLine = response.getStatusLine();
				String httpReasonPhrase = statusLine.getReasonPhrase();
				int httpResponseCode = statusLine.getStatusCode();

				if (httpResponseCode == HttpStatus.SC_OK) {
					InputStream is = response.getEntity().getContent();
					JSONObject respJson = JSONObject.parse(is);

					if (respJson != null) {
						this.oAuthToken = (String) respJson.get("access_token");
						this.oAuthTokenEndTime = System.currentTimeMillis() + (Long) respJson.get("expires_in");
					}
				} else {
					logger.error("getOAuthToken", "logger.errorGetWNSOAuthToken", new Object[] { this.packageSID, httpResponseCode,
							httpReasonPhrase });
				}
			} catch (UnsupportedEncodingException e) {
				logger.error(e, "getOAuthToken", "logger.errorGetWNSOAuthTokenUnrecognizedError", new Object[] { this.packageSID,
						e.getLocalizedMessage() });
			} catch (ClientProtocolException e) {
				logger.error(e, "getOAuthToken", "logger.errorGetWNSOAuthTokenUnrecognizedError", new Object[] { this.packageSID,
						e.getLocalizedMessage() });
			} catch (IOException e) {
				logger.error(e, "getOAuthToken", "logger.errorGetWNSOAuthTokenUnrecognizedError", new Object[] { this.packageSID,
						e.getLocalizedMessage() });
			} finally {

				if (response != null) {
					HttpEntity e = response.getEntity();
					try {
						EntityUtils.consume(e);
					} catch (IOException e1) {
						logger.error(e1, "getOAuthToken", "logger.errorGetWNSOAuthTokenUnrecognizedError", new Object[] { this.packageSID,
								e1.getLocalizedMessage() });
					}
				}
			}
		}
	}

	// get header data
	private String getHeaderValue(HttpResponse httpResponse, String headerName) {
		// Returns the first value when the header repeats, and an empty string when it is absent.
		Header[] headers = httpResponse.getHeaders(headerName);
		String headerValue = "";
		if (headers.length > 0) {
			headerValue = headers[0].getValue();
		}
		return headerValue;
	}

	/**
	 * Called after each 200 with status "received"; it has no effect.
	 */
	private void addToReportsService(WNSMessage message) {
	}

	/**
	 * Returns the retry queue associated with this sender
	 *
	 * @return the retry queue associated with this sender
	 */
	public WindowsRetryQueue getRetryQueue() {
		return this.retryQueue;
	}

}
