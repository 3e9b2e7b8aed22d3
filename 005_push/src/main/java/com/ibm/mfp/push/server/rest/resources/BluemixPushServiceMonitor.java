/*
 * Serves a JSON health report built from a single call to the push service provider. The static
 * lastChecked timestamp is shared by every instance and request, and it decides whether that call
 * should force a fresh check, at most once every five minutes. The one boolean result and one
 * elapsed time are copied into two plan entries, "basic" and "free_beta", with status 0 for
 * healthy and 1 otherwise.
 */
package com.ibm.mfp.push.server.rest.resources;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mfp.push.server.exceptions.PushWorksException;

import io.swagger.annotations.ApiOperation;

import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Used in Push Monitoring service checks
 *
 */
public class BluemixPushServiceMonitor extends Resource {

    /**
     * Shared by all requests; it is reconfigured on each call before serializing.
     */
    private static ObjectMapper mapper = createResourceObjectMapper();

    // stores last checked time
    public static long lastChecked = System.currentTimeMillis();

    /**
     * This returns the status of Push Service (avialble or not)
     *
     * @return
     * @throws PushWorksException
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(hidden = true, value = "")
    public Response getStatus() throws PushWorksException {

        long startTime = System.currentTimeMillis();

        boolean triggerCheck = false;
        // The gap must exceed 300,000 ms. For example, a gap of 300,001 ms sets the flag and moves
        // lastChecked to now, while a gap of exactly 300,000 ms does not.
        if ((startTime - lastChecked) > 5 * 60 * 1000) {// 5 minutes
            triggerCheck = true;
            lastChecked = startTime;
        }

        JSONObject output = new JSONObject();

        String service = "IBM Push Notifications";

        output.put("service", service);
        output.put("version", 1);

        JSONArray resultArr = new JSONArray();

        JSONObject testResultBasic = new JSONObject();
        testResultBasic.put("plan", "basic");

        // Only this call decides the status of both plan entries.
        boolean result = pushServiceProvider.checkPushHealth(triggerCheck);

        if (result == true) {
            testResultBasic.put("status", 0);
        } else {
            testResultBasic.put("status", 1);
        }

        // The elapsed time covers the provider call and is converted to seconds, so 1250 ms
        // becomes 1.25.
        long endTime = System.currentTimeMillis();
        // Seconds
        double totalTime = ((double) (endTime - startTime) / 1000.0d);
        testResultBasic.put("responsetime", totalTime);
        JSONObject testResultBeta = new JSONObject();
        testResultBeta.put("plan", "free_beta");

        if (result == true) {
            testResultBeta.put("status", 0);
        } else {
            testResultBeta.put("status", 1);
        }

        testResultBeta.put("responsetime", totalTime);

        resultArr.add(testResultBasic);
        resultArr.add(testResultBeta);

        output.put("health", resultArr);


        // Json object → Json string
        mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

        try {
            // A serialization failure is printed and rethrown as PushWorksException, so no partial
            // body is returned.
            return Response.ok().entity(mapper.writeValueAsString(output)).build();
        } catch (Exception e) {
            e.printStackTrace();
            throw new PushWorksException(e.toString());
        }
    }
}
