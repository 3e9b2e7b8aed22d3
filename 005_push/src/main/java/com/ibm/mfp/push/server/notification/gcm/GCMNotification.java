/*
 * Builds a GCM push notification for a batch of devices that share one message. The first
 * constructor turns each device token into a registration ID and copies the optional GCM settings
 * from the message. It also turns the style and light settings into JSON strings and rewrites the
 * payload JSON so it carries the tag and the notification ID. The second constructor copies those
 * settings from an existing notification but uses another list of registration IDs. getMessage
 * builds a GCMMessage on its first call, from the non-null fields only, and caches it.
 */
package com.ibm.mfp.push.server.notification.gcm;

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

public class GCMNotification extends Notification {
    private static final PushWorksLogger logger = new PushWorksLogger(GCMNotification.class, BaseLogger.MessagesBundles.CORE);
    // The list of device registration IDs for this mediator
    private final List<String> registrationIds;
    private String collapseKey;
    // Sound file
    private String sound;
    // Payload
    private String payload;
    private Boolean delayWhileIdle;
    private Integer timeToLive;
    // Badge
    private int badge;
    private Integer priority;
    private Integer visibility;
    private String redact; 
    private String category;
    private String interactiveCategory;
    private Boolean bridge;
    private String key;
    private String style; //A json string of different broadcast style go in it. Like { "title":"Text Notification",  "text":"This text appears in notification",  "notification_type":"bigtext_notification" }
    private String icon;
    /**
     * Holds a JSON string with ledARGB, ledOnMS and ledOffMS, or null when the light settings are
     * incomplete.
     */
    private String lights;
    private String notificationType;
    // Framework Message object or equivalent
    private GCMMessage message;

