package com.ibm.mfp.push.server.beans;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mfp.push.server.common.Utils;
import com.ibm.mfp.push.server.exceptions.PushWorksBadRequestException;
import com.ibm.mfp.push.server.logger.BaseLogger;
import com.ibm.mfp.push.server.logger.PushWorksLogger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * The Class Message.
 * 
 * Represents the message in the push notification.
 * 
 */
public class Message implements Serializable {
	private final static PushWorksLogger logger = new PushWorksLogger(Message.class,
			BaseLogger.MessagesBundles.CORE);

	/**
	 * The Constant MESSAGE.
	 */
	private final static String MESSAGE = "message";
	
	/**
	 * The Constant TYPE.
	 */
	private final static String TYPE = "type";
	
	/**
	 * The Constant TARGET.
	 */
	private final static String TARGET = "target";
	
	/**
	 * The Constant SETTINGS.
	 */
	private final static String SETTINGS = "settings";
	
	
	private final static String NOTIFICATION_TYPE = "notificationType";
	/**
	 * The Constant LINES.
	 */
	private final static String LINES = "lines";
	
	/**
	 * The Constant TEXT.
	 */
	private final static String TEXT = "text";
	
	/**
	 * The Constant URL.
	 */
	private final static String URL = "url";
	
	/**
	 * The Constant TITLE.
	 */
	private final static String TITLE = "title";
	
	/**
	 * The Constant LEDARGB.
	 */
	private final static String LEDARGB = "ledARGB";
	
	/**
	 * The Constant LEDONMS.
	 */
	private final static String LEDONMS = "ledOnMS";
	
	/**
	 * The Constant LEDOFFMS.
	 */
	private final static String LEDOFFMS = "ledOffMS";

	/**
	 * The message text.
	 */
	private MessageText messageText = null;

	/**
	 * The target.
	 */
	private Target target = null;

	/**
	 * The settings.
	 */
	private Settings settings = null;

	private String messageId;

	private long notificationType;
	
	public long getNotificationType() {
		return notificationType;
	}

	public void setNotificationType(long notificationType) {
		this.notificationType = notificationType;
	}
	/**
	 * The full message json.
	 */
	private JSONObject fullMessageJson;

	/**
	 * Instantiates a new message.
	 *
	 * @param target
	 *            the target
	 * @param settingsDetails
	 *            the settings details
	 */
	public Message(Target target, JSONObject settingsDetails) {
		this.target = target;
		this.messageText = new MessageText();
		// Settings must be built before messageText.toJson() below, because platform blocks may
		// set the alert on the shared MessageText; reversing the order would store a message
		// without that alert.
		this.settings = new Settings(messageText, settingsDetails);
		this.fullMessageJson = new JSONObject();
		// target must be non-null here because toJson is called on it.
		this.fullMessageJson.put(TARGET, target.toJson());
		this.fullMessageJson.put(MESSAGE, messageText.toJson());
		// The raw settings object is stored as given, not a serialised form of the parsed
		// Settings.
		this.fullMessageJson.put(SETTINGS, settingsDetails);
	}

	/**
	 * Instantiates a new message.
	 *
	 * @param message
	 *            the message
	 */
	public Message(JSONObject message) {
		// When "message" is absent, messageText stays null and the Settings built below receives
		// null as its message text.
		if (message.containsKey(MESSAGE)) {
			JSONObject messageDetails = (JSONObject) message.get(MESSAGE);
			this.messageText = new MessageText(messageDetails);
		}
		// getAPNSType never returns null, so the equalsIgnoreCase call below needs no null guard.
		String type = getAPNSType(message);
		// At least the message is mandatory or APNS message type as SILENT
		if ((this.messageText == null || Utils.isStringEmpty(this.messageText.getAlert())) && (!type.equalsIgnoreCase("SILENT")))
		{
			// This call always throws, so the rest of the constructor runs only when an alert is
			// present or the APNS type is silent.
			newBadRequestException("Message()", MESSAGE);
		}

		if (message.containsKey(TARGET)) {
			JSONObject targetDetails = (JSONObject) message.get(TARGET);
			this.target = new Target(targetDetails);
		} else {
			this.target = new Target();
		}
		if (message.containsKey(NOTIFICATION_TYPE)) {
			// Accepts a JSON number or a numeric string; 2 and "2" both give 2. A non-numeric
			// value throws NumberFormatException rather than the bad-request exception.
			long localNotificationType = Long.parseLong(String.valueOf(message.get(NOTIFICATION_TYPE)));
			notificationType=localNotificationType;
		}
		else{
			// When the key is absent, the notification type defaults to 1.
			this.notificationType = new Long(1);
		}
		// if target is not specified then set the target to ALL
		if (this.target.isEmpty()) {
			List<String> allTag = new ArrayList<String>();
			allTag.add("Push.ALL");
			this.target.setTagNames(allTag);
		}

		if (message.containsKey(SETTINGS)) {
			JSONObject settingsDetails = (JSONObject) message.get(SETTINGS);

			// Settings is built after the alert check. Each platform block that carries an "alert"
			// (or "text" for sms) overwrites messageText.alert, so getMessage() holds the last
			// such value read, not only the top-level one.
			MessageText settingsText = (this.messageText != null) ? this.messageText : new MessageText();
			this.settings = new Settings(settingsText, settingsDetails);
			if (settingsText.getAlert() != null) {
				this.messageText = settingsText;
			}
		}

		// The incoming object is kept by reference, so later changes to it show through
		// getFullMessageJson(). It is not rebuilt from the parsed fields; for example, the implied
		// "Push.ALL" tag is not added to it.
		this.fullMessageJson = message;
	}

	/**
	 * @param message
	 * @return
	 *         <p>
	 *         Get the APNS Message type and if it is not set return ""
	 */
	public String getAPNSType(JSONObject message) {
		// The casts require settings and apns to be JSON objects and type to be a string. A
		// missing level at any depth gives "".
		JSONObject settings = (JSONObject) message.get(SETTINGS);
		JSONObject apns = null;
		String type = "";
		if (settings != null) {
			apns = (JSONObject) settings.get("apns");
			if (apns != null) {
				type = (String) apns.get(TYPE);
				if (type != null)
					return type;

			}
		}
		return "";

	}

	/**
	 * Gets the target.
	 *
	 * @return the target
	 */
	public Target getTarget() {
		return target;
	}

	/**
	 * Gets the message.
	 *
	 * @return the message
	 */
	public MessageText getMessage() {
		return messageText;
	}

	/**
	 * Gets the settings.
	 *
	 * @return the settings
	 */
	public Settings getSettings() {
		return settings;
	}

	/**
	 * Creates a new PushWorksBadRequestException object.
	 *
	 * @param sourceMethod
	 *            the source method
	 * @param name
	 *            the name
	 * @throws PushWorksBadRequestException
	 *             the push works bad request exception
	 */
	private void newBadRequestException(String sourceMethod, String name) throws PushWorksBadRequestException {
		// Logs first, then always throws; this method never returns normally.
		logger.error(sourceMethod, "logger.invalidRequest", name);
		throw new PushWorksBadRequestException("logger.invalidRequest", name);
	}

