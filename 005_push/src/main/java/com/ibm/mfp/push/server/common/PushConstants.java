/*
 * Holds the string and integer constants shared across the push server: relative REST path
 * templates with brace placeholders, HTTP header names, field names for each push platform's
 * credentials, entity and webhook event names, and upper-case setting key names. The interface has
 * no methods or state. Several path values are concatenations of smaller constants, so changing a
 * piece means checking the longer strings that repeat it. The nested Params interface groups
 * request and response field names.
 */
package com.ibm.mfp.push.server.common;

/**
 * Interface fields are implicitly public static final, so the explicit modifiers below change
 * nothing. An implementing class can use the names unqualified.
 */
public interface PushConstants {
	/**
	 * The two store contexts differ only after the leading underscore. The upper-case
	 * OPERATION_MODE_SANDBOX and OPERATION_MODE_PRODUCTION values further down are separate
	 * strings and never equal these.
	 */
	public static final String PRODUCTION_DB_CONTEXT   = "_production";

	public static final String SANDBOX_DB_CONTEXT = "_sandbox";
	
	/**
	 * The name inside each placeholder's braces is the same text as the matching Params key. For
	 * example, '{deviceId}' here pairs with Params.DEVICEID 'deviceId'.
	 */
	public static final String DEVICE_ID_PATH_PARAM    = "{deviceId}";
	
	public static final String SUBSCRIPTION_ID_PATH_PARAM    = "{subscriptionId}";

	public static final String MESSAGE_ID_PATH_PARAM    = "{messageId}";

	/**
	 * Custom header names carry an 'X-Push-' prefix. APPLICATION_ID_HEADER has the same value as
	 * Params.APPLICATIONID, so one string names both a header and a field.
	 */
	public static final String APP_ENV_HEADER    = "X-Push-App-Environment";

	public static final String APPLICATION_ID_HEADER    = "applicationId";
	
	public static final String APPLICATION_ID_PATH    = "{applicationId}";
	
	public static final String WEBHOOK_URL    = "{webhookName}";

	/**
	 * Joins the relative pieces below. For example, PATH_APPLICATION + APPLICATION_ID_PATH gives
	 * 'apps/{applicationId}', which is the value of PATH_APPID.
	 */
	public static final String PATH_DELIMITER           = "/";
	
	public static final String PATH_APPLICATION           = "apps/";

	public static final String APPS                     = "apps";
	
	/**
	 * The device, message, subscription, tag, webhook and health paths all extend this prefix and
	 * none starts with a slash, so they are relative to some base path.
	 */
	public static final String PATH_APPID               = "apps/{applicationId}";
	
	public static final String PATH_APP                 = "{applicationId}";

	public static final String PATH_APPID_CREATE        = "{applicationId}/app";
	
	public static final String PATH_DEVICES             = "apps/{applicationId}/devices";
	
	public static final String PATH_MESSAGES            = "apps/{applicationId}/messages";
	
	/**
	 * Equals PATH_MESSAGES + PATH_BULK. PATH_BULK keeps its leading slash, so that join needs no
	 * extra delimiter.
	 */
	public static final String PATH_BULK_MESSAGES            = "apps/{applicationId}/messages/bulk";
	
	public static final String PATH_BULK            = "/bulk";
	
	public static final String PATH_SUBSCRIPTIONS       = "apps/{applicationId}/subscriptions";
	
	public static final String PATH_TAGS                = "apps/{applicationId}/tags";
	
	public static final String IMFPUSH_CONTEXT          = "imfpush";
	
	public static final String VERSION_V1               = "v1";
	
	/**
	 * Absolute form of '/' + IMFPUSH_CONTEXT + '/' + VERSION_V1 + '/' + APPS, which gives
	 * '/imfpush/v1/apps'.
	 */
	public static final String IMFPUSH_V1_APPS          = "/imfpush/v1/apps";
	
	public static final String PATH_PUSH_WEBHOOKS        = "apps/{applicationId}/webhooks";

	/**
	 * The settings paths start at the application id rather than at 'apps/'. Each one equals
	 * PATH_SETTINGS + '/' + a per-platform name, for example PATH_SETTINGS + '/apnsConf'.
	 */
	public static final String PATH_SETTINGS_GCM_CONF    = "{applicationId}/settings/gcmConf"; 
	
	public static final String PATH_SETTINGS_GCM_CONF_PUBLIC    = "{applicationId}/settings/gcmConfPublic"; 
	
