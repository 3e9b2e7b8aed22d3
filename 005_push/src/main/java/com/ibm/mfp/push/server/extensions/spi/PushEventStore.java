package com.ibm.mfp.push.server.extensions.spi;

import java.util.Properties;
import java.util.logging.LogRecord;

/**
 * Plugin contract for analytics events. The factory creates the configured class through a public
 * no-argument constructor. It then calls init() with only the analytics endpoint, user and
 * password keys that are set, so any of them may be absent. Each send method receives only the app
 * ID.
 */
public interface PushEventStore {

	static final String ANALYTICS_IMPL = "PushEventsStore";

	//Analytics property names.
	static final String EVENT_TYPE = "eventType";
	/**
	 * Property keys for event records. Their string values, not the constant names, are what
	 * appear in recorded data, so changing a value changes the record format.
	 */
	static final String APPID = "appId";
	static final String TIMESTAMP = "time";
	static final String TAG = "tag";
	static final String MEDIATOR = "mediator";
	//used to correlate with push notifications.
	static final String NOTIFICATION_ID = "notificationId";
	static final String NOTIFICATION_BATCH= "batch";

	/**
	 * Keys for message and delivery details. DEVICE_TOKEN and DEVICE_TOKENS are separate keys with
	 * different stored text.
	 */
	static final String NOTIFICATION_MSG = "message";
	static final String NOTIFICATION_TARGETS = "targets";
	static final String NOTIFICATION_STATUS = "status";
	static final String NOTIFICATION_ALERT = "alert";
	static final String DEVICE_TOKEN = "deviceToken"; 
	static final String DEVICE_TOKENS = "deivceTokens";
	static final String MESSAGE_ID = "msgId";
	static final String MESSAGE_TXT = "msgTxt";
	static final String MESSAGE_SETTINGS = "msgSettings";
	static final String MESSAGE_TARGET = "msgTarget";
	static final String FAILURE_REASON = "reason";
	
	// Device Information
	static final String DEVICEID = "id";
	/**
	 * Keys that describe the device. DEVICEID is stored under the plain key "id".
	 */
	static final String DEVICE_ENV = "environment";
	static final String DEVICE_MODEL = "deviceModel";
	static final String DEVICE_BRAND = "deviceBrand";
	static final String DEVICE_OS = "deviceOs";
	static final String DEVICE_OS_VERSION = "deviceOsVersion";

	// Application Information
	static final String APPNAME = "appName";
	static final String APP_VERSION = "appVersion";
	static final String APP_VERSION_CODE = "appVersionCode";
	
	//stats counters
	static final String ANDROID_COUNT   = "androidCount";
	static final String IOS_COUNT       = "iosCount";
	static final String WINDOWS_COUNT   = "windowsCount";
	static final String SMS_COUNT       = "smsCount";

	// Mediator string values
	static final String GCM_MEDIATOR = "Android";
	static final String MPNS_MEDIATOR = "Microsoft"; 
	static final String APNS_MEDIATOR = "iOS";
	static final String WNS_MEDIATOR  = "Windows";
	static final String SMS_MEDIATOR  = "SMS";
	/**
	 * Browser channels are reported by browser name rather than by push service.
	 */
	static final String SAFARI_MEDIATOR = "Safari";
	static final String CHROME_MEDIATOR = "Chrome";
	static final String FIREFOX_MEDIATOR = "Firefox";

	/**
	 * Initializing the analytics service. Typically this includes receiving and parsing the analytics user credentials .
	 *
	 * @param config Accepts the analytics endpoint and credential properties.
	 */
	public void init(Properties config);

	/**
	 * This method should be invoked once an app is created.
	 * 
	 * @param appId The ID of the app.
	 */
	public void sendCreateAppEvent(String appId);

	/**
	 * This method should be invoked once an app is deleted.
	 * 
	 * @param appId The ID of the app.
	 */
	public void sendDeleteAppEvent(String appId);

	/**
	 * This method should be invoked once a device is registered.
	 *
	 * @param appId The ID of the app.
	 */
	public void sendDeviceRegEvent(String appId);

	/**
	 * This method should be invoked once a device is unregistered.
	 * 
	 * @param appId The ID of the app Push is messaging on behalf of.
	 */
	public void sendDeviceUnRegEvent(String appId);

	/**
	 * This method should be invoked once a tag is created.
	 * 
	 * @param appId The ID of the app.
	 */
	public void sendTagCreateEvent(String appId);

	/**
	 * This method should be invoked once a tag is deleted.
	 * 
	 * @param appId The ID of the app.
	 */
	public void sendTagDeleteEvent(String appId);

	/**
	 * This method should be invoked once a tag is subscribed to.
	 * 
	 * @param appId The ID of the app.
	 */
	public void sendTagsSubEvent(String appId);

	/**
	 * This method should be invoked once a tag is unsubscribed from.
	 * 
	 * @param appId The ID of the app.
	 */
	public void sendTagsUnSubEvent(String appId);

	/**
	 * This method should be invoked once a message request is accepted by Push.
	 *
	 * @param appId The ID of the app the message is targeted to.
	 */
	public void sendMessageRequestAcceptedEvent(String appId);

	/**
	 * This method should be invoked in response to a request to dispatch a message failing.
	 * 
	 * @param appId The ID of the app.
	 */
	public void sendMessageDispatchFailedEvent(String appId);

	/**
	 * This method should be invoked once Push is about to send a notification to a mediator.
	 * 
	 * @param appId The ID of the app the notification came from.
	 */
	public void sendNotificationDispatchEvent(String appId);

	/**
	 * This method should be invoked once Push gets a confirmation from the mediator, that the notification was successfully sent to end user.
	 *
	 * @param appId The ID of the app the notification came from.
	 */
	public void sendNotificationSuccessEvent(String appId);

	/**
	 * This method should be invoked once Push gets a confirmation from the mediator, that the notification sending to end user failed.
	 *
	 * @param appId The ID of the app the notification came from.
	 */
	public void sendNotificationFailureEvent(String appId);
	
	/**
	 * This method should be invoked once a device is deleted due to it being inactive.
	 *
	 * @param appId The ID of the app Push is messaging on behalf of.
	 */
	public void sendInactiveDevicePurgeEvent(String appId);

	/**
	 * Method to log the details. This method can be implemented using any logging service.
	 *
	 * @param logRecord The record to log.
	 */
	public void sendLog(LogRecord logRecord);

}