	/**
	 * The MessageText class.
	 */
	public static class MessageText {
		private static final String ALERT = "alert";
		private static final String URL = "url";

		/**
		 * The alert.
		 */
		private String alert;

		/**
		 * The url.
		 */
		private String url;

		MessageText() {
		}

		/**
		 * to JSON
		 *
		 * @return the JSON
		 */
		public JSONObject toJson() {
			// Null fields are omitted, so a message text with neither alert nor url yields an
			// empty object.
			JSONObject rootJSONObject = new JSONObject();

			if (getAlert() != null) {
				rootJSONObject.put(ALERT, getAlert());
			}
			if (getUrl() != null) {
				rootJSONObject.put(URL, getUrl());
			}
			return rootJSONObject;
		}

		/**
		 * Instantiates a new message text.
		 *
		 * @param messageDetails
		 *            the message details
		 */
		MessageText(JSONObject messageDetails) {
			// Only keys that are present are read, and their values must be strings.
			if (messageDetails.containsKey(ALERT)) {
				this.alert = (String) messageDetails.get(ALERT);
			}
			if (messageDetails.containsKey(URL)) {
				this.url = (String) messageDetails.get(URL);
			}

		}

		/**
		 * Gets the alert.
		 *
		 * @return the alert
		 */
		public String getAlert() {
			return alert;
		}

		/**
		 * Gets the url.
		 *
		 * @return the url
		 */
		public String getUrl() {
			return url;
		}

	}

	/**
	 * The Target class.
	 */
	public static class Target {

		/** The Constant TAGNAMES. */
		private static final String TAGNAMES = "tagNames";

		/** The Constant USERIDS. */
		private static final String USERIDS = "userIds";

		/** The Constant DEVICEIDS. */
		private static final String DEVICEIDS = "deviceIds";

		private static final String PLATFORMS = "platforms";

		private static final String SINGLE_TARGET_MODE = "singleTargetMode";

		/**
		 * The device ids.
		 */
		private List<String> deviceIds;

		/**
		 * The user ids.
		 */
		private List<String> userIds;

		/**
		 * The tag names.
		 */
		private List<String> tagNames;

		private List<String> platforms;

		/**
		 * The has device ids.
		 */
		private boolean hasDeviceIds = false;

		/** The has user ids. */
		private boolean hasUserIds = false;

		/**
		 * The has tag names.
		 */
		private boolean hasTagNames = false;

		/**
		 * The has platforms.
		 */
		private boolean hasPlatforms = false;

		/**
		 * Determines whether to have only one target or multiple targets per message
		 */
		private boolean singleTargetMode = true;

		/**
		 * Instantiates a new target.
		 */
		public Target() {
		}

		/**
		 * Instantiates a new target.
		 *
		 * @param targetDetails
		 *            the target details
		 */
		Target(JSONObject targetDetails) {
			// The casts to List<String> are unchecked, so element types are not verified when the
			// arrays are stored.
			if (targetDetails.containsKey(TAGNAMES))
				this.setTagNames((List<String>) targetDetails.get(TAGNAMES));

			if (targetDetails.containsKey(DEVICEIDS))
				this.setDeviceIds((List<String>) targetDetails.get(DEVICEIDS));

			// setUserIds applies its entry check here, so one null or empty userId rejects the
			// whole message with a bad-request exception.
			if (targetDetails.containsKey(USERIDS))
				this.setUserIds((List<String>) targetDetails.get(USERIDS));

			if (targetDetails.containsKey(PLATFORMS))
				this.setPlatforms((List<String>) targetDetails.get(PLATFORMS));

		}


		public void setSingleTargetMode(boolean singleTargetMode) {
			this.singleTargetMode = singleTargetMode;
		}


		public boolean isSingleTargetMode() {
			return this.singleTargetMode;
		}

		public boolean isValid() {
			// In single-target mode, zero or one kind of target is valid; otherwise at least one
			// kind is required. Example: tagNames plus platforms gives targets() = 2, which is
			// invalid in single mode but valid when singleTargetMode is false. An empty target is
			// valid only in single mode.
			return (singleTargetMode && (targets() <= 1)) || (!singleTargetMode && (targets() >= 1));
		}

		/**
		 * Returns true if the target contains no device, user, tag or platform.
		 * @return true if no target exists
		 */
		public boolean isEmpty() {
			return (targets() == 0);
		}

		/**
		 * Gets the device ids.
		 * 
		 * @return the device ids
		 */
		public List<String> getDeviceIds() {
			return deviceIds;
		}

		/**
		 * Sets the device ids.
		 * 
		 * @param deviceIds
		 *            the device ids
		 */
		public void setDeviceIds(List<String> deviceIds) {
			this.deviceIds = deviceIds;
			// The flag is computed only when the list is set. The list is kept by reference, so
			// adding to or clearing it afterwards does not update hasDeviceIds.
			this.hasDeviceIds = !Utils.isEmpty(deviceIds);
		}

		/**
		 * Checks for device ids.
		 * 
		 * @return true, if successful
		 */
		public boolean hasDeviceIds() {
			return hasDeviceIds;
		}

		/**
		 * Gets the user ids.
		 * 
		 * @return the user ids
		 */
		public List<String> getUserIds() {
			return userIds;
		}

		/**
		 * Sets the user ids.
		 * 
		 * @param userIds
		 *            the user ids
		 */
		public void setUserIds(List<String> userIds) {
			// Rejects the whole list if any entry is null or "". The list itself must be non-null
			// because contains is called on it. On rejection, the previous userIds and hasUserIds
			// stay unchanged.
			if (userIds.contains(null) || userIds.contains("")) {
				logger.debug("setUserIds()", "One of userId is either null or an empty string");

				throw new PushWorksBadRequestException("logger.invalidRequest", "userIds");
			} else {
				this.userIds = userIds;
				this.hasUserIds = !Utils.isEmpty(userIds);
			}
		}

		/**
		 * Checks for user ids.
		 * 
		 * @return true, if successful
		 */
		public boolean hasUserIds() {
			return hasUserIds;
		}

		/**
		 * Gets the tag names.
		 * 
		 * @return the tag names
		 */
		public List<String> getTagNames() {
			return tagNames;
		}

		/**
		 * Sets the tag names.
		 * 
		 * @param tagNames
		 *            the tag names
		 */
		public void setTagNames(List<String> tagNames) {
			this.tagNames = tagNames;
			this.hasTagNames = !Utils.isEmpty(tagNames);
		}

		/**
		 * Checks for tag names.
		 * 
		 * @return true, if successful
		 */
		public boolean hasTagNames() {
			return hasTagNames;
		}

		/**
		 * Gets the platforms.
		 * 
		 * @return the device platforms
		 */
		public List<String> getPlatforms() {
			return platforms;
		}

		/**
		 * Sets the device platforms.
		 * 
		 * @param platforms
		 *            the device platforms
		 */
		public void setPlatforms(List<String> platforms) {
			this.platforms = platforms;
			this.hasPlatforms = !Utils.isEmpty(platforms);
		}

