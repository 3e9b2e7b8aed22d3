package com.ralsalor.common.constants;

public class WLRuntimeConstants {



	// Should never be instantiated as only static public fields and methods
	// exist.
	private WLRuntimeConstants() {
	}

	public static final String ANALYTICS_TRACKING_ID = "x-wl-analytics-tracking-id";
	public static final String PREPARED_STATEMENT = "preparedStatement";
	public static final String TRANSFORMATION = "transformation";
	/**
	 * Relative path with no leading slash and a trailing slash, so a resource name can be appended
	 * directly.
	 */
	public static final String GADGET_SERVING_WEBAPP_CONTEXT = "apps/services/";

	/**
	 * {0} and {1} are positional placeholders, e.g. arguments "x" and "y" give "www/x/y".
	 */
	public static final String WEB_APPLICATION_SERVLET_PATH = "www/{0}/{1}";

	/**
	 * Same pattern as above, e.g. "x" and "y" give "download/x/y".
	 */
	public static final String BINARY_APPLICATION__DOWNLOAD_SERVLET_PATH = "download/{0}/{1}";

	public static final String REQ_PATH_LOGOUT = "logout";

	public static final String APP_VERSION_HEADER = "x-wl-app-version";
	public static final String X_WL_PLATFORM_VERSION = "x-wl-platform-version";
	/**
	 * Has leading and trailing slashes, so an application identifier can be appended without a
	 * separator.
	 */
	public static final String DEPLOYED_APPLICATION_THUMBNAIL_PATH_PREFIX = "/applications/get/thumbnailUrl/";

	public static final String NATIVE_CODE_ID_SEPARATOR = "-";

	public static final String HEADER_APP_DETAILS = "x-wl-app-details";
	public static final String APP_DETAILS = "applicationDetails";
	public static final String PLATFORM_VERSION = "platformVersion";	

	// ******************** security and authentication
	// ********************************
	/** The "WWW-Authenticate" marker */
	public static final String AUTHENTICATE_HEADER = "WWW-Authenticate";
	public static final String WL_DEFAULT_ACCESS_TOKEN_SCOPE = "wl-default-scope";

	/** The session ID marker */
	public static final String SESSION_ID_HEADER = "X-WL-Session";

	/** The authorization ID marker */
	private static final String AUTHORIZATION_ID_HEADER = "X-WL-Auth";

	/** The client ID marker */
	public static final String CLIENT_ID_HEADER = "X-WL-ClientID";

	/** The client ID signature marker */
	public static final String SIGNED_CLIENT_ID_HEADER = "X-WL-S-ClientID";

	// ******************** analytics
	// *****************************************************

	/**
	 * Per-session application unique identifier
	 */
	public static final String ANALYTICS_SESSION_COOKIE_APP_NAME = "ANALYTICS_APP_NAME";

	/**
	 * Per-session environment unique identifier
	 */
	public static final String ANALYTICS_SESSION_COOKIE_ENVIRONMENT = "ANALYTICS_ENVIRONMENT";

	/**
	 * Per-session device model unique identifier
	 */
	public static final String ANALYTICS_SESSION_COOKIE_DEVICE_MODEL = "ANALYTICS_DEVICE_MODEL";

	/**
	 * Per-session OS version unique identifier
	 */
	public static final String ANALYTICS_SESSION_COOKIE_OS_VERSION = "ANALYTICS_OS_VERSION";

	/**
	 * Per-session application version unique identifier
	 */
	public static final String ANALYTICS_SESSION_COOKIE_APP_VERSION = "ANALYTICS_APP_VERSION";

	/**
	 * Per-session unique session ID
	 */
	public static final String ANALYTICS_SESSION_COOKIE_SESSION_ID = "ANALYTICS_SESSION_ID";

}
