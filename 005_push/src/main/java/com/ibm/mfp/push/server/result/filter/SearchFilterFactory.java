package com.ibm.mfp.push.server.result.filter;

import com.ibm.mfp.push.server.logger.BaseLogger;
import com.ibm.mfp.push.server.logger.PushWorksLogger;

import java.util.List;

/**
 * Parses the filter query parameters. Every parameter must match; within one parameter, terms
 * separated by a comma are alternatives. A term is name==value or name=@value. A comma that is
 * part of a value is written \, and stays escaped here; the predicate builders unescape it.
 */
public class SearchFilterFactory {
	private static final PushWorksLogger logger = new PushWorksLogger(SearchFilterFactory.class, BaseLogger.MessagesBundles.CORE);

	public ANDSearchFilter getSearchFilter(List<String> filters) throws PushWorksFilterException {
		ANDSearchFilter andSearchFilter = new ANDSearchFilter();
		for (String filter : filters) {
			ORSearchFilter orSearchFilter = new ORSearchFilter();
			for (String term : filter.split("(?<!\\\\),")) {
				orSearchFilter.add(parseTerm(term));
			}
			andSearchFilter.add(orSearchFilter);
		}
		return andSearchFilter;
	}

	private SearchFilter parseTerm(String term) throws PushWorksFilterException {
		Operator found = null;
		int foundAt = -1;
		for (Operator operator : Operator.values()) {
			int at = term.indexOf(operator.getSymbol());
			if (at > 0 && (found == null || at < foundAt)) {
				found = operator;
				foundAt = at;
			}
		}
		if (found != null) {
			return new SearchFilter(term.substring(0, foundAt).trim(), found, term.substring(foundAt + found.getSymbol().length()));
		}
		logger.error("parseTerm", "logger.filterParseError", "Invalid filter " + term);
		throw new PushWorksFilterException("logger.filterParseError", "Invalid filter " + term);
	}
}
