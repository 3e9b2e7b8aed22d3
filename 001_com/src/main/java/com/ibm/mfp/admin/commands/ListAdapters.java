/*
 * Lists a runtime's adapters as XML described by list-adapters.xsd, requesting the adapters
 * resource with a page size of 1000000000 so that one page can hold the whole list.
 */
package com.ibm.mfp.admin.commands;

import com.ibm.mfp.admin.restclient.GetXMLClient;

/**
 * Command to list all adapters in a given runtime.
 * 
 */
public class ListAdapters extends GetXMLClient {
	private final String runtime;

	public ListAdapters(String runtime) {
		this.runtime = runtime;
	}

	@Override
	protected String getPath() {
		return "management-apis/2.0/runtimes/" + encodeForURLPath(runtime) + "/adapters";
	}

	@Override
	protected String getQueryParameters() {
		return combineQueryParameters(super.getQueryParameters(), "pageSize=1000000000");
	}

	@Override
	protected String getSchemaBaseName() {
		return "list-adapters.xsd";
	}
}
