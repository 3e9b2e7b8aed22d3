/*
 * Turns a push Message into the WNS messages for one device batch. The constructor reads the JSON
 * strings in the WNS settings for raw, badge, toast and tile, and keeps the parsed parts in
 * fields. When none of raw payload, badge value, toast visual or tile visual was set, it
 * substitutes a default tile and toast built from the alert text. getMessages then builds up to
 * four WNSMessage objects from those fields, all sent to the first device's uri and sharing the
 * same expiration time and cache policy.
 */
package com.ibm.mfp.push.server.notification.wns;

import com.ibm.json.java.JSONObject;
import com.ibm.mfp.push.server.beans.Message;
import com.ibm.mfp.push.server.beans.NotificationDevice;
import com.ibm.mfp.push.server.common.Platform;
import com.ibm.mfp.push.server.notification.Notification;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Windows notification along with specific WNS platform message settings.
 */
public class WNSNotification extends Notification {

	/**
	 * Token of the first device; every message built by getMessages is sent to it.
	 */
	private final String uri;
	
	private String badgeValue;
	
	private int badgeVersion;
	
	private String payload;
	
	private String tag;
		
	private String launch;
	
	private String duration;
	
	private JSONObject toastVisualObject;
	
	private JSONObject toastAudioObject;
	
	private JSONObject tileVisualObject;
	
	private String tileTag;
	
	/**
	 * Boxed so that null tells getMessages not to set an expiration time, which leaves it 0 in the
	 * built message.
	 */
	private Long expirationTime;
	
	private String cachePolicy;
	
	/**
	 * Built lazily by getMessages and cached.
	 */
	private Collection<WNSMessage> messages;
	
