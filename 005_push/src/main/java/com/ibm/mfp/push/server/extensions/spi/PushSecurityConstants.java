package com.ibm.mfp.push.server.extensions.spi;

/**
 * The short names are keys inside app security data. The dotted mfp.push.authorization names are
 * configuration property names read for external token validation. Changing any value breaks
 * configurations or plugins that still use the old text.
 */
public interface PushSecurityConstants {

	/* 
	 * Security configuration keys known to the push servlet
	 */

	// JSON object holding the app security information
	public static final String APP_SECURITY_INFO_JSON = "pushAppSecurity";
	
	// Push service user identifier
	public static final String PUSH_USER = "pushUser";
	
	// Device id of the inquiring client
	public static final String PUSH_DEVICEID = "pushDeviceId";

	// Indicates which values should be included in the response to the client
	public static final String ADD_TO_RESPONSE = "addToResponse";

	// Secret of the application
	public static final String APP_SECRET = "appSecret";
	
	// The following parameters are used when invoking an external URI for push traffic validation
	
	// The URI to use as the validation service for push traffic
	public static final String TOKEN_VALIDATION_ENDPOINT   = "mfp.push.authorization.server.url";
	
	// Client ID used to access the token authorization server
	public static final String TOKEN_VALIDATION_ENDPOINT_CLIENTID   = "mfp.push.authorization.client.id";
	
	// Secret value to be used in conjunction with the client ID to gain access to the token authorization server
	public static final String TOKEN_VALIDATION_ENDPOINT_SECRET   = "mfp.push.authorization.client.secret";
	
	// Informs if the server is configured to enforce push traffic validation by the external service
	public static final String TOKEN_PUSH_VALIDATION   = "mfp.push.authorization.isPushAuth";
	
	// URIs to be excluded from authorization
	public static final String EXCLUSION_URIS = "mfp.push.authorization.exclusions";
}
