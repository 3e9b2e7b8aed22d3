/*
 * Gives empty bodies for the tag, application, device and subscription events of the event store,
 * so subclasses override only what they need. init and the message, notification, purge and log
 * handlers stay abstract.
 */
package com.ibm.mfp.push.server.report;

import com.ibm.json.java.JSONObject;
import com.ibm.mfp.push.server.extensions.spi.PushEventStore;

public abstract class IMFPushAbstractEventsStore implements PushEventStore {

	@Override
	public void sendTagCreateEvent(String createTagEventJson) {
	}

	@Override
	public void sendTagDeleteEvent(String tagsDeleteEventJson) {
	}

	@Override
	public void sendCreateAppEvent(String createAppEventJson) {

	}

	@Override
	public void sendDeleteAppEvent(String deleteAppEventJson) {

	}

	@Override
	public void sendDeviceRegEvent(String deviceRegEventJson) {

	}

	@Override
	public void sendDeviceUnRegEvent(String deviceUnRegEventJson) {

	}

	@Override
	public void sendTagsSubEvent(String tagsSubEventJson) {

	}

	@Override
	public void sendTagsUnSubEvent(String tagsUnSubEventJson) {
	}

	/**
	 * Declares IMFPushEventException so overrides may throw it, but this base body never does.
	 */
	public void sendMessageEvent(JSONObject sendMessageEventJson) throws IMFPushEventException {
	}

	public void sendFillEventFromAuthToken(JSONObject eventJson, JSONObject authToken) {

	}
}