	public static final String PATH_SETTINGS_SMS_CONF    = "{applicationId}/settings/smsConf";
	
	public static final String PATH_SETTINGS_MPNS_CONF    = "{applicationId}/settings/mpnsConf";
	
	public static final String PATH_SETTINGS_APNS_CONF    = "{applicationId}/settings/apnsConf";
	
	public static final String PATH_SETTINGS_WNS_CONF    = "{applicationId}/settings/wnsConf";
	
	public static final String PATH_SETTINGS_APNS_CERT   = "{applicationId}/settings/apnsCert";
	
	public static final String PATH_SETTINGS_CHROME_WEBPUSH_CONF   = "{applicationId}/settings/chromeWebConf";
	
	public static final String PATH_SETTINGS_FIREFOX_WEBPUSH_CONF   = "{applicationId}/settings/firefoxWebConf";
	
	public static final String PATH_SETTINGS_SAFARI_WEBPUSH_CONF   = "{applicationId}/settings/safariWebConf";
	
	/**
	 * Same text as the last segment of PATH_SETTINGS_SAFARI_WEBPUSH_CONF.
	 */
	public static final String SAFARI_WEB_CONF   = "safariWebConf";

	public static final String PATH_SETTINGS_MBASS_SETUP_CONF    = "/settings";
	
	/**
	 * Equals PATH_SETTINGS_MBASS_SETUP_CONF + PATH_DELIMITER + APPLICATION_ID_PATH. Unlike the
	 * '{applicationId}/settings' paths above, these two begin with a slash.
	 */
	public static final String PATH_SETTINGS_MBASS_TEARDOWN_CONF    = "/settings/{applicationId}";
	
	public static final String PATH_MBAAS    = "/mbaas";

	/**
	 * 255 is 0xFF. Used as a mask, (b & HEX_0XFF) turns the byte -1 into the int 255.
	 */
	public static final int HEX_0XFF = 255;
	
	public static final String NO_DEVICES = "No Devices";
	
	/**
	 * A resource path to an XSD with slashes. SMS_CONFIG_SCHEMA below is a dotted package name,
	 * not a path.
	 */
	public static final String SMSCONFIGSCHEMALOCATION  = "/com/ibm/pushworks/server/schema/notification/sms/SMSConfig.xsd";
	
	public static final String SMS_CONFIG_SCHEMA        = "com.ibm.pushworks.server.notification.sms.jaxb";
	
	public static final String PW_DBTYPE_CLOUDANT       = "CLOUDANT";
	
	public static final String PW_DBTYPE_RDBMS          = "DB";

	public static final String PUSH_PLATFORMTYPE_BLUEMIX = "Bluemix";

	public static final String PUSH_PLATFORMTYPE_ONPREM = "OnPrem";
	
	/**
	 * Two service-token header names, one with a cloud-platform prefix and one with the push
	 * prefix. PUSH_SERVICE_TOKEN_VCAP is an upper-case key name, not a header.
	 */
	public static final String PUSH_SERVICE_TOKEN_HEADER = "X-Vcap-Service-Token";
	
	public static final String PUSH_SERVICE_TOKEN_HEADER_OPERATIONS = "X-Push-Service-Token";

	public static final String PUSH_SERVICE_TOKEN_VCAP = "CLOUD_PUSH_SERVICE_TOKEN";

	/**
	 * Double braces keep this marker apart from the single-brace path placeholders, so replacing
	 * '{{base_url}}' in a text cannot touch a '{applicationId}' segment.
	 */
	public static final String BASE_URL_HOLDER = "{{base_url}}";
	
	/**
	 * APNs credential field names. APNS_IS_SANDBOX is 'isSandBox', which is a different key from
	 * the 'sandbox' of Params.APNS_SANDBOX_FLAG.
	 */
	public static final String APNS_CERTIFICATE  = "certificate";

	public static final String APNS_PASSWORD     = "password";

	public static final String APNS_IS_SANDBOX   = "isSandBox";
	
	public static final String APNS_VALID_UNTIL  = "validUntil";

	public static final String WEBSITE_PUSHID    = "websitePushID";
	
	public static final String SAFARI_WEBSERVICE_URL = "webServiceURL";
	
	public static final String WEBSITE_NAME = "websiteName";
	
	public static final String SAFARI_URL_FORMAT_STRING = "urlFormatString";
	
	public static final String SAFARI_ALLOWED_DOMAINS = "allowedDomains";
	
