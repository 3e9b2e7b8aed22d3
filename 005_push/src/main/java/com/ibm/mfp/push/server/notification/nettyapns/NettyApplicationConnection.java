/*
 * Sends iOS and Safari push notifications to APNS through a Netty-based service, using one
 * application's PKCS#12 credentials and endpoint settings. Each instance is built for one channel
 * by one of its two constructors. The first send lazily loads the key and certificate, builds an
 * SSL context, reads the bundle id from the certificate subject and starts the service. Each send
 * builds a JSON payload with the notnoop PayloadBuilder, edits the parsed JSON to add fields,
 * fires a dispatch event on the mediator and pushes to the tokens. Setup, sends and disconnect all
 * synchronize on the instance.
 */
package com.ibm.mfp.push.server.notification.nettyapns;

import com.ibm.json.java.JSONObject;
import com.ibm.mfp.push.server.beans.Message;
import com.ibm.mfp.push.server.core.api.PushApnsEnvironmentInfo;
import com.ibm.mfp.push.server.core.api.SafariWebPushEnvironmentInfo;
import com.ibm.mfp.push.server.exceptions.PushWorksException;
import com.ibm.mfp.push.server.logger.BaseLogger;
import com.ibm.mfp.push.server.logger.PushWorksLogger;
import com.ibm.mfp.push.server.notification.apns.APNSMediator;
import com.ibm.mfp.push.server.notification.apns.APNSNotification;
import com.ibm.mfp.push.server.notification.apns.ApnsApplicationConnection;
import com.ibm.mfp.push.server.notification.webpush.safari.SafariApplicationConnection;
import com.ibm.mfp.push.server.notification.webpush.safari.SafariMediator;
import com.ibm.mfp.push.server.notification.webpush.safari.SafariNotification;
import com.notnoop.apns.APNS;
import com.notnoop.apns.PayloadBuilder;

import io.netty.handler.codec.http2.Http2SecurityUtil;
import io.netty.handler.ssl.ApplicationProtocolConfig;
import io.netty.handler.ssl.ApplicationProtocolNames;
import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.OpenSsl;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslProvider;
import io.netty.handler.ssl.SupportedCipherSuiteFilter;


import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;

import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;

