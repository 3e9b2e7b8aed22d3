/*
 * Records every push event callback as a debug log entry carrying the handler name and the raw
 * JSON string, without parsing it or keeping any state. sendCreateAppEvent also prints the event
 * to standard output, while init and sendLog do nothing. Because the JSON is passed through
 * unparsed, malformed input is logged as it is rather than rejected.
 */
package com.ibm.mfp.push.server.plugins;

import com.ibm.mfp.push.server.extensions.spi.PushEventStore;
import com.ibm.mfp.push.server.logger.BaseLogger;
import com.ibm.mfp.push.server.logger.PushWorksLogger;

import java.util.Properties;
import java.util.logging.LogRecord;

public class LoggerAnalyticsPlugin implements PushEventStore {

	/**
	 * One static logger shared by all instances, tied to the core message bundle.
	 */
	private static final PushWorksLogger LOGGER = new PushWorksLogger(
			LoggerAnalyticsPlugin.class, BaseLogger.MessagesBundles.CORE);

	@Override
	public void sendCreateAppEvent(String createAppEventJson) {
		// Printed on every call, whatever log level is configured.
		System.out.println("Printing in sendCreateAppEvent of LoggerAnalytics" + createAppEventJson);
		LOGGER.debug("In sendCreateAppEvent of LoggerAnalytics ",
				createAppEventJson);
	}

	/**
	 * No configuration is read, so the properties are ignored and no setup has to happen before
	 * the event handlers run.
	 */
	@Override
	public void init(Properties analyticsConfProperties) {

	}

	@Override
	public void sendDeleteAppEvent(String deleteAppEventJson) {
		LOGGER.debug("In sendDeleteAppEvent of LoggerAnalytics ",
				deleteAppEventJson);
	}

	@Override
	public void sendDeviceRegEvent(String deviceRegEventJson) {
		LOGGER.debug("In sendDeviceRegEvent of LoggerAnalytics ",
				deviceRegEventJson);
	}

	@Override
	public void sendDeviceUnRegEvent(String deviceUnRegEventJson) {
		LOGGER.debug("In sendDeviceUnRegEvent of LoggerAnalytics ",
				deviceUnRegEventJson);
	}

	@Override
	public void sendTagCreateEvent(String tagsCreateEventJson) {
		LOGGER.debug("In sendTagCreateEvent of LoggerAnalytics ",
				tagsCreateEventJson);
	}

	@Override
	public void sendTagDeleteEvent(String tagsDeleteEventJson) {
		LOGGER.debug("In sendTagDeleteEvent of LoggerAnalytics ",
				tagsDeleteEventJson);
	}

	@Override
	public void sendTagsSubEvent(String tagsSubEventJson) {
		LOGGER.debug("In sendTagsSubEvent of LoggerAnalytics ",
				tagsSubEventJson);
	}

	@Override
	public void sendTagsUnSubEvent(String tagsUnSubEventJson) {
		LOGGER.debug("In sendTagsUnSubEvent of LoggerAnalytics ",
				tagsUnSubEventJson);
	}

	@Override
	public void sendMessageRequestAcceptedEvent(String msgReqAcceptedEvent) {
		// Message and notification events are logged the same way as the others, with no ids
		// extracted or remembered.
		LOGGER.debug("In sendMessageRequestAcceptedEvent of LoggerAnalytics ",
				msgReqAcceptedEvent);
	}

	@Override
	public void sendMessageDispatchFailedEvent(String msgDisptachFailedEvent) {
		LOGGER.debug(
				"In sendMessageDispatchFailedEvent of LoggerAnalytics ",
				msgDisptachFailedEvent);
	}

	@Override
	public void sendNotificationDispatchEvent(String notificationDispatchEvent) {
		LOGGER.debug(
				"In sendNotificationDispatchEvent of LoggerAnalytics ",
				notificationDispatchEvent);
	}

	@Override
	public void sendNotificationSuccessEvent(String notificationSuccessEvent) {
		LOGGER.debug(
				"In sendNotificationSuccessEvent of LoggerAnalytics ",
				notificationSuccessEvent);
	}

	@Override
	public void sendNotificationFailureEvent(String notificationFailureEvent) {
		LOGGER.debug(
				"In sendNotificationFailureEvent of LoggerAnalytics ",
				notificationFailureEvent);
	}

	@Override
	public void sendInactiveDevicePurgeEvent(String inactiveDevicePurgeEvent) {
		LOGGER.debug(
				"In sendInactiveDevicePurgeEvent of LoggerAnalytics ",
				inactiveDevicePurgeEvent);
	}
	
	/**
	 * Log records handed to this store are discarded.
	 */
	@Override
	public void sendLog(LogRecord record) {
		
	}

}
