package com.ibm.mfp.push.server.notification.apns;

import com.ibm.json.java.JSONObject;
import com.ibm.mfp.push.server.beans.Message;
import com.ibm.mfp.push.server.common.Utils;
import com.ibm.mfp.push.server.core.api.PushApnsEnvironmentInfo;
import com.ibm.mfp.push.server.core.api.SafariWebPushEnvironmentInfo;
import com.ibm.mfp.push.server.entities.PushDevice;
import com.ibm.mfp.push.server.exceptions.PushWorksException;
import com.ibm.mfp.push.server.logger.BaseLogger;
import com.ibm.mfp.push.server.logger.PushWorksLogger;
import com.ibm.mfp.push.server.notification.webpush.safari.SafariMediator;
import com.ibm.mfp.push.server.notification.webpush.safari.SafariNotification;
import com.ibm.mfp.push.server.notification.webpush.safari.SafariNotificationBuilder;
import com.notnoop.apns.APNS;
import com.notnoop.apns.ApnsDelegate;
import com.notnoop.apns.ApnsNotification;
import com.notnoop.apns.ApnsService;
import com.notnoop.apns.ApnsServiceBuilder;
import com.notnoop.apns.DeliveryError;
import com.notnoop.apns.internal.ReconnectPolicies;
import com.notnoop.apns.internal.Utilities;
import com.notnoop.exceptions.ApnsDeliveryErrorException;
import com.notnoop.exceptions.InvalidSSLConfig;
import com.notnoop.exceptions.NetworkIOException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;

/**
 * 
 * <p>
 * Helper class representing a single application's connection to APNS.
 * </p>
 */
public class ApplicationConnection {
	private static final String KEYSTORE_TYPE = "PKCS12";
	private static final String KEY_ALGORITHM_SUN = "sunx509";
	private static final String KEY_ALGORITHM_IBM = "IbmX509";

	private static final PushWorksLogger logger = new PushWorksLogger(ApplicationConnection.class,
			BaseLogger.MessagesBundles.CORE);
	private volatile ApnsService service = null;
	private volatile ApnsService safariService = null;
	private APNSMediator mediator = null;
	private SafariMediator safariMediator = null;
	private String certificateName = null;
	private String password = null;
	private byte[] certificateBlob = null;
	private boolean isSandBox = false;
	private String lastUpdateTime = null;
	
	private String applicationId = null;

	private final int connectionIdleTimeout;
	/**
	 * Constructs an ApplicationConnection with the provided credentials. If
	 * credentials are given for basic authentication against a SOCKS or HTTP
	 * proxy, they will be injected into the JVM using Authenticator.setDefault.
	 * 
	 * @param mediator
	 *            The {@link APNSMediator} serving this connection
	 * @param apnsCredentials
	 *            The APNS certificate credentials
	 * @param socksCredentials
	 *            The SOCKS credentials, may be null
	 */
	public ApplicationConnection(APNSMediator mediator, PushApnsEnvironmentInfo apnsCredentials,
			PasswordAuthentication socksCredentials, String applicationId) {
		// Set properties and credentials
		this.mediator = mediator;
		this.isSandBox = apnsCredentials.isIsSandBox();
		this.certificateName = apnsCredentials.getCertificate();
		this.password = apnsCredentials.getPassword();
		this.certificateBlob = apnsCredentials.getCertificateBlob();
		this.applicationId = applicationId;
		this.lastUpdateTime = apnsCredentials.getLastUpdatedTime();
		// Authenticate if socket credentials are provided - this information
		// will be
		// used by anything that uses HttpURLConnection (i.e. almost everything)
		if (socksCredentials != null) {
			logger.debug("ApplicationConnection()",
					"Socket credentials is not null : Proxy User :" + socksCredentials.getUserName());
			// Authenticator.setDefault is JVM-wide, so the most recently constructed connection
			// with credentials supplies proxy authentication for every HTTP and SOCKS connection
			// in the process. A null argument leaves the existing default in place.
			Authenticator.setDefault(new APNSSocksAuthenticator(socksCredentials));
		}
		logger.debug("ApplicationConnection()", "The certificate is " + this.certificateName);
		// The timeout is read once here, so later changes on the mediator do not reach an existing
		// connection.
		connectionIdleTimeout = mediator.getConnectionIdleTimeout();
		logger.debug("ApplicationConnection", "APNS Connection Idle Timeout (in seconds) : " + connectionIdleTimeout);
	}
	public ApplicationConnection(SafariMediator safariMediator, SafariWebPushEnvironmentInfo credentials,
			PasswordAuthentication socksCredentials, String applicationId) {
		// Set properties and credentials
		this.safariMediator = safariMediator;
		// isSandBox is not set by this constructor and stays false, so Safari connections are
		// built for the production gateway.
		this.certificateName = credentials.getCertificate();
		this.password = credentials.getPassword();
		try {
			// If the blob cannot be read, the error is logged and certificateBlob stays null. The
			// send then fails when setSafariService wraps the stream, as a "Cannot start APNS
			// Service" PushWorksException.
			this.certificateBlob = Utils.getCertificateBlob(credentials);
		} catch (IOException e) {
			logger.error(e, "ApplicationConnection()", "logger.ssl.KeyManager.cert");
		}
		this.applicationId = applicationId;
		this.lastUpdateTime = credentials.getLastUpdatedTime();
		// Authenticate if socket credentials are provided - this information
		// will be
		// used by anything that uses HttpURLConnection (i.e. almost everything)
		if (socksCredentials != null) {
			logger.debug("ApplicationConnection()",
					"Socket credentials is not null : Proxy User :" + socksCredentials.getUserName());
			Authenticator.setDefault(new APNSSocksAuthenticator(socksCredentials));
		}
		logger.debug("ApplicationConnection()", "The certificate is " + this.certificateName);
		// Read once, as in the APNS constructor.
		connectionIdleTimeout = safariMediator.getConnectionIdleTimeout();
		logger.debug("ApplicationConnection", "APNS Connection Idle Timeout (in seconds) : " + connectionIdleTimeout);
	}