		/**
		 * Checks for device platforms.
		 * 
		 * @return true, if successful
		 */
		public boolean hasPlatforms() {
			return hasPlatforms;
		}

		/**
		 * Counts kinds of target, not ids. Three device ids plus one tag gives 2, and the result
		 * always lies between 0 and 4.
		 */
		private int targets() {
			int targets = 0;
			targets += hasDeviceIds() ? 1 : 0;
			targets += hasUserIds() ? 1 : 0;
			targets += hasTagNames() ? 1 : 0;
			targets += hasPlatforms() ? 1 : 0;
			return targets;
		}

		/**
		 * to JSON
		 * 
		 * @return the JSON
		 */
		public JSONObject toJson() {
			// Only kinds whose flag is set are written, but singleTargetMode is always written, so
			// even an empty target yields an object with that one key.
			JSONObject rootJson = new JSONObject();
			if (this.hasDeviceIds()) {
				JSONArray devicesArray = new JSONArray();
				for (String deviceId : this.getDeviceIds()) {
					devicesArray.add(deviceId);
				}
				rootJson.put(DEVICEIDS, devicesArray);
			}
			if (this.hasTagNames()) {
				JSONArray tagsArray = new JSONArray();
				for (String tagNames : this.getTagNames()) {
					tagsArray.add(tagNames);
				}
				rootJson.put(TAGNAMES, tagsArray);
			}
			if (this.hasPlatforms()) {
				JSONArray platfromArray = new JSONArray();
				for (String platform : this.getPlatforms()) {
					platfromArray.add(platform);
				}
				rootJson.put(PLATFORMS, platfromArray);
			}
			if (this.hasUserIds()) {
				JSONArray userIdArray = new JSONArray();
				for (String userId : this.getUserIds()) {
					userIdArray.add(userId);
				}
				rootJson.put(USERIDS, userIdArray);
			}
			rootJson.put(SINGLE_TARGET_MODE, this.isSingleTargetMode());
			return rootJson;
		}

		@Override
		public String toString() {
			return toJson().toString();
		}

	}

	/**
	 * The Class Typed.
	 */
	public static class Typed {

		/**
		 * The type.
		 */
		private Type type = null;

		/**
		 * Instantiates a new typed.
		 *
		 * @param typeJson            the json
		 */
		private Typed(JSONObject typeJson) {
			// An absent or null "type" leaves type null rather than DEFAULT.
			Object typeObject = typeJson.get(TYPE);
			if (typeObject != null) {
				type = Type.from(typeObject.toString());
			}
		}

		/**
		 * Gets the type.
		 *
		 * @return the type
		 */
		public Type getType() {
			return type;
		}

		/**
		 * The Enum Type.
		 */
		public enum Type {

			/**
			 * The default.
			 */
			DEFAULT,

			/**
			 * The silent.
			 */
			SILENT,

			MIXED;

			/**
			 * From.
			 *
			 * @param type the type
			 * @return the type
			 */
			private static Type from(String type) {
				if (type != null) {
					try {
						// Matching trims and ignores case, so " silent " gives SILENT. Any other
						// word becomes a bad-request exception naming "type".
						return Enum.valueOf(Type.class, type.trim().toUpperCase());
					} catch (IllegalArgumentException e) {
						logger.error(e, "Type.from", "logger.invalidRequest", TYPE);
						throw new PushWorksBadRequestException("logger.invalidRequest", TYPE);
					}
				}
				return null;
			}
		}
	}

	public static class Settings extends Typed {

		/**
		 * The Constant GCM.
		 */
		private final static String GCM = "gcm";

		/**
		 * The Constant APNS.
		 */
		private final static String APNS = "apns";

		/**
		 * The Constant MPNS.
		 */
		private final static String MPNS = "mpns";

		/**
		 * The Constant WNS.
		 */
		private final static String WNS = "wns";

		/**
		 * The Constant SMS.
		 */
		private final static String SMS = "sms";

		/**
		 * The Constant SAFARI.
		 */
		private final static String SAFARI = "safari";

		/**
		 * The Constant WEB_CHROME.
		 */
		private final static String WEB_CHROME = "web_chrome";

		/**
		 * The Constant WEB_FIREFOX.
		 */
		private final static String WEB_FIREFOX = "web_firefox";

		/**
		 * The apns setting.
		 */
		private APNSSettings apns = null;

		/**
		 * The gcm setting.
		 */
		private GCMSettings gcm = null;

		/**
		 * The mpns setting.
		 */
		private MPNSSettings mpns = null;

		/**
		 * The wns setting.
		 */
		private WNSSettings wns = null;

		/**
		 * The sms setting.
		 */
		private SMSSettings sms = null;

		/**
		 * The safari setting.
		 */
		private SAFARISettings safari = null;

		/**
		 * The FIREFOXSettings setting.
		 */
		private FIREFOXSettings firefox = null;

		/**
		 * The chrome setting.
		 */
		private CHROMESettings chrome = null;

		/**
		 * Instantiates a new settings.
		 *
		 * @param messageText     the message text
		 * @param settingsDetails the settings details
		 */
		Settings(MessageText messageText, JSONObject settingsDetails) {
			// Typed reads the top-level "type" of the settings object; each platform block that
			// extends Typed reads its own.
			super(settingsDetails);
			// Keys match platform names ignoring case. Unknown keys and values that are not JSON
			// objects are skipped without error. If two keys differ only in case, or several
			// blocks carry an alert, the result depends on the iteration order of the key set: the
			// block read last wins.
			Set<String> settingsKeys = settingsDetails.keySet();
			for (String settingsKey : settingsKeys) {
				Object settings = settingsDetails.get(settingsKey);
				if (settings instanceof JSONObject) {
					JSONObject settingsJson = (JSONObject) settings;
					if (settingsKey.equalsIgnoreCase(GCM)) {
						this.gcm = new GCMSettings(messageText, settingsJson);
					}

					if (settingsKey.equalsIgnoreCase(APNS)) {
						this.apns = new APNSSettings(messageText, settingsJson);
					}

					if (settingsKey.equalsIgnoreCase(MPNS)) {
						this.mpns = new MPNSSettings(settingsJson);
					}

					if (settingsKey.equalsIgnoreCase(WNS)) {
						this.wns = new WNSSettings(settingsJson);
					}
					if (settingsKey.equalsIgnoreCase(SMS)) {
						this.sms = new SMSSettings(messageText, settingsJson);
					}
					if (settingsKey.equalsIgnoreCase(SAFARI)) {
						this.safari = new SAFARISettings(messageText, settingsJson);
					}
					if (settingsKey.equalsIgnoreCase(WEB_CHROME)) {
						this.chrome = new CHROMESettings(messageText, settingsJson);
					}
					if (settingsKey.equalsIgnoreCase(WEB_FIREFOX)) {
						this.firefox = new FIREFOXSettings(messageText, settingsJson);
					}

				}

			}
		}

		/**
		 * APNS settings.
		 *
		 * @return the APNS settings
		 */
		public APNSSettings apns() {
			return apns;
		}

