/*
 * Builds the search index condition for application filters. It accepts only the names in
 * ApplicationPushPredicate's field list and keeps the inherited paths and value handling.
 */
package com.ibm.mfp.push.server.result.filter.cloudant;

import com.ibm.mfp.push.server.result.filter.ANDSearchFilter;
import com.ibm.mfp.push.server.result.filter.sql.ApplicationPushPredicate;

public class ApplicationPredicateCloudantBuilder extends PredicateCloudantBuilder {

	public ApplicationPredicateCloudantBuilder(ANDSearchFilter andSearchFilter) {
		super(andSearchFilter);
	}

	@Override
	protected String[] fieldNames() {
		return ApplicationPushPredicate.fieldNames;
	}
}