	/**
	 * Disconnects the ApplicationConnection by stopping the ApnsService.
	 */
	public void disconnect() {
		// Both services are nulled so that the next send rebuilds and restarts them through
		// setService or setSafariService.
		if (service != null) {
			service.stop();
			service = null;
		}
		if (safariService != null) {
			safariService.stop();
			safariService = null;
		}
	}

	/**
	 * Sends a notification through the connection to all tokens indicated in
	 * the notification
	 * 
	 * @param notification
	 *            The {@link APNSNotification} that should be sent
	 */
	public void sendNotification(APNSNotification notification) {

		logger.entering("sendNotification");
		setService();

		// Build the APNS payload
		com.notnoop.apns.PayloadBuilder builder = APNS.newPayload();
		// Set the badge
		Integer badge = notification.getBadge();
		// If the badge does not appear, don't modify it
		if (badge != null) {
			builder.badge(badge);
		}
		// Create the notification type
		Message.Typed.Type type = notification.getType();
		// A null type throws NullPointerException before anything is sent.
		switch (type) {
		// For silent and mixed push, set the for newsstand flag
		case SILENT:
			builder.forNewsstand();
			break;
		case MIXED:
			builder.forNewsstand();
        // MIXED has no break, so it falls through. A mixed push carries the newsstand flag plus
        // the alert body, sound and action key. SILENT gets only the flag.
        default:
        	builder.alertBody(notification.getAlert());
        	builder.sound(notification.getSound());
        	builder.actionKey(notification.getActionKey());
			break;
		}

		// Add the URL
		String url = notification.getURL();
		if (url != null) {
			builder.customField("url", url);
		}
		String payload = notification.getPayload();
		// A blank or whitespace-only payload is omitted rather than sent as an empty custom field.
		if (payload != null && !payload.trim().isEmpty()) {
			builder.customField("payload", payload);
		}
		String attachmentUrl = notification.getAttachmentUrl();
		if (attachmentUrl != null) {
			builder.customField("attachment-url", attachmentUrl);
		}

		String launchImage = notification.getLaunchImage();
		if (launchImage != null) {
			builder.launchImage(launchImage);
		}
		String locKey = notification.getLocKey();
		if (locKey != null) {
			builder.localizedKey(locKey);
		}
		Collection<String> locArgs = notification.getLocArgs();
		if (locArgs != null) {
			builder.localizedArguments(locArgs);
		}
		String payloadStr = builder.build();

		String category = notification.getCategory();
		String title = notification.getTitle();
		String subtitle = notification.getSubtitle();
		String titleLocKey = notification.getTitleLocKey();
		Collection<String> titleLocArgs = notification.getTitleLocArgs();
		try {
			// The builder output is parsed back into JSON so that category, mutable-content and
			// the title fields can be added to the aps and alert objects. A plain string or absent
			// alert is turned into an object when title fields are added. If parsing fails, the
			// exception is swallowed and every addition in this block is dropped, because
			// payloadStr is only replaced on the last line.
			JSONObject payload1 = JSONObject.parse(payloadStr);
			JSONObject aps = (JSONObject) payload1.get("aps");
			Object alertValue = aps.get("alert");
			JSONObject alert = alertValue instanceof JSONObject ? (JSONObject) alertValue : new JSONObject();
			if (category != null) {
				aps.put("category", category);
			}
			if (attachmentUrl != null) {
				// mutable-content is set only when an attachment URL exists, so the notification
				// can be modified on the device to fetch the attachment.
				aps.put("mutable-content", 1);
			}
			if (title != null)
				alert.put("title", title);
			if (subtitle != null)
				alert.put("subtitle", subtitle);
			if (titleLocKey != null)
				alert.put("title-loc-key", titleLocKey);
			if (titleLocArgs != null)
				alert.put("title-loc-args", titleLocArgs);
			if (!(alertValue instanceof JSONObject) && !alert.isEmpty()) {
				if (alertValue != null)
					alert.put("body", alertValue);
				aps.put("alert", alert);
			}
			payloadStr = payload1.toString();
		} catch (Exception ex) {
			// on failure the payload built above is sent unchanged
		}

		logger.debug("sendNotification", "The payload sent to APNS is " + payloadStr);
		// The dispatch event fires before the push, so it is recorded even when service.push
		// throws. The count is the number of tokens, e.g. 3 for a batch of three devices.
		mediator.fireNotificationDispatchEvent(notification.getNotificationId(), notification.getBatchNumber(),
				notification.getTokens().size(), notification.getApplicationId(), notification.getTagId(), notification.getAlert(),
				notification.getDeviceIds(), "iOS");
		try {
			service.push(notification.getTokens(), payloadStr);
			if (logger.isDebugEnabled()) {
				logger.debug("sendNotification",
						"Notification through Apple Push Notification Service (APNS) was sent to tokens "
								+ notification.getTokens());
			}
		} catch (RuntimeException e) {
			String errorMessage = e.getMessage();
			// A token that cannot be decoded as hex is logged as an invalid device token. The
			// exception is still rethrown, so the whole batch fails for the caller.
			if (errorMessage != null && errorMessage.contains("Invalid hex character")) {
				logger.error(e, "sendNotificaion", "logger.invalidAPNSDeviceToken");
			}
			throw e;
		} finally {
			logger.exiting("sendNotification");
		}
	}