	/**
	 * Each Safari icon has a key such as 'icon_32x32' and a file name under 'icon.iconset/' formed
	 * as key + '.png'. The default icons further down live under /WEB-INF/conf/safari_conf/ with
	 * different names.
	 */
	public static final String SAFARI_ICON16X16PNG = "icon_16x16";
	
	public static final String SAFARI_ICON16X16PNG_FILE_NAME = "icon.iconset/icon_16x16.png";
	
	public static final String SAFARI_ICON16X16PNG2X = "icon_16x16@2x";
	
	public static final String SAFARI_ICON16X16PNG2X_FILE_NAME = "icon.iconset/icon_16x16@2x.png";
	
	public static final String SAFARI_ICON32X32PNG = "icon_32x32";
	
	public static final String SAFARI_ICON32X32PNG_FILE_NAME = "icon.iconset/icon_32x32.png";
	
	public static final String SAFARI_ICON32X322XPNG2X = "icon_32x32@2x";
	
	public static final String SAFARI_ICON32X322XPNG2X_FILE_NAME = "icon.iconset/icon_32x32@2x.png";
	
	public static final String SAFARI_ICON128X128PNG = "icon_128x128";
	
	public static final String SAFARI_ICON128X128PNG_FILE_NAME = "icon.iconset/icon_128x128.png";
	
	public static final String SAFARI_ICON128X128PNG2X = "icon_128x128@2x";
	
	public static final String SAFARI_ICON128X128PNG2X_FILE_NAME = "icon.iconset/icon_128x128@2x.png";
	
	/**
	 * These names carry no directory, unlike the /WEB-INF/conf/safari_conf/ resource paths around
	 * them.
	 */
	public static final String SAFARI_WEBSITE_JSON_FILE_NAME = "website.json";
	
	public static final String SAFARI_MANIFEST_JSON_FILE_NAME = "manifest.json";
	
	public static final String SAFARI_INTERMEDIATE_CERT_FILE_NAME = "/WEB-INF/conf/safari_conf/certificate_universal_apns.pem";
	
	public static final String SAFARI_SIGNATURE_FILE_NAME = "signature";
	
	/**
	 * The default icon names contain spaces, and the 128x128@2x name uses an upper-case X, so each
	 * string must be matched exactly as written.
	 */
	public static final String SAFARI_DEFAULT_ICON_16X16 = "/WEB-INF/conf/safari_conf/push 16x16.png";
	
	public static final String SAFARI_DEFAULT_ICON_16X16_2X = "/WEB-INF/conf/safari_conf/push 16x16@2x.png";
	
	public static final String SAFARI_DEFAULT_ICON_32X32 = "/WEB-INF/conf/safari_conf/push 32x32.png";
	
	public static final String SAFARI_DEFAULT_ICON_32X32_2X = "/WEB-INF/conf/safari_conf/push 32x32@2x.png";
	
	public static final String SAFARI_DEFAULT_ICON_128X128 = "/WEB-INF/conf/safari_conf/push 128x128.png";
	
	public static final String SAFARI_DEFAULT_ICON_128X128_2X = "/WEB-INF/conf/safari_conf/push 128X128@2x.png";
	
	public static final String SAFARI_DEVICE_TOKEN = "deviceToken";
	
	/**
	 * Both Safari paths carry their own version segment after the application id. Their
	 * placeholder is webSitePushID, whose capital S differs from the WEBSITE_PUSHID key
	 * 'websitePushID'. The registration path adds a third placeholder, {deviceToken}.
	 */
	public static final String PATH_SETTINGS_SAFARI_WEBPUSH_PUSH_PACKAGE = "{applicationId}/v2/pushPackages/{webSitePushID}";
	
	public static final String PATH_SETTINGS_SAFARI_WEBPUSH_DEVICE_REGISTRATION = "{applicationId}/v1/devices/{deviceToken}/registrations/{webSitePushID}";
	
	/**
	 * Starts with a slash and has no application id placeholder, unlike the two Safari paths
	 * above.
	 */
	public static final String SAFARI_LOGS = "/v1/log";
	
	/**
	 * Per-platform credential and gateway field names with no platform prefix in their values. For
	 * example, SMS_GATEWAY_NAME is 'name', the same value as Params.TAG_NAME.
	 */
	public static final String GCM_API_KEY    = "apiKey";

	public static final String GCM_SENDER_ID    = "senderId";
	
