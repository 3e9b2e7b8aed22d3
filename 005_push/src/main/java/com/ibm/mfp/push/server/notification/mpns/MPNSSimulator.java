/*
 * Mediator that keeps MPNS environment registration but hands every notification to
 * sendSimulatorNotification instead of sending its messages through the senders.
 */
package com.ibm.mfp.push.server.notification.mpns;

import com.ibm.mfp.push.server.core.PushServiceImpl;
import com.ibm.mfp.push.server.notification.Notification;

/**
 * <p>MPNS mediator for simulating push message sending</p>
 */
public class MPNSSimulator extends MPNSMediator{
	
    public MPNSSimulator(PushServiceImpl pushService) {
        super(pushService);
    }

    @Override
    public void sendNotification(Notification notification) {
        sendSimulatorNotification(notification);
    }
 
}
