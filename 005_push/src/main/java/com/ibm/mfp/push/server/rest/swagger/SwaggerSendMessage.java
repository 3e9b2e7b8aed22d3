/*
 * Describes, as an abstract Swagger model, the JSON request for sending a notification. The top
 * level holds notificationType, message, target and settings. Message and Target are small nested
 * types, while Settings splits into one block per platform. The WNS block nests deepest: toast and
 * tile visuals hold bindings, which in turn hold image and text arrays. Only the outer class turns
 * off getter detection and uses @JsonProperty; the nested types rely on their getters and the
 * names given in @ApiModelProperty.
 */
package com.ibm.mfp.push.server.rest.swagger;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "PushMessage")
@JsonAutoDetect(getterVisibility = NONE, isGetterVisibility = NONE)
public abstract class SwaggerSendMessage {

    /**
     * A primitive int, so the Java type cannot hold null; by the listed codes, a value of 3
     * combines the push channel of 1 with the SMS channel of 2.
     */
    @ApiModelProperty(name = "notificationType", value = "Integer value to indicate the channel (Push/SMS) used to send message. Allowed values are 1 (only Push), 2 (only SMS) and 3 (Push and SMS)")
    @JsonProperty("notificationType")
    public abstract int getNotificationType();
	
    /**
     * The only top-level property marked required; alert inside Message is also required, so a
     * valid body needs at least message.alert.
     */
    @ApiModelProperty(name = "message", required=true)
    @JsonProperty("message")
    public abstract Message getMessage();

    /**
     * The four lists in Target (deviceIds, userIds, tagNames, platforms) are alternatives to one
     * another; by the description, leaving the whole block out addresses everyone.
     */
    @ApiModelProperty(name = "target", value = "A JSON block that contains the information about target recipients of the notification. Only one of the following target options can be specified. If target is not specified, its a broadcast message.")
    @JsonProperty("target")
    public abstract Target getTarget();

    /**
     * Not marked required; Settings splits into apns, gcm, safari and wns blocks, each documented
     * by its own nested type below.
     */
    @ApiModelProperty(name = "settings")
    @JsonProperty("settings")
    public abstract Settings getSettings();
    
    // Message starts
 	
 	abstract class Message {
 		
 	   /**
 	    * Required both here and on the enclosing message property, so both levels are mandatory in
 	    * the documented schema.
 	    */
 	   @ApiModelProperty(name="alert", value="The notification message to be shown to the user.", required=true, example="Test Message")
 	   public abstract String getAlert();
 	 	    
 	}
 	
 	//Message ends
 	
	 //Target starts
	 
	abstract class Target {
		
		/**
		 * Each of the four Target getters returns List<String>, which Swagger documents as an
		 * array of strings.
		 */
		@ApiModelProperty(name="deviceIds", value="Send notification to the list of specified devices")
		public abstract List<String> getDeviceIds();
		
		@ApiModelProperty(name="userIds", value="Send notification to the list of specified users")
		public abstract List<String> getUserIds();
		
		/**
		 * One matching tag is enough: a device subscribed to tag a but not b still qualifies for a
		 * message sent to tagNames a and b.
		 */
		@ApiModelProperty(name="tagNames", value="Send notification to the devices that have subscribed to any of these tags")
		public abstract List<String> getTagNames();
		
		/**
		 * Entries are short codes, not full names: a list of A and G reaches iOS and Android
		 * devices but not Safari Web or Windows ones.
		 */
		@ApiModelProperty(name="platforms", value="Send notification to the devices of the specified platforms. 'A' for apple (iOS) devices, 'G' for google (Android) devices, 'WEB_SAFARI' for Safari Web (Safari) devices and 'W' for microsoft (Windows) devices")
		public abstract List<String> getPlatforms();
		
	}
	
	//Target ends
 	
	 //Settings starts
		 
	abstract class Settings {
		
		/**
		 * Each platform getter returns a nested abstract type defined below, so Swagger renders
		 * apns, gcm, safari and wns as object schemas rather than scalars.
		 */
		@ApiModelProperty(name="apns", value="Settings specific to iOS platform")
		public abstract APNS getApns();

		@ApiModelProperty(name="gcm", value="Settings specific to Android platform")
		public abstract GCM getGcm();
		
		@ApiModelProperty(name="safari", value="Settings specific to Safari platform")
		public abstract SAFARI getSafari();
		
		@ApiModelProperty(name="wns", value="Settings specific to Windows platform")
		public abstract WNS getWns();	
	}
	 // Settings ends
	 
	 //APNS Start
		 
	 abstract class APNS {
		 
		 /**
		  * A primitive int, documented as a 32-bit integer; the Java type has no null state for
		  * badge.
		  */
		 @ApiModelProperty(name="badge", value="An integer value to be displayed in a badge on the application icon")
		 public abstract int getBadge() ;
		 