    /**
     * The device list must be non-empty, because get(0) throws IndexOutOfBoundsException on an
     * empty list. The first device alone supplies the tag name and the sync key for the whole
     * batch.
     */
    public GCMNotification(List<NotificationDevice> notificationDevices, Message message, boolean shouldSync) {
        super(message, notificationDevices.get(0), Platform.G);

        this.registrationIds = new ArrayList<String>();
        for (NotificationDevice notificationDevice : notificationDevices) {
            this.registrationIds.add(notificationDevice.getToken());
        }

        this.setDeviceIds(notificationDevices);

        NotificationDevice notificationDevice = notificationDevices.get(0);

        // Additional (optional) settings
        if (message.getSettings() != null) {
            Message.GCMSettings gcm = message.getSettings().gcm();
            if (gcm != null) {
                this.sound = gcm.getSound();
                this.payload = gcm.getPayload();
                this.delayWhileIdle = gcm.getDelayWhileIdle();
                this.timeToLive = gcm.getTimeToLive() ;
                this.priority = gcm.getPriority() ;
                this.visibility = gcm.getVisibility() ;
                this.redact = gcm.getRedact() ;
                this.category = gcm.getCategory() ;
                this.interactiveCategory = gcm.getInteractiveCategory() ;
                this.bridge = gcm.getBridge();
                this.collapseKey = gcm.getCollapseKey(); 
                this.icon = gcm.getIcon(); 
                this.notificationType = gcm.getNotificationType();
                 // The style type is matched ignoring case, so "BigText_Notification" takes the
                 // second branch and keeps only notification_type, text and title. Any unmatched
                 // type leaves style null.
                 if( gcm.getStyle() != null  && gcm.getStyle().getNotification_type().equalsIgnoreCase("picture_notification")){
				 	JSONObject obj = new JSONObject();
					obj.put("url", gcm.getStyle().getUrl()); 
					obj.put("notification_type", gcm.getStyle().getNotification_type()); 
					obj.put("title", gcm.getStyle().getTitle()); 
					this.style = obj.toString();
				
				 }else 
				 if( gcm.getStyle() != null  && gcm.getStyle().getNotification_type().equalsIgnoreCase("bigtext_notification")){
				 	JSONObject obj = new JSONObject();
					obj.put("notification_type", gcm.getStyle().getNotification_type()); 
					obj.put("text", gcm.getStyle().getText()); 
					obj.put("title", gcm.getStyle().getTitle()); 
					this.style = obj.toString();
				
				 }else if( gcm.getStyle() != null  && gcm.getStyle().getNotification_type().equalsIgnoreCase("inbox_notification")){
				 	JSONObject obj = new JSONObject();
					obj.put("notification_type", gcm.getStyle().getNotification_type()); 
					// The lines value is stored as the collection's string form, not as a JSON
					// array.
					obj.put("lines", gcm.getStyle().getLines().toString()); 
					obj.put("title", gcm.getStyle().getTitle()); 
					this.style = obj.toString();
				}
				//lights
				if( gcm.getLights() != null  && gcm.getLights().getLedArgb()!=null 
					&&gcm.getLights().getLedOnMs() != ((long)0)&&gcm.getLights().getLedOffMs() != ((long)0) 
					){
					JSONObject obj = new JSONObject();
					obj.put("ledARGB", gcm.getLights().getLedArgb()); 
					obj.put("ledOnMS", gcm.getLights().getLedOnMs()); 
					obj.put("ledOffMS", gcm.getLights().getLedOffMs()); 
					this.lights = obj.toString();
				}
			}
        }
        // Always include the notification ID in the payload
 		try {
			   // With no payload this starts from an empty object, so the result is at least an
			   // object holding the NID entry.
			   JSONObject payloadObject = null;
		       
			   if( this.payload == null){
			 	  payloadObject = new JSONObject();
			   }else{
			   	 // If the payload cannot be parsed, the catch below keeps it exactly as given,
			   	 // without the tag or NID.
			   	 payloadObject = JSONObject.parse(payload);
			   }
		   		String tag = notificationDevice.getTagName();
				
		   		// put replaces any "tag" key that the sender's payload already had; the NID entry
		   		// is added the same way.
		   		if (tag != null) {
		   			payloadObject.put("tag", tag);
		   		}
		   		payloadObject.put(NID, getNotificationId());
				this.payload = payloadObject.toString();
		} catch (IOException e) {
			logger.debug("GCMNotification", "Payload is not valid JSON, tag and NID not added: " + e.getMessage());
		}
		// The sync key is copied from the first device only when syncing is requested. Otherwise
		// key stays null and is left out of the message.
		if( shouldSync ) {
			this.key = notificationDevice.getKey();
		}
		

    }

    /**
     * Stores the given list itself rather than a copy. The cached message is not carried over, so
     * this copy builds its own on its first getMessage call.
     */
    public GCMNotification(GCMNotification other, List<String> registrationIds) {
        super(other, Platform.G);

        this.registrationIds = registrationIds;

        this.collapseKey = other.collapseKey;
        this.sound = other.sound;

        this.payload = other.payload;
        this.delayWhileIdle = other.delayWhileIdle;
        this.timeToLive = other.timeToLive;
        this.priority = other.priority;
        this.visibility = other.visibility;
        this.redact = other.redact;
        this.category = other.category;
        this.interactiveCategory = other.interactiveCategory;
        this.bridge = other.bridge;
        this.key = other.key;
        this.notificationType = other.notificationType;
        this.icon = other.icon;
        this.style = other.style;
        this.lights = other.lights;
    }

    @Override
    public int getNumDevices() {
        // Counts one device when there is no registration list, such as after the copy constructor
        // is given null.
        int numDevices = 1;

        if (registrationIds != null) {
            numDevices = registrationIds.size();
        }

        return numDevices;
    }

    public List<String> getRegistrationIds() {
        return registrationIds;
    }

    public String getSound() {
        return sound;
    }

    public String getPayload() {
        return payload;
    }

    public int getBadge() {
        return badge;
    }

    public String getCollapseKey() {
        return collapseKey;
    }

    public Boolean getDelayWhileIdle() {
        return delayWhileIdle;
    }