	/**
	 * Sends a notification through the connection to all tokens indicated in
	 * the notification
	 * 
	 * @param notification
	 *            The {@link SafariNotification} that should be sent
	 */
	public void sendNotification(SafariNotification notification) {

		logger.entering("sendNotification");
		setSafariService();

		new SafariNotificationBuilder();
		// Build the APNS payload
		SafariNotificationBuilder sb = SafariNotificationBuilder.newPayload();
		// Create the notification type
		Message.Typed.Type type = notification.getType();
		switch (type) {
		// For silent and mixed push, set the for newsstand flag
		case SILENT:
			sb.forNewsstand();
			break;
		case MIXED:
			sb.forNewsstand();
        // MIXED falls through here as well, so a mixed Safari push gets the newsstand flag plus
        // the action, body and title.
        default:
        	sb.alertAction(notification.getAction());
        	sb.alertBody(notification.getBody());
        	sb.alertTitle(notification.getTitle());
			break;
		}

		// Add the URL
		List<String> urlArgs = notification.getUrlArgs();
		// URL arguments are added only when a list is given. An empty list is still passed to the
		// builder.
		if (urlArgs != null) {
			sb.urlArgs(urlArgs);
		}
		String payload = notification.getPayload();
		// A blank payload is omitted, as in the APNS variant.
		if (payload != null && !payload.trim().isEmpty()) {
			sb.customField("payload", payload);
		}

		String payloadStr = sb.build();
		logger.debug("sendNotification", "The payloadStr sent to APNS is " + payloadStr);
		safariMediator.fireNotificationDispatchEvent(notification.getNotificationId(), notification.getBatchNumber(),
				notification.getTokens().size(), notification.getApplicationId(), notification.getTagId(), notification.getAlert(),
				notification.getDeviceIds(), "Safari");
		try {
			safariService.push(notification.getTokens(), payloadStr);
			if (logger.isDebugEnabled()) {
				logger.debug("sendNotification",
						"Notification through Apple Push Notification Service (APNS) was sent to tokens "
								+ notification.getTokens());
			}
		} catch (RuntimeException e) {
			String errorMessage = e.getMessage();
			if (errorMessage != null && errorMessage.contains("Invalid hex character")) {
				logger.error(e, "sendNotificaion", "logger.invalidAPNSDeviceToken");
			}
			throw e;
		} finally {
			logger.exiting("sendNotification");
		}
	}

