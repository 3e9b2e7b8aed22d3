/*
 * Fetches one version of an application as XML by GET. The path joins runtime, application name,
 * environment and version as four encoded segments in that order, so swapping environment and
 * version in the constructor addresses a different resource.
 */
package com.ibm.mfp.admin.commands;

import com.ibm.mfp.admin.restclient.GetXMLClient;

public class ShowAppVersion extends GetXMLClient {
	private final String runtime;
	private final String name;
	private final String environment;
	private final String version;
	
	public ShowAppVersion(String runtime, String name, String environment, String version) {
		this.runtime = runtime;
		this.name = name;
		this.environment = environment;
		this.version = version;
	}

	@Override
	protected String getPath() {
		return "management-apis/2.0/runtimes/" + encodeForURLPath(runtime) + "/applications/" + encodeForURLPath(name) + "/" + encodeForURLPath(environment) + "/" + encodeForURLPath(version);
	}

	@Override
	protected String getSchemaBaseName() {
		return "show-app-version.xsd";
	}
}
