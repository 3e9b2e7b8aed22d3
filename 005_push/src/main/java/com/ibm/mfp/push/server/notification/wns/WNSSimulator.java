/*
 * Overrides WNSMediator's sendNotification so that every notification goes to
 * sendSimulatorNotification, while construction is left to the parent.
 */
package com.ibm.mfp.push.server.notification.wns;

import com.ibm.mfp.push.server.core.PushServiceImpl;
import com.ibm.mfp.push.server.notification.Notification;

public class WNSSimulator extends WNSMediator {

	public WNSSimulator(PushServiceImpl pushService) {
		super(pushService);
	}

	@Override
	public void sendNotification(Notification notification) {
		sendSimulatorNotification(notification);
	}

}
