package com.ibm.mfp.push.server.notification.sms;

import com.ibm.mfp.push.server.core.PushServiceImpl;
import com.ibm.mfp.push.server.notification.Notification;

/**
 * Routes every notification to the simulator path instead of sending it to an SMS gateway.
 */
public class SMSSimulator extends SMSMediator {

	public SMSSimulator(PushServiceImpl pushService) {
		super(pushService);
	}

	@Override
	protected void sendNotification(Notification notification) {
		sendSimulatorNotification(notification);
	}
}
