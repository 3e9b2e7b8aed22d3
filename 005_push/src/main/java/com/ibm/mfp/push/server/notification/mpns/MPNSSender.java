/*
 * Delivers Windows Phone push notifications by POSTing each message's XML body to its MPNS channel
 * URI and turning the reply into either a final outcome or a scheduled retry. The constructor
 * builds one pooled HTTP client, with a TLS client certificate when the credentials are
 * authenticated, and a retry queue whose resend action hands messages back to the mediator.
 * sendAndVerify reports counts and success or failure events through the mediator. It keeps its
 * back-off state (last response code, device connection status, timeout, deadline) in the message
 * itself, so each later call on the same message continues that schedule.
 */
package com.ibm.mfp.push.server.notification.mpns;

import com.ibm.mfp.push.server.common.PushHttpClientBuilder;
import com.ibm.mfp.push.server.core.api.PushMpnsEnvironmentInfo;
import com.ibm.mfp.push.server.entities.PushDevice;
import com.ibm.mfp.push.server.logger.BaseLogger;
import com.ibm.mfp.push.server.logger.PushWorksLogger;
import com.ibm.mfp.push.server.notification.windows.WindowsMessage;
import com.ibm.mfp.push.server.notification.windows.WindowsRetryQueue;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ByteArrayEntity;

public class MPNSSender {
	
	private static final PushWorksLogger logger = new PushWorksLogger(MPNSSender.class, BaseLogger.MessagesBundles.CORE);
	/**
	 * Capacity handed to the retry queue built in the constructor.
	 */
	private static final int MAX_SENDER_QUEUE_LENGTH = 50000;
	
	private final MPNSMediator mediator;
	private final HttpClient httpClient;
	/**
	 * Set once in the constructor; when true, sendAndVerify refuses any URI that does not start
	 * with https.
	 */
	private boolean isAuthenticated;
	private final WindowsRetryQueue retryQueue;
	
    /**
     * Message keys formatted by the logger's formatter into the text of the RuntimeExceptions
     * thrown from initSsl.
     */
    public static final String ERROR_SSL_ALGO = "logger.ssl.algo";
    public static final String ERROR_SSL_KEY = "logger.ssl.key";
    public static final String ERROR_SSL_KEYSTORE = "logger.ssl.keystore";
    public static final String ERROR_SSL_CONTEXT = "logger.ssl.httpClient";
    
	/**
	 * Both connect and socket timeouts are 15 seconds, and the pool size comes from the mediator.
	 * initSsl must run before build() because it adds the SSL context to the builder. The retry
	 * queue is named after the environment so each environment's sender has its own queue.
	 */
	public MPNSSender(MPNSMediator mediator, PushMpnsEnvironmentInfo mpnsCredentials, String environmentId) 
	{
		this.mediator  = mediator;
		PushHttpClientBuilder clientBuilder = new PushHttpClientBuilder();
		clientBuilder.withConnections(mediator.getMaxConnections());
		clientBuilder.withCookiePolicy("ignoreCookies");
		clientBuilder.withSocketTimeout(15*1000);
		clientBuilder.withConnectionTimeout(15*1000);
		if(mpnsCredentials.isAuthenticated()) {
			initSsl(mpnsCredentials, environmentId, clientBuilder);
			isAuthenticated = true;
		} else {
			isAuthenticated = false;
		}
		httpClient      = clientBuilder.build();
		retryQueue = new WindowsRetryQueue("MPNS-sender-"+environmentId, MAX_SENDER_QUEUE_LENGTH,
				new WindowsRetryQueue.ResendAction() {
					@Override
					public void resend(WindowsMessage message) {
						// Only MPNS messages are resent; any other WindowsMessage reaching this
						// queue is dropped silently. The false argument is passed straight to the
						// mediator's sendOrWait.
						if (message instanceof MPNSMessage){
							MPNSSender.this.mediator.sendOrWait((MPNSMessage)message, false);
						}
					}
				}
		);	
	}
    