public class NettyApplicationConnection implements
		ApnsApplicationConnection, SafariApplicationConnection{
	
	/**
	 * Host used whenever isSandBox is false, always paired with DEFAULT_APNS_PORT.
	 */
	public static final String PRODUCTION_APNS_HOST =
			 "api.push.apple.com";
	/**
	 * Compared with apnsDevEndpoint, not with the sandbox flag. On a match, the SSL context
	 * carries the client key and certificate and push gets null host and port headers. Any other
	 * endpoint gets a context with no client key, and its endpoint and port are passed to push as
	 * header strings.
	 */
	public static final String DEVELOPMENT_APNS_HOST =
			 "api.development.push.apple.com";
	public static final int DEFAULT_APNS_PORT = 443;

	/** The logger. */
	private static final PushWorksLogger LOG = new PushWorksLogger(NettyApplicationConnection.class,
			 BaseLogger.MessagesBundles.CORE);
	
	/**
	 * Null until setService or setSafariService starts it. Both send methods share this one field.
	 * disconnect and a caught setup failure set it back to null, so the next send builds and
	 * starts a new service.
	 */
	private NettyApnsService service = null;
	/** The notification router. */
	private APNSMediator mediator = null;
	/**
	 * Set only by the Safari constructor, while mediator is set only by the APNS constructor, so
	 * one of the two is null in any instance.
	 */
	private SafariMediator safariMediator = null;
	/** The application id. */
	private String applicationId;

	/** The credentials. */
	private String certificateName = null;
	/**
	 * Used to open the PKCS#12 store, to recover its key entry and again for the SSL key manager;
	 * retrievePrivateKey rejects null.
	 */
	private String password = null;
	/**
	 * Raw PKCS#12 bytes; each setup reads them through a new stream, so they can be read again
	 * after disconnect.
	 */
	private byte[] certificateBlob = null;

	/** The environment. */
	private boolean isSandBox = false;

	/** The last modified timestamp. */
	private String lastUpdateTime = null;
	
	/**
	 * Seconds, read from the mediator once at construction; setup multiplies it by 1000 before
	 * handing it to the service builder.
	 */
	private final int connectionIdleTimeout;
	
	/**
	 * Serves as the sandbox host, selects the SSL context and is sent as the host header when it
	 * is not the development host.
	 */
	private String apnsDevEndpoint;
	private int apnsDevPort;
	private NettyProxy nettyProxy;
	
	/**
	 * Copies the credentials, including the sandbox flag, and reads the idle timeout from the
	 * mediator; no connection is opened until the first send.
	 */
	public NettyApplicationConnection(APNSMediator mediator, String applicationId,
			PushApnsEnvironmentInfo apnsCredentials, String apnsDevEndpoint,
			int apnsDevPort, NettyProxy nettyProxy) {

		this.mediator = mediator;
		this.applicationId = applicationId;
		this.isSandBox = apnsCredentials.isIsSandBox();
		this.certificateName = apnsCredentials.getCertificate();
		this.password = apnsCredentials.getPassword();
		this.certificateBlob = apnsCredentials.getCertificateBlob();
		this.lastUpdateTime = apnsCredentials.getLastUpdatedTime();
		this.apnsDevEndpoint = apnsDevEndpoint;
		this.apnsDevPort = apnsDevPort;
		this.nettyProxy = nettyProxy;
		
		LOG.debug("ApplicationConnection()", "The certificate is " + certificateName);
		connectionIdleTimeout = mediator.getConnectionIdleTimeout();
		LOG.debug("ApplicationConnection", "APNS Connection Idle Timeout (in seconds) : "
				+ connectionIdleTimeout);
	}
	
	/**
	 * isSandBox is not read from these credentials, so it keeps its default false and
	 * setSafariService always starts on the production host.
	 */
	public NettyApplicationConnection(SafariMediator safariMediator, String applicationId,
			SafariWebPushEnvironmentInfo credentials, String apnsDevEndpoint,
			int apnsDevPort, NettyProxy nettyProxy) {

		this.safariMediator = safariMediator;
		this.applicationId = applicationId;
		this.certificateName = credentials.getCertificate();
		this.password = credentials.getPassword(); 
		this.certificateBlob = credentials.getCertificateBlob();
		this.lastUpdateTime = credentials.getLastUpdatedTime();
		this.apnsDevEndpoint = apnsDevEndpoint;
		this.apnsDevPort = apnsDevPort;
		this.nettyProxy = nettyProxy;
		LOG.debug("ApplicationConnection()", "The certificate is " + certificateName);
		connectionIdleTimeout = safariMediator.getConnectionIdleTimeout(); 
		LOG.debug("ApplicationConnection", "APNS Connection Idle Timeout (in seconds) : "
				+ connectionIdleTimeout);
	}

	/**
	 * Does nothing when no service is running; after it, the next send rebuilds and restarts the
	 * service.
	 */
	@Override
	public final synchronized void disconnect() {
		if (service != null) {			
			service.stop();			
			service = null;
		}
	}

	@Override
	public final synchronized void sendNotification(APNSNotification notification) {
		final String sourceMethod = "sendNotification";
		LOG.entering(sourceMethod);		
		// Runs before any payload work, so an unreadable certificate fails the send with
		// PushWorksException before an event is fired.
		setService();
		PayloadBuilder builder = APNS.newPayload();
		Integer badge = notification.getBadge();
		if (badge != null) {
			builder.badge(badge.intValue());
		}
		Message.Typed.Type type = notification.getType();
		// SILENT sets only the newsstand flag. MIXED falls through on purpose and gets the
		// newsstand flag plus alert, sound and action key. Every other type gets only the alert,
		// sound and action key.
		switch (type) {
		case SILENT:
			builder.forNewsstand();
			break;
		case MIXED:
			builder.forNewsstand();
		default:
			builder.alertBody(notification.getAlert());
			builder.sound(notification.getSound());
			builder.actionKey(notification.getActionKey());
			break;
		}
		String url = notification.getURL();
		if (url != null) {
			builder.customField("url", url);
		}
		String payload = notification.getPayload();
		// A payload of only whitespace is left out rather than sent as an empty custom field.
		if ((payload != null) && (!payload.trim().isEmpty())) {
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
		// The builder's output is the fallback; category, mutable-content and the title fields are
		// added below by editing the parsed JSON.
		String payloadStr = builder.build();
		String category = notification.getCategory();
		String title = notification.getTitle();
		String subtitle = notification.getSubtitle();
		String titleLocKey = notification.getTitleLocKey();
		Collection<String> titleLocArgs = notification.getTitleLocArgs();
		try {
			// payloadStr is only replaced at the end of this block. A plain string or absent alert
			// is turned into an object when title fields are added. Any exception drops every
			// addition made here, and the payload goes out as the builder made it.
			JSONObject payloadObj = JSONObject.parse(payloadStr);
			JSONObject aps = (JSONObject) payloadObj.get("aps");
			Object alertValue = aps.get("alert");
			// A non-object alert (a plain string or none) gets a fresh object, which replaces it
			// only if a title field is put into it.
			JSONObject alert = alertValue instanceof JSONObject ? (JSONObject) alertValue : new JSONObject();
			if(category != null){
				aps.put("category", category);
			} 
			if(attachmentUrl != null){
				//set mutable-content as 1 when an attachment-url is provided.
				aps.put("mutable-content", 1);
			} 			
			if (title != null){
				alert.put("title", title);
			}
			if (subtitle != null){
				alert.put("subtitle", subtitle);
			}
			if(titleLocKey != null) {
				alert.put("title-loc-key", titleLocKey);
			}
			
			if(titleLocArgs != null) {
				alert.put("title-loc-args", titleLocArgs);
			}
			// Example: the builder gives {"aps":{"alert":"Hi"}} and title is "T", so alert becomes
			// {"title":"T","body":"Hi"}. With no title fields, alert stays the string "Hi". With
			// no alert text, the object holds only the title fields.
			if (!(alertValue instanceof JSONObject) && !alert.isEmpty()) {
				if (alertValue != null)
					alert.put("body", alertValue);
				aps.put("alert", alert);
			}
			payloadStr = payloadObj.toString();
		} catch (Exception e) {
			// the payload is sent as built when it cannot be extended
		}
		
		LOG.debug(sourceMethod, "The payload sent to APNS using Netty is " + payloadStr);

		// Fired before the push, so the dispatch is recorded even when push then throws.
		this.mediator.fireNotificationDispatchEvent(notification.getNotificationId(),
				notification.getBatchNumber(),
				notification.getTokens().size(), notification.getApplicationId(),
				notification.getTagId(), notification.getAlert(),
				notification.getDeviceIds(), "iOS");
		try {		
			// Headers stay null for the development host. For any other endpoint they carry the
			// configured values, for example port 2197 goes as "2197".
			String hostHeader = null;
			String portHeader = null;
			if (!DEVELOPMENT_APNS_HOST.equals(apnsDevEndpoint)){
				hostHeader = apnsDevEndpoint;
				portHeader = String.valueOf(apnsDevPort);				
			}
			service.push(notification.getTokens(), payloadStr, notification.getNotificationId(),
					hostHeader, portHeader);
			LOG.debug(sourceMethod, "Notification through Apple Push NotificationService (APNS)"
					+ " was sent to tokens " + notification.getTokens());
		} catch (Exception e) {
			// Any failure, checked or unchecked, is rethrown as PushWorksException; the service
			// field is left as is for later sends.
			throw new PushWorksException(e);
		} finally {
			LOG.exiting(sourceMethod);
		}
	}

	@Override
	public final synchronized void sendNotification(SafariNotification notification) {	
		final String sourceMethod = "sendNotification";
		LOG.entering(sourceMethod);		
		// Reuses whatever service the shared field already holds, even one started by setService.
		setSafariService();
		PayloadBuilder builder = APNS.newPayload();
		Message.Typed.Type type = notification.getType();
		// Same type handling as the iOS path, but only the alert body is set; badge, sound and
		// action key are not used.
		switch (type) {		
		case SILENT:
			builder.forNewsstand();
			break;
		case MIXED:
			builder.forNewsstand();
		default:
			builder.alertBody(notification.getAlert());
			break;
		}
		String url = notification.getURL();
		if (url != null) {
			builder.customField("url", url);
		}
		String payload = notification.getPayload();
		if ((payload != null) && (!payload.trim().isEmpty())) {
			builder.customField("payload", payload);
		}
		String payloadStr = builder.build();

		String body = notification.getBody();
		String action = notification.getAction();
		String title = notification.getTitle();
		Collection<String> urlArgs = notification.getUrlArgs();
		try {
			JSONObject payloadObj = JSONObject.parse(payloadStr);
			JSONObject aps = (JSONObject) payloadObj.get("aps");
			// title, body, action and urlArgs go into aps.alert. If any step throws, the builder's
			// payload is sent unchanged.
			JSONObject alert = (JSONObject) aps.get("alert");
			if (title != null){
				alert.put("title", title);
			}
			if (body != null){
				alert.put("body", body);
			}
			if (action != null){
				alert.put("action", action);
			}
			if(urlArgs != null) {
				alert.put("urlArgs", urlArgs);
			}
			payloadStr = payloadObj.toString();
		} catch (Exception e) {
			// the payload is sent as built when it cannot be extended
		}
		
		LOG.debug(sourceMethod, "The payload sent to APNS using Netty is " + payloadStr);

		this.safariMediator.fireNotificationDispatchEvent(notification.getNotificationId(),
				notification.getBatchNumber(),
				notification.getTokens().size(), notification.getApplicationId(),
				notification.getTagId(), notification.getAlert(),
				notification.getDeviceIds(), "Safari");
		try {		
			String hostHeader = null;
			String portHeader = null;
			if (!DEVELOPMENT_APNS_HOST.equals(apnsDevEndpoint)){
				hostHeader = apnsDevEndpoint;
				portHeader = String.valueOf(apnsDevPort);				
			}
			service.push(notification.getTokens(), payloadStr, notification.getNotificationId(),
					hostHeader,  portHeader);
			LOG.debug(sourceMethod, "Notification through Apple Push NotificationService (APNS)"
					+ " was sent to tokens " + notification.getTokens());
		} catch (Exception e) {
			throw new PushWorksException(e);
		} finally {
			LOG.exiting(sourceMethod);
		}
	}
	

	
	/**
	 * Retrieves bundle identifier from certificate subject
	 * 
	 * @param cert
	 * @return bundleIdentifier
	 */
	private static String retrieveBundleIdentifier(X509Certificate cert) {

		// retrieve certificate subject and retrieve bundle identifier from
		// certificate subject
		final X500Principal x500Principal = cert.getSubjectX500Principal();
		// Example: a subject "UID=com.example.app,CN=Push,O=Org" gives fromIndex just after
		// "UID=", ends at the first comma and yields "com.example.app".
		String subject = x500Principal.getName();
		// The value ends at the first comma or slash after "UID=", whichever comes first, or at
		// the end of the subject when neither follows.
		int fromIndex = subject.indexOf("UID=") + 4;
		int endIndexComma = subject.indexOf(',', fromIndex);
		int endIndexSlash = subject.indexOf('/', fromIndex);
		int endIndex;
		if (endIndexComma == -1) {
			endIndex = endIndexSlash;
		} else if (endIndexSlash == -1) {
			endIndex = endIndexComma;
		} else {
			endIndex = Math.min(endIndexComma, endIndexSlash);
		}
		if (endIndex == -1) {
			endIndex = subject.length();
		}
		String bundleId = subject.substring(fromIndex, endIndex);
		if (bundleId != null) {
			bundleId = bundleId.trim();
		}
		LOG.debug("retrieveBundleIdentifier()", "The bundle identifier for the certificate is " + bundleId);
		return bundleId;
	}

	/**
	 * Extracts a private key from a PKCS#12 file.
	 *
	 * @param p12InputStream
	 *            The input stream of the PKCS#12 file.
	 * @param password
	 *            The password protecting the private key within the PKCS#12
	 *            file.
	 *
	 * @throws KeyStoreException
	 *             If the PKCS#12 file does not contain a valid private-key
	 *             entry.
	 * @throws IOException
	 *             If the PKCS#12 file cannot be read or parsed.
	 * @throws NullPointerException
	 *             If the specified password is null.
	 *
	 * @return The first private-key key entry from the PKCS#12 file.
	 */
	private static KeyStore.PrivateKeyEntry retrievePrivateKey(InputStream p12InputStream, String password)
			throws KeyStoreException, IOException {
		// An empty password is accepted; only null is rejected here.
		if (password == null) {
			throw new NullPointerException("Password may be blank, but must not be null.");
		}
		// Algorithm and certificate errors from load are rewrapped as KeyStoreException, so
		// callers handle one type for a bad store.
		final KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try {
			keyStore.load(p12InputStream, password.toCharArray());
		} catch (NoSuchAlgorithmException | CertificateException e) {
			throw new KeyStoreException(e);
		}
		final Enumeration<String> aliases = keyStore.aliases();
		KeyStore.PasswordProtection passwordProtection = new KeyStore.PasswordProtection(password.toCharArray());
		KeyStore.Entry entry;
		// Returns the first alias, in the store's enumeration order, whose entry is a private key
		// entry; entries of other kinds are skipped.
		while (aliases.hasMoreElements()) {
			final String alias = aliases.nextElement();
			try {
				entry = getKeyStoreEntry(keyStore, alias, passwordProtection);
			} catch (UnrecoverableEntryException | NoSuchAlgorithmException e) {
				throw new KeyStoreException(e);
			}
			if (entry instanceof KeyStore.PrivateKeyEntry) {
				return (KeyStore.PrivateKeyEntry) entry;
			}
		}
		// Also reached when the store has no aliases at all.
		throw new KeyStoreException("Key store did not contain any private key entries.");
	}

	/**
	 * Reads a key store entry, retrying without password protection when
	 * the key store does not support it.
	 *
	 * @param keyStore
	 * @param alias
	 * @param passwordProtection
	 * @return KeyStore.Entry
	 * @throws UnrecoverableEntryException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 */
	private static KeyStore.Entry getKeyStoreEntry(final KeyStore keyStore, final String alias,
			KeyStore.PasswordProtection passwordProtection)
					throws UnrecoverableEntryException, NoSuchAlgorithmException, KeyStoreException {
		KeyStore.Entry entry;
		try {
			// The same password protection opens every entry. Only UnsupportedOperationException
			// triggers the retry without it; other errors propagate.
			entry = keyStore.getEntry(alias, passwordProtection);
		} catch (UnsupportedOperationException e) {
			// Use null PasswordProtection instead
			LOG.debug(e, "getKeyStoreEntry()",
					 "The exception found while getting the key store using password protection - Ignore");
			entry = keyStore.getEntry(alias, null);
		}
		return entry;
	}

	protected final synchronized void setService() {
		final String sourceMethod = "setService()";
		// Builds the service only once; setService and both send methods are synchronized, so
		// concurrent sends cannot start two services.
		if (service == null) {
			// try-with-resources closes the stream once setup ends, whether it succeeded or
			// failed.
			try (InputStream p12InputStream = new ByteArrayInputStream(this.certificateBlob)) {
				final KeyStore.PrivateKeyEntry privateKeyEntry = retrievePrivateKey(p12InputStream, password);
				Certificate certificate = privateKeyEntry.getCertificate();
				// X.509 is required because both the key manager and the bundle id lookup cast the
				// certificate to X509Certificate.
				if (!(certificate instanceof X509Certificate)) {
					throw new KeyStoreException("Found a certificate in the provided PKCS#12 file,"
							+ "but it was not an X.509 certificate.");
				}
				LOG.debug("setService()", "Loading a X509 certificate");
				LOG.debug("setService()", "Is OpenSSl Available? " + OpenSsl.isAvailable());
				LOG.debug("setService()", "Is Apln Supported? " + OpenSsl.isAlpnSupported());
				SslContext sslContext;
				final PrivateKey privateKey = privateKeyEntry.getPrivateKey();
				// For the development host, the context uses OpenSSL, HTTP/2 ciphers and ALPN plus
				// the client key and certificate; otherwise it uses the same provider, ciphers and
				// ALPN without a client key.
				if (DEVELOPMENT_APNS_HOST.equals(apnsDevEndpoint)){
					final SslContextBuilder sslB = SslContextBuilder.forClient()
						.clientAuth(ClientAuth.NONE)
						.sslProvider(SslProvider.OPENSSL)
						.ciphers(Http2SecurityUtil.CIPHERS, SupportedCipherSuiteFilter.INSTANCE)
						.applicationProtocolConfig(new ApplicationProtocolConfig(ApplicationProtocolConfig.Protocol.ALPN,
								ApplicationProtocolConfig.SelectorFailureBehavior.NO_ADVERTISE,
								ApplicationProtocolConfig.SelectedListenerFailureBehavior.ACCEPT,
								ApplicationProtocolNames.HTTP_2));
					sslB.keyManager(privateKey, password, (X509Certificate) certificate);
					sslContext = sslB.build();
				} else{				
					sslContext = SslContext.newClientContext(SslProvider.OPENSSL, null,
							(TrustManagerFactory) null, Http2SecurityUtil.CIPHERS,
							SupportedCipherSuiteFilter.INSTANCE, new ApplicationProtocolConfig(ApplicationProtocolConfig.Protocol.ALPN,
									ApplicationProtocolConfig.SelectorFailureBehavior.NO_ADVERTISE,
									ApplicationProtocolConfig.SelectedListenerFailureBehavior.ACCEPT, ApplicationProtocolNames.HTTP_2),
							0, 0);
				}
				// The delegate gets the mediator and application id, the pool size comes from
				// mediator.getMaxConnections, and the idle timeout is converted: 60 seconds is
				// passed as 60000.
				final NettyApnsServiceBuilder builder = new NettyApnsServiceBuilder().withSslContext(sslContext)
						.withApnsDelegate(new NettyApnsDelegate(mediator, applicationId))
						.withBundleId(retrieveBundleIdentifier((X509Certificate) certificate))
						.asPool(mediator.getMaxConnections())
						.withIdleConnectionTimeout(connectionIdleTimeout * 1000)
						.withProxy(nettyProxy);
				LOG.debug(sourceMethod, "APNS Maximum connections : " + this.mediator.getMaxConnections());
				LOG.debug(sourceMethod, builder.toString());
				// The service is stored before start, so start runs against the field that sends
				// later use.
				this.service = builder.build();				
				// The sandbox uses the configured endpoint and port. Production always uses the
				// fixed host on DEFAULT_APNS_PORT.
				if (isSandBox) {
					LOG.debug(sourceMethod, String.format("Connecting to sandbox server %s with port %d", apnsDevEndpoint, apnsDevPort));
					service.start(apnsDevEndpoint, apnsDevPort);
				} else {
					LOG.debug(sourceMethod, "Connecting to production server " + PRODUCTION_APNS_HOST);
					service.start(PRODUCTION_APNS_HOST, DEFAULT_APNS_PORT);
				}
			} catch (KeyStoreException | SSLException ex) {
				// Clearing the field makes the next send retry setup from the start; the cause is
				// wrapped with the certificate name.
				this.service = null;
				throw new PushWorksException("APNS Certificate Validation Failed - " + certificateName, ex);
			} catch (IOException e) {
				this.service = null;
				throw new PushWorksException(e);
			}
		}
	}

	/**
	 * Mirrors setService, but gives the delegate the Safari mediator, makes no asPool call and
	 * logs under the tag "setService()".
	 */
	protected final synchronized void setSafariService() {
		final String sourceMethod = "setService()";
		if (service == null) {
			try (InputStream p12InputStream = new ByteArrayInputStream(this.certificateBlob)) {
				final KeyStore.PrivateKeyEntry privateKeyEntry = retrievePrivateKey(p12InputStream, password);
				Certificate certificate = privateKeyEntry.getCertificate();
				if (!(certificate instanceof X509Certificate)) {
					throw new KeyStoreException("Found a certificate in the provided PKCS#12 file,"
							+ "but it was not an X.509 certificate.");
				}
				LOG.debug("setService()", "Loading a X509 certificate");
				LOG.debug("setService()", "Is OpenSSl Available? " + OpenSsl.isAvailable());
				LOG.debug("setService()", "Is Apln Supported? " + OpenSsl.isAlpnSupported());
				SslContext sslContext;
				final PrivateKey privateKey = privateKeyEntry.getPrivateKey();
				if (DEVELOPMENT_APNS_HOST.equals(apnsDevEndpoint)){
					final SslContextBuilder sslB = SslContextBuilder.forClient()
						.clientAuth(ClientAuth.NONE)
						.sslProvider(SslProvider.OPENSSL)
						.ciphers(Http2SecurityUtil.CIPHERS, SupportedCipherSuiteFilter.INSTANCE)
						.applicationProtocolConfig(new ApplicationProtocolConfig(ApplicationProtocolConfig.Protocol.ALPN,
								ApplicationProtocolConfig.SelectorFailureBehavior.NO_ADVERTISE,
								ApplicationProtocolConfig.SelectedListenerFailureBehavior.ACCEPT,
								ApplicationProtocolNames.HTTP_2));
					sslB.keyManager(privateKey, password, (X509Certificate) certificate);
					sslContext = sslB.build();
				} else{				
					sslContext = SslContext.newClientContext(SslProvider.OPENSSL, null,
							(TrustManagerFactory) null, Http2SecurityUtil.CIPHERS,
							SupportedCipherSuiteFilter.INSTANCE, new ApplicationProtocolConfig(ApplicationProtocolConfig.Protocol.ALPN,
									ApplicationProtocolConfig.SelectorFailureBehavior.NO_ADVERTISE,
									ApplicationProtocolConfig.SelectedListenerFailureBehavior.ACCEPT, ApplicationProtocolNames.HTTP_2),
							0, 0);
				}
				final NettyApnsServiceBuilder builder = new NettyApnsServiceBuilder().withSslContext(sslContext)
						.withApnsDelegate(new NettyApnsDelegate(safariMediator, applicationId))
						.withBundleId(retrieveBundleIdentifier((X509Certificate) certificate))
						.withIdleConnectionTimeout(connectionIdleTimeout * 1000)
						.withProxy(nettyProxy);
				// Logs the Safari mediator's maximum connections, but this value is not passed to
				// the builder here.
				LOG.debug(sourceMethod, "APNS Maximum connections : " + this.safariMediator.getMaxConnections());
				LOG.debug(sourceMethod, builder.toString());
				this.service = builder.build();				
				// For instances built by the Safari constructor this is always false, so the
				// production host and port are used.
				if (isSandBox) {
					LOG.debug(sourceMethod, String.format("Connecting to sandbox server %s with port %d", apnsDevEndpoint, apnsDevPort));
					service.start(apnsDevEndpoint, apnsDevPort);
				} else {
					LOG.debug(sourceMethod, "Connecting to production server " + PRODUCTION_APNS_HOST);
					service.start(PRODUCTION_APNS_HOST, DEFAULT_APNS_PORT);
				}
			} catch (KeyStoreException | SSLException ex) {
				this.service = null;
				throw new PushWorksException("APNS Certificate Validation Failed - " + certificateName, ex);
			} catch (IOException e) {
				this.service = null;
				throw new PushWorksException(e);
			}
		}
	}
	
	public final String getApplicationId() {
		return applicationId;
	}

	/**
	 * The tokens the service found inactive; none before the first send has started the service.
	 */
	public final synchronized Map<String, Date> getInactiveDevices() {
		// Returns an empty map, not null, when no service is running.
		return service != null ? service.getInactiveDevices() : Collections.<String, Date>emptyMap();
	}

	@Override
	public final String getLastUpdateTime() {
		return lastUpdateTime;
	}

	public final void setLastUpdateTime(String lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	
}