	/**
	 * Gets the list of devices that have sent requests to APNS signaling
	 * that the device with that token cannot receive push notifications anymore
	 * (the application has been deleted).
	 * 
	 * @return a {@link Map} with the device tokens as key and the last date in
	 *         which the application was running on that device as value.
	 */
	public Map<String, Date> getInactiveDevices() {
		// Only the APNS service is queried, not the Safari one. An empty map is returned until the
		// first send has started the service, and after disconnect.
		if (service != null) {
			Map<String, Date> inactiveDevices = service.getInactiveDevices();
			// Logging happens only when something was found, so routine polling with no inactive
			// devices stays quiet.
			if (!inactiveDevices.isEmpty() && logger.isInfoEnabled()) {
				logger.info("getInactiveDevices", "logger.inactiveDevices", inactiveDevices.keySet().toString());
			}
			return inactiveDevices;
		} else {
			return Collections.emptyMap();
		}
	}

	/**
	 * Get the applicationId associated with the certificate represented by this
	 * connection
	 * 
	 * @return The applicationId associated with the connection
	 */
	public String getApplicationId() {
		return this.applicationId;
	}

	/**
	 * Helper method - creates and starts the APNS service for this
	 * ApplicationConnection
	 */
	private void setService() {
		if (service == null) {
			// The check outside the lock skips locking once the service exists. The second check
			// inside makes sure only one thread builds and starts it.
			synchronized (this) {
				if (service == null) {
					try {
						ApnsServiceBuilder builder;
						if (mediator.isSimulated()) {
							logger.debug("setService()", "Connecting in simulation mode");

							builder = new ApnsServiceBuilder()
									.withSSLContext(Utilities.newSSLContext(new ByteArrayInputStream(certificateBlob),
											password, KEYSTORE_TYPE, getKeyAlgorithm()))
									.withGatewayDestination("localhost", 2195).withFeedbackDestination("localhost", 2196).withReconnectPolicy(new ReconnectPolicies.Never())
									.withProxy(mediator.getProxy()).withDelegate(new APNSDelegate())
									.asPool(mediator.getMaxConnections());
						} else {
							// A single connection is built without asPool. Any other maximum, like
							// simulation mode, uses a connection pool of that size.
							if (mediator.getMaxConnections() == 1) {
								builder = new ApnsServiceBuilder()
										.withSSLContext(Utilities.newSSLContext(new ByteArrayInputStream(certificateBlob),
												password, KEYSTORE_TYPE, getKeyAlgorithm()))
										.withAppleDestination(!isSandBox)
										.withReconnectPolicy(new ReconnectPolicies.Never())
										.withProxy(mediator.getProxy())
										.withDelegate(new APNSDelegate());
							} else {
								builder = new ApnsServiceBuilder()
										.withSSLContext(Utilities.newSSLContext(new ByteArrayInputStream(certificateBlob),
												password, KEYSTORE_TYPE, getKeyAlgorithm()))
										.withAppleDestination(!isSandBox)
										.withReconnectPolicy(new ReconnectPolicies.Never())
										.withProxy(mediator.getProxy())
										.withDelegate(new APNSDelegate())
										.asPool(mediator.getMaxConnections());
							}
						}
						logger.debug("setService - ApnsServiceBuilder",
								"APNS Maximum connections : " + mediator.getMaxConnections());
						logger.debug("setService - ApnsServiceBuilder", builder.toString());
						// If build or start throws, service stays null and the next send tries
						// again. The service is published only after it has started.
						ApnsService newService = builder.build();
						newService.start();
						service = newService;
					} catch (InvalidSSLConfig ex) {
						throw new PushWorksException("APNS Certificate Validation Failed - " + certificateName, ex);
					} catch (NoSuchAlgorithmException ex) {
						throw new PushWorksException("APNS Certificate Validation Failed - " + certificateName, ex);
					} catch (NetworkIOException ex) {
						throw new PushWorksException("Connecting to APNS Service failed ", ex);
					} catch (Exception ex) {
						throw new PushWorksException("Cannot start APNS Service ", ex);
					}
				}
			}
		}
	}

