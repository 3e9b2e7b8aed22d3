/*
 * Builds one Safari push notification for a batch of devices. The first device supplies the base
 * notification's device and the tag, every device contributes its token, and the message's Safari
 * settings supply the title, body, action, URL arguments, type and a JSON payload. The constructor
 * rewrites the payload once so it carries the tag and the notification id, and the getters then
 * expose these values for sending.
 */
package com.ibm.mfp.push.server.notification.webpush.safari;

import com.ibm.json.java.JSONObject;
import com.ibm.mfp.push.server.beans.Message;
import com.ibm.mfp.push.server.beans.NotificationDevice;
import com.ibm.mfp.push.server.common.Platform;
import com.ibm.mfp.push.server.logger.BaseLogger;
import com.ibm.mfp.push.server.logger.PushWorksLogger;
import com.ibm.mfp.push.server.notification.Notification;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of Notification for Safari web push notifications.
 */
public class SafariNotification extends Notification {
	
	private static final PushWorksLogger logger = new PushWorksLogger(SafariNotification.class, BaseLogger.MessagesBundles.CORE);
	
	/**
	 * Holds one entry per device in the batch, in list order; getNumDevices reports its size.
	 */
	private final List<String> tokens = new ArrayList<String>();
	private String payload;
	private String title;
	private String body;
	
	private String action;
	private List<String> urlArgs;

	/**
	 * Constructs the Safari Notification from the specified notification and device, and related settings specified at the message.
	 * 
	 * @param notificationDevices of the notified in the batch
	 * @param message associated with the notification
	 */
	public SafariNotification(List<NotificationDevice> notificationDevices, Message message) {
		// notificationDevices must not be empty; get(0) throws IndexOutOfBoundsException on an
		// empty list.
		super(message, notificationDevices.get(0),  Platform.WEB_SAFARI);
		

		for(NotificationDevice notificationDevice : notificationDevices){
			this.tokens.add(notificationDevice.getToken());
		}

		setDeviceIds(notificationDevices);
		
		//Set settings
		if (message.getSettings() != null) {
			//Safari specific settings
			Message.SAFARISettings safari = message.getSettings().safari();
			if (safari != null ){
				action = safari.getAction();
				urlArgs = safari.getUrlArgs();
				payload = safari.getPayload();
				title = safari.getTitle();
				body = safari.getBody();
				//Safari specific type settings
				setType(safari.getType());
			}
			
		}

		// The payload text is parsed as a JSON object, or an empty object is used when none is
		// set. "tag" is added only when the first device has a tag name, and the notification id
		// is always added under Notification.NID, replacing either key if the payload already had
		// it.
		try {
			JSONObject payloadObject = null;

			if (payload == null) {
				payloadObject = new JSONObject();
			}
			else {
				payloadObject = (JSONObject) JSONObject.parse(payload);
			}
			String tag = notificationDevices.get(0).getTagName();
			if (tag != null) {
				payloadObject.put("tag", tag);
			}
			payloadObject.put(Notification.NID, getNotificationId());
			payload = payloadObject.toString();
		}
		catch(IOException ioe) {
			// an unparsable payload is kept as given
		}		
	}

	@Override
	public int getNumDevices() {
		int numDevices = 1;
		if (tokens != null) {
			numDevices = tokens.size();
		}
		return numDevices;
	}

	public List<String> getTokens() {
		return tokens;
	}

	public String getPayload() {
		return payload;
	}

	public String getTitle() {
		return title;
	}
	
	public String getBody() {
		return body;
	}

	
	public List<String> getUrlArgs() {
		return urlArgs;
	}
	
	public String getAction() {
		return action;
	}

	@Override
	public String toString(){
		logger.debug("form SAFARIMediator", "toString : " + this.getUrlArgs());
		return super.toString()+"\n"+" tokens: "+this.getTokens()+"\n"+" mediator: "+ Platform.WEB_SAFARI.getType()+"\n"+" title: "+this.getTitle()+"\n"+" action: "+this.getAction()+"\n"+" urlArgs: "+this.getUrlArgs() +"\n"+" payload: "+this.getPayload() + "\n"+")";
	}

}
