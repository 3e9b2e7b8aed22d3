/*
 * Builds the search index condition for tag filters, accepting only the names in
 * TagPushPredicate's field list and otherwise acting as the base builder.
 */
package com.ibm.mfp.push.server.result.filter.cloudant;

import com.ibm.mfp.push.server.result.filter.ANDSearchFilter;
import com.ibm.mfp.push.server.result.filter.sql.TagPushPredicate;

public class TagPredicateCloudantBuilder extends PredicateCloudantBuilder {

	public TagPredicateCloudantBuilder(ANDSearchFilter andSearchFilter) {
		super(andSearchFilter);
	}

	@Override
	protected String[] fieldNames() {
		return TagPushPredicate.fieldNames;
	}
}
