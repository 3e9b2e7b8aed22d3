/*
 * Fetches a runtime's user configuration through the JSON-or-XML client, adding flattened=false to
 * the query. SetUserConfigProperty reads the result as a JSON object, edits it, and writes it back
 * through SetUserConfig.
 */
package com.ibm.mfp.admin.commands;

import com.ibm.mfp.admin.restclient.GetJSONOrXMLClient;

public class ShowUserConfig extends GetJSONOrXMLClient {
	private final String runtime;
	
	public ShowUserConfig(String runtime) {
		this.runtime = runtime;
	}

	@Override
	protected String getPath() {
		return "management-apis/2.0/runtimes/" + encodeForURLPath(runtime) + "/config";
	}
	
	@Override
	protected String getQueryParameters() {
		return combineQueryParameters(super.getQueryParameters(), "flattened=false");
	}

	@Override
	protected String getSchemaBaseName() {
		return "show-user-config.xsd";
	}
}
