/*
 * Builds and checks the Cloudant design document that the push store relies on. The document holds
 * a "views" object, which maps each view name to its JavaScript map source and an optional reduce,
 * and an "indexes" object, which holds one search index function and its analyzer.
 * prepareDesignDocument assembles a fresh document through addToViews. checkIndexesAndViews reads
 * a stored document and returns true only if every one of the thirteen views, and the index,
 * matches the expected source after whitespace is stripped; the comparison is done by verifyView
 * and verifySame. Each function string is written twice, once per method, so a changed view must
 * be edited in both places or the check will report a mismatch on every run. No state is kept
 * between calls.
 */
package com.ibm.mfp.push.server.cloudant;

import com.ibm.json.java.JSONObject;

public class CloudantFirstVersionDesign implements CloudantPushDesign{

	/**
	 * Returns a new design document on every call and keeps nothing on the instance. The
	 * suppression covers the unchecked warnings raised by the put calls. The views are keyed by
	 * arrays that begin with the entity type and usually the application id, so a caller can query
	 * a key prefix such as ["PushDevice", appId] to get all devices of one app.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public JSONObject prepareDesignDocument() {
		// rootObject becomes the whole design document, and viewsObject is filled by the
		// addToViews calls that follow before it is attached under "views".
		JSONObject rootObject = new JSONObject();
		JSONObject viewsObject = new JSONObject();
		
		//prepare the views
		
		addToViews(viewsObject, "envid_view",
				"function(doc) { if (doc.mfpEntityType == \"PushEnvironment\") { emit([doc.mfpEntityType, doc.application.name, doc.platform], doc.id);}}"
				, null);
		
		// Keys are [type, applicationId, platform, userId] and the value is userId. The reduce
		// returns values.length in both of its branches, so three device documents under one key
		// give 3 on the first pass.
		addToViews(viewsObject, "devices_userid_platform",
				"function(doc) { if (doc.mfpEntityType == \"PushDevice\") { emit([doc.mfpEntityType, doc.applicationId, doc.platform, doc.userId], doc.userId);}}"
				, "function (keys, values, rereduce) {  if (rereduce) {    return values.length;  } else {    return values.length;  }}");
		
		// Same as the view above with platform dropped from the key, so counts group by user
		// within an application across all platforms.
		addToViews(viewsObject, "devices_userid",
				"function(doc) { if (doc.mfpEntityType == \"PushDevice\") { emit([doc.mfpEntityType, doc.applicationId, doc.userId], doc.userId);}}"
				, "function (keys, values, rereduce) {  if (rereduce) {    return values.length;  } else {    return values.length;  }}");
				
		// Only devices whose status is exactly 0 and that carry an id field are emitted. The
		// strict === means a status stored as the string "0" is left out. _stats is a built-in
		// reduce.
		addToViews(viewsObject, "userid_view",
				"function(doc) { if (doc.mfpEntityType == \"PushDevice\" && doc.status === 0 && doc.hasOwnProperty('id')) { emit([doc.mfpEntityType, doc.applicationId, doc.userId], doc.id);}}"
				, "_stats");
		
		addToViews(viewsObject, "devices",
				"function(doc) { if (doc.mfpEntityType == \"PushDevice\" && doc.hasOwnProperty('id')) { emit([doc.mfpEntityType, doc.applicationId, doc.platform, doc.id], doc.id);}}"
				, "_stats");
		
		// Looks up active devices (status 0) by their deviceId within an application, and emits
		// the document's id as the value.
		addToViews(viewsObject, "deviceid_view",
				"function(doc) { if (doc.mfpEntityType == \"PushDevice\" && doc.status === 0 && doc.hasOwnProperty('id')) { emit([doc.mfpEntityType, doc.applicationId, doc.deviceId], doc.id);}}"
				, "_stats");
		
		// Unlike most views, this key carries no applicationId, only [type, tagName, userId].
		addToViews(viewsObject, "subscriptions_userid",
				"function(doc) { if (doc.mfpEntityType == \"PushSubscription\") { emit([doc.mfpEntityType, doc.tagName, doc.userId], doc.userId);}}",
           	 "function (keys, values, rereduce) {  if (rereduce) {    return values.length;  } else {    return values.length;  }}");
		
		// Reads status, id and applicationId from the device embedded in each subscription, so
		// only subscriptions of active devices (device.status 0) appear.
		addToViews(viewsObject, "subscriptions",
				"function(doc) { if (doc.mfpEntityType == \"PushSubscription\" && doc.device.status === 0 && doc.device.hasOwnProperty('id')) { emit([doc.mfpEntityType, doc.device.applicationId, doc.tagName, doc.device.id], doc.device.id);}}"
				, "_stats");
		
		// The key has no entity-type prefix, so it is just [application name, webhook name]. The
		// value is a projection holding only name, url, eventTypes and the application name.
		addToViews(viewsObject, "webhook_view",
				  "function(doc) { if (doc.mfpEntityType == \"PushWebhook\") { emit([doc.application.name, doc.name], {\"name\":doc.name, \"url\":doc.url, \"eventTypes\":doc.eventTypes, \"application\":{\"name\":doc.application.name}});}}"
						 , null);
		
		addToViews(viewsObject, "appid_view",
				"function(doc) { if (doc.mfpEntityType == \"PushApplication\") { emit([doc.mfpEntityType, doc.name], doc.name);}}"
				, null);
		
		// Differs from "subscriptions" in two ways: there is no device status filter, and the
		// platform comes before the tag name in the key, so all subscribers of a tag on one
		// platform can be read in one range.
		addToViews(viewsObject, "tag_subscriptions",
				"function(doc) { if (doc.mfpEntityType == \"PushSubscription\" && doc.device.hasOwnProperty('id')) { emit([doc.mfpEntityType, doc.device.applicationId, doc.device.platform, doc.tagName], doc.device.id);}}"
				, "_stats");

		// _sum adds up dispatchedNotificationCount across rows. For example, two message-status
		// documents for the same app with counts 5 and 7 give 12 when the range covers both
		// timestamps.
		addToViews(viewsObject, "billingView",
				   "function(doc) { if (doc.mfpEntityType == \"PushMessageStatus\") { emit([doc.applicationId, doc.eventTimeStamp], doc.dispatchedNotificationCount);}}"
						, "_sum");
		
		// Keyed by timestamp alone with the application id as value and no reduce, so a time-range
		// query lists which applications sent messages in that window.
		addToViews(viewsObject, "billingAppsView",
				   "function(doc) { if (doc.mfpEntityType == \"PushMessageStatus\") { emit(doc.eventTimeStamp, doc.applicationId);}}"
						, null);
		
		
		// The index function indexes every document's _id as "default" with faceting, then indexes
		// each listed field only when it is present. The "|| === 0" test keeps a value of 0, which
		// is falsy in JavaScript. For example, status 0 is indexed, while a missing status is
		// skipped.
		JSONObject fieldsObj = new JSONObject();
		fieldsObj.put("index", "function(doc) {index(\"default\", doc._id, {\"facet\": true});if (doc.device && ((doc.device.deviceId) || (doc.device.deviceId===0))){index(\"device.deviceId\", doc.device.deviceId);}if (((doc.platform) || (doc.platform===0))){index(\"platform\", doc.platform);}if (((doc.mfpEntityType) || (doc.mfpEntityType===0))){index(\"mfpEntityType\", doc.mfpEntityType);}if (((doc.alias) || (doc.alias===0))){index(\"alias\", doc.alias);}if (((doc.status) || (doc.status===0))){index(\"status\", doc.status);}if (((doc.userAgent) || (doc.userAgent===0))){index(\"userAgent\", doc.userAgent);}if (((doc.state) || (doc.state===0))){index(\"state\", doc.state);}if (((doc.applicationId) || (doc.applicationId===0))){index(\"applicationId\", doc.applicationId);}if (doc.device && ((doc.device.status) || (doc.device.status===0))){index(\"device.status\", doc.device.status);}if (doc.device && ((doc.device.platform) || (doc.device.platform===0))){index(\"device.platform\", doc.device.platform);}if (doc.application && ((doc.application.name) || (doc.application.name===0))){index(\"application.name\", doc.application.name);}if (doc.application && ((doc.triggerName) || (doc.triggerName===0))){index(\"triggerName\", doc.triggerName);}if (((doc.environmentId) || (doc.environmentId===0))){index(\"environmentId\", doc.environmentId);}if (((doc.token) || (doc.token===0))){index(\"token\", doc.token);}if (((doc.description) || (doc.description===0))){index(\"description\", doc.description);}if (((doc.tagName) || (doc.tagName===0))){index(\"tagName\", doc.tagName);}if (((doc.name) || (doc.name===0))){index(\"name\", doc.name);}if (((doc.userId) || (doc.userId===0))){index(\"userId\", doc.userId);}if (doc.device && ((doc.device.applicationId) || (doc.device.applicationId===0))){index(\"device.applicationId\", doc.device.applicationId);}if (((doc.longitude) || (doc.longitude===0))){index(\"longitude\", doc.longitude);}if (((doc.latitude) || (doc.latitude===0))){index(\"latitude\", doc.latitude);}if (((doc.messageId) || (doc.messageId===0))){index(\"messageId\", doc.messageId);}if (doc.device && ((doc.device.environmentId) || (doc.device.environmentId===0))){index(\"device.environmentId\", doc.device.environmentId);}if (((doc.key) || (doc.key===0))){index(\"key\", doc.key);}if (((doc.deviceId) || (doc.deviceId===0))){index(\"deviceId\", doc.deviceId);}if (((doc.options) || (doc.options===0))){index(\"options\", doc.options);}}");
		// The keyword analyzer indexes each field value as one whole token, so searches match
		// complete values rather than words inside them.
		fieldsObj.put("analyzer", "keyword");
		JSONObject indexesObject = new JSONObject();
		indexesObject.put("fields", fieldsObj);
		
		//entire design doc
		rootObject.put("views", viewsObject);
		rootObject.put("indexes", indexesObject);
		return rootObject;
	}

	/**
	 * Adds one named view to viewsObject. When reduceFunc is null, no "reduce" key is written,
	 * which makes the view map-only. Calling it again with a name already used replaces the
	 * earlier view.
	 */
	@SuppressWarnings("unchecked")
	private void addToViews(JSONObject viewsObject, String viewName,
			String mapFunc, String reduceFunc) {
		JSONObject viewJSON = new JSONObject();
		viewJSON.put("map", mapFunc);
		// Leaving the key out, rather than storing null, is what verifyView expects: there, an
		// absent reduce reads back as null and matches a null expectation.
		if(reduceFunc != null){
			viewJSON.put("reduce", reduceFunc);
		}
		viewsObject.put(viewName, viewJSON);
		
	}
	

