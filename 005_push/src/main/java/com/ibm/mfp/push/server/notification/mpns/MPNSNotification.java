/*
 * Turns a stored message and its first target device into MPNS content; the constructor parses the
 * optional raw, toast and tile JSON settings into fields. getMessages later builds up to three
 * messages from those fields, in this order: a raw one when a payload exists, a tile one when
 * MPNSTileMessage.isTileMessagePropertiesSet accepts the tile fields, and a toast one when any
 * toast text or param is present. The collection is built once and then reused, and
 * MPNSMediator.sendNotification reads it both to count the messages and to send them.
 */
package com.ibm.mfp.push.server.notification.mpns;

import com.ibm.json.java.JSONObject;
import com.ibm.mfp.push.server.beans.Message;
import com.ibm.mfp.push.server.beans.NotificationDevice;
import com.ibm.mfp.push.server.common.Platform;
import com.ibm.mfp.push.server.notification.Notification;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * <p>Bean class representing a MPNS notification</p>
 */
public class MPNSNotification extends Notification {
   
    /**
     * Token of the first device, used as the target uri of every message built here.
     */
    private final String        uri;
    /**
     * Starts as the alert text and is replaced only when the tile JSON has a non-null title.
     */
    private String              title;
    /**
     * -1 means no count was given; getMessages passes only a count of 0 or more to the tile
     * builder.
     */
    private int                 count                     = -1;
    /**
     * The following fields are ignored unless this is a message contains a tile notification
     */
    private String              id;
    private String              backgroundImage;
    private String              smallBackgroundImage;
    private String              wideBackgroundImage;
    private String              wideBackBackgroundImage;
    private String              wideBackContent;
    private String				backBackgroundImage;
    private String				backTitle;
    private String				backContent;
    private String				smallIconImage;
    private String				iconImage;
    private String				wideContent1;
    private String				wideContent2;
    private String				wideContent3;
    private String				backgrounColor;
    private String				cycleImage1;
    private String				cycleImage2;
    private String				cycleImage3;
    private String				cycleImage4;
    private String				cycleImage5;
    private String				cycleImage6;
    private String				cycleImage7;
    private String				cycleImage8;
    private String				cycleImage9;

    
    /**
     * The payload field is ignored unless this is a raw notification.
     */
    private byte[]              payload;
    /**
     * Toast fields, read as strings from the toast JSON; each is null when its key is absent.
     */
    private String				text1;
    private String				text2;
    private String				param;
    /**
     * The device's tag name, set only when the raw JSON has a payload object; getMessages also
     * copies it onto the toast message.
     */
    private String				tag;
    
    /**
     * Null until the first getMessages call, which fills it; every later call returns that same
     * collection.
     */
    private Collection<MPNSMessage> messages;