		/**
		 * GCM settings.
		 *
		 * @return the GCM settings
		 */
		public GCMSettings gcm() {
			return gcm;
		}

		/**
		 * MPNS settings.
		 *
		 * @return the MPNS settings
		 */
		public MPNSSettings mpns() {
			return mpns;
		}

		/**
		 * WNS settings.
		 *
		 * @return the WNS settings
		 */
		public WNSSettings wns() {
			return wns;
		}

		/**
		 * SMS settings.
		 *
		 * @return the SMS settings
		 */
		public SMSSettings sms() {
			return sms;
		}

		/**
		 * Safari settings.
		 *
		 * @return the safari settings
		 */
		public SAFARISettings safari() {
			return safari;
		}

		/**
		 * chrome settings.
		 *
		 * @return the chrome settings
		 */
		public CHROMESettings chrome() {
			return chrome;
		}

		/**
		 * FIREFOX settings.
		 *
		 * @return the FIREFOX settings
		 */
		public FIREFOXSettings firefox() {
			return firefox;
		}
	}

	/**
	 * The Class GCMSettings.
	 */
	public static class GCMSettings {

		/**
		 * The Constant SOUND.
		 */
		private final static String SOUND = "sound";

		/**
		 * The Constant DELAYWHILEIDLE.
		 */
		private final static String DELAYWHILEIDLE = "delayWhileIdle";

		/**
		 * The Constant TIMETOLIVE.
		 */
		private final static String TIMETOLIVE = "timeToLive";

		/**
		 * The Constant PAYLOAD.
		 */
		private final static String PAYLOAD = "payload";

		/**
		 * The Constant PRIORITY.
		 */
		private final static String PRIORITY = "priority";

		/**
		 * The Constant VISIBILITY.
		 */
		private final static String VISIBILITY = "visibility";

		/**
		 * The Constant REDACT.
		 */
		private final static String REDACT = "redact";

		/**
		 * The Constant CATEGORY.
		 */
		private final static String CATEGORY = "category";

		/**
		 * The Constant INTERACTIVECATEGORY.
		 */
		private final static String INTERACTIVECATEGORY = "interactiveCategory";

		/**
		 * The Constant BRIDGE.
		 */
		private final static String BRIDGE = "bridge";

		/**
		 * The Constant SYNC.
		 */
		private final static String SYNC = "sync";

		/**
		 * The Constant COLLAPSEKEY.
		 */
		private final static String COLLAPSEKEY = "collapseKey";

		/**
		 * The Constant ICON.
		 */
		private final static String ICON = "icon";

		/**
		 * The Constant NOTIFICATION_TYPE.
		 */
		private final static String NOTIFICATION_TYPE = "type";

		/**
		 * The Constant STYLE.
		 */
		private final static String STYLE = "style";

		/**
		 * The Constant LIGHTS.
		 */
		private final static String LIGHTS = "lights";

		/**
		 * The bridge.
		 */
		private Boolean bridge;

		/**
		 * The sync.
		 */
		private Boolean sync;

		/**
		 * Whether to delay while idle
		 */
		private Boolean delayWhileIdle;

		/**
		 * The time to live
		 */
		private Integer timeToLive;

		/**
		 * Greater priority messages get delivered before lower ones in android system tray
		 */
		private Integer priority;

		/**
		 * Visibility in android lock screen
		 */
		private Integer visibility;

		/**
		 * The sound.
		 */
		private String sound;

		/**
		 * The payload.
		 */
		private String payload;

		/**
		 * Whether to redact the message on android lock screen
		 */
		private String redact;

		/**
		 * Message category 
		 */
		private String category;

		/**
		 * The interactive category.
		 */
		private String interactiveCategory;

		/**
		 * A string used to group messages into a single notification
		 */
		private String collapseKey;
		
		private static enum Priority { MAX(2), HIGH(1), DEFAULT(0), LOW(-1), MIN(-2);
			
			private final int value;
			
			Priority(int value) { this.value = value; }
			
			public int getValue() { return value; }
		}
		
		private static enum Visibility { PUBLIC(1), PRIVATE(0), SECRET(-1);
			
			private final int value;
			
			Visibility(int value) { this.value = value; }
			
			public int getValue() { return value; }
		}
		
		private static enum Category { ALARM, CALL, EMAIL, ERR, EVENT, MSG, PROGRESS, PROMO, RECOMMENDATION, SERVICE, SOCIAL, STATUS, SYS, TRANSPORT }

		private Style style = null;

		private Lights lights = null;

		private String icon;

		private String notification_type = "default";

