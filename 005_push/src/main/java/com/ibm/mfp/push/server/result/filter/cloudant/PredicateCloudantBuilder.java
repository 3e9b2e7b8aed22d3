/*
 * Checks each term of a parsed AND-of-OR filter against the subclass's field names and turns the
 * filter into nested query-string operations for the Cloudant store. build walks every OR group,
 * escapes each value and chooses LIKE or exact-string matching for each term. It joins a group's
 * terms with OR, then joins the groups with AND. Subclasses supply the accepted names and may
 * change the indexed path or the value decoding.
 */
package com.ibm.mfp.push.server.result.filter.cloudant;

import com.ibm.mfp.push.server.core.PushServiceCloudantStore.CloudantQueryIndexOperation;
import com.ibm.mfp.push.server.core.PushServiceCloudantStore.CombinationOperator;
import com.ibm.mfp.push.server.core.PushServiceCloudantStore.IndexOperator;
import com.ibm.mfp.push.server.core.PushServiceCloudantStore;
import com.ibm.mfp.push.server.logger.BaseLogger;
import com.ibm.mfp.push.server.logger.PushWorksLogger;
import com.ibm.mfp.push.server.result.filter.ANDSearchFilter;
import com.ibm.mfp.push.server.result.filter.ORSearchFilter;
import com.ibm.mfp.push.server.result.filter.PredicateBuilder;
import com.ibm.mfp.push.server.result.filter.PushWorksFilterException;
import com.ibm.mfp.push.server.result.filter.SearchFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Turns a parsed filter into a search index condition: an AND of ORs of field terms.
 */
public abstract class PredicateCloudantBuilder extends PredicateBuilder {
	private static final PushWorksLogger logger = new PushWorksLogger(PredicateCloudantBuilder.class, BaseLogger.MessagesBundles.CORE);

	public PredicateCloudantBuilder(ANDSearchFilter andSearchFilter) {
		super(andSearchFilter);
	}

	/** The names a filter may use. */
	protected abstract String[] fieldNames();

	/** The indexed field of a filter name. */
	protected String getPath(String name) {
		// By default the filter name is itself the indexed field; subclasses override this for
		// names stored elsewhere in the document.
		return name;
	}

	public CloudantQueryIndexOperation build() throws PushWorksFilterException {
		List<CloudantQueryIndexOperation> andOperations = new ArrayList<CloudantQueryIndexOperation>();
		for (ORSearchFilter orSearchFilter : andSearchFilter.getORSearchFilters()) {
			List<CloudantQueryIndexOperation> orOperations = new ArrayList<CloudantQueryIndexOperation>();
			for (SearchFilter searchFilter : orSearchFilter.getSearchFilter()) {
				String name = searchFilter.getName();
				// A single name outside the subclass list stops the whole build, so a filter such
				// as colour==red produces no query at all; the error is logged and then thrown.
				if (!Arrays.asList(fieldNames()).contains(name)) {
					logger.error("build", "logger.filterParseError", "Unknown parameter " + name);
					throw new PushWorksFilterException("logger.filterParseError", "Unknown parameter " + name);
				}
				// Decoding runs first, then slash escaping, then comma escaping, so the escaping
				// applies to the decoded text.
				String value = escapeComma(escapeSlash(getDecodedExpression(name, searchFilter.getExpression())));
				// Only the LIKE operator gives a LIKE term; every other operator becomes an exact
				// string match.
				IndexOperator operator = searchFilter.getOperator() == com.ibm.mfp.push.server.result.filter.Operator.LIKE
						? IndexOperator.LIKE : IndexOperator.EQUAL_STRING;
				orOperations.add(new CloudantQueryIndexOperation(getPath(name), operator, value));
			}
			// Each OR group is reduced to one operation holding its query string, so the outer AND
			// combines finished groups. For example, groups platform==A,platform==G and
			// userId=@ali become the AND of a two-term OR and a one-term OR.
			andOperations.add(new CloudantQueryIndexOperation(PushServiceCloudantStore.buildQueryString(orOperations, CombinationOperator.OR)));
		}
		return new CloudantQueryIndexOperation(PushServiceCloudantStore.buildQueryString(andOperations, CombinationOperator.AND));
	}
}