    /**
     * Constructor for MPNS notification
     * 
     * The constructor gathers the target device uri, the encoded toast and tile information.
     * 
     * @param notificationDevices
     * @param message
     */
    @SuppressWarnings("cast")
	public MPNSNotification(List<NotificationDevice> notificationDevices,
            Message message) {
        // Only the first device in the list is used, so an empty list makes get(0) fail before
        // anything else runs.
        super(message, notificationDevices.get(0), Platform.M);
        // The same first device supplies the token now and the tag name later, in the raw branch.
        NotificationDevice notificationDevice = notificationDevices.get(0);
        this.uri = notificationDevice.getToken();
       
        // Default tile title, so a tile without its own title shows the alert.
        this.title = getAlert();
        try {
            // Without settings, or without mpns settings, only the alert-based title and the uri
            // are set; every other field stays null and count stays -1.
            if (message.getSettings() != null) {
            	Message.MPNSSettings mpns = message.getSettings().mpns();
                if (mpns != null) {
                    
                	// Check the raw payload
                	String mpnsRaw = mpns.getRaw();
                	if (mpnsRaw != null) {
	                	// Invalid JSON makes parse throw IOException, which the catch at the end
	                	// turns into a RuntimeException.
	                	JSONObject rawObject = (JSONObject)JSONObject.parse(mpnsRaw);
	
	                	// Only the nested payload object is sent; other keys in the raw JSON are
	                	// ignored.
	                	JSONObject payloadObject = (JSONObject) rawObject.get("payload");
	                	if (payloadObject != null) {
	                		this.tag = notificationDevice.getTagName();
                            
	                		if(this.tag != null) {
	                			// Writes the device's tag name into the payload; for example,
	                			// {"payload":{"a":1}} with tag "news" sends the bytes of an object
	                			// holding "a":1 and "tag":"news".
	                			payloadObject.put("tag", tag);
	                		}

                            // Stored as UTF-8 bytes; a non-null payload is what later makes
                            // getMessages add a raw message.
                            this.payload = payloadObject.toString().getBytes("UTF-8");

	                	}
                	}

                	// Check the toast object
                	String mpnsToast = mpns.getToast();
                	// Toast and tile settings are read independently of the raw payload, so one
                	// notification can carry all three kinds.
                	if(mpnsToast != null) {
                		JSONObject toastObject = (JSONObject)JSONObject.parse(mpnsToast);
	                	
	                	// Set the toast fields
	                	this.text1 = (String)toastObject.get("text1");
	                	this.text2 = (String)toastObject.get("text2");
                        
	                	this.param = (String)toastObject.get("param");
                	}
                    
                    String mpnsTile = mpns.getTile ();
                    if(mpnsTile != null) {
	                	JSONObject tileObject = (JSONObject)JSONObject.parse(mpnsTile);
	                	
	                	String tempTitle = (String) tileObject.get("title");
                        if (tempTitle != null) {
                            this.title = tempTitle;
                        }

	                	// Any JSON number is accepted and truncated by intValue, so 5.7 gives a
	                	// count of 5; a missing count leaves -1.
	                	Number countNumber = (Number)tileObject.get("count");
	                	if (countNumber != null) {
	                		this.count = countNumber.intValue();;
	                	}
                        
	                	// Each remaining tile key is copied as a string and stays null when the
	                	// key is absent.
	                	this.id = (String) tileObject.get("id");
	                	this.backgroundImage = (String) tileObject.get("backgroundImage");
                        this.smallBackgroundImage = (String) tileObject.get("smallBackgroundImage");
                        this.wideBackgroundImage = (String) tileObject.get("wideBackgroundImage");
                        this.wideBackBackgroundImage = (String) tileObject.get("wideBackBackgroundImage");
                        this.wideBackContent = (String) tileObject.get("wideBackContent");
                        this.backBackgroundImage = (String) tileObject.get("backBackgroundImage");
                        this.backTitle = (String) tileObject.get("backTitle");
                        this.backContent = (String) tileObject.get("backContent");
                        this.smallIconImage = (String) tileObject.get("smallIconImage");
                        this.iconImage = (String) tileObject.get("iconImage");
                        this.wideContent1 = (String) tileObject.get("wideContent1");
                        this.wideContent2 = (String) tileObject.get("wideContent2");
                        this.wideContent3 = (String) tileObject.get("wideContent3");
                        this.backgrounColor = (String) tileObject.get("backgrounColor");
                        this.cycleImage1 = (String) tileObject.get("cycleImage1");
                        this.cycleImage2 = (String) tileObject.get("cycleImage2");
                        this.cycleImage3 = (String) tileObject.get("cycleImage3");
                        this.cycleImage4 = (String) tileObject.get("cycleImage4");
                        this.cycleImage5 = (String) tileObject.get("cycleImage5");
                        this.cycleImage6 = (String) tileObject.get("cycleImage6");
                        this.cycleImage7 = (String) tileObject.get("cycleImage7");
                        this.cycleImage8 = (String) tileObject.get("cycleImage8");
                        this.cycleImage9 = (String) tileObject.get("cycleImage9");
                    }
                }
            }
        } catch (IOException e) {
            // Parse or UTF-8 encoding failures therefore reach the caller as an unchecked
            // exception from the constructor.
            throw new RuntimeException("Failed to convert the MPNS settings to JSON object");
        }
    }

    public String getUri() {
        return this.uri;
    }

    /**
     * Either the alert text or the tile JSON's title, whichever was set last.
     */
    public String getTitle() {
        return this.title;
    }

    /**
     * Returns -1 when no tile count was supplied.
     */
    public int getCount() {
        return this.count;
    }

    /**
     * Null unless the raw settings held a payload object.
     */
    public byte[] getPayload() {
        return this.payload;
    }
    
    /**
     * This and the tile getters that follow return the tile JSON values as given, or null when the
     * key was absent.
     */
    public String getId() {
        return this.id;
    }

    public String getBackgroundImage() {
        return this.backgroundImage;
    }
    
    public String getSmallBackgroundImage() {
        return this.smallBackgroundImage;
    }
    
    public String getWideBackgroundImage() {
        return this.wideBackgroundImage;
    }
    
    public String getWideBackBackgroundImage() {
        return this.wideBackBackgroundImage;
    }
    
    public String getWideBackContent() {
        return this.wideBackContent;
    }
    
    public String getBackBackgroundImage() {
        return this.backBackgroundImage;
    }
    
