package com.ibm.mfp.push.server.result.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups of filter terms of which every one must match.
 */
public class ANDSearchFilter {
	private final List<ORSearchFilter> orSearchFilters = new ArrayList<ORSearchFilter>();

	public void add(ORSearchFilter orSearchFilter) {
		orSearchFilters.add(orSearchFilter);
	}

	public List<ORSearchFilter> getORSearchFilters() {
		return orSearchFilters;
	}
}