	/**
	 * Loads the keystore, builds a TLS context whose key manager presents the key under the
	 * configured alias, and checks the certificate subject against the configured service name.
	 * Every checked failure becomes a RuntimeException, so a bad keystore stops the constructor.
	 * Passwords appear only as "****" in those messages.
	 */
	private void initSsl(
			PushMpnsEnvironmentInfo mpnsCredentials, String environmentId,
			PushHttpClientBuilder clientBuilder) {
		KeyStoreManager wlKeyStoreManager = KeyStoreManager.getInstance();
        String path = mpnsCredentials.getKeystoreFileName();
        String type = mpnsCredentials.getKeystoreType();
        String password = mpnsCredentials.getKeystorePassword();
        String keyAlias = mpnsCredentials.getKeyAlias();
        try {
			KeyStore keyStore = wlKeyStoreManager.getKeyStore(mpnsCredentials.getKeystore(), path, type, password);
			AliasKeyManager[] km = new AliasKeyManager[] { new AliasKeyManager(keyStore, keyAlias, mpnsCredentials.getKeyAliasPassword()) };
			SSLContext sslContext = SSLContext.getInstance("TLS");
			// Null trust managers and random source make SSLContext use the platform defaults, so
			// only the client key is customised.
			sslContext.init(km, null, null);
			clientBuilder.withSslContext(sslContext);
			// The service-name check runs only for X.509 certificates; with any other certificate
			// type the context is still used unchecked.
			if( keyStore.getCertificate(keyAlias) instanceof X509Certificate) {
				X509Certificate cert = (X509Certificate)keyStore.getCertificate(keyAlias);
				String name = cert.getSubjectDN().getName();
				LdapName ln = new LdapName( name );
				// Only the first RDN of type CN in the order getRdns returns is compared; the
				// break stops after it. A subject with no CN passes without error.
				for( Rdn rdn : ln.getRdns() ) {
					if( !rdn.getType().equalsIgnoreCase("CN")) {
						continue;
					}
					if( !rdn.getValue().equals(mpnsCredentials.getServiceName())) {
						logger.error("initSsl", "logger.mpnsServiceNameIncorrect", environmentId);	
						throw new RuntimeException(logger.getFormatter().format("logger.mpnsServiceNameIncorrect",environmentId));
					}
					break;
				}
			}
		} catch (UnrecoverableKeyException e) {
			throw new RuntimeException(logger.getFormatter().format(ERROR_SSL_KEY, path, type, "****"));
		} catch (KeyStoreException e) {
			throw new RuntimeException(logger.getFormatter().format(ERROR_SSL_KEYSTORE, path));
        } catch (NoSuchAlgorithmException e) {
        	throw new RuntimeException(logger.getFormatter().format(ERROR_SSL_ALGO));
        } catch (KeyManagementException e) {
        	throw new RuntimeException(logger.getFormatter().format(ERROR_SSL_CONTEXT, path, type, "****"));
		} catch (InvalidNameException e) {
			throw new RuntimeException(logger.getFormatter().format("logger.mpnsCertificateSyntaxViolation",environmentId));
		}
	}
	
	public void destroy() {
		// Close the retry queue
		retryQueue.destroy();
	}
	
	/**
	 * Always answers true regardless of the message.
	 */
	public boolean isClear(MPNSMessage message) {
		return true;
	}
	
