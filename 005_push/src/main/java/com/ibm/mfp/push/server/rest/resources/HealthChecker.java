package com.ibm.mfp.push.server.rest.resources;

import com.cloudant.client.api.CloudantClient;
import com.cloudant.client.api.Database;
import com.ibm.json.java.JSONObject;
import com.ibm.mfp.push.server.common.Utils;
import com.ibm.mfp.push.server.entities.PushApplication;
import com.ibm.mfp.push.server.exceptions.PushWorksException;
import com.ibm.mfp.push.server.logger.BaseLogger;
import com.ibm.mfp.push.server.logger.PushWorksLogger;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Used in Push Heartbeat service checks
 *
 */
public class HealthChecker extends Resource {

	public static String BUILD_TIME = null;

	private static final PushWorksLogger logger = new PushWorksLogger(HealthChecker.class,BaseLogger.MessagesBundles.CORE);
	private static final String PASSED = "passed";
	private static final String FAILED = "failed";

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getStatus() throws PushWorksException {
		boolean status = true;
		JSONObject statusObj = new JSONObject();

		boolean isPushServiceUp = isPushWorking();
		boolean isCloudantDBUp = isCloudantDBUp();

		status = (isPushServiceUp && isCloudantDBUp);
		statusObj.put("Status", getTestResult(status));
		statusObj.put("PushServerTest", getTestResult(isPushServiceUp));
		statusObj.put("CloudantTest", getTestResult(isCloudantDBUp));
		statusObj.put("CurrentBuildZone", getCurrentSpecifiedBuildZone());

		Response response;
		if (status) {
			response = Response.ok(statusObj, MediaType.APPLICATION_JSON)
					.build();
		} else {
			response = Response.serverError().entity(statusObj).build();
		}
		return response;
	}

	private String getTestResult(boolean value) {
		return value ? PASSED : FAILED;
	}

	private String getCurrentSpecifiedBuildZone(){
		return getSystemConfig("CLOUD_TARGET_URL", null);
	}


	private boolean isPushWorking() {
		String dummyAppName = "DummyAppForHealthStatusCheck" + System.currentTimeMillis();
		try {
			PushApplication pushApplication = new PushApplication();
			pushApplication.setName(dummyAppName);
			pushApplication.setEnabled(false);
			boolean created = pushServiceProvider
					.createApplication(pushApplication);
			if (created) {
				pushServiceProvider.deleteApplication(dummyAppName);
			} else {
				return false;
			}

		} catch (PushWorksException e) {
			logger.debug(e, "isDBWorking()", "Health checker failed");
			return false;
		}
		return true;
	}
	
	private boolean isCloudantDBUp(){
		String SOURCE_METHOD = "isCloudantDBUp";
		String VCAPS = System.getenv("VCAP_SERVICES");

		if(VCAPS != null && !VCAPS.isEmpty()){
			CloudantClient cloudantClient = null;
			try {
				Properties cloudantConfigVCAP = new Utils().getCloudantConfigFromVCAP(VCAPS,false);
				String cloudantUserName = (String) cloudantConfigVCAP.get("mfp.push.db.cloudant.username");
				String cloudantPassword = (String) cloudantConfigVCAP.get("mfp.push.db.cloudant.password");
	
				// The health check needs to work on both runtime and sandbox.
				// Query all dbs from cloudant.
					cloudantClient = new CloudantClient(cloudantUserName,
						cloudantUserName, cloudantPassword);
				List<String> dbNames = cloudantClient.getAllDbs();
				// Cycle through the dbs and only act on runtime and sandbox
				for (String dbName : dbNames) {
					if (dbName.endsWith("production_runtime_db")
							|| dbName.endsWith("sandbox_runtime_db")) {


						Database db = cloudantClient.database(dbName, false);

						// Create a push app and write it to one of the above
						// dbs
						PushApplication pa = new PushApplication();

						// Fixed test document id, shared by all
						// (runtime/sandbox) dbs.
						String uniqueAppName = "815f74bf-35db-4209-88b1-94d7845a6164_TestDocument";
						pa.setDocId(uniqueAppName);

						PushApplication retApp;
						if (db.contains(uniqueAppName)) {
							retApp = db.find(PushApplication.class, uniqueAppName);
							db.remove(retApp.getDocId(), retApp.getDocRev());
						}

						if (db.contains(uniqueAppName)) {
							// This is a WRONG condition, else we should be
							// failing the health check.
							logger.debug(SOURCE_METHOD, "Something really wrong with deleting the test app");
							return false;
						} else {
							// Now write the test document again
							db.post(pa);

							// Now read it back and delete it again.
							retApp = db.find(PushApplication.class, uniqueAppName);
							db.remove(retApp.getDocId(), retApp.getDocRev());

							if (db.contains(uniqueAppName)) {
								// If this is the case then we are failing
								// the health check.
								logger.debug(SOURCE_METHOD, "Something really wrong with deleting the test app");
								return false;
							}
						}
					}// End of If runtime/sandbox db.
				}// End of cycling through all dbs.
				return true;
			} catch (IOException e) {
				logger.debug(e, SOURCE_METHOD,
						"An IOException occured with the health checker");
				return false;
			} catch (Exception e) {
				logger.debug(e, SOURCE_METHOD, "An unknown exception");
				return false;
			} finally {
				if (cloudantClient != null) {
					try {
						cloudantClient.shutdown();
					} catch (Exception e) {
					}
				}
			}
		}
		
		logger.debug(SOURCE_METHOD, "Unable to find the VCAP for health checker to work with cloudant");
		return false;
		
	}

	/**
	 * Get property value from either system property or environment variable.
	 */
	public static String getSystemConfig(String propertyName, String defaultValue) {
		String value = !isEmpty(System.getProperty(propertyName)) ? System.getProperty(propertyName) : System.getenv(propertyName);
		if(isEmpty(value)) {
			value = defaultValue;
		}

		return value == null ? null : value.trim();
	}

	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}
}