		/**
		 * Instantiates a new gCM settings.
		 *
		 * @param messageText the message text
		 * @param gcmDetails  the gcm details
		 */
		GCMSettings(MessageText messageText, JSONObject gcmDetails) {
			// This alert replaces the shared message text returned by Message.getMessage().
			if (gcmDetails.containsKey("alert")) {
				messageText.alert = (String) gcmDetails.get("alert");
			}
			
			if (gcmDetails.containsKey(SOUND)) {
				this.sound = (String) gcmDetails.get(SOUND);
			}
			
			if (gcmDetails.containsKey(COLLAPSEKEY)) {
				this.collapseKey = (String) gcmDetails.get(COLLAPSEKEY);
			}
			
			if (gcmDetails.containsKey(PRIORITY)) {
				// The value must be a string. Unknown names throw a bad-request exception that
				// quotes the value sent.
				String value = (String) gcmDetails.get(PRIORITY);
				try {
					// Names map case-insensitively to numbers: "max" 2, "high" 1, "default" 0,
					// "low" -1, "min" -2. Only the number is kept.
					Priority priority = Priority.valueOf(value.toUpperCase());
					this.priority = priority.getValue();
				}
				catch (IllegalArgumentException e) {
					throw new PushWorksBadRequestException("'" + value + "' is invalid value for priority. Allowed values are 'default', 'high', 'max', 'low', and 'min'.");
				}
			}
			
			if (gcmDetails.containsKey(VISIBILITY)) {
				String value = (String) gcmDetails.get(VISIBILITY);
				try {
					// Names map case-insensitively: "public" 1, "private" 0, "secret" -1. Only the
					// number is kept.
					Visibility visibility = Visibility.valueOf(value.toUpperCase());
					this.visibility = visibility.getValue();
				}
				catch (IllegalArgumentException e) {
					throw new PushWorksBadRequestException("'" + value + "' is invalid value for visibility. Allowed values are 'public', 'private', and 'secret'.");
				}
			}
			
			if (gcmDetails.containsKey(REDACT)) {
				this.redact = (String) gcmDetails.get(REDACT);
			}
			if (gcmDetails.containsKey(CATEGORY)) {
				this.category = (String) gcmDetails.get(CATEGORY);
				try {
					// The value is only checked against Category; the string is kept as sent, so
					// "promo" stays lower case.
					Category.valueOf(this.category.toUpperCase());
				}
				catch (IllegalArgumentException e) {
					throw new PushWorksBadRequestException("'" + this.category + "' is invalid value for category. It is not one of the predefined notification categories.");
				}
			}
			
			
			if (gcmDetails.containsKey(INTERACTIVECATEGORY)) {
				this.interactiveCategory = (String) gcmDetails.get(INTERACTIVECATEGORY);
			}
			
			if (gcmDetails.containsKey(BRIDGE)) {
				// A JSON boolean is taken as it is. A string gives true only for "true" in any
				// case; every other string gives false.
				Object value = gcmDetails.get(BRIDGE);
				this.bridge = value instanceof Boolean ? (Boolean) value : Boolean.valueOf((String) value);
			}
			
			if (gcmDetails.containsKey(SYNC)) {
				Object value = gcmDetails.get(SYNC);
				// sync accepts either a JSON boolean or a string, as bridge does.
				if (value instanceof Boolean) {
					this.sync = (Boolean) value;
				}
				else {
					this.sync = Boolean.valueOf((String) value);
				}
			}
			
			if (gcmDetails.containsKey(DELAYWHILEIDLE)) {
				// The cast requires a string, read as true only for "true" in any case.
				this.delayWhileIdle = Boolean.valueOf((String) gcmDetails.get(DELAYWHILEIDLE));
			}
			
			if (gcmDetails.containsKey(TIMETOLIVE)) {
				Object value = gcmDetails.get(TIMETOLIVE);
				if (value instanceof Number) {
					// A fractional number is truncated, so 3.9 gives 3. A string must be an
					// integer literal, or NumberFormatException is thrown.
					this.timeToLive = ((Number) value).intValue();
				}
				else {
					this.timeToLive = Integer.valueOf((String)value);
				}
			}
			
			if (gcmDetails.containsKey("style")) {
				JSONObject styleObject = (JSONObject) gcmDetails.get("style");
				this.style = new Style(styleObject);
			}

			if (gcmDetails.containsKey("lights")) {
				JSONObject lightsObject = (JSONObject) gcmDetails.get("lights");
				this.lights = new Lights(lightsObject);
			}

			if (gcmDetails.containsKey("icon")) {
				this.icon = (String) gcmDetails.get("icon");
			}

			if (gcmDetails.containsKey("type")) {
				// GCMSettings does not extend Typed, so this "type" is stored as sent and not
				// checked against Type. It stays "default" when absent.
				this.notification_type = (String) gcmDetails.get("type");
			}
			
			if (gcmDetails.containsKey(PAYLOAD)) {
				Object payloadObject = gcmDetails.get(PAYLOAD);
				if (payloadObject != null) {
					// Any payload value is kept in its toString form, so a JSON object is stored
					// as its serialised text. A null value leaves payload null.
					this.payload = payloadObject.toString();
				}
			}
		}

		/**
		 * Gets the sound.
		 *
		 * @return the sound
		 */
		public String getSound() {
			return sound;
		}

		/**
		 * Gets the payload.
		 *
		 * @return the payload
		 */
		public String getPayload() {
			return payload;
		}

		/**
		 * Whether To delay while idle.
		 *
		 * @return the delayWhileIdle
		 */
		public Boolean getDelayWhileIdle() {
			return delayWhileIdle;
		}

		/**
		 * Time to live.
		 *
		 * @return the timeToLive
		 */
		public Integer getTimeToLive() {
			return timeToLive;
		}
		
		/**
		 * Priority.
		 *
		 * @return the priority
		 */
		public Integer getPriority() {
			return priority;
		}
		
		/**
		 * Visibility.
		 *
		 * @return the visibility
		 */
		public Integer getVisibility() {
			return visibility;
		}
		
		/**
		 * Redact.
		 *
		 * @return the redact
		 */
		public String getRedact() {
			return redact;
		}
		
		/**
		 * Gets the category.
		 *
		 * @return the category
		 */
		public String getCategory() {
			return category;
		}

		/**
		 * Gets the interactiveCategory.
		 *
		 * @return the interactiveCategory
		 */
		public String getInteractiveCategory() {
			return interactiveCategory;
		}

		/**
		 * Collapse key.
		 *
		 * @return the collapseKey
		 */
		public String getCollapseKey() {
			return collapseKey;
		}
		
		/**
		 * Gets the bridge.
		 *
		 * @return the bridge
		 */
		public Boolean getBridge() {
			return bridge;
		}

		/**
		 * Gets the sync.
		 *
		 * @return the sync
		 */
		public Boolean getSync() {
			return sync;
		}

		public String getIcon() {
			return icon;
		}

		public void setStyle(Style style) {
			this.style = style;
		}

		public Style getStyle() {
			return style;
		}

		/**
		 * @param lights
		 *            the lights to set
		 */
		public void setLights(Lights lights) {
			this.lights = lights;
		}

		/**
		 * @return the lights
		 */
		public Lights getLights() {
			return lights;
		}

		public String getNotificationType() {
			return notification_type;
		}

		public void setNotificationType(String notification_type) {
			this.notification_type = notification_type;
		}
	}

	/**
	 * Android style settings of the GCM settings object.
	 */
	public final static class Style {

		/**
		 * notification_type Specifies the type of style
		 */
		private String notification_type;

		/**
		 * url Specifies the Style url
		 */
		private String url;

		/**
		 * Specifies the Style title
		 */
		private String title;

		/**
		 * Specifies the Style text
		 */
		private String text;

		/**
		 * Specifies the Style lines
		 */
		private List<String> lines = Collections.emptyList();

		/**
		 * Constructor Parses the android style type style
		 */
		public Style(JSONObject styleObject) {
			if (styleObject.containsKey("notification_type")) {
				this.notification_type = (String) styleObject.get("notification_type");
			}

			if (styleObject.containsKey(LINES)) {
				// When "lines" is absent, lines stays the shared immutable empty list. A given
				// array is stored by reference.
				this.lines = (List<String>) styleObject.get(LINES);
			}

			if (styleObject.containsKey(URL)) {
				this.url = (String) styleObject.get(URL);
			}

			if (styleObject.containsKey(TEXT)) {
				this.text = (String) styleObject.get(TEXT);
			}
			if (styleObject.containsKey(TITLE)) {
				this.title = (String) styleObject.get(TITLE);
			}

		}

		/**
		 * @param notification_type
		 *            notification style type
		 */
		public void setNotification_type(String notification_type) {
			this.notification_type = notification_type;
		}

		/**
		 * @return the type of notification style
		 */
		public String getNotification_type() {
			return notification_type;
		}

		/**
		 * @param url
		 *            the url(for large image) for the style
		 */
		public void setUrl(String url) {
			this.url = url;
		}

		/**
		 * @return the url(for large image) for the style
		 */
		public String getUrl() {
			return url;
		}

		/**
		 * @param title
		 *            the style title
		 */
		public void setTitle(String title) {
			this.title = title;
		}

		/**
		 * @return the Style title
		 */
		public String getTitle() {
			return title;
		}

		/**
		 * @param text
		 *            set the style long text
		 */
		public void setText(String text) {
			this.text = text;
		}

		/**
		 * @return the style text
		 */
		public String getText() {
			return text;
		}