	/**
	 * Same lazy, lock-guarded start as setService, but using the Safari mediator's settings and
	 * SAFARIDelegate.
	 */
	private void setSafariService() {
		if (safariService == null) {
			synchronized (this) {
				if (safariService == null) {
					try {
						ApnsServiceBuilder builder;
						if (safariMediator.isSimulated()) {
							logger.debug("setService()", "Connecting in simulation mode");

							builder = new ApnsServiceBuilder()
									.withSSLContext(Utilities.newSSLContext(new ByteArrayInputStream(certificateBlob),
											password, KEYSTORE_TYPE, getKeyAlgorithm()))
									.withGatewayDestination("localhost", 2195).withFeedbackDestination("localhost", 2196).withReconnectPolicy(new ReconnectPolicies.Never())
									.withProxy(safariMediator.getProxy()).withDelegate(new SAFARIDelegate())
									.asPool(safariMediator.getMaxConnections());
						} else {
							if (safariMediator.getMaxConnections() == 1) {
								builder = new ApnsServiceBuilder()
										.withSSLContext(Utilities.newSSLContext(new ByteArrayInputStream(certificateBlob),
												password, KEYSTORE_TYPE, getKeyAlgorithm()))
										.withAppleDestination(!isSandBox)
										.withReconnectPolicy(new ReconnectPolicies.Never())
										.withProxy(safariMediator.getProxy())
										.withDelegate(new SAFARIDelegate());
							} else {
								builder = new ApnsServiceBuilder()
										.withSSLContext(Utilities.newSSLContext(new ByteArrayInputStream(certificateBlob),
												password, KEYSTORE_TYPE, getKeyAlgorithm()))
										.withAppleDestination(!isSandBox)
										.withReconnectPolicy(new ReconnectPolicies.Never())
										.withProxy(safariMediator.getProxy())
										.withDelegate(new SAFARIDelegate())
										.asPool(safariMediator.getMaxConnections());
							}
						}
						logger.debug("setService - ApnsServiceBuilder",
								"APNS Maximum connections : " + safariMediator.getMaxConnections());
						logger.debug("setService - ApnsServiceBuilder", builder.toString());
						ApnsService newService = builder.build();
						newService.start();
						safariService = newService;
					} catch (InvalidSSLConfig ex) {
						throw new PushWorksException("APNS Certificate Validation Failed - " + certificateName, ex);
					} catch (NoSuchAlgorithmException ex) {
						throw new PushWorksException("APNS Certificate Validation Failed - " + certificateName, ex);
					} catch (NetworkIOException ex) {
						throw new PushWorksException("Connecting to APNS Service failed ", ex);
					} catch (Exception ex) {
						throw new PushWorksException("Cannot start APNS Service ", ex);
					}
				}
			}
		}
	}

	/**
	 * Obtain the correct key algorithm depending on whether this is using a
	 * Sun, Oracle, or IBM JVM
	 * 
	 * @return The key algorithm
	 * @throws NoSuchAlgorithmException
	 *             If the Key Algorithm of the JVM cannot be determined
	 */
	private String getKeyAlgorithm() throws NoSuchAlgorithmException {
		// Default to IBM key algorithm
		String keyAlgorithm = KEY_ALGORITHM_IBM;

		// The IBM key manager algorithm is tried first and sunx509 only if it is unavailable. If
		// neither exists, NoSuchAlgorithmException propagates and setService reports it as a
		// certificate validation failure.
		try {
			KeyManagerFactory.getInstance(keyAlgorithm);
		} catch (NoSuchAlgorithmException e) {
			// If there is a failure, try Sun key algorithm
			keyAlgorithm = KEY_ALGORITHM_SUN;
			KeyManagerFactory.getInstance(keyAlgorithm);
		}
		return keyAlgorithm;
	}

