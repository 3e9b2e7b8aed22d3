/*
 * Turns the parameters and optional filter of a PushServiceQuery into Cloudant selector strings,
 * with one build method per stored entity type: application, environment, tag, webhook, device,
 * subscription and message. Each method starts a Selector pinned to an mfpEntityType and ANDs in
 * one condition per recognised parameter. It then hands the list to
 * PushServiceCloudantStore.buildQueryString. Multi-valued parameters are first collapsed into a
 * nested OR condition by the two getOr helpers, so a selector is an AND of equalities and ORs.
 * Parameters a method does not recognise are ignored rather than rejected.
 */
package com.ibm.mfp.push.server.core;

import com.google.gson.Gson;
import com.ibm.mfp.push.server.common.Platform;
import com.ibm.mfp.push.server.core.PushServiceCloudantStore.CloudantQueryIndexOperation;
import com.ibm.mfp.push.server.core.PushServiceCloudantStore.CombinationOperator;
import com.ibm.mfp.push.server.core.PushServiceCloudantStore.IndexOperator;
import com.ibm.mfp.push.server.logger.BaseLogger;
import com.ibm.mfp.push.server.logger.PushWorksLogger;
import com.ibm.mfp.push.server.result.filter.cloudant.DevicePredicateCloudantBuilder;
import com.ibm.mfp.push.server.result.filter.cloudant.SubscriptionPredicateCloudantBuilder;
import com.ibm.mfp.push.server.result.filter.cloudant.TagPredicateCloudantBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class PushServiceCloudantQuery<F> extends PushServiceQuery<F> {
	
	private static final PushWorksLogger logger = new PushWorksLogger(PushServiceCloudantQuery.class, BaseLogger.MessagesBundles.CORE);
	
	/**
	 * Package-private and created by PushServiceCloudantQueryBuilder.build(); the builder is
	 * handed to the superclass.
	 */
	PushServiceCloudantQuery(PushServiceQueryBuilder<F> builder, Gson gson) {
		super(builder);
	}
	
	@Override
	String buildAppSelector() {
		Selector appSelector = new Selector("PushApplication");
		
		Set<String> paramNames = params().keySet();
		
		// Only "name" narrows applications; without it the selector holds just the entity-type
		// condition.
		if(paramNames.contains("name")) {
			appSelector.addCondition("name", (String) params().get("name"));
		}
	
		String selectorString = appSelector.toString();
		logger.debug("buildAppSelector()", "selectorString is " + selectorString);
		return selectorString;
	}
	
	@Override
	String buildEnvSelector() {
		Selector envSelector = new Selector("PushEnvironment");
		
		Set<String> paramNames = params().keySet();
		
		// With both application name and platform, each becomes a one-field OR wrapper, and
		// platform is read as a String here rather than a Platform. With only the name, a plain
		// equality is used; platform alone adds no condition.
		if(paramNames.contains("application.name") && paramNames.contains("platform")) {
			envSelector.addCondition(getOrForParamNames((String) params().get("application.name"),"application.name"));
			envSelector.addCondition(getOrForParamNames((String) params().get("platform"),"platform"));
		} else if(paramNames.contains("application.name")){
			envSelector.addCondition("application.name", (String) params().get("application.name"));
		}
	
		String selectorString = envSelector.toString();
		logger.debug("buildEnvSelector()", "selectorString is " + selectorString);
		return selectorString;
	}

	@Override
	String buildTagSelector() {
		Selector tagSelector = new Selector("PushTag");

		Set<String> paramNames = params().keySet();
		
		if(paramNames.contains("application.name")) {
			tagSelector.addCondition("application.name", (String) params().get("application.name"));
		}
		if(paramNames.contains("name")) {
			tagSelector.addCondition("name", (String) params().get("name"));
		}
		// The cast runs before the null check, so filter() must be a TagPredicateCloudantBuilder
		// or null, or a ClassCastException is thrown here.
		if((TagPredicateCloudantBuilder) filter()!=null){
			tagSelector.addCondition(((TagPredicateCloudantBuilder) filter()).build());
		}
		
		String selectorString = tagSelector.toString();
		logger.debug("buildTagSelector()", "selectorString  is " + selectorString);
		return selectorString;
	}

	@Override
	String buildWebhookFeedSelector() {
		Selector feedSelector = new Selector("PushWebhook");
		
		Set<String> paramNames = params().keySet();
		if(paramNames.contains("application.name")){
			feedSelector.addCondition("application.name", (String) params().get("application.name"));
		}
		if(paramNames.contains("name")){
			feedSelector.addCondition("name", (String) params().get("name"));
		}
		if(paramNames.contains("triggerURL")){
			feedSelector.addCondition("triggerURL", (String) params().get("triggerURL"));
		}
		
		return feedSelector.toString();
	}

	@SuppressWarnings("unchecked")
	@Override
	String buildDeviceSelector() {
		Selector deviceSelector = new Selector("PushDevice");
		
		Set<String> paramNames = params().keySet();
		
		// Bulk mode, entered when any of the three list parameters is present. It always adds
		// applicationId and numeric status 0, then applies only one list: userIds first, else
		// deviceIds, else platforms. The filter and single-value keys are ignored. For example,
		// userIds ["u1","u2"] with applicationId "a" gives PushDevice AND applicationId a AND
		// status 0 AND (userId u1 OR userId u2).
		if(paramNames.contains("userIds") || paramNames.contains("deviceIds")	|| paramNames.contains("platforms") ) {
			deviceSelector.addCondition(getOrForParamNames((String)params().get("applicationId"),"applicationId"));
			deviceSelector.addCondition("status",0);

			if(paramNames.contains("userIds")) {
				List<String> paramValues = (List<String>)params().get("userIds");
				deviceSelector.addCondition(getOrForParamValues(paramValues, "userId"));
			} else if(paramNames.contains("deviceIds") ) {
				List<String> paramValues = (List<String>)params().get("deviceIds");
				deviceSelector.addCondition(getOrForParamValues(paramValues, "deviceId"));
			} else {
				List<String> paramValues = new ArrayList<String>();
				List<Platform> platforms= (List<Platform>) params().get("platforms");
				// Platforms are matched by their enum name() text.
				for (Platform platform : platforms) {
					paramValues.add(platform.name());
				}
				deviceSelector.addCondition(getOrForParamValues(paramValues, "platform"));
			}
		} else {
			// Single-value mode: each present key adds one equality, and applicationId still goes
			// through the one-field OR wrapper.
			if(paramNames.contains("applicationId")) {
				deviceSelector.addCondition(getOrForParamNames((String)params().get("applicationId"),"applicationId"));
			}
			if((DevicePredicateCloudantBuilder)filter()!=null){
				deviceSelector.addCondition(((DevicePredicateCloudantBuilder)filter()).build());
			}
			if(paramNames.contains("deviceId")) {
				deviceSelector.addCondition("deviceId", (String) params().get("deviceId"));
			}
			if(paramNames.contains("userId")) {
				deviceSelector.addCondition("userId", (String) params().get("userId"));
			}
			if(paramNames.contains("token")) {
				deviceSelector.addCondition("token", (String) params().get("token"));
			}
			// Here "platform" must hold a Platform value, not a String, or the cast fails.
			if(paramNames.contains("platform")){
				deviceSelector.addCondition("platform", ((Platform) params().get("platform")).name());
			}
		}
		
		String selectorString = deviceSelector.toString();
		logger.debug("buildDeviceSelector()", "selectorString  is " + selectorString);
		return selectorString;
	}

	@SuppressWarnings("unchecked")
	@Override
	String buildSubscriptionSelector() {
		Selector subscriptionSelector = new Selector("PushSubscription");
		
		Set<String> paramNames = params().keySet();
		
		// Unlike the device selector, every list present is applied at once. Tags ["t1"] with
		// deviceIds ["d1","d2"] selects subscriptions to t1 on d1 or d2. The device.status 0
		// condition is added in this mode only.
		if(paramNames.contains("userIds") || paramNames.contains("deviceIds") || paramNames.contains("tagNames")){
			if(paramNames.contains("device.applicationId")) {
				subscriptionSelector.addCondition(getOrForParamNames((String)params().get("device.applicationId"),"device.applicationId"));
			}	
			if(paramNames.contains("tagNames")) {				// restrict to these tags
				List<String> paramValues = (List<String>)params().get("tagNames");
				subscriptionSelector.addCondition(getOrForParamValues(paramValues, "tagName"));
			}
			if(paramNames.contains("deviceIds")) {			// restrict to these deviceIds
				List<String> paramValues = (List<String>)params().get("deviceIds");
				subscriptionSelector.addCondition(getOrForParamValues(paramValues, "device.deviceId"));
			}
			if(paramNames.contains("userIds")) {				// restrict to these users
				List<String> paramValues = (List<String>)params().get("userIds");
				subscriptionSelector.addCondition(getOrForParamValues(paramValues, "userId"));		
			}
			subscriptionSelector.addCondition("device.status",0);
		}
		else {
			// Single-value mode: the filter must be a SubscriptionPredicateCloudantBuilder or
			// null, for the same cast-before-check reason as in the tag selector.
			if((SubscriptionPredicateCloudantBuilder)filter()!=null){
				subscriptionSelector.addCondition(((SubscriptionPredicateCloudantBuilder)filter()).build());
			}
			if(paramNames.contains("tagName")) {
				subscriptionSelector.addCondition("tagName", (String) params().get("tagName"));
			}
			if(paramNames.contains("userId")) {
				subscriptionSelector.addCondition("userId", (String) params().get("userId"));						
			}
			if(paramNames.contains("device.applicationId")) {
				subscriptionSelector.addCondition(getOrForParamNames((String)params().get("device.applicationId"),"device.applicationId"));
			}
			if(paramNames.contains("device.deviceId")) {
				subscriptionSelector.addCondition("device.deviceId", (String) params().get("device.deviceId"));						
			}
			if(paramNames.contains("device.platform")){
				subscriptionSelector.addCondition("device.platform", ((Platform) params().get("device.platform")).name());
			}
		}
		String selectorString = subscriptionSelector.toString();
		logger.debug("buildSubscriptionSelector()", "selectorString for subscriptions is " + selectorString);
		return selectorString;
	}

	/**
	 * Collects conditions to be ANDed. The constructor always seeds an mfpEntityType equality, so
	 * a selector never spans entity types.
	 */
	private static class Selector{
		private ArrayList<CloudantQueryIndexOperation> andConditions = new ArrayList<CloudantQueryIndexOperation>();
		
		public Selector(String type){
			andConditions.add(new CloudantQueryIndexOperation("mfpEntityType", IndexOperator.EQUAL_STRING, type));
		}

		public void addCondition(String paramName,String paramValue){
			andConditions.add(new CloudantQueryIndexOperation(paramName, IndexOperator.EQUAL_STRING, paramValue));
		}

		/**
		 * Numeric equality: the int is sent as its decimal text (0 becomes "0") but tagged
		 * EQUAL_NUMBER_BOOLEAN instead of EQUAL_STRING.
		 */
		public void addCondition(String paramName,int paramValue){
			andConditions.add(new CloudantQueryIndexOperation(paramName, IndexOperator.EQUAL_NUMBER_BOOLEAN, paramValue+""));
		}
		
		public void addCondition(CloudantQueryIndexOperation condition){
			andConditions.add(condition);
		}

		
		/**
		 * Adds each given condition to the AND list, in order.
		 */
		public void addCondition(List<CloudantQueryIndexOperation> conditions){
			andConditions.addAll(conditions);
		}
		
		@Override
		public String toString(){
			return PushServiceCloudantStore.buildQueryString(andConditions, CombinationOperator.AND);
		}
	}
	
	/**
	 * Matches one value against any of several fields. Every call in this class passes one field
	 * name, which yields a one-member OR. The rendered string is wrapped as a single
	 * CloudantQueryIndexOperation so it nests inside a Selector's AND list.
	 */
	private static CloudantQueryIndexOperation getOrForParamNames(String paramValue, String... paramNames){
		ArrayList<CloudantQueryIndexOperation> orConditions = new ArrayList<CloudantQueryIndexOperation>();
		
		for (String paramName : paramNames) {
			orConditions.add(new CloudantQueryIndexOperation(paramName, IndexOperator.EQUAL_STRING, paramValue));
		}
		return new CloudantQueryIndexOperation(PushServiceCloudantStore.buildQueryString(orConditions, CombinationOperator.OR));
	}

	/**
	 * Matches one field against any of several values: ["t1","t2"] for tagName becomes tagName t1
	 * OR tagName t2. An empty list gives an OR with no members, rendered however buildQueryString
	 * treats that case.
	 */
	private static CloudantQueryIndexOperation getOrForParamValues(List<String> paramValues, String paramName){
		ArrayList<CloudantQueryIndexOperation> orConditions = new ArrayList<CloudantQueryIndexOperation>();
		
		for (String paramValue : paramValues) {
			orConditions.add(new CloudantQueryIndexOperation(paramName, IndexOperator.EQUAL_STRING, paramValue));
		}
		return new CloudantQueryIndexOperation(PushServiceCloudantStore.buildQueryString(orConditions, CombinationOperator.OR));
	}

	@Override
	String buildMessageSelector() {
		Selector appSelector = new Selector("PushMessage");
		Set<String> paramNames = params().keySet();
		if(paramNames.contains("messageId")) {
			appSelector.addCondition("messageId", (String) params().get("messageId"));
		}
		if (paramNames.contains("applicationId")) {
			appSelector.addCondition("applicationId", (String) params().get("applicationId"));
		}
		String selectorString = appSelector.toString();
		logger.debug("buildMessageSelector()", "selectorString is " + selectorString);
		return selectorString;
	}
}