	/**
	 * Returns -1 when the message is finished: delivered, suppressed, permanently failed, timed
	 * out, or its I/O failed. Returns 0 when it should be tried again, after setting its
	 * timeoutEnd. An unsupported message type throws before any request is made, and the catch
	 * blocks below do not catch that exception.
	 */
	public int sendAndVerify(MPNSMessage message) {
		if(isAuthenticated && !message.uri().toLowerCase().startsWith("https")) {
			logger.error("sendAndVerify", "logger.errorMPNSAuthSendingToNonAuthUri", message.environmentId(), message.uri());
			return -1;
		}
		HttpPost request = new HttpPost(message.uri());
		byte[] bodyContent = message.toMessage();
		request.setHeader("Content-Type", "text/xml");
		// Each MPNS type sets its own headers: tile uses target token and class 1, raw uses class
		// 3 with no target header, and toast uses target toast and class 2.
		if (message instanceof MPNSTileMessage) {
			request.setHeader("X-WindowsPhone-Target", "token");
			request.setHeader("X-NotificationClass", "1");
		}
		else if (message instanceof MPNSRawMessage){
			request.setHeader("X-NotificationClass", "3");
		}
		else if (message instanceof MPNSToastMessage){
			request.setHeader("X-WindowsPhone-Target", "toast");
			request.setHeader("X-NotificationClass", "2");
		}
		else 
			throw new RuntimeException("Unsupported MPNS message type");
		HttpEntity requestBody = new ByteArrayEntity(bodyContent);
		request.setEntity(requestBody);
		HttpResponse httpResponse = null;
		try {
			// Execute and get the response
			httpResponse = httpClient.execute(request);
			StatusLine statusLine      = httpResponse.getStatusLine();
			int httpResponseCode       = statusLine.getStatusCode();
			// getHeaderValue returns "" for a missing header, so the status strings are never null
			// and the equals calls below can't fail on null.
			String notificationStatus  = getHeaderValue(httpResponse,"X-NotificationStatus");
			String deviceConnectionStatus = getHeaderValue(httpResponse,"X-DeviceConnectionStatus");
			getHeaderValue(httpResponse, "X-SubscriptionStatus");
			PushDevice pushDevice = mediator.getDeviceByToken(message.applicationId(), message.uri());	
			
			switch(httpResponseCode) {
			case 200:
				if ("Received".equals(notificationStatus)) {
					this.mediator.incrementMessageSentCount(message.applicationId(), message.tagId());
					this.mediator.fireNotificationSuccessEvent(message.getNotificationId(), message.uri());
					this.addToReportsService(message);	
					return -1;
				}
				// QueueFull starts an exponential back-off. Repeating the same code and connection
				// status doubles the wait until the deadline passes. For a connected device the
				// waits are 2, 4, 8, 16 and 32 minutes, and 2+4+8+16+32 = 62, the deadline in
				// minutes. For any other status they run 1, 2 and so on up to 1024 minutes, which
				// sum to 2047.
				if ("QueueFull".equals(notificationStatus)) {
					logger.info("sendAndVerify", "logger.mpnsQueueFull", message.uri());
					long currentTimeMillis = System.currentTimeMillis();
					// Comparing with the stored code tells a repeat QueueFull apart from the first
					// one or one after a different error. A change in connection status restarts
					// the schedule from its base values.
					if(httpResponseCode == message.getResponseCode()) {
						if(deviceConnectionStatus.equals(message.getDeviceConnectionStatus())) {
							if(System.currentTimeMillis() >= message.getMaxWaitMillis()) {
								return -1;
							} else {
								message.setTimeoutSec(message.getTimeoutSec()*2);
							}
						} else if("Connected".equals(deviceConnectionStatus)) {
							message.setTimeoutSec(2*60);
							message.setMaxWaitMillis(currentTimeMillis + 62*60*1000);
						} else {
							message.setTimeoutSec(60);
							message.setMaxWaitMillis(currentTimeMillis + 2047*60*1000);
						}
					} else {
						message.setResponseCode(httpResponseCode);
						message.setDeviceConnectionStatus(deviceConnectionStatus);
						if("Connected".equals(deviceConnectionStatus)) {
							message.setTimeoutSec(2*60);
							message.setMaxWaitMillis(currentTimeMillis + 62*60*1000);
						} else {
							message.setTimeoutSec(60);
							message.setMaxWaitMillis(currentTimeMillis + 2047*60*1000);
						}
					}
					// Stores the current connection status so the next QueueFull can tell whether
					// it changed; the retry becomes due timeoutSec seconds from now.
					message.setDeviceConnectionStatus(deviceConnectionStatus);
					message.setTimeoutEnd(currentTimeMillis+message.getTimeoutSec()*1000);
					return 0;
				}
				// Suppressed is counted and reported the same way as Received, as a successful
				// send.
				if ("Suppressed".equals(notificationStatus)) {	
					this.mediator.incrementMessageSentCount(message.applicationId(), message.tagId());
					this.mediator.fireNotificationSuccessEvent(message.getNotificationId(), message.uri());
					this.addToReportsService(message);
					return -1;
				}
				this.mediator.incrementMessageErrorsCount(message.applicationId(), message.tagId(), notificationStatus);	
				this.mediator.fireNotificationFailureEvent(pushDevice.getId(), 
						message.applicationId(), message.getNotificationId(), message.uri(), notificationStatus);
				logger.info("sendAndVerify", "logger.errorSendingMPNSPushUnrecognizedNotificationStatus",
						notificationStatus, httpResponseCode);
				return -1;
			case 400:
				this.mediator.incrementMessageErrorsCount(message.applicationId(), message.tagId(), statusLine.getReasonPhrase());	
				this.mediator.fireNotificationFailureEvent(pushDevice.getId(), 
						message.applicationId(), message.getNotificationId(), message.uri(), statusLine.getReasonPhrase());
				logger.error("sendAndVerify", "logger.errorSendingMPNSPush", message.uri(), 
						httpResponseCode, statusLine.getReasonPhrase());
				return -1;
			case 401: 
				this.mediator.incrementMessageErrorsCount(message.applicationId(), message.tagId(), statusLine.getReasonPhrase());
				this.mediator.fireNotificationFailureEvent(pushDevice.getId(), 
						message.applicationId(), message.getNotificationId(), message.uri(), statusLine.getReasonPhrase());
				logger.error("sendAndVerify", "logger.errorSendingMPNSPush", message.uri(), 
						httpResponseCode, statusLine.getReasonPhrase());
				return -1;
			case 403:
				this.mediator.incrementMessageErrorsCount(message.applicationId(), message.tagId(), statusLine.getReasonPhrase());
				this.mediator.fireNotificationFailureEvent(pushDevice.getId(), 
						message.applicationId(), message.getNotificationId(), message.uri(), statusLine.getReasonPhrase());
				logger.error("sendAndVerify", "logger.errorSendingMPNSPush", message.uri(), 
						httpResponseCode, statusLine.getReasonPhrase());
				return -1;
			case 404:
				// A 404 means the channel URI is no longer valid, so the mediator is told to
				// expire that subscription before the failure is counted.
				this.mediator.expiredSubscription(message.uri());
				this.mediator.incrementMessageErrorsCount(message.applicationId(), message.tagId(), statusLine.getReasonPhrase());
				this.mediator.fireNotificationFailureEvent(pushDevice.getId(), 
						message.applicationId(), message.getNotificationId(), message.uri(), statusLine.getReasonPhrase());
				logger.debug("sendAndVerify", "Subscription " + message.uri() +" to Microsoft Push Notification Service (MPNS) is removed because the subscription is invalid and is not present on the Push Notification Service (" + httpResponseCode + ").");
				return -1;
			case 405:
				this.mediator.incrementMessageErrorsCount(message.applicationId(), message.tagId(), statusLine.getReasonPhrase());
				this.mediator.fireNotificationFailureEvent(pushDevice.getId(), 
						message.applicationId(), message.getNotificationId(), message.uri(), statusLine.getReasonPhrase());
				logger.error("sendAndVerify", "logger.errorSendingMPNSPush", message.uri(), 
						httpResponseCode, statusLine.getReasonPhrase());
				return -1;
			case 406:	
				this.mediator.incrementMessageErrorsCount(message.applicationId(), message.tagId(), statusLine.getReasonPhrase());
				this.mediator.fireNotificationFailureEvent(pushDevice.getId(), 
						message.applicationId(), message.getNotificationId(), message.uri(), statusLine.getReasonPhrase());
				logger.error("sendAndVerify", "logger.errorSendingMPNSPushLimit", message.uri(), 
						httpResponseCode, statusLine.getReasonPhrase());
				return -1;
			// For an inactive device (412), retries come at a fixed interval with no doubling. The
			// first 412 sets a one-hour wait and a 24-hour deadline, which allows about 24
			// attempts. Later 412s reuse that wait until the deadline passes.
			case 412:
				this.mediator.incrementMessageErrorsCount(message.applicationId(), message.tagId(), statusLine.getReasonPhrase());
				this.mediator.fireNotificationFailureEvent(pushDevice.getId(), 
						message.applicationId(), message.getNotificationId(), message.uri(), statusLine.getReasonPhrase());
				logger.info("sendAndVerify", "logger.errorSendingMPNSPushInactiveDevice", message.uri(), 
						httpResponseCode, statusLine.getReasonPhrase());
				if(httpResponseCode == message.getResponseCode()) {
					if(System.currentTimeMillis() >= message.getMaxWaitMillis()) {
						return -1;
					}
					message.setTimeoutEnd(System.currentTimeMillis()+message.getTimeoutSec()*1000);
				} else {
					message.setResponseCode(httpResponseCode);
					message.setTimeoutSec(60*60);
					message.setMaxWaitMillis(System.currentTimeMillis()+24*60*60*1000);
					message.setTimeoutEnd(System.currentTimeMillis()+message.getTimeoutSec()*1000);
				}
				return 0;
			// For 503, the wait starts at 5 seconds and doubles on each repeat: 5, 10, 20 and on
			// up to 1280 seconds. Those nine waits sum to 5 × 511 = 2555 seconds, the deadline set
			// on the first 503.
			case 503:
				if(httpResponseCode == message.getResponseCode()) {
					if(System.currentTimeMillis() >= message.getMaxWaitMillis()) {
						return -1;
					} else {
						message.setTimeoutSec(message.getTimeoutSec()*2);
					}
				} else {
					message.setResponseCode(httpResponseCode);
					message.setTimeoutSec(5);
					message.setMaxWaitMillis(System.currentTimeMillis()+2555*1000);
				}
				message.setTimeoutEnd(System.currentTimeMillis()+message.getTimeoutSec()*1000);
				return 0;
			default:
				this.mediator.incrementMessageErrorsCount(message.applicationId(), message.tagId(), statusLine.getReasonPhrase());
				this.mediator.fireNotificationFailureEvent(pushDevice.getId(), 
						message.applicationId(), message.getNotificationId(), message.uri(), statusLine.getReasonPhrase());
				logger.error("sendAndVerify", "logger.errorSendingMPNSPushUnrecognizedResponseCode",
							message.uri(), httpResponseCode, statusLine.getReasonPhrase());
				return -1;
			}					
		} catch (ClientProtocolException ex) {
			logger.error(ex, "sendAndVerify", "logger.errorSendingMPNSPushUnrecognizedError", 
					message.uri(), ex.getLocalizedMessage());
			return -1;
		} 
        catch (ConnectTimeoutException ex) {
        	logger.error(ex, "sendAndVerify", "logger.errorSendingMPNSPushUnrecognizedError", 
					message.uri(), ex.getLocalizedMessage());
            return -1;
        } 
        catch (SocketTimeoutException ex) {
        	logger.error(ex, "sendAndVerify", "logger.errorSendingMPNSPushUnrecognizedError", 
					message.uri(), ex.getLocalizedMessage());
            return -1;
        } catch (IOException ex) {
        	logger.error(ex, "sendAndVerify", "logger.errorSendingMPNSPushUnrecognizedError", 
					message.uri(), ex.getLocalizedMessage());
            return -1;
		} finally {
        	// Consuming the entity releases the pooled connection for reuse; a failure here is
        	// only logged and does not change the returned value.
        	if(httpResponse != null) {
	    		HttpEntity entity = httpResponse.getEntity();
	    		try {
					entity.consumeContent();
				} catch (IOException e) {
					logger.error(e, "sendAndVerify", "logger.errorSendingMPNSPushUnrecognizedError", 
							message.uri(), e.getLocalizedMessage());
				}
        	}
		}
	}	
	
	/**
	 * Returns the first value when a header appears more than once, and an empty string when it is
	 * absent.
	 */
	private String getHeaderValue(HttpResponse httpResponse, String headerName){
		Header[] headers = httpResponse.getHeaders(headerName);
		String headerValue = "";
		if (headers.length > 0){
			headerValue = headers[0].getValue(); 
		}
		return headerValue;
	}
	
	private void addToReportsService(MPNSMessage message) {
	}
	
	public WindowsRetryQueue getRetryQueue() {
		return retryQueue;
	}
}