	public static final String MPNS_KEYSTORE   = "keystore";

	public static final String MPNS_KEYSTORE_FILENAME   = "keystoreFileName";

	public static final String MPNS_KEYSTORE_TYPE   = "keystoreType";

	public static final String MPNS_KEYSTORE_PASSWORD  = "keystorePassword";

	public static final String MPNS_KEY_ALIAS   = "keyAlias";

	public static final String MPNS_KEY_ALIAS_PASSWORD   = "keyAliasPassword";

	public static final String MPNS_SERVICE_NAME   = "serviceName";

	public static final String WNS_PACKAGE_SID   = "packageSID";

	public static final String WNS_CLIENT_SECRET		= "clientSecret";

	public static final String SMS_GATEWAY_CONFIG_FILENAME = "gatewayConfigFileName";

	public static final String SMS_GATEWAY = "gateway";

	public static final String SMS_GATEWAY_HOST = "host";

	public static final String SMS_GATEWAY_NAME = "name";

	public static final String SMS_GATEWAY_PORT = "port";

	public static final String SMS_GATEWAY_PROGRAM_NAME = "programName";

	public static final String SMS_GATEWAY_PARAMETERS = "parameters";
	
	/**
	 * The keystore type values are lower case.
	 */
	public static final String KEYSTORE_TYPE_JKS    = "jks";

	public static final String KEYSTORE_TYPE_PKCS12 = "pkcs12";

	/**
	 * Both this separator and ENV_SEPERATOR are '-', so names joined with either one look the
	 * same.
	 */
	public static final String UNIQUE_NAME_SEPARATOR = "-";
	
	public static final String EMPTY_STRING = "";

	public static final String TAG_ALL = "Push.ALL";
	
	/**
	 * Entity type name values. PUSH_MFP_ENTITY_TYPE at the end of the group is a field name, not
	 * one of these values.
	 */
	public static final String PUSH_APPLICATION = "PushApplication";
	
	public static final String PUSH_WEBHOOK_FEED = "PushWebhook";
	
	public static final String PUSH_ENVIRONMENT = "PushEnvironment";
	
	public static final String PUSH_TAG = "PushTag";
	
	public static final String PUSH_DEVICE = "PushDevice";
	
	public static final String PUSH_SUBSCRIPTION = "PushSubscription";
	
	public static final String PUSH_MFP_ENTITY_TYPE = "mfpEntityType";
	
	public static final String MFP_ENVIRONMENT_NAME = "mfpEnvironmentName";
	
	public static final String ENV_SEPERATOR = "-";
	
	/**
	 * Written 'final static' rather than 'static final'. The order of modifiers makes no
	 * difference.
	 */
	public final static String IS_BROADCAST_ENABLED = "mfpPushEnableBroadcast";
	
	public final static String MFP_ENVIRONMENT_VERSION = "mfpEnvironmentVersion";
	
	/**
	 * Separate constants that share the value 254, so changing one leaves the other unchanged.
	 */
	public static final int DEFAULT_COLUMN_SIZE = 254;
	
	public static final int DEFAULT_MAX_LENGTH = 254;
	
	public static final int DEFAULT_START_INDEX = 0;
	
	public static final int PHONE_NUMBER_LENGTH = 10;
	
	/**
	 * As an interface member, Params is implicitly public and static, so it is reached as
	 * PushConstants.Params.NAME.
	 */
	interface Params {
		public static final String APPLICATIONID           = "applicationId";
		
		public static final String APNS_SANDBOX_FLAG = "sandbox";
		
		public static final String TARGET = "target";
		
		public static final String APPLICATIONS            = "applications";
		
		public static final String TAGS                    = "tags";
		
		/**
		 * TAG_NAME is 'name' while TAGNAME is 'tagName', so the two are different keys despite
		 * their similar constant names.
		 */
		public static final String TAG_NAME                          = "name";
		
		public static final String TAGNAME                          = "tagName";

		public static final String TAGNAMES                = "tagNames";
		
		public static final String MESSAGE                          = "message";
		
		public static final String SUBSCRIPTIONS           = "subscriptions";
		
		public static final String SUBSCRIPTIONID          = "subscriptionId";
		
		public static final String OFFSET                  = "offset";
		
		public static final String SIZE                    = "size";
		
		public static final String DEVICES                 = "devices";
		
		public static final String DEVICEID                = "deviceId";
		
		public static final String MESSAGEID                = "messageId";
		
