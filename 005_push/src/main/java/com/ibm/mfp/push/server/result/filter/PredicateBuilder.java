package com.ibm.mfp.push.server.result.filter;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Base of the store-specific builders that turn a parsed filter into a query condition.
 */
public abstract class PredicateBuilder {

	protected ANDSearchFilter andSearchFilter;

	public PredicateBuilder(ANDSearchFilter andSearchFilter) {
		this.andSearchFilter = andSearchFilter;
	}

	/**
	 * The expression with its URL encoding undone, so a value may carry %-escaped characters.
	 */
	protected String getDecodedExpression(String name, String expression) throws PushWorksFilterException {
		try {
			return URLDecoder.decode(expression, "UTF-8");
		} catch (IllegalArgumentException e) {
			throw new PushWorksFilterException("logger.filterParseError", "Invalid value for " + name + ": " + expression);
		} catch (UnsupportedEncodingException e) {
			throw new PushWorksFilterException("logger.filterParseError", e.getMessage());
		}
	}

	/** A quote doubled, as a string literal in a query needs it. */
	protected String escapeQuote(String expression) {
		return expression.replace("'", "''");
	}

	/** A comma written \, in the filter (where a bare comma separates alternatives) as a plain comma. */
	protected String escapeComma(String expression) {
		return expression.replace("\\,", ",");
	}

	/** A backslash written \\ in the filter as a plain backslash. */
	protected String escapeSlash(String expression) {
		return expression.replace("\\\\", "\\");
	}
}