    public String getBackTitle() {
        return this.backTitle;
    }
    
    public String getBackContent() {
        return this.backContent;
    }
    
    public String getSmallIconImage() {
        return this.smallIconImage;
    }
    
    public String getIconImage() {
        return this.iconImage;
    }
    
    public String getWideContent1() {
        return this.wideContent1;
    }
    
    public String getWideContent2() {
        return this.wideContent2;
    }
    
    public String getWideContent3() {
        return this.wideContent3;
    }
    
    public String getBackgrounColor() {
        return this.backgrounColor;
    }
    
    public String getCycleImage1() {
        return this.cycleImage1;
    }
    
    public String getCycleImage2() {
        return this.cycleImage2;
    }
    
    public String getCycleImage3() {
        return this.cycleImage3;
    }
    
    public String getCycleImage4() {
        return this.cycleImage4;
    }
    
    public String getCycleImage5() {
        return this.cycleImage5;
    }
    
    public String getCycleImage6() {
        return this.cycleImage6;
    }
    
    public String getCycleImage7() {
        return this.cycleImage7;
    }
    
    public String getCycleImage8() {
        return this.cycleImage8;
    }
    
    public String getCycleImage9() {
        return this.cycleImage9;
    }

    
    /* Toast push */
    public String getText1() {
    	return this.text1;
    }
    
    public String getText2() {
    	return this.text2;
    }
    
    public String getParam() {
    	return this.param;
    }
    
    /**
     * Builds the collection on the first call only, so the list holds at most one raw, one tile
     * and one toast message, in that order. For example, settings with a raw payload and toast
     * text2 "Hi" always give a raw message followed by a toast message carrying text2 and the
     * device tag; a tile message appears between them only when the tile check passes.
     */
    public Collection<MPNSMessage> getMessages() {
        if (this.messages == null) {
            Collection<MPNSMessage> mpnsMessages = new ArrayList<MPNSMessage>();
            
            if(this.payload != null) {
                MPNSRawMessage.Builder builder = new MPNSRawMessage.Builder();
                
                builder.payload(this.payload);
                
                // Only the raw message receives the application id; all three kinds get the
                // environment id, the device uri and the tag id.
                builder.applicationId(getApplicationId()).
                    environmentId(getEnvironmentId()).
                    uri(this.uri).
                    tagId(getTagId());
    
                final MPNSRawMessage message = builder.build();

                mpnsMessages.add(message);
            }
            
            // The tile message's own check of these fields decides whether a tile is sent; id is
            // not part of that check, but it is still copied whenever a tile is built.
            if(MPNSTileMessage.isTileMessagePropertiesSet(
                    this.title, this.count, this.backgroundImage, this.smallBackgroundImage, this.wideBackgroundImage, 
                    this.wideBackBackgroundImage, this.wideBackContent, this.backBackgroundImage, this.backTitle, this.backContent, 
                    this.smallIconImage, this.iconImage, this.wideContent1, this.wideContent2, this.wideContent3, this.backgrounColor,
                    this.cycleImage1, this.cycleImage2, this.cycleImage3, this.cycleImage4, this.cycleImage5, this.cycleImage6, this.cycleImage7, this.cycleImage8, this.cycleImage9)) {
                
                MPNSTileMessage.Builder builder = new MPNSTileMessage.Builder();
                
                // Only supplied fields are passed to the builder; null fields and the -1 count are
                // never set on it.
                if(this.title != null) {
                	builder.title(this.title);
                }
                
                // Zero is a valid count and is sent; only the -1 default is skipped.
                if(this.count >= 0) {
                	builder.count(this.count);
                }
                
                if(this.id != null) {
                    builder.id(this.id);
                }
                if (this.backgroundImage != null) {
                    builder.backgroundImage(this.backgroundImage);
                }
                if (this.smallBackgroundImage != null) {
                    builder.smallBackgroundImage(this.smallBackgroundImage);
                }
                if (this.wideBackgroundImage != null) {
                    builder.wideBackgroundImage(this.wideBackgroundImage);
                }
                if (this.wideBackBackgroundImage != null) {
                    builder.wideBackBackgroundImage(this.wideBackBackgroundImage);
                }
                if (this.wideBackContent != null) {
                    builder.wideBackContent(this.wideBackContent);
                }
                if (this.backBackgroundImage != null) {
                    builder.backBackgroundImage(this.backBackgroundImage);
                }
                if (this.backTitle != null) {
                    builder.backTitle(this.backTitle);
                }
                if (this.backContent != null) {
                    builder.backContent(this.backContent);
                }
                if (this.smallIconImage != null) {
                    builder.smallIconImage(this.smallIconImage);
                }
                if (this.iconImage != null) {
                    builder.iconImage(this.iconImage);
                }
                if (this.wideContent1 != null) {
                    builder.wideContent1(this.wideContent1);
                }
                if (this.wideContent2 != null) {
                    builder.wideContent2(this.wideContent2);
                }
                if (this.wideContent3 != null) {
                    builder.wideContent3(this.wideContent3);
                }
                if (this.backgrounColor != null) {
                    builder.backgrounColor(this.backgrounColor);
                }
                if (this.cycleImage1 != null) {
                    builder.cycleImage1(this.cycleImage1);
                }
                if (this.cycleImage2 != null) {
                    builder.cycleImage2(this.cycleImage2);
                }
                if (this.cycleImage3 != null) {
                    builder.cycleImage3(this.cycleImage3);
                }
                if (this.cycleImage4 != null) {
                    builder.cycleImage4(this.cycleImage4);
                }
                if (this.cycleImage5 != null) {
                    builder.cycleImage5(this.cycleImage5);
                }
                if (this.cycleImage6 != null) {
                    builder.cycleImage6(this.cycleImage6);
                }
                if (this.cycleImage7 != null) {
                    builder.cycleImage7(this.cycleImage7);
                }
                if (this.cycleImage8 != null) {
                    builder.cycleImage8(this.cycleImage8);
                }
                if (this.cycleImage9 != null) {
                    builder.cycleImage9(this.cycleImage9);
                }
                
                builder.environmentId(getEnvironmentId()).
                    uri(this.uri).
                    tagId(getTagId());
    
                final MPNSTileMessage message = builder.build();
                mpnsMessages.add(message);                
            }
            
            // A toast needs at least one of text1, text2 or param; a title or alert alone does not
            // produce one.
            if((this.text1 != null) || (this.text2 != null) || (this.param != null)) {
            	MPNSToastMessage.Builder builder = new MPNSToastMessage.Builder();
            	
            	if(this.text1 != null) {
            		builder.text1(this.text1);
            	}
            	
            	if(this.text2 != null) {
            		builder.text2(this.text2);
            	}

            	if(this.param != null) {
            		builder.param(this.param);
            	}
            	
                // The tag is non-null only when the raw settings had a payload object, so a toast
                // without raw content carries no tag.
                if(this.tag != null) {
                    builder.tag(this.tag);
                }
                
            	builder.environmentId(getEnvironmentId()).
	                uri(this.uri).
	                tagId(getTagId());

            	final MPNSToastMessage message = builder.build();
            	mpnsMessages.add(message);
            	
            }
            
            // Cached even when empty, so a notification with no usable settings keeps returning
            // the same empty collection.
            this.messages = mpnsMessages;
        }
        return this.messages;
    }

