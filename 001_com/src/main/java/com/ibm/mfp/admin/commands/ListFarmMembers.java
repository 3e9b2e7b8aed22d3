package com.ibm.mfp.admin.commands;

import com.ibm.mfp.admin.restclient.GetXMLClient;

/**
 * Command to list all farm members in a given runtime.
 * 
 */
public class ListFarmMembers extends GetXMLClient {
	private final String runtime;

	public ListFarmMembers(String runtime) {
		this.runtime = runtime;
	}

	@Override
	protected String getPath() {
		// Unlike the other list commands, no pageSize is added, so only the base query parameters
		// are sent.
		return "management-apis/2.0/runtimes/" + encodeForURLPath(runtime) + "/farm";
	}

	@Override
	protected String getSchemaBaseName() {
		return "list-farm-members.xsd";
	}
}
