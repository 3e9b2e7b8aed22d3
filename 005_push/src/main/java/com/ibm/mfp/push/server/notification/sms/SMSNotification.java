/*
 * Notification for an SMS recipient, built from one device or from a list; either way the phone
 * number of the first device becomes the token, and the list form also records the device ids of
 * every device in the list.
 */
package com.ibm.mfp.push.server.notification.sms;

import com.ibm.mfp.push.server.beans.Message;
import com.ibm.mfp.push.server.beans.NotificationDevice;
import com.ibm.mfp.push.server.common.Platform;
import com.ibm.mfp.push.server.notification.Notification;

import java.util.List;

public class SMSNotification extends Notification {

    private String token;

    public SMSNotification(List<NotificationDevice> notificationDevices, Message message) {
        // The list must not be empty, because get(0) throws IndexOutOfBoundsException on an empty
        // list.
        super(message, notificationDevices.get(0), Platform.S);
        // Keep the device ids of all devices in the list
        setDeviceIds(notificationDevices);
        NotificationDevice notificationDevice = notificationDevices.get(0);
        this.token = notificationDevice.getPhoneNumber();
    }
    
    public SMSNotification(NotificationDevice notificationDevice, Message message) {
        super(message, notificationDevice, Platform.S);
        this.token = notificationDevice.getPhoneNumber();
    }

    public String getToken() {
        return token;
    }

    public String toString() {
        return super.toString() + 
               "\n token: " + getToken() + 
               "\n mediator: " + Platform.S.getType() + 
               "\n alert: " + getAlert() + 
               "\n)";
    }

}