    @Override
    public String toString() {
        // Multi-line dump of every parsed field, appended after the base notification's own text.
        return super.toString() + "\n uri: " + getUri()
            + "\n mediator: " + Platform.M.getType()
            + "\n count: " + getCount()
            + "\n title: " + getTitle()
            + "\n payload: " + this.payload 
            + "\n id: " + this.id 
            + "\n backgroundImage: " + this.backgroundImage
            + "\n smallBackgroundImage: " + this.smallBackgroundImage
            + "\n wideBackgroundImage: " + this.wideBackgroundImage
            + "\n wideBackBackgroundImage: " + this.wideBackBackgroundImage
            + "\n wideBackContent: " + this.wideBackContent
            + "\n backBackgroundImage: " + this.backBackgroundImage
            + "\n backTitle: " + this.backTitle
            + "\n backContent: " + this.backContent
            + "\n smallIconImage: " + this.smallIconImage
            + "\n iconImage: " + this.iconImage
            + "\n wideContent1: " + this.wideContent1
            + "\n wideContent2: " + this.wideContent2
            + "\n wideContent3: " + this.wideContent3
            + "\n backgrounColor: " + this.backgrounColor
            + "\n cycleImage1: " + this.cycleImage1
            + "\n cycleImage2: " + this.cycleImage2
            + "\n cycleImage3: " + this.cycleImage3
            + "\n cycleImage4: " + this.cycleImage4
            + "\n cycleImage5: " + this.cycleImage5
            + "\n cycleImage6: " + this.cycleImage6
            + "\n cycleImage7: " + this.cycleImage7
            + "\n cycleImage8: " + this.cycleImage8
            + "\n cycleImage9: " + this.cycleImage9
            + "\n text1: " + this.text1
            + "\n text2: " + this.text2
            + "\n param: " + this.param
            + "\n)";
    }
}