    public Integer getTimeToLive() {
        return timeToLive;
    }

    public Integer getPriority() {
        return priority;
    }

    public Integer getVisibility() {
        return visibility;
    }

    public String getRedact() {
        return redact;
    }

    public String getCategory() {
        return category;
    }

    public String getInteractiveCategory() {
        return interactiveCategory;
    }

    public Boolean getBridge() {
        return bridge;
    }

    public String getKey() {
        return key;
    }
    
    public final String getIcon() {
		return icon;
	}

    public final String getNotificationType() {
		return notificationType;
	}
	

    /**
     * Every data entry is a string. Numbers and booleans go through String.valueOf, so a priority
     * of 2 is sent as "2" and bridge true as "true". Each field is added only when non-null.
     */
    public GCMMessage getMessage() {
        if (message == null) {

            GCMMessage.Builder messageBuilder = new GCMMessage.Builder();
            messageBuilder.setRegistrationIds(registrationIds);
            if (collapseKey != null) {
                messageBuilder.collapseKey(collapseKey);
            }

            if (getPayload() != null) {
                messageBuilder.addData("payload", getPayload());
            }
            if (getAlert() != null) {
                messageBuilder.addData("alert", getAlert());
            }
            if (this.sound != null) {
                messageBuilder.addData("sound", this.sound);
            }

            if (getURL() != null) {
                messageBuilder.addData("url", getURL());
            }

            if (this.priority != null) {
                messageBuilder.addData("priority", String.valueOf(priority)); 
            }

            if (this.visibility != null) {
                messageBuilder.addData("visibility", String.valueOf(visibility));   
            }

            if (this.redact != null) {
                messageBuilder.addData("redact", this.redact);    
            }

            if (this.category != null) {
                messageBuilder.addData("category", this.category);     
            }

            if (this.interactiveCategory != null) {
                messageBuilder.addData("interactiveCategory", this.interactiveCategory);      
            }
			
			if (this.bridge != null) {
            	messageBuilder.addData("bridge", String.valueOf(this.bridge));          
            }
			
			
			if (this.key != null) {
	        	messageBuilder.addData("key", this.key);	        	
			}

            // delayWhileIdle and timeToLive are set as builder options rather than as data
            // entries.
            if( this.delayWhileIdle != null) {
                  messageBuilder.delayWhileIdle(this.delayWhileIdle);
            }
            
            if( this.timeToLive != null) {
                messageBuilder.timeToLive(this.timeToLive);
            }
            
            // style and lights are passed as the JSON text built in the constructor, not as nested
            // objects.
            if (this.style != null) {
	            messageBuilder.addData("style", style );
	        }
	        if (this.icon != null) {
            messageBuilder.addData("icon", this.icon );
        }
				
			if (this.lights != null) {
	            messageBuilder.addData("lights", this.lights );
	        }
	        
	    
	         if (this.notificationType != null) {
	            messageBuilder.addData("notificationType", this.notificationType );
	        }
	      
	      

            message = messageBuilder.build();
        }

        return message;
    }

    /**
     * Appends one labelled line per field to the superclass text; style and lights are not listed.
     */
    @Override
    public String toString() {
        return super.toString() + "\n token: " + getRegistrationIds() + "\n mediator: " + Platform.G.getType() + "\n sound: " + getSound() + "\n alert: "
                + getAlert() + "\n badge: " + getBadge() + "\n payload: " + getPayload() + "\n priority: " + getPriority() + "\n visibility: " + getVisibility() + "\n redact: " + getRedact() + "\n category: " + getCategory()+ "\n interactiveCategory: " + getInteractiveCategory() + "\n bridge: " + getBridge() + "\n collapseKey: " + getCollapseKey() + "\n delayWhileIdle: "
                + getDelayWhileIdle() + "\n timeToLive: " + getTimeToLive() + "\n icon: " + getIcon() + "\n type: " + getNotificationType() + "\n)";
    }
}
