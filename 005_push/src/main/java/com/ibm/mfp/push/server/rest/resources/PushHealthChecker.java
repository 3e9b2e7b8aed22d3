/*
 * Answers a GET with the push service's health. It runs one test that asks the push service for
 * all applications, and records PASS or FAIL together with UTC start and stop times. Those results
 * are wrapped in a HealthStatus stamped with the request's entry time. Overall health is derived
 * from the first test's Status field: LIVE returns HTTP 200, and anything else returns 500 with
 * the same JSON body.
 */
package com.ibm.mfp.push.server.rest.resources;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mfp.push.server.common.HealthStatus;
import com.ibm.mfp.push.server.common.Utils;
import com.ibm.mfp.push.server.exceptions.PushWorksException;
import com.ibm.mfp.push.server.logger.BaseLogger;
import com.ibm.mfp.push.server.logger.PushWorksLogger;
import com.ibm.ralsalor.rest.doc.annotations.RDDescription;
import com.ibm.ralsalor.rest.doc.annotations.RDError;
import com.ibm.ralsalor.rest.doc.annotations.RDErrors;
import com.ibm.ralsalor.rest.doc.annotations.RDHeaderParam;
import com.ibm.ralsalor.rest.doc.annotations.RDHeaderParams;

import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Used in Push Heartbeat service checks
 *
 */
public class PushHealthChecker extends Resource {

	/**
	 * Logger to print Error messages if any
	 */
	private static final PushWorksLogger logger = new PushWorksLogger(PushHealthChecker.class,BaseLogger.MessagesBundles.CORE);
	
	/**
	 * Object mapper to generate JSON from Java Object
	 */
	private static ObjectMapper mapper = createResourceObjectMapper();

