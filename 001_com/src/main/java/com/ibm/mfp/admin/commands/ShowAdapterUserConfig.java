/*
 * Fetches an adapter's user configuration from the runtime's adapters/{name}/config path through
 * the JSON-or-XML client. flattened=false is added to the inherited query parameters, as in
 * ShowUserConfig and ShowAppVersionUserConfig, and the schema is show-adapter-user-config.xsd.
 */
package com.ibm.mfp.admin.commands;

import com.ibm.mfp.admin.restclient.GetJSONOrXMLClient;

public class ShowAdapterUserConfig extends GetJSONOrXMLClient {
	private final String runtime;
	private final String name;
	
	public ShowAdapterUserConfig(String runtime, String name) {
		this.runtime = runtime;
		this.name = name;
	}

	@Override
	protected String getPath() {
		return "management-apis/2.0/runtimes/" + encodeForURLPath(runtime) + "/adapters/" + encodeForURLPath(name) + "/config";
	}
	
	@Override
	protected String getQueryParameters() {
		return combineQueryParameters(super.getQueryParameters(), "flattened=false");
	}

	@Override
	protected String getSchemaBaseName() {
		return "show-adapter-user-config.xsd";
	}
}