	/**
	 * Returns false at the first view or index part that differs, so the order of the checks only
	 * decides which mismatch stops the scan. Views in the stored document that are not in this
	 * list do not cause a false result.
	 */
	@Override
	public boolean checkIndexesAndViews(JSONObject rootObject) {

		// The stored document is expected to contain "indexes" with a "fields" object and a
		// "views" object. Only a missing single view is turned into false, in verifyView.
		JSONObject indexesObject = (JSONObject) rootObject.get("indexes");
		JSONObject viewsObject = (JSONObject) rootObject.get("views");
		JSONObject fieldsObj = (JSONObject) indexesObject.get("fields");
		
		//check if all views are already created
		if(!verifyView(viewsObject, "envid_view", 
				  "function(doc) { if (doc.mfpEntityType == \"PushEnvironment\") { emit([doc.mfpEntityType, doc.application.name, doc.platform], doc.id);}}"
				  , null)){
			return false;
		}
		// This expected string has to stay identical, ignoring whitespace, to the one put into
		// fieldsObj in prepareDesignDocument.
		if(!verifySame((String)fieldsObj.get("index"),
				"function(doc) {index(\"default\", doc._id, {\"facet\": true});if (doc.device && ((doc.device.deviceId) || (doc.device.deviceId===0))){index(\"device.deviceId\", doc.device.deviceId);}if (((doc.platform) || (doc.platform===0))){index(\"platform\", doc.platform);}if (((doc.mfpEntityType) || (doc.mfpEntityType===0))){index(\"mfpEntityType\", doc.mfpEntityType);}if (((doc.alias) || (doc.alias===0))){index(\"alias\", doc.alias);}if (((doc.status) || (doc.status===0))){index(\"status\", doc.status);}if (((doc.userAgent) || (doc.userAgent===0))){index(\"userAgent\", doc.userAgent);}if (((doc.state) || (doc.state===0))){index(\"state\", doc.state);}if (((doc.applicationId) || (doc.applicationId===0))){index(\"applicationId\", doc.applicationId);}if (doc.device && ((doc.device.status) || (doc.device.status===0))){index(\"device.status\", doc.device.status);}if (doc.device && ((doc.device.platform) || (doc.device.platform===0))){index(\"device.platform\", doc.device.platform);}if (doc.application && ((doc.application.name) || (doc.application.name===0))){index(\"application.name\", doc.application.name);}if (doc.application && ((doc.triggerName) || (doc.triggerName===0))){index(\"triggerName\", doc.triggerName);}if (((doc.environmentId) || (doc.environmentId===0))){index(\"environmentId\", doc.environmentId);}if (((doc.token) || (doc.token===0))){index(\"token\", doc.token);}if (((doc.description) || (doc.description===0))){index(\"description\", doc.description);}if (((doc.tagName) || (doc.tagName===0))){index(\"tagName\", doc.tagName);}if (((doc.name) || (doc.name===0))){index(\"name\", doc.name);}if (((doc.userId) || (doc.userId===0))){index(\"userId\", doc.userId);}if (doc.device && ((doc.device.applicationId) || (doc.device.applicationId===0))){index(\"device.applicationId\", doc.device.applicationId);}if (((doc.longitude) || (doc.longitude===0))){index(\"longitude\", doc.longitude);}if (((doc.latitude) || (doc.latitude===0))){index(\"latitude\", doc.latitude);}if (((doc.messageId) || (doc.messageId===0))){index(\"messageId\", doc.messageId);}if (doc.device && ((doc.device.environmentId) || (doc.device.environmentId===0))){index(\"device.environmentId\", doc.device.environmentId);}if (((doc.key) || (doc.key===0))){index(\"key\", doc.key);}if (((doc.deviceId) || (doc.deviceId===0))){index(\"deviceId\", doc.deviceId);}if (((doc.options) || (doc.options===0))){index(\"options\", doc.options);}}")){
			return false;
		}
		if(!verifySame((String)fieldsObj.get("analyzer"), "keyword")){
			return false;
		}
		if(!verifyView(viewsObject, "subscriptions",
				"function(doc) { if (doc.mfpEntityType == \"PushSubscription\" && doc.device.status === 0 && doc.device.hasOwnProperty('id')) { emit([doc.mfpEntityType, doc.device.applicationId, doc.tagName, doc.device.id], doc.device.id);}}"
				, "_stats")){
			return false;
		}
		if(!verifyView(viewsObject, "subscriptions_userid",
				"function(doc) { if (doc.mfpEntityType == \"PushSubscription\") { emit([doc.mfpEntityType, doc.tagName, doc.userId], doc.userId);}}",
           	 "function (keys, values, rereduce) {  if (rereduce) {    return values.length;  } else {    return values.length;  }}")){
			return false;
		}
		if(!verifyView(viewsObject, "deviceid_view",
				"function(doc) { if (doc.mfpEntityType == \"PushDevice\" && doc.status === 0 && doc.hasOwnProperty('id')) { emit([doc.mfpEntityType, doc.applicationId, doc.deviceId], doc.id);}}"
				, "_stats")){
			return false;
		}
		if(!verifyView(viewsObject, "devices",
				"function(doc) { if (doc.mfpEntityType == \"PushDevice\" && doc.hasOwnProperty('id')) { emit([doc.mfpEntityType, doc.applicationId, doc.platform, doc.id], doc.id);}}"
				, "_stats")){
			return false;
		}
		if(!verifyView(viewsObject, "webhook_view",
				"function(doc) { if (doc.mfpEntityType == \"PushWebhook\") { emit([doc.application.name, doc.name], {\"name\":doc.name, \"url\":doc.url, \"eventTypes\":doc.eventTypes, \"application\":{\"name\":doc.application.name}});}}"
						 , null)){
			return false;
		}
		if(!verifyView(viewsObject, "userid_view",
				"function(doc) { if (doc.mfpEntityType == \"PushDevice\" && doc.status === 0 && doc.hasOwnProperty('id')) { emit([doc.mfpEntityType, doc.applicationId, doc.userId], doc.id);}}"
				, "_stats")){
			return false;
		}
		if(!verifyView(viewsObject, "devices_userid",
				"function(doc) { if (doc.mfpEntityType == \"PushDevice\") { emit([doc.mfpEntityType, doc.applicationId, doc.userId], doc.userId);}}"
				, "function (keys, values, rereduce) {  if (rereduce) {    return values.length;  } else {    return values.length;  }}")){
			return false;
		}
		if(!verifyView(viewsObject, "devices_userid_platform",
				"function(doc) { if (doc.mfpEntityType == \"PushDevice\") { emit([doc.mfpEntityType, doc.applicationId, doc.platform, doc.userId], doc.userId);}}"
				, "function (keys, values, rereduce) {  if (rereduce) {    return values.length;  } else {    return values.length;  }}")){
			return false;
		}
		if(!verifyView(viewsObject, "appid_view",
				"function(doc) { if (doc.mfpEntityType == \"PushApplication\") { emit([doc.mfpEntityType, doc.name], doc.name);}}"
				, null)){
			return false;
		}
		if(!verifyView(viewsObject, "tag_subscriptions",
				"function(doc) { if (doc.mfpEntityType == \"PushSubscription\" && doc.device.hasOwnProperty('id')) { emit([doc.mfpEntityType, doc.device.applicationId, doc.device.platform, doc.tagName], doc.device.id);}}"
				, "_stats")){
			return false;
		}
		if(!verifyView(viewsObject, "billingView",
				"function(doc) { if (doc.mfpEntityType == \"PushMessageStatus\") { emit([doc.applicationId, doc.eventTimeStamp], doc.dispatchedNotificationCount);}}"
						, "_sum")){
			return false;
		}
		if(!verifyView(viewsObject, "billingAppsView",
				"function(doc) { if (doc.mfpEntityType == \"PushMessageStatus\") { emit(doc.eventTimeStamp, doc.applicationId);}}"
						, null)){
			return false;
		}
		return true;
	}

