/*
 * Lists the confidential clients of one runtime through the JSON-or-XML client, using the
 * runtime's confidentialclients path. Unlike the configuration commands, it adds no query
 * parameter and returns the inherited ones unchanged.
 */
package com.ibm.mfp.admin.commands;

import com.ibm.mfp.admin.restclient.GetJSONOrXMLClient;

public class ShowConfidentialClients extends GetJSONOrXMLClient {
	private final String runtime;
	
	public ShowConfidentialClients(String runtime) {
		this.runtime = runtime;
	}
	
	@Override
	protected String getPath() {
		return "management-apis/2.0/runtimes/" + encodeForURLPath(runtime) + "/confidentialclients";
	}
	
	@Override
	protected String getQueryParameters() {
		return super.getQueryParameters();
	}

	@Override
	protected String getSchemaBaseName() {
		return "show-confidential-clients.xsd";
	}
}