		 /**
		  * category and interactiveCategory carry the same meaning; the description points callers
		  * to interactiveCategory.
		  */
		 @ApiModelProperty(name="category", value="(Deprecated,please use interactiveCategory)Name of the category for iOS8 interactive push notifications")
		 public abstract String getCategory();
		 
		 @ApiModelProperty(name="interactiveCategory", value="Name of the category for iOS8 interactive push notifications")
		 public abstract String getInteractiveCategory();
		 
		 @ApiModelProperty(name="iosActionKey ", value="The label of the dialog box button that allows the user to open the app upon receiving the notification.")
		 public abstract String getIosActionKey() ;
		 
		 /**
		  * The Java type is String, so the generated schema shows payload as a string field.
		  */
		 @ApiModelProperty(name="payload", value="A JSON block that is transferred to the application if the application is opened by the user when the notification is received, or if the application is already open.")
		 public abstract String getPayload();
		 
		 @ApiModelProperty(name="sound", value="The name of a file to play when the notification arrives.")
		 public abstract String getSound() ;
		 
		 /**
		  * APNS lists three types (DEFAULT, SILENT and MIXED), whereas the GCM block below lists
		  * only DEFAULT and SILENT.
		  */
		 @ApiModelProperty(name="type ", value="A string representing the type of notification. One of DEFAULT (also the default when not specified), SILENT and MIXED")
		 public abstract String getType();
			 
	}
	 // APNS ends
		 
	 // GCM starts
		 
	 abstract class GCM {

		 /**
		  * When two queued messages share a collapseKey, only the later one is delivered.
		  */
		 @ApiModelProperty(name="collapseKey", value="A string value that indicates that the message can be replaced. When multiple messages are queued up in GCM Servers with the same key, only the last one is delivered.")
		 public abstract String getCollapseKey() ;
		
		 /**
		  * A primitive boolean; the description gives false as its default.
		  */
		 @ApiModelProperty(name="delayWhileIdle ", value="A Boolean value that indicates that the message should not be sent if the device is idle. The server waits for the device to become active before the message is sent. Default value is false.")
		 public abstract boolean getDelayWhileIdle();
		 
		 @ApiModelProperty(name="payload", value="A JSON block that is transferred to the application if the application is opened by the user when the notification is received, or if the application is already open.")
		 public abstract String getPayload();
		 
		 @ApiModelProperty(name="priority", value="A string value that indicates the priority of this notification. Allowed values are 'max', 'high', 'default', 'low' and 'min'. High/Max priority notifications along with 'sound' field may be used for Heads up notification in Android 5.0 or higher.")
		 public abstract String getPriority() ;
		 
		 /**
		  * Measured in seconds, so the stated four-week default equals 4 × 7 × 86400 = 2419200
		  * seconds.
		  */
		 @ApiModelProperty(name="timeToLive", value="How long, in seconds, the message should be kept on GCM storage if the device is offline. Default value is 4 weeks, and must be set as a JSON number.")
		 public abstract int getTimeToLive();
		 
		 @ApiModelProperty(name="visibility", value="A string value that indicates the visibility level of notification content on the secured lock screen in Android L devices. Allowed values are 'public, 'private' and 'secret'. Only applies to Android 5.0 or higher.")
		 public abstract String getVisibility();
		 
		 /**
		  * Unlike the APNS sound, three cases are described here: a missing file or an empty value
		  * plays nothing, and an unset property plays the default ringtone.
		  */
		 @ApiModelProperty(name="sound", value="The name of a file to play when the notification arrives. No sound will be played if the file does not exist or if the value is empty. If this property is not set, default notification ringtone will be played.")
		 public abstract String getSound();
		 
		 /**
		  * Pairs with visibility above; the redacted text applies at the private level.
		  */
		 @ApiModelProperty(name="redact", value="A string to be displayed in the alert as a redacted version of the original content when the visibility level is 'private'. Only applies to Android 5.0 or higher.")
		 public abstract String getRedact();
		 
		 /**
		  * Takes one of thirteen listed category names, for example msg.
		  */
		 @ApiModelProperty(name="category", value="A string value that indicates the category to which this notification belongs. Allowed values are 'call', 'alarm', 'email', 'err', 'event', 'msg', 'progress', 'promo', 'recommendation', 'service', 'social', 'status', and 'transport'. Only applies to Android 5.0 or higher.")
		 public abstract String getCategory();
		
		 @ApiModelProperty(name="interactiveCategory", value="The category identifier to be used for the interactive push notifications .")
		 public abstract String getInteractiveCategory();

		 /**
		  * bridge and sync are primitive booleans, so each is documented as a plain boolean with
		  * no null state in the Java type.
		  */
		 @ApiModelProperty(name="bridge", value="A Boolean value that indicates whether the notification should be bridged or not to other devices connected to this handheld device. Only applies to Android 5.0 or higher.")
		 public abstract boolean getBridge();
			 