		public static final String DEVICEIDS                = "deviceIds";

		public static final String CONSUMERIDS                = "consumerIds";
		
		/**
		 * The value is 'token', not the 'deviceToken' used by SAFARI_DEVICE_TOKEN and
		 * WEBHOOK_DEVICE_TOKEN.
		 */
		public static final String DEVICE_TOKEN            = "token";
		
		public static final String PLATFORM                = "platform";

		public static final String PLATFORMS                = "platforms";
		
		public static final String WEBHOOKS = "webhooks";
		
		/**
		 * Same value as the outer PushConstants.URL. Inside Params, an unqualified URL means this
		 * one.
		 */
		public static final String URL = "url";

		public static final String USERID = "userId";
		
		/**
		 * Same value 'applicationId' as APPLICATIONID, so the two work interchangeably as keys.
		 */
		public static final String APPLICATION_NAME = "applicationId";
		
		public static final String ACTION = "action";
		
		public static final String SUBSCRIPTION_COUNT = "subscriptionCount";

	}
	
	public static final String PATH_SETTINGS = "{applicationId}/settings";

	public static final String PATH_APPLICATION_STATUS = "{applicationId}/status";

	/**
	 * Typed Object, so it must be concatenated or converted with toString() where a String is
	 * needed.
	 */
	public static final Object DEVICES_PATH="/devices";
	
	

	/**
	 * Joined with a slash, these give HEALTH_CHECKER_PATH 'health/status'. PATH_APPID + '/' +
	 * PATH_HEALTH gives PUSH_PATH_HEALTH.
	 */
	public static final String PATH_HEALTH = "health";

	public static final String PATH_STATUS = "status";

	public static final String PUSH_PATH_HEALTH = "apps/{applicationId}/health";

	/**
	 * The key string 'CLOUD_TARGET_URL' is different from the constant's name.
	 */
	public static final String DEPLOYMENT_ENV_PROPERTY = "CLOUD_TARGET_URL";

	public static final String HEALTH_CHECKER_PATH = "health/status";

	public static final String SWAGGER_PATH = "swagger.json";

	public static final String BLUEMIX_MONITORING_API_PATH = "health/healthcheck";
	
	public static final String SENDING_NOTIFICATION = "sending";
	
	public static final String PUSH_MSG_SEQUENCE = "PushMessageSequence";
	
	public static final int MAX_ALERT_LENGTH = 256;
	
	public static final String PUSH_MESSAGE = "PushMessage";
	
	public static final String APP_SECURITY_INFO_JSONKEY = "appSecurityInfo";
	
	/**
	 * Header name for the mode. Its two values below are upper case with no underscore.
	 */
	public static final String OPERATION_MODE_HEADER            = "Application-Mode";
	
	public static final String OPERATION_MODE_SANDBOX           = "SANDBOX";
	
	public static final String OPERATION_MODE_PRODUCTION        = "PRODUCTION";
	
	public static final String PW_SECURITY_FILTER_CONFIG        = "pw.security.filter.config";
	
	/**
	 * Upper-case setting key names. Each key string equals its constant name, except
	 * PUSH_BILLING_DURATION, whose key ends in '_IN_SECS'.
	 */
	public static final String PUSH_GCM_ENDPOINT        = "PUSH_GCM_ENDPOINT";
	
	public static final String PUSH_APNS_SIMULATION        = "PUSH_APNS_SIMULATION";
	
	public static final String PUSH_APNS_DELAY_SIMULATION_IN_NS        = "PUSH_APNS_DELAY_SIMULATION_IN_NS";

	public static final String PUSH_CLOUDANT_MAX_CONNECTIONS        = "PUSH_CLOUDANT_MAX_CONNECTIONS";

	public static final String PUSH_GCM_CONNECTIONS        = "PUSH_GCM_CONNECTIONS";

	public static final String PUSH_DBQUEUE_CONNECTIONS        = "PUSH_DBQUEUE_CONNECTIONS";
	
	public static final String PUSH_APNS_CONNECTIONS        = "PUSH_APNS_CONNECTIONS";
	
	public static final String PUSH_MESSAGE_STATUS = "PushMessageStatus";
	
	public static final String PUSH_BILLING_ENABLED = "PUSH_BILLING_ENABLED";
	
	public static final String PUSH_BILLING_DURATION = "PUSH_BILLING_DURATION_IN_SECS";
	
	public static final String PUSH_DB_URL = "PUSH_DB_URL";
	