	/**
	 * A view fails when it is absent, when its map differs, or when its reduce differs. A null
	 * reduceFunc demands that no reduce is stored, so envid_view stored with any reduce would
	 * return false.
	 */
	private boolean verifyView(JSONObject viewsObject, String viewName,
			String mapFunc, String reduceFunc) {
		JSONObject viewJSON = (JSONObject) viewsObject.get(viewName);
		if(viewJSON == null){
			return false;
		}
		if(!verifySame((String)viewJSON.get("map"), mapFunc)){
			return false;
		}
		if(!verifySame((String)viewJSON.get("reduce"), reduceFunc)){
			return false;
		}
		return true;
	}

	/**
	 * Two nulls count as equal and a single null counts as unequal. Otherwise both strings are
	 * compared after every whitespace run is removed. For example, "function (doc) { }" equals
	 * "function(doc){}". The stripping also applies inside quoted literals, so "a b" would match
	 * "ab".
	 */
	private boolean verifySame(String str1, String str2) {
		if(str1 == null && str2 == null){
			return true;
		}
		if(str1 == null || str2 == null){
			return false;
		}
		//remove all white spaces before comparing
		String str1WithoutSpaces =  str1.replaceAll("\\s+","");
		String str2WithoutSpaces =  str2.replaceAll("\\s+","");
		if(str1WithoutSpaces.equals(str2WithoutSpaces)){
			return true;
		}
		return false;
	}

}
