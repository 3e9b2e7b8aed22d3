/*
 * Builds the search index condition for subscription filters, accepting only the names in
 * SubscriptionPushPredicate's field list.
 */
package com.ibm.mfp.push.server.result.filter.cloudant;

import com.ibm.mfp.push.server.result.filter.ANDSearchFilter;
import com.ibm.mfp.push.server.result.filter.sql.SubscriptionPushPredicate;

public class SubscriptionPredicateCloudantBuilder extends PredicateCloudantBuilder {

	public SubscriptionPredicateCloudantBuilder(ANDSearchFilter andSearchFilter) {
		super(andSearchFilter);
	}

	@Override
	protected String[] fieldNames() {
		return SubscriptionPushPredicate.fieldNames;
	}

	@Override
	protected String getPath(String name) {
		// Only deviceId is redirected, to the nested field device.deviceId; every other name is
		// its own path.
		return name.equals("deviceId") ? "device.deviceId" : name;
	}
}
