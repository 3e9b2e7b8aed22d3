package com.ibm.mfp.push.server.billing;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Iterator;

/**
 * Billing record
 */
public class BillingRecord {
	public static final String BILLING_UNIT = "unit";
	public static final String BILLING_QUANTITY = "quantity";
	public static final String BILLING_CONSUMER = "consumer";
	public static final String BILLING_RESOURCES = "resources";
	public static final String BILLING_START = "start";
	public static final String BILLING_END = "end";
	public static final String BILLING_VALUE = "value";
	public static final String BILLING_TYPE = "type";
	public static final String BILLING_TYPE_CFAPP = "cloud_foundry_application";
	public static final String BILLING_USAGE = "usage";
	public static final String BILLING_ORGANIZATION_GUID = "organization_guid";
	public static final String BILLING_SPACE_GUID = "space_guid";
	public static final String BILLING_SERVICE_INSTANCE_ID = "service_instance_id";
	public static final String BILLING_SERVICE_INSTANCES = "service_instances";

	private long start = 0;
	private long end = 0;
	private String orgId = null;
	private String spaceId = null;
	private String appId = null;
	private String instanceId = null;
	private JSONArray resources = null;

	public String getInstanceId(){
		return instanceId;
	}


	/**
	 * Class constructor
	 *
	 * @param appInfo application information
	 * @param _appId id of application
	 * @param _start start time
	 * @param _end end time
	 * @param billingData billing data
	 * @throws Exception  potential exception
	 */
	public BillingRecord(AppInfo appInfo, String _appId, long _start, long _end, JSONObject billingData) throws Exception {
		// Initialize billing record
		this.orgId = appInfo.getOrgId();
		this.spaceId = appInfo.getSpaceId();
		this.instanceId = appInfo.getInstanceId();
		this.appId = _appId;
		this.start = _start;
		this.end = _end;
		// Validation happens here, so bad billingData makes the constructor throw and no record is
		// built.
		this.resources = BillingRecord.buildMetricArray(billingData);
	}


	/**
	 * Convert to JSON format
	 *
	 * @return billing record in json object format
	 *
	 */
	public JSONObject toJson(){
		// Application usage

		JSONObject jsonConsumer = new JSONObject();
		// Produces {service_instance_id, usage:[{start, end, organization_guid, space_guid,
		// consumer:{type, value}, resources}]}, always with exactly one usage entry.
		jsonConsumer.put(BILLING_TYPE, BILLING_TYPE_CFAPP);
		jsonConsumer.put(BILLING_VALUE, this.appId);

		JSONObject jsonUsage = new JSONObject();
		jsonUsage.put(BILLING_START, start);
		jsonUsage.put(BILLING_END,  end);
		jsonUsage.put(BILLING_ORGANIZATION_GUID, this.orgId);
		jsonUsage.put(BILLING_SPACE_GUID, this.spaceId);
		jsonUsage.put(BILLING_CONSUMER, jsonConsumer);
		jsonUsage.put(BILLING_RESOURCES, resources);

		JSONArray jsonUsageArray = new JSONArray();
		jsonUsageArray.add(jsonUsage);

		// Service Instance
		JSONObject jsonServiceInstance = new JSONObject();
		jsonServiceInstance.put(BILLING_SERVICE_INSTANCE_ID, this.instanceId);
		jsonServiceInstance.put(BILLING_USAGE, jsonUsageArray);

		return jsonServiceInstance;
	}


	/**
	 * Application notifications usage
	 *
	 * @param json billing data
	 * @return billing record in json Array object
	 */
	public static JSONArray buildMetricArray(JSONObject json) throws IllegalArgumentException{
		// Entries follow the key iteration order of the input object, which is not fixed.
		JSONArray jsonArray = new JSONArray();
		JSONObject metric = null;
		String metricName = null;

		// Rejects only null or empty input. An object holding just the application id key passes
		// this check and yields an empty array.
		if (json == null || json.size() == 0 ){
			throw new IllegalArgumentException("Null or empty billing data");
		}

		try {
			// Add all metrics in json as an JSON array
			for (Iterator<?> metricNameIter = json.keySet().iterator(); metricNameIter.hasNext();){
				// A non-String key raises ClassCastException, which the catch below rethrows as
				// IllegalArgumentException.
				metricName = (String)metricNameIter.next();
				// The application id travels in the input but is not billed as a metric.
				if (metricName.equals(PushBillingProvider.APPLICATION_ID) ){
					continue;
				}
				// Rejects metric names that are not known metrics
				PushBillingProvider.METRIC.valueOf(metricName);
				Object metricValue = json.get(metricName);
				metric = new JSONObject();
				// A known metric key M with value 42 becomes {"unit":"M","quantity":42}. The value
				// is passed through without a type check.
				metric.put(BILLING_UNIT, metricName);
				metric.put(BILLING_QUANTITY, metricValue);
				jsonArray.add(metric);
			}
		} catch (Exception e) {
			// Every failure, including an unknown metric name rejected by valueOf, surfaces as
			// IllegalArgumentException with the cause attached.
			throw new IllegalArgumentException("Incorrect data format", e);
		}
		return jsonArray;
	}
}
