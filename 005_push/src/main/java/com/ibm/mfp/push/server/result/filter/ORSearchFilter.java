package com.ibm.mfp.push.server.result.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * Filter terms of which any one must match.
 */
public class ORSearchFilter {
	private final List<SearchFilter> searchFilters = new ArrayList<SearchFilter>();

	public void add(SearchFilter searchFilter) {
		searchFilters.add(searchFilter);
	}

	public List<SearchFilter> getSearchFilter() {
		return searchFilters;
	}
}
