/*
 * Builds the search index condition for device filters, accepting only the names in
 * DevicePushPredicate's field list.
 */
package com.ibm.mfp.push.server.result.filter.cloudant;

import com.ibm.mfp.push.server.result.filter.ANDSearchFilter;
import com.ibm.mfp.push.server.result.filter.sql.DevicePushPredicate;

public class DevicePredicateCloudantBuilder extends PredicateCloudantBuilder {

	public DevicePredicateCloudantBuilder(ANDSearchFilter andSearchFilter) {
		super(andSearchFilter);
	}

	@Override
	protected String[] fieldNames() {
		return DevicePushPredicate.fieldNames;
	}

	/**
	 * Device values reach the slash and comma escaping in build exactly as parsed, so the
	 * inherited decoding step is skipped for them.
	 */
	@Override
	protected String getDecodedExpression(String name, String expression) {
		return expression;
	}
}