	public static final String PUSH_DB_PASSWORD = "PUSH_DB_PASSWORD";
	
	public static final String PUSH_DB_USER = "PUSH_DB_USER";
	
	public static final String PUSH_DB_TYPE = "PUSH_DB_TYPE";
	
	public static final String PUSH_SERVICE_APPID_HEADER_OPERATIONS = "X-Push-Service-AppId";
	
	/**
	 * Platform names written in display form, such as 'iOS' and 'Android', rather than the short
	 * codes in the constant names.
	 */
	public static final String GCM_MEDIATOR = "Android";
	
	public static final String MPNS_MEDIATOR = "Microsoft";
	
	public static final String APNS_MEDIATOR = "iOS";
	
	public static final String WNS_MEDIATOR = "Windows";
	
	public static final String SMS_MEDIATOR = "SMS";
	
	public static final String SAFARI_MEDIATOR = "Safari";
	
	public static final String CHROME_MEDIATOR = "Chrome";

	public static final String FIREFOX_MEDIATOR = "Firefox";
	
	/**
	 * 'entityTypes' is the field name. Each of the seven event values that follow starts with
	 * 'on', and WEBHOOK_ALL '*' is a separate wildcard value.
	 */
	public static final String WEBHOOK_ENTITY_FIELD_NAME = "entityTypes";
	
	public static final String WEBHOOK_DEVICE_REG = "onDeviceRegister";
	
	public static final String WEBHOOK_DEVICE_UPDATE = "onDeviceUpdate";
	
	public static final String WEBHOOK_DEVICE_UNREG = "onDeviceUnregister";
	
	public static final String WEBHOOK_SUBSCRIPTION = "onSubscribe";
	
	public static final String WEBHOOK_UNSUBSCRIPTION = "onUnsubscribe";
	
	public static final String WEBHOOK_NOTIFICATION_SUCCESS = "onNotificationSuccess";
	
	public static final String WEBHOOK_NOTIFICATION_FAILURE = "onNotificationFailure";
	
	/**
	 * Field names for webhook event data. Several equal Params keys, such as 'userId', 'deviceId'
	 * and 'tagName'.
	 */
	public static final String WEBHOOK_USERID = "userId";

	public static final String WEBHOOK_DEVICEID= "deviceId";

	public static final String WEBHOOK_DEVICEIDS= "deviceIds";

	public static final String WEBHOOK_DEVICE_TOKEN= "deviceToken";

	public static final String WEBHOOK_SUBSCRIPTION_TAGNAME= "tagName";

	public static final String WEBHOOK_SUBSCRIPTION_CREATED_TIME= "createdTime";

	public static final String WEBHOOK_APPLICATIONID = "applicationId";

	public static final String WEBHOOK_PLATFORM = "platform";

	public static final String WEBHOOK_PHONE_NUMBER = "phoneNumber";

    /**
     * The notification time-stamp key and WEBHOOK_EVENT_TIME_STAMP are both 'eventTimeStamp'. The
     * failure-reason key contains a space and must be matched exactly.
     */
    public static final String WEBHOOK_NOTIFICAITON_MESSAGEID = "messageId";

    public static final String WEBHOOK_NOTIFICAITON_TIME_STAMP = "eventTimeStamp";

    public static final String WEBHOOK_NOTIFICATION_FAILURE_REASON = "failure Reason";
	

	public static final String WEBHOOK_EVENT_TYPE = "eventType";

	public static final String WEBHOOK_EVENT_TIME_STAMP = "eventTimeStamp";

	/**
	 * WEBHOOK and WEBHOOK_NAME hold the same value, 'Webhook'.
	 */
	public static final String WEBHOOK = "Webhook";
	
	public static final String WEBHOOK_ALL = "*";
	
	public static final String WEBHOOK_NAME = "Webhook";
	
	public static final String DEFAULT_USER_NAME  = "anonymous";

	public static final String WEBSITE_URL = "webSiteUrl";
	
	/**
	 * Multiply seconds by this to get milliseconds, for example 30 s × 1000 = 30000 ms.
	 */
	public static final int SEC_IN_MILLIS = 1000;

	/**
	 * Notification content field names. From inside Params, this URL is reached only as
	 * PushConstants.URL.
	 */
	public static final String ALERT = "alert";

	public static final String URL = "url";

	public static final String TITLE = "title";

	public static final String ICON_URL = "iconUrl";

	public static final String PAYLOAD = "payload";


	

}
