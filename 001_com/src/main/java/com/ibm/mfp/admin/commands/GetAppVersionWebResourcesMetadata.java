/*
 * Fetches one app version's web resource data as binary from the path ending in /web, built from
 * the encoded runtime, app name, environment and version; unlike the export-based commands it adds
 * no query parameters of its own.
 */
package com.ibm.mfp.admin.commands;

import com.ibm.mfp.admin.restclient.GetBinaryClient;

public class GetAppVersionWebResourcesMetadata extends GetBinaryClient {
	private final String runtime;
	private final String name;
	private final String environment;
	private final String version;

	public GetAppVersionWebResourcesMetadata(String runtime, String name, String environment, String version) {
		this.runtime = runtime;
		this.name = name;
		this.environment = environment;
		this.version = version;
	}

	@Override
	protected String getPath() {
		return "management-apis/2.0/runtimes/" + encodeForURLPath(runtime) + "/applications/" + encodeForURLPath(name) + "/" + encodeForURLPath(environment) + "/" + encodeForURLPath(version) + "/web";
	}
}
