/*
 * Chrome web push notification that passes its devices, message and sync flag to
 * WebPushNotification with the WEB_CHROME platform, and takes its web settings from the message's
 * Chrome section.
 */
package com.ibm.mfp.push.server.notification.webpush.chrome;

import com.ibm.mfp.push.server.beans.Message;
import com.ibm.mfp.push.server.beans.NotificationDevice;
import com.ibm.mfp.push.server.common.Platform;
import com.ibm.mfp.push.server.notification.webpush.WebPushNotification;
import com.ibm.mfp.push.server.notification.webpush.WebPushNotificationException;

import java.util.List;

public class ChromeNotification extends WebPushNotification
{

    /**
     * Constructor
     *
     * @param notificationDevices list of devices and their settings
     * @param message             the message payload
     */
    public ChromeNotification(List<NotificationDevice> notificationDevices, Message message, boolean shouldSync) throws WebPushNotificationException
    {
        super(notificationDevices, message, shouldSync, Platform.WEB_CHROME);
    }

    @Override
    public Message.WebSettings getWebSettings(Message message)
    {
        Message.WebSettings web = null;
        // A message without settings yields null instead of failing, so callers must handle a null
        // result.
        if (message.getSettings() != null)
        {
            web = message.getSettings().chrome();
        }
        return web;
    }
}
