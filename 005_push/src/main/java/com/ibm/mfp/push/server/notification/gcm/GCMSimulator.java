/*
 * Routes every notification to the inherited simulator send instead of the real one, and keeps the
 * rest of GCMMediator's behaviour.
 */
package com.ibm.mfp.push.server.notification.gcm;

import com.ibm.mfp.push.server.core.PushServiceImpl;
import com.ibm.mfp.push.server.notification.Notification;

public class GCMSimulator extends GCMMediator{

    public GCMSimulator(PushServiceImpl pushService) {
        super(pushService);
    }

    @Override
    public void sendNotification(Notification notification) {
        sendSimulatorNotification(notification);
    }

}