	/**
	 * WNS message settings.
	 * 
	 * @param notificationDevices list of notification devices
	 * @param message {@link Message} Push notification message.
	 */
	public WNSNotification(List<NotificationDevice> notificationDevices, Message message) {
		// The first device supplies the base notification and the uri, so an empty list fails with
		// IndexOutOfBoundsException.
		super(message, notificationDevices.get(0), Platform.W);

        setDeviceIds(notificationDevices);

		NotificationDevice notificationDevice = notificationDevices.get(0);
    	uri = notificationDevice.getToken();
		
		try {
			if (message.getSettings() != null){
				Message.WNSSettings wns = message.getSettings().wns();
				
				if (wns != null){
					expirationTime = wns.getExpirationTime();
					
					cachePolicy = wns.getCachePolicy();
					
					// Raw settings
					String wnsRaw = wns.getRaw();
					if (wnsRaw != null) {
						JSONObject rawObject = JSONObject.parse(wnsRaw);
						// A "payload" value that is not a JSON object fails this cast with
						// ClassCastException; a missing one becomes an empty object.
						JSONObject payloadObject = (JSONObject) rawObject.get("payload");
						if (payloadObject == null) {
							payloadObject = new JSONObject();
						}
						tag = notificationDevice.getTagName();
						if (tag != null) {
							// Overwrites any "tag" key already in the payload. For payload {"a":1}
							// and tag "news", the raw body holds both "a":1 and "tag":"news", in
							// whatever key order the JSONObject gives.
							payloadObject.put("tag", tag);
						}
						payload = payloadObject.toString();
					}
					
					// Badge settings
					String wnsBadge = wns.getBadge();
					if (wnsBadge != null) {
						JSONObject badgeObject = JSONObject.parse(wnsBadge);
						
						Object badgeValueObject = badgeObject.get("value");
						// The value may be a number or a string. A number is truncated to an int,
						// so 3.7 becomes "3". Any other type leaves badgeValue null, and no badge
						// is sent.
						if (badgeValueObject instanceof Number) {
							Number valueNumber = (Number) badgeObject.get("value");
							if (valueNumber != null) {
								badgeValue = String.valueOf(valueNumber.intValue());
							}
						} else if (badgeValueObject instanceof String) {
							badgeValue = (String) badgeObject.get("value");
						}
						
						// The version must be numeric; when it is zero or absent, no version
						// attribute is written.
						Number badgeNumber = (Number) badgeObject.get("version");
						if (badgeNumber != null) {
							badgeVersion = badgeNumber.intValue();
						}
					}
					
					// Toast settings
					String wnsToast = wns.getToast();
					if (wnsToast != null) {
						JSONObject toastObject = JSONObject.parse(wnsToast);
						
						// The launch string always carries the alert, and also the tag when the
						// device has one, even when the toast settings have no "launch".
						launch = createToastLaunchParam((JSONObject) toastObject.get("launch"), notificationDevice.getTagName());
						
						duration = (String) toastObject.get("duration");
						toastVisualObject = (JSONObject) toastObject.get("visual");
						toastAudioObject = (JSONObject) toastObject.get("audio");
					}
					
					// Tile settings
					String wnsTile = wns.getTile();
					if (wnsTile != null) {
						JSONObject tileObject = JSONObject.parse(wnsTile);
						
						tileTag = (String) tileObject.get("tag");
						tileVisualObject = (JSONObject) tileObject.get("visual");
					}
				}
			}
			
			// if everything is empty, create a default tile and toast message
			if (tileVisualObject == null && toastVisualObject == null && payload == null && badgeValue == null) {
				StringBuilder defaultTileVisual = new StringBuilder();
				
				defaultTileVisual.append("{");
				defaultTileVisual.append("\"version\":2,");
				defaultTileVisual.append("\"binding\":[");
				
				defaultTileVisual.append("{");
				defaultTileVisual.append("\"template\":\"TileSquare150x150Text04\",");
				defaultTileVisual.append("\"fallback\":\"TileSquareText04\",");
				defaultTileVisual.append("\"text\":[{");
				defaultTileVisual.append("\"content\":\"");
				// escapeJava makes the alert fit inside a JSON string literal: an alert such as He
				// said "hi" becomes He said \"hi\", so the parse below succeeds.
				defaultTileVisual.append(StringEscapeUtils.escapeJava(getAlert()));
				defaultTileVisual.append("\"}]},");
				
				defaultTileVisual.append("{");
				defaultTileVisual.append("\"template\":\"TileWide310x150Text04\",");
				defaultTileVisual.append("\"fallback\":\"TileWideText04\",");
				defaultTileVisual.append("\"text\":[{");
				defaultTileVisual.append("\"content\":\"");
				defaultTileVisual.append(StringEscapeUtils.escapeJava(getAlert()));
				defaultTileVisual.append("\"}]},");
				
				defaultTileVisual.append("{");
				defaultTileVisual.append("\"template\":\"TileSquare310x310Text01\",");
				defaultTileVisual.append("\"text\":[{");
				defaultTileVisual.append("\"content\":\"");
				defaultTileVisual.append(StringEscapeUtils.escapeJava(getAlert()));
				defaultTileVisual.append("\"}]}");
				
				defaultTileVisual.append("]}");
				
				tileVisualObject = JSONObject.parse(defaultTileVisual.toString());
				
				// Keeps a launch already built from the toast settings; otherwise it creates one
				// that holds just the alert and the tag.
				if (launch == null){
					launch = createToastLaunchParam(null, notificationDevice.getTagName());
				}
				
				StringBuilder defaultToastVisual = new StringBuilder();
				
				defaultToastVisual.append("{");
				defaultToastVisual.append("\"binding\":{");
				defaultToastVisual.append("\"template\":\"ToastText01\",");
				defaultToastVisual.append("\"text\":[{");
				defaultToastVisual.append("\"content\":\"");
				defaultToastVisual.append(StringEscapeUtils.escapeJava(getAlert()));
				defaultToastVisual.append("\"}]}}");
				
				toastVisualObject = JSONObject.parse(defaultToastVisual.toString());
			}
		} catch (IOException e) {
			// A malformed settings string surfaces as this unchecked exception, so building the
			// notification fails.
			throw new RuntimeException("Failed to convert the WNS settings to JSON object");
		}
	}
	
