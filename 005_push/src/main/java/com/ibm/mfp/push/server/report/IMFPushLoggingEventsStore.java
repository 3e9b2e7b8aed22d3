/*
 * Acts as an event store that only leaves traces: each fire method logs its own name at debug
 * level through SLF4J and ignores the JSON it receives, and a few also print to standard output.
 * The string-based send handlers and init have empty bodies, so those events produce no output at
 * all. No state is kept, so calls may come in any order.
 */
package com.ibm.mfp.push.server.report;

import com.ibm.json.java.JSONObject;

import java.util.Properties;
import java.util.logging.LogRecord;

import javax.servlet.ServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IMFPushLoggingEventsStore extends IMFPushAbstractEventsStore {

	/**
	 * The {} placeholder is filled with SOURCEMETHOD, giving for example fireTagsSubEvent No ops
	 * Logging Invoked.
	 */
	private static final Logger logger = LoggerFactory.getLogger(IMFPushLoggingEventsStore.class);

	public IMFPushLoggingEventsStore() {
		// Printed on every construction, independent of the logging configuration.
		System.out.println("In constructor of IMFPushLoggingEventsStore");
	}

	public enum ServiceIdentifier {
		MobilePush, MobileSecurity, MobileData;
	}

	/**
	 * Neither the request nor serviceId is read; only the method name is logged.
	 */
	public void fireRecordInboundNetworkRequest(ServletRequest servletRequest, ServiceIdentifier serviceId) {
		String SOURCEMETHOD = "fireRecordInboundNetworkRequest";

		// Do Nothing

		logger.debug("{} No ops Logging Invoked ", SOURCEMETHOD);

	}

	@Override
	public void init(Properties analyticsConfProperties) {

	}

	public void fireCreateAppEvent(JSONObject createAppEventJson) {

		String SOURCEMETHOD = "fireCreateAppEvent";

		// Do Nothing
		logger.debug("{} No ops Logging Invoked ", SOURCEMETHOD);

	}

	public void fireDeleteAppEvent(JSONObject deleteAppEventJson) {

		String SOURCEMETHOD = "fireDeleteAppEvent";

		// Do Nothing
		logger.debug("{} No ops Logging Invoked ", SOURCEMETHOD);

	}

	public void fireDeviceRegEvent(JSONObject deviceRegEventJson) {

		String SOURCEMETHOD = "fireDeviceRegEvent";
		// Printed on every call before the debug line, whatever the log level.
		System.out.println("In fireDeviceRegEvent");
		// Do Nothing
		logger.debug("{} No ops Logging Invoked ", SOURCEMETHOD);

	}

	public void fireDeviceUnRegEvent(JSONObject deviceUnRegEventJson) {

		String SOURCEMETHOD = "fireDeviceUnRegEvent";

		// Do Nothing
		logger.debug("{} No ops Logging Invoked ", SOURCEMETHOD);

	}

	public void fireTagsSubEvent(JSONObject tagsSubEventJson) {

		String SOURCEMETHOD = "fireTagsSubEvent";

		// Do Nothing
		logger.debug("{} No ops Logging Invoked ", SOURCEMETHOD);

	}

	public void fireTagsUnSubEvent(JSONObject tagsUnSubEventJson) {

		String SOURCEMETHOD = "fireTagsUnSubEvent";

		// Do Nothing
		logger.debug("{} No ops Logging Invoked ", SOURCEMETHOD);

	}

	public void fireSendMessageEvent(JSONObject sendMessageEventJson) {

		// Standard output first, then the debug line; the message JSON is not inspected.
		System.out.println("In fireSendMessageEvent of IMFPushLoggingEventsStore");
		String SOURCEMETHOD = "fireSendMessageEvent";

		// Do Nothing
		logger.debug("{} No ops Logging Invoked ", SOURCEMETHOD);

	}

	public void fireFillEventFromAuthToken(JSONObject eventJson, JSONObject authToken) {

		String SOURCEMETHOD = "fireFillEventFromAuthToken";

		System.out.println("In fireFillEventFrom Auth Token of IMFPushLoggingEventsStore");
		// Do Nothing
		logger.debug("{} No ops Logging Invoked ", SOURCEMETHOD);

	}

	/**
	 * Overridden with empty bodies, so accepted, dispatched, succeeded and failed message events
	 * leave no trace here.
	 */
	@Override
	public void sendMessageRequestAcceptedEvent(String msgReqAcceptedEvent) {

	}

	@Override
	public void sendMessageDispatchFailedEvent(String msgDisptachFailedEvent) {

	}

	@Override
	public void sendNotificationDispatchEvent(String notificationDispatchEvent) {

	}

	@Override
	public void sendNotificationSuccessEvent(String notificationSuccessEvent) {

	}

	@Override
	public void sendNotificationFailureEvent(String notificationFailureEvent) {

	}

	@Override
	public void sendInactiveDevicePurgeEvent(String inactiveDevicePurgeEvent) {

	}

	/**
	 * The log record is discarded.
	 */
	@Override
	public void sendLog(LogRecord record) {
		
	}

}
