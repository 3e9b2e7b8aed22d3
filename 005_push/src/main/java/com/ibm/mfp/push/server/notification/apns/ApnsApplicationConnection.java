/*
 * Per-application APNS connection: sends notifications, reports its last update time, disconnects.
 */
package com.ibm.mfp.push.server.notification.apns;

public interface ApnsApplicationConnection {
    void disconnect();

    String getLastUpdateTime();

    void sendNotification(APNSNotification notification);
}