		 @ApiModelProperty(name="sync", value="A Boolean value that indicates whether the notification should be sync'd between devices of the same user, that is, if a notification is handled on a device it gets dismissed on the other devices of the same user. Only applies if Google Play Services library is added to the Android project.")
		 public abstract boolean getSync();
		 
		 @ApiModelProperty(name="type ", value="A string representing the type of notification. One of DEFAULT (also the default when not specified), and SILENT")
		 public abstract String getType();
			 
	}
	 // GCM ends
		
	 // SAFARI starts
		 
	 abstract class SAFARI {
		 
		 @ApiModelProperty(name="title", value="A short string describing the purpose of the notification", dataType="string")
		 public abstract int getTitle() ;
		 
		 @ApiModelProperty(name="body", value="The text of the alert message.")
		 public abstract String getBody();
		 
		 @ApiModelProperty(name="action", value="The label of the action button")
		 public abstract String getAction();
		 
		 /**
		  * The String type makes the schema show a plain string; the rule that its content be a
		  * JSON array lives only in the description.
		  */
		 @ApiModelProperty(name="urlArgs", value="The URL arguments that need to be used with this notification. This has to provided in the form of a JSON Array.")
		 public abstract String getUrlArgs() ;
			 
	}
	 
	 // SAFARI ends
		 
	 // WNS starts
		 
		 abstract class WNS {
			 
			 @ApiModelProperty(name="cachePolicy", value="A boolean value that indicates if the notification should be cached or not.")
			 public abstract boolean getCachePolicy() ;
			 
			 /**
			  * A primitive long, which Swagger documents as a 64-bit integer; the description
			  * gives no unit.
			  */
			 @ApiModelProperty(name="expirationTime", value="Expriry time of the notification.")
			 public abstract long getExpirationTime() ;
			 
			 /**
			  * raw, badge, toast and tile each point to a nested type below; only a name is given
			  * here, so their schemas come from those types.
			  */
			 @ApiModelProperty(name="raw")
			 public abstract Raw getRaw();
			 
			 @ApiModelProperty(name="badge")
			 public abstract Badge getBadge();
		
			 @ApiModelProperty(name="toast")
			 public abstract Toast getToast();
	
			 @ApiModelProperty(name="tile")
			 public abstract Tile getTile();
				 
		}
				 
		abstract class Raw {

			 /**
			  * Unlike the APNS and GCM payloads, delivery is described only for an app that is
			  * already open.
			  */
			 @ApiModelProperty(name="payload", value="A JSON block that is transferred to the application only if the application is already open.")
			 public abstract String getPayload();
		}
		
		abstract class Badge{
			
			 /**
			  * Typed as String so that either a number or a glyph name fits.
			  */
			 @ApiModelProperty(name="value", value="A numeric or string value that indicates a prdefined glyph to be displayed.")
			 public abstract String getValue();	
			
			 @ApiModelProperty(name="version", value="Version of the payload.")
			 public abstract int getVersion();
		}
		
		abstract class Toast {
	
			 @ApiModelProperty(name="duration", value="Notification will be displayed for the specified duration. Should be 'short' or 'long'.")
			 public abstract String getDuration();	
			
			 @ApiModelProperty(name="launch", value="A string value that is passed to the application when it is launched by tapping or clicking the toast notification.")
			 public abstract String getLaunch();
			 
			 /**
			  * audio and visual are objects described by Audio and Toast_Visual below.
			  */
			 @ApiModelProperty(name="audio")
			 public abstract Audio getAudio();
			 
			 @ApiModelProperty(name="visual")
			 public abstract Toast_Visual getVisual();
				 
		}
	
			
		abstract class Tile {
	
			 /**
			  * tag labels the tile for notification cycling; visual uses Tile_Visual, not the
			  * toast visual type.
			  */
			 @ApiModelProperty(name="tag", value="A string value that is set as label for the notification. Used in notification cycling.")
			 public abstract String getTag();	
			
			 @ApiModelProperty(name="visual")
			 public abstract Tile_Visual getVisual();
		}

		
		abstract class Audio {
			 
			 /**
			  * Both flags are primitive booleans; src gives a sound type or a local file path as a
			  * string.
			  */
			 @ApiModelProperty(name="loop", value="A boolean value to indicate if the sound should be repeated or not.")
			 public abstract boolean getLoop();	
			 
			 @ApiModelProperty(name="silent", value="A boolean value to indicate if the sound should be played or not.")
			 public abstract boolean getSilent();	
			
			 @ApiModelProperty(name="src", value=" A string value that specifies the notification sound type or path to local audio file.")
			 public abstract String getSrc();	
		}
		
		abstract class Toast_Visual {

