/*
 * Reads one app version's descriptor as JSON from a path built from the runtime, app name,
 * environment and version, each encoded separately and joined with slashes, for example
 * runtimes/mfp/applications/app1/android/1.0/descriptor.
 */
package com.ibm.mfp.admin.commands;

import com.ibm.mfp.admin.restclient.GetJSONClient;

public class GetAppVersionDescriptor extends GetJSONClient {
	private final String runtime;
	private final String name;
	private final String environment;
	private final String version;

	public GetAppVersionDescriptor(String runtime, String name, String environment, String version) {
		this.runtime = runtime;
		this.name = name;
		this.environment = environment;
		this.version = version;
	}

	@Override
	protected String getPath() {
		return "management-apis/2.0/runtimes/" + encodeForURLPath(runtime) + "/applications/" + encodeForURLPath(name)
				+ "/" + encodeForURLPath(environment) + "/" + encodeForURLPath(version) + "/descriptor";
	}
}
