package com.ibm.mfp.push.server.notification.nettyapns;

import com.ibm.mfp.push.server.logger.BaseLogger;
import com.ibm.mfp.push.server.logger.PushWorksLogger;
import com.ibm.mfp.push.server.notification.Mediator;

public class NettyApnsDelegate {

	private static final PushWorksLogger LOG = new PushWorksLogger(NettyApnsService.class,
			BaseLogger.MessagesBundles.CORE);

	private Mediator mediator;
	private String applicationId;

	/**
	 * Create a new delegate.
	 * @param mediator the APNS or Safari mediator of the connection
	 * @param applicationId ID of the application for which to process an APNs push notification.
	 */
	public NettyApnsDelegate(Mediator mediator, String applicationId) {
		this.mediator = mediator;
		this.applicationId = applicationId;
	}

	/**
	 * Deletes the devices with the token.
	 * @param deviceToken token of the deleting device
	 * @param messageId the push notification message id
	 * @param error the error message
	 */
	public final void deleteDeviceWithToken(String deviceToken, String messageId, String error) {
		LOG.debug("deleteDevice()", "Deleting device with invalid token - " + deviceToken);
		// The device is removed through the mediator's push service, and the token alone
		// identifies it.
		mediator.getPushService().deleteDeviceByToken(deviceToken);
	}

	/**
	 * Adds event on message sent.
	 * @param deviceToken
	 * @param messageId
	 */
	public final void messageSent(String deviceToken, String messageId) {
		// The event takes messageId first and deviceToken second, which is the reverse of this
		// method's parameter order.
		mediator.fireNotificationSuccessEvent(messageId, deviceToken);
	}
}
