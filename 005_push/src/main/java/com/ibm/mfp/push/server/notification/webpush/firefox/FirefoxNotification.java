/*
 * Firefox web push notification that hands its devices, message and sync flag to
 * WebPushNotification with the WEB_FIREFOX platform, and reads its web settings from the message's
 * Firefox section.
 */
package com.ibm.mfp.push.server.notification.webpush.firefox;

import com.ibm.mfp.push.server.beans.Message;
import com.ibm.mfp.push.server.beans.NotificationDevice;
import com.ibm.mfp.push.server.common.Platform;
import com.ibm.mfp.push.server.notification.webpush.WebPushNotification;
import com.ibm.mfp.push.server.notification.webpush.WebPushNotificationException;

import java.util.List;

public class FirefoxNotification extends WebPushNotification
{

    public FirefoxNotification(List<NotificationDevice> notificationDevices, Message message, boolean shouldSync) throws WebPushNotificationException
    {
        super(notificationDevices, message, shouldSync, Platform.WEB_FIREFOX);
    }

    @Override
    public Message.WebSettings getWebSettings(Message message)
    {
        Message.WebSettings web = null;
        // Without message settings the result is null, which callers must handle.
        if (message.getSettings() != null)
        {
            web = message.getSettings().firefox();
        }
        return web;
    }
}