	/**
	 * The RD and Swagger annotations only describe the endpoint for generated documentation; they
	 * do not change request handling.
	 */
	@RDDescription(
			title = "Push Health Checker",
			shortdescr = "Checks the status of Push Service.")
	@RDHeaderParams(values = {@RDHeaderParam(
			descr = "The preferred language to use for error messages",
			key = "Accept-Language",
			defaultVal = "en-US",
			optional = true)})
	@RDErrors(value = {
			@RDError(code = 406, descr = "Unsupported Accept type - The content type specified in Accept header is not application/json."),
			@RDError(code = 500, descr = "An internal error occurred.")})
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Get the health status",
			notes = "Get the health status of the push service",
			tags = {"Health"})
	@ApiImplicitParams(value = @ApiImplicitParam(
			name = "appSecret",
			value = "The application secret",
			required = true,
			dataType = "string",
			paramType = "header",
			access = "Bluemix"))
	@ApiResponses(value = @ApiResponse(
			code = 500,
			message = "Internal Server Error"))
	public Response getStatus(@ApiParam(hidden = true) @DefaultValue("false") @QueryParam("skipCloudant") String skipCloudant) 
			throws PushWorksException {
		// Captured before any test runs, so the reported entry time precedes every test's start
		// timestamp.
		Date entryTimestamp = new Date();
		JSONArray pushAppTestResults = null;
		JSONObject pushAppSettings = null;
		pushAppTestResults = getHealthTestResults(skipCloudant);
		HealthStatus healthStatus = HealthStatus.getCurrentHealthStatus(entryTimestamp).setTestResults(pushAppTestResults);
		// The app settings and the exit timestamp are set only when Utils reports a BMS-type
		// deployment.
		if(Utils.isBMSType()) {
			healthStatus.setAppSettings(pushAppSettings);
			healthStatus.setExitTimestamp(new Date());
		}
		// Depends on the results array having at least one entry, which getHealthTestResults
		// guarantees.
		HealthStatus.OverallHealth overallStatus = getOverallHealth(pushAppTestResults, skipCloudant);
		healthStatus.setOverallHealth(overallStatus);

		//Json object → Json string
		mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

			String finalStatus = overallStatus.toString();
			try {
				// Only LIVE yields 200; every other overall health value is sent as a server error
				// carrying the full status JSON.
				if(finalStatus.equals(HealthStatus.OverallHealth.LIVE.toString())) {
					return Response.ok().entity(mapper.writeValueAsString(healthStatus.toJSON())).build();
				}
				else {
					return Response.serverError().entity(mapper.writeValueAsString(healthStatus.toJSON())).build();
				}
			} catch (Exception e) {
				// A serialization failure is printed and rethrown as PushWorksException instead of
				// returning a body.
				e.printStackTrace();
				throw new PushWorksException(e.toString());
			}

	}

	/**
	 * The display strings "Pass" and "Fail" are written into each test result's Status field and
	 * read back by getOverallHealth.
	 */
	public enum Status {
		PASS("Pass"), FAIL("Fail");
		private final String status;

		Status(String status) {
			this.status = status;
		}
		@Override
		public String toString() {
			return this.status;
		}
	}

	// Collects the health test results; currently only the push test
	private JSONArray getHealthTestResults(String skipCloudant) {
		// The array always holds exactly one entry, the push test, so index 0 is always present
		// when getOverallHealth reads it.
		JSONArray testResult = new JSONArray();
		JSONObject pushStatus = new JSONObject();
		pushStatus = isPushWorking();
		testResult.add(pushStatus);
		return testResult;
	}

	private HealthStatus.OverallHealth getOverallHealth(JSONArray testResult, String skipCloudant) {
		String testOneStatus = null;

		JSONObject testOneResult = (JSONObject) testResult.get(0);

		testOneStatus = (String)testOneResult.get("Status");

		HealthStatus.OverallHealth status;

		// The == reference comparison matches because isPushWorking stores the very String object
		// that Status.PASS.toString() returns, the enum's final field. Storing a copied or rebuilt
		// string would make the result FAIL.
		if (testOneStatus == Status.PASS.toString()) {
			status = HealthStatus.OverallHealth.LIVE;
		} else {
			status = HealthStatus.OverallHealth.FAIL;
		}

		return status;
	}

	/**
	 * Builds a JSON object that holds epoch milliseconds under the first key and a UTC ISO-8601
	 * string under the second. For example, a Date of 0 ms gives 0 and "1970-01-01T00:00:00.000Z".
	 * A new formatter is created on each call.
	 */
	private JSONObject createCurrentTime(String startOrEndTimeStamp, String startOrEndISO, Date time) {
		JSONObject currentTime = new JSONObject();
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		TimeZone tz = TimeZone.getTimeZone("UTC");
		dateFormat.setTimeZone(tz);
		currentTime.put(startOrEndTimeStamp, time.getTime());
		String iso = dateFormat.format(time);
		currentTime.put(startOrEndISO, iso);
		return currentTime;
	}

	/**
	 * Runs the push test. Success or failure depends only on whether listing all applications
	 * throws, and the returned list is ignored.
	 */
	private JSONObject isPushWorking() {
		JSONObject pushStatusObject = new JSONObject();
		JSONObject startTime = new JSONObject();
		JSONObject endTime = new JSONObject();

		// The start time is taken before the service call, so the start-to-stop span includes it.
		startTime = createCurrentTime("Start_Timestamp", "Start_iso", new Date());

		String testName = "isPushWorking";
		String result = null;
		String message = null;
		Status status;
		try {
			pushServiceProvider.fetchPushService(null, false).getAllApplications(0, 0, null);
			status = Status.PASS;
		} catch (Exception e) {
			// Any exception counts as a failure. This branch fills in every field itself, with
			// Message left null, and returns early.
			logger.debug(e, "isPushWorking()", "Health checker failed");
			status = Status.FAIL;
			endTime = createCurrentTime("Stop_Timestamp", "Stop_iso", new Date());
			result = "An Exception occured while getting all push applications,";
			pushStatusObject.put("Name", testName);
			pushStatusObject.put("Status", status.toString());
			pushStatusObject.put("Start_Timestamp", startTime.get("Start_Timestamp"));
			pushStatusObject.put("Start_iso", startTime.get("Start_iso"));
			pushStatusObject.put("Stop_Timestamp", endTime.get("Stop_Timestamp"));
			pushStatusObject.put("Stop_iso", endTime.get("Stop_iso"));
			pushStatusObject.put("Result", result);
			pushStatusObject.put("Message", message);
			return pushStatusObject;
		}

		// On the PASS path Message stays null and only Result describes the outcome.
		if (status == Status.PASS)  { 
				result = "The Push Server is up and running..";
		} else if (status == Status.FAIL){
			result = "The Push Server is not running..";
			message = "Push application creation or deletion failed..";
		}

		// The stop time is taken after the service call, so the span covers the full application
		// listing.
		endTime = createCurrentTime("Stop_Timestamp", "Stop_iso", new Date());
		pushStatusObject.put("Name", testName);
		pushStatusObject.put("Status", status.toString());
		pushStatusObject.put("Start_Timestamp", startTime.get("Start_Timestamp"));
		pushStatusObject.put("Start_iso", startTime.get("Start_iso"));
		pushStatusObject.put("Stop_Timestamp", endTime.get("Stop_Timestamp"));
		pushStatusObject.put("Stop_iso", endTime.get("Stop_iso"));
		pushStatusObject.put("Result", result);
		pushStatusObject.put("Message", message);

		return pushStatusObject;
	}		
}
