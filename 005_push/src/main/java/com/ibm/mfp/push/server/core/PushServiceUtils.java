/*
 * Estimates a delay in milliseconds for sending to numDevices devices, from a fixed throughput
 * chosen by platform.
 */
package com.ibm.mfp.push.server.core;

import com.ibm.mfp.push.server.common.Platform;
import com.ibm.mfp.push.server.notification.Dispatcher;

public class PushServiceUtils {
	public static long getDelayTimeoutInMilliSecs(Dispatcher dispatcher, Platform platform, int numDevices) {
		double throughputPerSec;
		int numApnsConnections = dispatcher.getMediator(Platform.A).getMaxConnections();
		switch (platform) {
		case A:
			if (numApnsConnections == 1)
				throughputPerSec = 12500;
			else if (numApnsConnections == 2)
				throughputPerSec = 20000;
			else
				throughputPerSec = 22500;
			break;
		case G:
			throughputPerSec = 50000;
			break;
		default:
			throughputPerSec = 350;
		}
		// An int divided by a double stays fractional; G with 75000 devices gives 1500 ms, and
		// ceil rounds any fraction up.
		double delayTimeoutInMilliSecs = (numDevices / throughputPerSec) * 1000;
		return (long) Math.ceil(delayTimeoutInMilliSecs);
	}

}
