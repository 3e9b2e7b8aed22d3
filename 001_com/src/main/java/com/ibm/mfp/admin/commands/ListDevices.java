/*
 * Lists a runtime's devices as XML described by list-devices.xsd, optionally filtered by a search
 * query.
 */
package com.ibm.mfp.admin.commands;

import com.ibm.mfp.admin.restclient.GetXMLClient;

/**
 * Command to list all devices in a given runtime.
 * 
 */
public class ListDevices extends GetXMLClient {
	private final String runtime;
	private final String query;

	public ListDevices(String runtime, String query) {
		this.runtime = runtime;
		this.query = query;
	}

	@Override
	protected String getPath() {
		return "management-apis/2.0/runtimes/" + encodeForURLPath(runtime) + "/devices";
	}

	@Override
	protected String getQueryParameters() {
		// query= is sent only when the query is non-null and non-empty, with null passed in its
		// place otherwise; pageSize=0 is added in every case.
		return combineQueryParameters(super.getQueryParameters(),
				query!=null && !query.equals("")? "query=" + encodeForQueryParameter(query): null,
				"pageSize=0");
	}

	@Override
	protected String getSchemaBaseName() {
		return "list-devices.xsd";
	}
}
