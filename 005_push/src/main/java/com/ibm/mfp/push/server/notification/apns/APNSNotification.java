/*
 * Builds one APNS notification for a batch of devices. The constructor collects each device's
 * token, copies the message's APNS settings into fields, then rewrites the custom payload as JSON
 * carrying the first device's tag and the notification id. The getters then expose these values to
 * whatever sends the notification. The device list must be non-empty, because its first entry
 * supplies the base notification's device and the tag.
 */
package com.ibm.mfp.push.server.notification.apns;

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

public class APNSNotification extends Notification {
    private static final PushWorksLogger logger = new PushWorksLogger(APNSNotification.class, BaseLogger.MessagesBundles.CORE);

    /**
     * One token per device, in the order of the input list; duplicates are kept.
     */
    private final List<String> tokens = new ArrayList<>();

    private Integer badge;
    private String sound;
    private String payload;
    private String title;
    private String subtitle;
    private String attachmentUrl;
    private String actionKey;
    private String category;
    private String launchImage;
    private String locKey;
    private List<String> locArgs;
    private String titleLocKey;
    private List<String> titleLocArgs;

    public APNSNotification(List<NotificationDevice> notificationDevices, Message message) {
        // get(0) throws on an empty list, so callers must pass at least one device.
        super(message, notificationDevices.get(0), Platform.A);

        for (NotificationDevice notificationDevice : notificationDevices) {
            tokens.add(notificationDevice.getToken());
        }

        setDeviceIds(notificationDevices);
        // Without settings or APNS settings, every APNS field stays null and the payload below
        // starts as an empty JSON object.
        if (message.getSettings() != null) {
            Message.APNSSettings apns = message.getSettings().apns();

            if (apns != null) {
                this.badge = apns.getBadge();
                this.sound = apns.getSound();
                this.category = apns.getCategory();
                this.payload = apns.getPayload();
                this.actionKey = apns.getIosActionKey();
                this.title = apns.getTitle();
                this.subtitle = apns.getSubtitle();
                this.locKey = apns.getLocKey();
                this.locArgs = apns.getLocArgs();
                this.titleLocKey = apns.getTitleLocKey();
                this.titleLocArgs = apns.getTitleLocArgs();
                this.attachmentUrl = apns.getAttachmentUrl();
                this.launchImage = apns.getLaunchImage();
                this.setType(apns.getType());
            }
        }

        // add NID to the payload
        try {
            JSONObject payloadObject = null;

            //if payload is not set by user then create new JSONObject
            //else add NID to the payload which is now set by user;
            if (this.payload == null) {
                payloadObject = new JSONObject();
            } else {
                // If parsing throws, the catch below runs before the assignment to this.payload,
                // so the user's original string is kept without tag or NID.
                payloadObject = JSONObject.parse(this.payload);
            }

            //add tag value to the payload if it's not null
            String tag = notificationDevices.get(0).getTagName();
            if(tag != null){
                // put replaces any "tag" key the user already set, e.g. {"a":1,"tag":"x"} with tag
                // "news" becomes {"a":1,"tag":"news"} plus the NID entry.
                payloadObject.put("tag", tag);
            }

            // The notification id is always added when the payload parses, overwriting any value
            // the user stored under the same key.
            payloadObject.put(Notification.NID, getNotificationId());
            this.payload = payloadObject.toString();
        }catch(IOException e){
            logger.debug("APNSNotification", "Payload is not valid JSON, tag and NID not added: " + e.getMessage());
        }
    }

    @Override
    public int getNumDevices() {
        // tokens is final and initialised at construction, so the result is the number of devices
        // passed to the constructor.
        int numDevices = 1;
        if (this.tokens != null) {
            numDevices = this.tokens.size();
        }
        return numDevices;
    }

    public List<String> getTokens() {
        return tokens;
    }

    public Integer getBadge() {
        return badge;
    }

    public String getSound() {
        return sound;
    }

    public String getCategory() {
        return category;
    }

    public String getPayload() {
        return payload;
    }

    public String getActionKey() {
        return actionKey;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getAttachmentUrl() {
        return attachmentUrl;
    }

    public String getLocKey() {
        return locKey;
    }

    public List<String> getLocArgs() {
        return locArgs;
    }

    public String getTitleLocKey() {
        return titleLocKey;
    }

    public List<String> getTitleLocArgs() {
        return titleLocArgs;
    }

    public String getLaunchImage() {
        return launchImage;
    }

    /**
     * Each call also writes the localisation arguments to the debug log, then appends the APNS
     * fields to the base description.
     */
    @Override
    public String toString() {
        logger.debug("form APNSMediator", "toString : " + getLocArgs());
        return super.toString() + "\n tokens: " + this.getTokens() + "\n mediator: " + Platform.A.getType() +"\n badge: " + this.getBadge() + "\n category: " + this.getCategory() + "\n title: " + this.getTitle() + "\n subtitle: " + this.getSubtitle() + "\n attachmentUrl: " + this.getAttachmentUrl() + "\n sound: " + this.getSound() + "\n alert: " + this.getAlert() + "\n lockey: " + this.getLocKey() + "\n locArgs: " + this.getLocArgs() + "\n titleLockey: " + this.getTitleLocKey() + "\n titleLocArgs: " + this.getTitleLocArgs() + "\n actionKey: " + this.getActionKey() + "\n payload: " + this.getPayload() + "\n)";
    }
}
