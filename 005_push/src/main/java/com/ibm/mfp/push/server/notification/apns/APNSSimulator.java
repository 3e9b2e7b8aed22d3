/*
 * Variant of the APNS mediator that sends every notification through the inherited simulator path
 * instead of the regular send.
 */
package com.ibm.mfp.push.server.notification.apns;

import com.ibm.mfp.push.server.core.PushServiceImpl;
import com.ibm.mfp.push.server.notification.Notification;

public class APNSSimulator extends APNSMediator {

    public APNSSimulator(PushServiceImpl pushService) {
        super(pushService);
    }

    @Override
    public void sendNotification(Notification notification) {
        sendSimulatorNotification(notification);
    }

}