		/**
		 * @param lines
		 *            setting the style line
		 */
		public void setLines(List<String> lines) {
			this.lines = lines;
		}

		/**
		 * @return style line
		 */
		public List<String> getLines() {
			return lines;
		}

	}

	/**
	 * Specifies the lights settings for the Android > GCM setting object ledARGB Specifies the LED Color in ARGB format ledOnMS Specifies the Milliseconds
	 * for LED On Cycle ledOffMS Specifies the Milliseconds for LED Off Cycle
	 */
	public final static class Lights {

		/**
		 * ledARGB Specifies the LED Color in ARGB format
		 */
		private String ledArgb;

		/**
		 * ledOffMS Specifies the Milliseconds for LED Off Cycle
		 */
		private long ledOffMs;

		/**
		 * ledOnMS Specifies the Milliseconds for LED On Cycle
		 */
		private long ledOnMs;

		/**
		 * Constructor Parses the android lights type style
		 */
		public Lights(JSONObject lightsObject) {
			if (lightsObject.containsKey(LEDARGB)) {
				this.ledArgb = (String) lightsObject.get(LEDARGB);
			}

			if (lightsObject.containsKey(LEDONMS)) {
				// The cast requires a Long value. Absent keys leave the on and off times at 0.
				this.ledOnMs = (Long) lightsObject.get(LEDONMS);
			}

			if (lightsObject.containsKey(LEDOFFMS)) {
				this.ledOffMs = (Long) lightsObject.get(LEDOFFMS);
			}

		}

		/**
		 * @param ledArgb
		 *            LED ARGB Color value
		 */
		public void setLedArgb(String ledArgb) {
			this.ledArgb = ledArgb;
		}

		/**
		 * @return the LED ARGB Color
		 */
		public String getLedArgb() {
			return ledArgb;
		}

		/**
		 * @param ledOffMs
		 *            LED Off cycle for LED
		 */
		public void setLedOffMs(long ledOffMs) {
			this.ledOffMs = ledOffMs;
		}

		/**
		 * @return the LED OFF cycle for LED
		 */
		public long getLedOffMs() {
			return ledOffMs;
		}

		/**
		 * @param ledOnMs
		 *            LED ON Cycle for LED
		 */
		public void setLedOnMs(long ledOnMs) {
			this.ledOnMs = ledOnMs;
		}

		/**
		 * @return the LED ON Cycle for LED
		 */
		public long getLedOnMs() {
			return ledOnMs;
		}

	}

	/**
	 * The Class APNSSettings.
	 */
	public static class APNSSettings extends Typed {

		/**
		 * The Constant PAYLOAD.
		 */
		private final static String PAYLOAD = "payload";

		/**
		 * The Constant SOUND.
		 */
		private final static String SOUND = "sound";

		/**
		 * The Constant BADGE.
		 */
		private final static String BADGE = "badge";

		/**
		 * The Constant ACTIONKEY.
		 */
		private final static String ACTIONKEY = "iosActionKey";

		/**
		 * The Constant CATEGORY.
		 */
		private final static String CATEGORY = "category";

		/**
		 * The Constant INTERACTIVECATEGORY.
		 */
		private final static String INTERACTIVECATEGORY = "interactiveCategory";

		/**
		 * The Constant TITLE.
		 */
		private final static String TITLE = "title";

	    /**
		 * The Constant SUBTITLE.
		 */
		private final static String SUBTITLE = "subtitle";
		
		/** The Constant ATTACHMENTURL. */
		private final static String ATTACHMENTURL = "attachmentUrl";

		/**
		 * The Constant LOCKEY.
		 */
		private final static String LOCKEY = "locKey";

		/**
		 * The Constant LOCARGS.
		 */
		private final static String LOCARGS = "locArgs";

		/**
		 * The Constant TITLELOCKEY.
		 */
		private final static String TITLELOCKEY = "titleLocKey";

		/**
		 * The Constant TITLELOCARGS.
		 */
		private final static String TITLELOCARGS = "titleLocArgs";

		/** The Constant LAUNCHIMAGE. */
		private final static String LAUNCHIMAGE = "launchImage";

		/**
		 * The badge.
		 */
		private Integer badge;

		/**
		 * The sound.
		 */
		private String sound;

		/**
		 * The action key.
		 */
		private String iosActionKey;

		/**
		 * The payload.
		 */
		private String payload;

		/**
		 * The category.
		 */
		private String category;

		/**
		 * The interactive category.
		 */
		private String interactiveCategory;

		/**
		 * The title.
		 */
		private String title;

	    /**
		 * The subtitle.
		 */
		private String subtitle;

		/** The attachment url. */
		private String attachmentUrl;

		/** The launch image. */
		private String launchImage;

		/**
		 * The loc key.
		 */
		private String locKey;

		/**
		 * The loc args.
		 */
		private List<String> locArgs;

		/**
		 * The title loc key.
		 */
		private String titleLocKey;

		/**
		 * The title loc args.
		 */
		private List<String> titleLocArgs;

		/**
		 * Instantiates a new aPNS settings.
		 *
		 * @param messageText the message text
		 * @param apnsDetails the apns details
		 */
		APNSSettings(MessageText messageText, JSONObject apnsDetails) {
			// Typed reads the same apns "type" that getAPNSType in Message reads, but here an
			// unrecognised value throws a bad-request exception.
			super(apnsDetails);
			if (apnsDetails.containsKey("alert")) {
				// This alert replaces the shared message text returned by Message.getMessage().
				messageText.alert = (String) apnsDetails.get("alert");
			}
			if (apnsDetails.containsKey(SOUND)) {
				this.sound = (String) apnsDetails.get(SOUND);
			}
			if (apnsDetails.containsKey(BADGE)) {
				Object value = apnsDetails.get(BADGE);
				// Accepts a JSON number or a numeric string; 5 and "5" both give 5. A fractional
				// number is truncated.
				if (value instanceof Number) {
					this.badge = ((Number) value).intValue();
				}
				else {
					this.badge = Integer.valueOf((String) value);
				}
			}
			if (apnsDetails.containsKey(ACTIONKEY)) {
				this.iosActionKey = (String) apnsDetails.get(ACTIONKEY);
			}
			if (apnsDetails.containsKey(CATEGORY)) {
				this.category = (String) apnsDetails.get(CATEGORY);
			}
			if (apnsDetails.containsKey(INTERACTIVECATEGORY)) {
			    this.category = (String) apnsDetails.get(INTERACTIVECATEGORY);
			}
			if (apnsDetails.containsKey(TITLE)) {
				this.title = (String) apnsDetails.get(TITLE);
			}
		    if (apnsDetails.containsKey(SUBTITLE)) {
	            this.subtitle = (String) apnsDetails.get(SUBTITLE);
	        }
			if (apnsDetails.containsKey(ATTACHMENTURL)) {
				this.attachmentUrl = (String) apnsDetails.get(ATTACHMENTURL);
			}
			if (apnsDetails.containsKey(LOCARGS)) {
				// The argument arrays are stored by reference through unchecked casts.
				this.locArgs = (List<String>) apnsDetails.get(LOCARGS);
			}
			if (apnsDetails.containsKey(LOCKEY)) {
				this.locKey = (String) apnsDetails.get(LOCKEY);
			}
			if (apnsDetails.containsKey(TITLELOCARGS)) {
				this.titleLocArgs = (List<String>) apnsDetails.get(TITLELOCARGS);
			}
			if (apnsDetails.containsKey(TITLELOCKEY)) {
				this.titleLocKey = (String) apnsDetails.get(TITLELOCKEY);
			}
			if (apnsDetails.containsKey(LAUNCHIMAGE)) {
				this.launchImage = (String) apnsDetails.get(LAUNCHIMAGE);
			}
			if (apnsDetails.containsKey(PAYLOAD)) {
				Object payloadObject = apnsDetails.get(PAYLOAD);
				if (payloadObject != null) {
					this.payload = payloadObject.toString();
				}
			}
		}