			 @ApiModelProperty(name="addImageQuery", value="A boolean value that indicates if the query string need to be appended to image URI.")
			 public abstract boolean getAddImageQuery(); 
			 
			 @ApiModelProperty(name="baseUri", value="Base URI to be combined with the relative URIs.")
			 public abstract String getBaseUri();
			 
			 /**
			  * A toast visual holds one Binding object, whereas Tile_Visual below holds an array
			  * of them.
			  */
			 @ApiModelProperty(name="binding", value="A JSON block of binding attributes.")
			 public abstract Binding getBinding(); 
			 
			 @ApiModelProperty(name="branding", value="Indicates whether logo or app's name to be shown. Default is None.")
			 public abstract String getBranding();
			 
			 @ApiModelProperty(name="lang", value="Locale of the payload.")
			 public abstract String getLang();
			 
			 @ApiModelProperty(name="version", value="Version of the payload.")
			 public abstract int getVersion(); 
		}
		
		abstract class Tile_Visual {

			 @ApiModelProperty(name="addImageQuery", value="A boolean value that indicates if the query string need to be appended to image URI.")
			 public abstract boolean getAddImageQuery(); 
			 
			 @ApiModelProperty(name="baseUri", value="Base URI to be combined with the relative URIs.")
			 public abstract String getBaseUri();
			 
			 /**
			  * An array of Binding, documented as a JSON array, so one tile can carry several
			  * bindings, each with its own template.
			  */
			 @ApiModelProperty(name="binding", value="A JSON array containing JSON blocks of binding attributes.")
			 public abstract Binding[] getBinding(); 
			 
			 @ApiModelProperty(name="branding", value="Indicates whether logo or app's name to be shown. Default is None.")
			 public abstract String getBranding();
			 
			 /**
			  * contentId appears on Tile_Visual and Binding but not on Toast_Visual, in line with
			  * the Binding description that limits it to tile notifications.
			  */
			 @ApiModelProperty(name="contentId", value="A string value that identifies the notification content.")
			 public abstract String getContentId(); 
			 
			 @ApiModelProperty(name="lang", value="Locale of the payload.")
			 public abstract String getLang();
			 
			 @ApiModelProperty(name="version", value="Version of the payload.")
			 public abstract int getVersion();
			 
		}
		
		abstract class Binding {
 
			 /**
			  * Binding repeats addImageQuery, baseUri, branding and lang from the visual level, so
			  * the schema also allows them per binding.
			  */
			 @ApiModelProperty(name="addImageQuery", value="A boolean value that indicates if the query string need to be appended to image URI.")
			 public abstract boolean getAddImageQuery(); 
			 
			 @ApiModelProperty(name="baseUri", value="Base URI to be combined with the relative URIs.")
			 public abstract String getBaseUri();
			 
			 @ApiModelProperty(name="branding", value="Indicates whether logo or app's name to be shown. Default is None.")
			 public abstract String getBranding();
			 
			 @ApiModelProperty(name="contentId", value="A string value that identifies the notification content. Only applies to tile notifications")
			 public abstract String getContentId();
			 
			 @ApiModelProperty(name="lang", value="Locale of the payload.")
			 public abstract String getLang();
			 
			 /**
			  * The one required field of Binding; fallback names a second template.
			  */
			 @ApiModelProperty(name="template", value="Template type of the notification", required = true)
			 public abstract String getTemplate();
			 
			 @ApiModelProperty(name="fallback", value="Template to be used as a fallback.")
			 public abstract String getFallback();
			 
			 /**
			  * Both image and text are arrays, so one binding can list several images and several
			  * text items.
			  */
			 @ApiModelProperty(name="image", value="A JSON array containing JSON blocks of following image attributes.")
			 public abstract Image[] getImage();
			 
			 @ApiModelProperty(name="text", value="A JSON array containing JSON blocks of following text attributes.")
			 public abstract Text[] getText();
		}
	
		abstract class Image {
 
			 @ApiModelProperty(name="addImageQuery", value="A boolean value that indicates if the query string need to be appended to image URI.")
			 public abstract boolean getAddImageQuery(); 
		
			 @ApiModelProperty(name="alt", value="Image description.")
			 public abstract String getAlt();
			 
			 /**
			  * The one required field of Image; alt and addImageQuery are optional.
			  */
			 @ApiModelProperty(name="src", value="Image URI.", required = true)
			 public abstract String getSrc();
	 
		}
		
		abstract class Text {
			
			 /**
			  * The one required field of Text; lang is optional.
			  */
			 @ApiModelProperty(name="content", value="A string value that is displayed in the toast.", required = true)
			 public abstract String getContent();
			 
			 @ApiModelProperty(name="lang", value="Locale of the payload.")
			 public abstract String getLang();
		}
		 // WNS ends	 	 
 
}