	/**
	 * Private class APNSSocksAuthenticator that contains the SOCKS credentials
	 * of the current JVM
	 */
	private class APNSSocksAuthenticator extends Authenticator {
		// Private member variable containing the SOCKS credentials
		PasswordAuthentication socksCredentials = null;

		/**
		 * Constructor - initializes the SOCKS credentials
		 * 
		 * @param socksCredentials
		 */
		public APNSSocksAuthenticator(PasswordAuthentication socksCredentials) {
			this.socksCredentials = socksCredentials;
		}

		@Override
		protected PasswordAuthentication getPasswordAuthentication() {
			logger.debug("getPasswordAuthentication()", "Returning socket credentials: Proxy User :"
					+ socksCredentials.getUserName());
			return socksCredentials;
		}
	}

	/**
	 * Private class APNSDelegate to monitor errors with APNS service.
	 * 
	 */
	private class APNSDelegate implements ApnsDelegate {

		@Override
		public void connectionClosed(DeliveryError error, int id) {
			int errorCode = error.code();
			logger.error("APNSDelegate.connectionClosed", "logger.apnsConnectionClosed", error.toString(), errorCode,
					id);
		}

		@Override
		public void messageSendFailed(ApnsNotification apnsNotification, Throwable ex) {
			if (apnsNotification != null) {
				String deviceToken = Utilities.encodeHex(apnsNotification.getDeviceToken());
				// The hex token is lowercased for the device lookup. The deletion below uses the
				// encoded token as returned.
				PushDevice pushDevice = mediator.getDeviceByToken(applicationId, deviceToken.toLowerCase());
				logger.error(ex, "APNSDelegate.messageSendFailed", "logger.apnsFailedSend",
						apnsNotification.getIdentifier(), deviceToken);
				if (ex instanceof ApnsDeliveryErrorException) {
					ApnsDeliveryErrorException deliveryEx = (ApnsDeliveryErrorException) ex;
					DeliveryError deliveryError = deliveryEx.getDeliveryError();
					// Only a missing or invalid token removes the subscription. Every other
					// delivery error is just logged and reported as a failure event.
					if (deliveryError == DeliveryError.MISSING_DEVICE_TOKEN
							|| deliveryError == DeliveryError.INVALID_TOKEN) {
						// If the error is that this device has no token or that
						// its token is invalid, remove the device from the
						// database
						logger.debug("APNSDelegate.messageSendFailed",
								"Deleting device with invalid token - " + deviceToken);
						mediator.deleteDeviceSubscriptionByTokenWithContext(deviceToken);
					}
				}
				try {
					// The success and failure events depend on the "payload" custom field being a
					// JSON string that contains "nid". No other field of the message identifies
					// the notification.
					JSONObject payload = JSONObject.parse(new String(apnsNotification.getPayload()));
					JSONObject payload1 = JSONObject.parse((String) payload.get("payload"));
					String notificationId = (String) payload1.get("nid");

					mediator.fireNotificationFailureEvent(pushDevice.getId(), applicationId, notificationId, deviceToken,
							ex.getMessage());
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				logger.error(ex, "APNSDelegate.messageSendFailed", "logger.apnsFailedSendNoDetails");
			}
		}

		@Override
		public void messageSent(ApnsNotification apnsNotification, boolean resent) {
			if (apnsNotification != null) {
				if (resent)
					logger.debug("APNSDelegate.messageSent", "Resent..");
				logger.debug("APNSDelegate.messageSent",
						"APNS Notification with identifier " + apnsNotification.getIdentifier() + " sent to APNS");
				try {
					JSONObject payload = JSONObject.parse(new String(apnsNotification.getPayload()));
					JSONObject payload1 = JSONObject.parse((String) payload.get("payload"));
					String notificationId = (String) payload1.get("nid");
					// One success event fires per device token. The token is hex-encoded as APNS
					// returns it, without lowercasing.
					mediator.fireNotificationSuccessEvent(notificationId, Utilities.encodeHex(apnsNotification.getDeviceToken()));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void cacheLengthExceeded(int newCacheLength) {
			logger.debug("APNSDelegate.cacheLengthExceeded", "Cache length exceeded - cache size is now "
					+ newCacheLength);
		}

		@Override
		public void notificationsResent(int resendCount) {
			logger.debug("APNSDelegate.notificationsResent", "Total notifications resent " + resendCount);
		}
	}

	/**
	 * Private class SAFARIDelegate to monitor errors with the Safari push
	 * service.
	 * 
	 */
	private class SAFARIDelegate implements ApnsDelegate {

		@Override
		public void connectionClosed(DeliveryError error, int id) {
			int errorCode = error.code();
			logger.error("SAFARIDelegate.connectionClosed", "logger.apnsConnectionClosed", error.toString(), errorCode,
					id);
		}

		@Override
		public void messageSendFailed(ApnsNotification apnsNotification, Throwable ex) {
			if (apnsNotification != null) {
				String deviceToken = Utilities.encodeHex(apnsNotification.getDeviceToken());
				PushDevice pushDevice = safariMediator.getDeviceByToken(applicationId, deviceToken.toLowerCase());
				logger.error(ex, "APNSDelegate.messageSendFailed", "logger.apnsFailedSend",
						apnsNotification.getIdentifier(), deviceToken);
				// Safari failures follow the same rules as APNSDelegate: only a missing or invalid
				// token deletes the subscription.
				if (ex instanceof ApnsDeliveryErrorException) {
					ApnsDeliveryErrorException deliveryEx = (ApnsDeliveryErrorException) ex;
					DeliveryError deliveryError = deliveryEx.getDeliveryError();
					if (deliveryError == DeliveryError.MISSING_DEVICE_TOKEN
							|| deliveryError == DeliveryError.INVALID_TOKEN) {
						// If the error is that this device has no token or that
						// its token is invalid, remove the device from the
						// database
						logger.debug("APNSDelegate.messageSendFailed",
								"Deleting device with invalid token - " + deviceToken);
						safariMediator.deleteDeviceSubscriptionByTokenWithContext(deviceToken);
					}
				}
				try {
					JSONObject payload = JSONObject.parse(new String(apnsNotification.getPayload()));
					JSONObject payload1 = JSONObject.parse((String) payload.get("payload"));
					String notificationId = (String) payload1.get("nid");

					safariMediator.fireNotificationFailureEvent(pushDevice.getId(), applicationId, notificationId, deviceToken,
							ex.getMessage());
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				logger.error(ex, "SAFARIDelegate.messageSendFailed", "logger.apnsFailedSendNoDetails");
			}
		}

		@Override
		public void messageSent(ApnsNotification apnsNotification, boolean resent) {
			if (apnsNotification != null) {
				if (resent)
					logger.debug("SAFARIDelegate.messageSent", "Resent..");
				logger.debug("SAFARIDelegate.messageSent",
						"APNS Notification with identifier " + apnsNotification.getIdentifier() + " sent to APNS");
				try {
					JSONObject payload = JSONObject.parse(new String(apnsNotification.getPayload()));
					JSONObject payload1 = JSONObject.parse((String) payload.get("payload"));
					String notificationId = (String) payload1.get("nid");
					// One success event fires per device token, reported to the Safari mediator.
					safariMediator.fireNotificationSuccessEvent(notificationId, Utilities.encodeHex(apnsNotification.getDeviceToken()));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void cacheLengthExceeded(int newCacheLength) {
			logger.debug("APNSDelegate.cacheLengthExceeded", "Cache length exceeded - cache size is now "
					+ newCacheLength);
		}

		@Override
		public void notificationsResent(int resendCount) {
			logger.debug("APNSDelegate.notificationsResent", "Total notifications resent " + resendCount);
		}
	}

	/**
	 * @return the lastUpdateTime
	 */
	public String getLastUpdateTime() {
		return lastUpdateTime;
	}

	/**
	 * @param lastUpdateTime the lastUpdateTime to set
	 */
	public void setLastUpdateTime(String lastUpdateTime) {
		// This lets the stored timestamp be refreshed without rebuilding the connection or its
		// services.
		this.lastUpdateTime = lastUpdateTime;
	}
}