	/**
	 * Get all message settings.
	 * 
	 * @return a collection of the settings converted to WNSMessage classes. 
	 */
	public Collection<WNSMessage> getMessages() {
		// Built once; later calls return the same collection.
		if (messages == null) {
			Collection<WNSMessage> mpnsMessages = new ArrayList<WNSMessage>();
			
			// The order is raw, badge, toast, tile. A notification with all four settings yields
			// four messages, and the default case yields a toast and a tile.
			if (payload != null) {
				WNSRawMessage.Builder builder = new WNSRawMessage.Builder();
				builder.payload(payload);
				if (expirationTime != null) {
					builder.expirationTime(expirationTime);
				}
				builder.applicationId(getApplicationId())
					.environmentId(getEnvironmentId())
					.uri(uri)
					.tagId(getTagId());
				
				builder.cachePolicy(cachePolicy);
				
				WNSRawMessage message = builder.build();
				
				mpnsMessages.add(message);
			}
			
			if (badgeValue != null) {
				WNSBadgeMessage.Builder builder = new WNSBadgeMessage.Builder();
				builder.value(badgeValue);
				if (badgeVersion != 0) {
					builder.version(badgeVersion);
				}
				if (expirationTime != null) {
					builder.expirationTime(expirationTime);
				}
				builder.applicationId(getApplicationId())
					.environmentId(getEnvironmentId())
					.uri(uri)
					.tagId(getTagId());
				
				builder.cachePolicy(cachePolicy);
				
				WNSBadgeMessage message = builder.build();
				
				mpnsMessages.add(message);
			}
			
			// An empty visual object such as "visual":{} produces no toast, even when other toast
			// fields were set.
			if (toastVisualObject != null && !toastVisualObject.isEmpty()) {
				WNSToastMessage.Builder builder = new WNSToastMessage.Builder();
				
				builder.visual(toastVisualObject);
				
				if (launch != null) {
					builder.launch(launch);
				}
				
				if (duration != null) {
					builder.duration(duration);
				}
				
				// An empty audio object is left out, just as a missing one is.
				if (toastAudioObject != null && !toastAudioObject.isEmpty()) {
					builder.audio(toastAudioObject);
				}
				
				if (expirationTime != null) {
					builder.expirationTime(expirationTime);
				}
				
				builder.applicationId(getApplicationId())
					.environmentId(getEnvironmentId())
					.uri(uri)
					.tagId(getTagId());
				
				builder.cachePolicy(cachePolicy);
				
				WNSToastMessage message = builder.build();
				
				mpnsMessages.add(message);
			}
			
			if (tileVisualObject != null && !tileVisualObject.isEmpty()) {
				WNSTileMessage.Builder builder = new WNSTileMessage.Builder();
				builder.visual(tileVisualObject);
				if (tileTag != null) {
					builder.tag(tileTag);
				}
				if (expirationTime != null) {
					builder.expirationTime(expirationTime);
				}
				builder.applicationId(getApplicationId())
					.environmentId(getEnvironmentId())
					.uri(uri)
					.tagId(getTagId());
				
				builder.cachePolicy(cachePolicy);
				
				WNSTileMessage message = builder.build();
				
				mpnsMessages.add(message);
			}
			
			this.messages = mpnsMessages;
		}

		return messages;
	}

	/**
	 * Create toast launch html escaped format param.
	 * 
	 * @param launchObject JSONObject for the launch html escaped string.
	 * @param tag the tag name
	 * 
	 * @return Returns a html escaped format of the launch object.
	 */
	private String createToastLaunchParam(JSONObject launchObject, String tag) {		
		// A launch object passed in from the settings is changed in place, so the parsed toast
		// settings object also gains these keys.
		if (launchObject == null) {
			launchObject = new JSONObject();
		}	
		// Overwrites any "alert" key given in the launch settings with the notification's alert.
		launchObject.put("alert", getAlert());
		if (tag != null) {
			launchObject.put("tag", tag);
		}
		// For example, {"alert":"Hi"} becomes {&quot;alert&quot;:&quot;Hi&quot;}.
		return StringEscapeUtils.escapeHtml(launchObject.toString());
	}
}
