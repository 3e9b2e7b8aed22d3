/*
 * Fetches the user configuration of one application version through the JSON-or-XML client. The
 * path is ShowAppVersion's path with /config appended. The query adds flattened=false to the
 * inherited parameters, as ShowUserConfig does for the runtime-wide configuration.
 */
package com.ibm.mfp.admin.commands;

import com.ibm.mfp.admin.restclient.GetJSONOrXMLClient;

public class ShowAppVersionUserConfig extends GetJSONOrXMLClient {
	private final String runtime;
	private final String name;
	private final String environment;
	private final String version;
	
	public ShowAppVersionUserConfig(String runtime, String name, String environment, String version) {
		this.runtime = runtime;
		this.name = name;
		this.environment = environment;
		this.version = version;
	}
	
	@Override
	protected String getPath() {
		return "management-apis/2.0/runtimes/" + encodeForURLPath(runtime) + "/applications/" + encodeForURLPath(name) + "/" + encodeForURLPath(environment) + "/" + encodeForURLPath(version) + "/config";
	}
	
	@Override
	protected String getQueryParameters() {
		return combineQueryParameters(super.getQueryParameters(), "flattened=false");
	}
	
	@Override
	protected String getSchemaBaseName() {
		return "show-app-version-user-config.xsd";
	}
}
