/*
 * Lists a runtime's app versions as XML described by list-apps.xsd, requesting the applications
 * resource with a page size of 1000000000 so that one page can hold the whole list.
 */
package com.ibm.mfp.admin.commands;

import com.ibm.mfp.admin.restclient.GetXMLClient;

/**
 * Command to list all app versions in a given runtime.
 * 
 */
public class ListApps extends GetXMLClient {
	private final String runtime;

	public ListApps(String runtime) {
		this.runtime = runtime;
	}

	@Override
	protected String getPath() {
		return "management-apis/2.0/runtimes/" + encodeForURLPath(runtime) + "/applications";
	}

	@Override
	protected String getQueryParameters() {
		return combineQueryParameters(super.getQueryParameters(), "pageSize=1000000000");
	}

	@Override
	protected String getSchemaBaseName() {
		return "list-apps.xsd";
	}
}