		/**
		 * Gets the badge.
		 *
		 * @return the badge
		 */
		public Integer getBadge() {
			return badge;
		}

		/**
		 * Gets the sound.
		 *
		 * @return the sound
		 */
		public String getSound() {
			return sound;
		}

		/**
		 * Gets the action key.
		 *
		 * @return the action key
		 */
		public String getIosActionKey() {
			return iosActionKey;
		}

		/**
		 * Gets the payload.
		 *
		 * @return the payload
		 */
		public String getPayload() {
			return payload;
		}

		/**
		 * Gets the category.
		 *
		 * @return the category
		 */
		public String getCategory() {
			return category;
		}

		/**
		 * Gets the title.
		 *
		 * @return the title
		 */
		public String getTitle() {
			return title;
		}

	    /**
		 * Gets the subtitle.
		 *
		 * @return the subtitle
		 */
		public String getSubtitle() {
			return subtitle;
		}
		
		public String getAttachmentUrl() {
			return this.attachmentUrl;
		}
		
		/**
		 * Gets the loc key.
		 *
		 * @return the loc key
		 */
		public String getLocKey() {
			return locKey;
		}

		/**
		 * Gets the loc args.
		 *
		 * @return the loc args
		 */
		public List<String> getLocArgs() {
			return locArgs;
		}

		/**
		 * Gets the title loc key.
		 *
		 * @return the title loc key
		 */
		public String getTitleLocKey() {
			return titleLocKey;
		}

		/**
		 * Gets the title loc args.
		 *
		 * @return the title loc args
		 */
		public List<String> getTitleLocArgs() {
			return titleLocArgs;
		}

		/** 
		 * Gets the launch image.
		 *
		 * @return the launch image
		 */
		public String getLaunchImage() {
			return launchImage;
		}
	}

	/**
	 * The Class SAFARISettings.
	 */
	public static class SAFARISettings extends Typed {

		/**
		 * The Constant PAYLOAD.
		 */
		private final static String PAYLOAD = "payload";

		/**
		 * The Constant TITLE.
		 */
		private final static String TITLE = "title";

		/**
		 * The Constant ACTION.
		 */
		private final static String ACTION = "action";

		/**
		 * The Constant URL_ARGS.
		 */
		private final static String URL_ARGS = "urlArgs";

		/**
		 * The Constant BODY.
		 */
		private final static String BODY = "body";

		/**
		 * The title.
		 */
		private String title;

		/**
		 * The body.
		 */
		private String body;

		/**
		 * The action.
		 */
		private String action;

		/**
		 * The url args.
		 */
		private List<String> urlArgs;

		/**
		 * The payload.
		 */
		private String payload;

		/**
		 * Instantiates a new Safari settings.
		 *
		 * @param messageText
		 *            the message text
		 * @param safariDetails
		 *            the safari details
		 */
		SAFARISettings(MessageText messageText, JSONObject safariDetails) {
			// Typed reads this block's own "type", and unknown values throw a bad-request
			// exception.
			super(safariDetails);
			if (safariDetails.containsKey("alert")) {
				// This alert replaces the shared message text returned by Message.getMessage().
				messageText.alert = (String) safariDetails.get("alert");
			}
			if (safariDetails.containsKey(TITLE)) {
				this.title = (String) safariDetails.get(TITLE);
			}
			if (safariDetails.containsKey(BODY)) {
				this.body = (String) safariDetails.get(BODY);
			}
			if (safariDetails.containsKey(URL_ARGS)) {
				this.urlArgs = (List<String>) safariDetails.get(URL_ARGS);
			}
			if (safariDetails.containsKey(ACTION)) {
				this.action = (String) safariDetails.get(ACTION);
			}
			if (safariDetails.containsKey(PAYLOAD)) {
				Object payloadObject = safariDetails.get(PAYLOAD);
				if (payloadObject != null) {
					this.payload = payloadObject.toString();
				}
			}
		}

		/**
		 * Gets the payload.
		 *
		 * @return the payload
		 */
		public String getPayload() {
			return payload;
		}

		/**
		 * Gets the title.
		 *
		 * @return the title
		 */
		public String getTitle() {
			return title;
		}

		/**
		 * Gets the body.
		 *
		 * @return the body
		 */
		public String getBody() {
			return body;
		}


		/**
		 * Gets the url args.
		 *
		 * @return the url args
		 */
		public List<String> getUrlArgs() {
			return urlArgs;
		}

		/**
		 * Gets the action.
		 *
		 * @return the action
		 */
		public String getAction() {
			return action;
		}

	}

	/**
	 * The Class MPNSSettings.
	 */
	public static class MPNSSettings {

		/**
		 * The Constant RAW.
		 */
		private final static String RAW = "raw";

		/**
		 * The Constant TILE.
		 */
		private final static String TILE = "tile";

		/**
		 * The Constant TOAST.
		 */
		private final static String TOAST = "toast";

		/**
		 * The raw.
		 */
		private String raw;

		/**
		 * The tile.
		 */
		private String tile;

		/**
		 * The toast.
		 */
		private String toast;

		/**
		 * Instantiates a new mPNS settings.
		 *
		 * @param mpnsDetails
		 *            the mpns details
		 */
		MPNSSettings(JSONObject mpnsDetails) {
			// Each value is kept in its toString form, so a JSON object becomes its serialised
			// text. A null value leaves the field null.
			if (mpnsDetails.containsKey(RAW)) {
				Object rawObject = mpnsDetails.get(RAW);
				if (rawObject != null) {
					this.raw = rawObject.toString();
				}
			}
			if (mpnsDetails.containsKey(TILE)) {
				Object tileObject = mpnsDetails.get(TILE);
				if (tileObject != null) {
					this.tile = tileObject.toString();
				}
			}
			if (mpnsDetails.containsKey(TOAST)) {
				Object toastObject = mpnsDetails.get(TOAST);
				if (toastObject != null) {
					this.toast = toastObject.toString();
				}
			}

		}

		/**
		 * Gets the raw.
		 *
		 * @return the raw
		 */
		public String getRaw() {
			return raw;
		}

		/**
		 * Gets the tile.
		 *
		 * @return the tile
		 */
		public String getTile() {
			return tile;
		}

