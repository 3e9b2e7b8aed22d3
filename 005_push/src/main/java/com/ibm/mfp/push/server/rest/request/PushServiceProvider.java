package com.ibm.mfp.push.server.rest.request;

import com.ibm.mfp.push.server.core.api.PushService;
import com.ibm.mfp.push.server.entities.PushApplication;
import com.ibm.mfp.push.server.logger.BaseLogger;
import com.ibm.mfp.push.server.logger.PushWorksLogger;

/**
 * This class is used to create and delete the application with the Push Service
 * 
 * 
 */
public class PushServiceProvider {

	private static final PushWorksLogger logger = new PushWorksLogger(PushServiceProvider.class,
			BaseLogger.MessagesBundles.CORE);

	/**
	 * One service serves every application, and fetchPushService always returns it.
	 */
	private PushService productionPushService;

	public PushServiceProvider(PushService productionPushService) {
		this.productionPushService = productionPushService;
	}

	/**
	 * Return the relevant push service for the application
	 * 
	 * @param applicationId
	 *            the application
	 * @return
	 */
	public PushService fetchPushService(String applicationId, boolean checkEnabled) {

		PushService service = productionPushService;

		// With checkEnabled set, a missing or disabled application throws
		// PushWorksEnabledAppNotFound instead of returning the service.
		if (checkEnabled) {
			PushApplication pushApp = service.getApplication(applicationId);
			if (pushApp == null || !pushApp.isEnabled()) {
				throw new PushWorksEnabledAppNotFound(applicationId);
			}

		}

		return service;
	}

	/**
	 * An attempt to create the application. Any resources required to support
	 * the service for that particular application should be created
	 * 
	 * @param pushApplication
	 *            the application
	 */
	public boolean createApplication(PushApplication pushApplication) {
		// A null pushApplication fails here, before the service is reached.
		logger.debug("createApplication()",
				"Create the application " + pushApplication.getName() + " enabled " + pushApplication.isEnabled());
		return productionPushService.createApplication(pushApplication);

	}

	/**
	 * An attempt to delete the application.
	 * 
	 * @param applicationId
	 *            the application id
	 */
	public void deleteApplication(String applicationId) {
		logger.debug("deleteApplication()", "An attempt to delete the application " + applicationId);
		productionPushService.deleteApplication(applicationId);
	}

	/**
	 * An attempt to update the application.
	 * 
	 */
	public PushApplication updateApplication(PushApplication pushApplication) {
		// A null pushApplication fails here, before the service is reached.
		logger.debug("updateApplication()",
				"Update the application " + pushApplication.getName() + " enabled " + pushApplication.isEnabled());
		return productionPushService.updateApplication(pushApplication);
	}

	public boolean checkPushHealth(boolean triggerCheck) {
		// triggerCheck is passed to the service unchanged.
		return productionPushService.chechPushHealth(triggerCheck);
	}

}