		/**
		 * Gets the toast.
		 *
		 * @return the toast
		 */
		public String getToast() {
			return toast;
		}

	}

	/**
	 * The Class WNSSettings.
	 */
	public static class WNSSettings extends MPNSSettings {

		/**
		 * The Constant EXPIRATIONTIME.
		 */
		private final static String EXPIRATIONTIME = "expirationTime";

		/**
		 * The Constant CACHEPOLICY.
		 */
		private final static String CACHEPOLICY = "cachePolicy";

		/**
		 * The Constant BADGE.
		 */
		private final static String BADGE = "badge";

		/**
		 * The badge.
		 */
		private String badge;

		/**
		 * The cache policy.
		 */
		private String cachePolicy;

		/**
		 * The expiration time.
		 */
		private Long expirationTime;

		/** 
		 * Instantiates a new wNS settings.
		 *
		 * @param wnsDetails
		 *            the wns details
		 */
		WNSSettings(JSONObject wnsDetails) {
			// The parent reads raw, tile and toast from the same object before the WNS-only keys
			// are read.
			super(wnsDetails);
			if (wnsDetails.containsKey(EXPIRATIONTIME)) {
				Object value = wnsDetails.get(EXPIRATIONTIME);
				if (value instanceof Number) {
					// Accepts a JSON number or a numeric string. A string must be an integer
					// literal, or NumberFormatException is thrown.
					this.expirationTime = ((Number) value).longValue();
				}
				else {
					this.expirationTime = Long.valueOf((String)value);
				}
			}
			if (wnsDetails.containsKey(CACHEPOLICY)) {
				Object value = wnsDetails.get(CACHEPOLICY);
				if (value != null) {
					this.cachePolicy = value.toString();
				}
			}
			if (wnsDetails.containsKey(BADGE)) {
				Object value = wnsDetails.get(BADGE);
				if (value != null) {
					// The badge is kept as a string here, whereas APNS converts its badge to an
					// Integer.
					this.badge = value.toString();
				}
			}

		}

		/**
		 * Gets the badge.
		 *
		 * @return the badge
		 */
		public String getBadge() {
			return badge;
		}

		/**
		 * Gets the cache policy.
		 *
		 * @return the cache policy
		 */
		public String getCachePolicy() {
			return cachePolicy;
		}

		/**
		 * Gets the expiration time.
		 *
		 * @return the expiration time
		 */
		public Long getExpirationTime() {
			return expirationTime;
		}

	}

	/**
	 * The Class SMSSettings.
	 */
	public static class SMSSettings {

		/**
		 * The Constant TEXT.
		 */
		private final static String TEXT = "text";

		/**
		 * The Constant FROM.
		 */
		private final static String FROM = "from";

		/**
		 * The from.
		 */
		private String from = null;

		/**
		 * Instantiates a new sMS settings.
		 *
		 * @param messageText
		 *            the message text
		 * @param smsDetails
		 *            the sms details
		 */
		SMSSettings(MessageText messageText, JSONObject smsDetails) {
			if (smsDetails.containsKey(TEXT)) {
				// For sms the "text" key, not "alert", replaces the shared message text.
				messageText.alert = (String) smsDetails.get(TEXT);
			}
			if (smsDetails.containsKey(FROM)) {
				this.from = (String) smsDetails.get(FROM);
			}
		}

		/**
		 * Gets the from.
		 *
		 * @return the from
		 */
		public String getFrom() {
			return from;
		}
	}
	/**
	 * The Class WebSettings.
	 */
	public static class WebSettings {

		/**
		 * The Constant TITLE.
		 */
		private final static String TITLE = "title";

		/**
		 * The Constant TIMETOLIVE.
		 */
		private final static String TIMETOLIVE = "timeToLive";

		/**
		 * The Constant PAYLOAD.
		 */
		private final static String PAYLOAD = "payload";

		/**
		 * The Constant ICONURL.
		 */
		private final static String ICONURL = "iconUrl";

		/**
		 * The title.
		 */
		private String title;

		/**
		 * The iconUrl.
		 */
		private String iconUrl;

		/**
		 * The timeToLive.
		 */
		private Integer timeToLive;

		/**
		 * The payload.
		 */
		private String payload;

		/**
		 * Instantiates a new settings.
		 *
		 * @param messageText the message text
		 * @param webDetails  the web details
		 */
		public WebSettings(MessageText messageText, JSONObject webDetails) {
			// Shared by the chrome and firefox blocks; whichever is read last leaves its alert in
			// the message text.
			if (webDetails.containsKey("alert")) {
				messageText.alert = (String) webDetails.get("alert");
			}
			if (webDetails.containsKey(TITLE)) {
				this.title = (String) webDetails.get(TITLE);
			}
			if (webDetails.containsKey(ICONURL)) {
				this.iconUrl = (String) webDetails.get(ICONURL);
			}
			if (webDetails.containsKey(TIMETOLIVE)) {
				Object value = webDetails.get(TIMETOLIVE);
				if (value instanceof Number) {
					// A fractional number is truncated, so 3.9 gives 3. A string must be an
					// integer literal.
					this.timeToLive = ((Number) value).intValue();
				}
				else {
					this.timeToLive = Integer.valueOf((String) value);
				}
			}
			if (webDetails.containsKey(PAYLOAD)) {
				Object payloadObject = webDetails.get(PAYLOAD);
				if (payloadObject != null) {
					this.payload = payloadObject.toString();
				}
			}
		}

		/**
		 * Gets the title.
		 *
		 * @return the title
		 */
		public String getTitle() {
			return title;
		}

		/**
		 * Gets the iconUrl.
		 *
		 * @return the iconUrl
		 */
		public String getIconUrl() {
			return iconUrl;
		}

		/**
		 * Gets the time to live.
		 *
		 * @return the timeToLive
		 */
		public Integer getTimeToLive() {
			return timeToLive;
		}

		public final String getPayload() {
			return payload;
		}


	}
	/**
	 * The Class CHROMESettings.
	 */
	public static class CHROMESettings extends WebSettings {

		/**
		 * Instantiates a new chrome settings.
		 *
		 * @param messageText  the message text
		 * @param settingsJson the settings json
		 */
		public CHROMESettings(MessageText messageText, JSONObject settingsJson) {
			super(messageText, settingsJson);
		}

	}
	/**
	 * The Class FIREFOXSettings.
	 */
	public static class FIREFOXSettings extends WebSettings {

		/**
		 * Instantiates a new firefox settings.
		 *
		 * @param messageText  the message text
		 * @param settingsJson the settings json
		 */
		public FIREFOXSettings(MessageText messageText, JSONObject settingsJson) {
			super(messageText, settingsJson);
		}
	}
	
	/**
	 * Gets the message id.
	 *
	 * @return the message id
	 */
	public String getMessageId() {
		return messageId;
	}

	/**
	 * Sets the message id.
	 *
	 * @param messageId the new message id
	 */
	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	/**
	 * Gets the full message json.
	 *
	 * @return the full message json
	 */
	public JSONObject getFullMessageJson() {
		return fullMessageJson;
	}
}
