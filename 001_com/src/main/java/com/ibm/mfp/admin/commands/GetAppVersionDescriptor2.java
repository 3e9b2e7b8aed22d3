/*
 * Gets an app version's descriptor through the runtime export endpoint rather than the descriptor
 * path. It asks for the APP_DESCRIPTOR resource in resourceInfos and gives the super class the
 * entry path of a JSON file.
 */
package com.ibm.mfp.admin.commands;

import com.ibm.mfp.admin.restclient.GetBinaryZipElementClient;

public class GetAppVersionDescriptor2 extends GetBinaryZipElementClient {
	private final String runtime;
	private final String name;
	private final String environment;
	private final String version;

	public GetAppVersionDescriptor2(String runtime, String name, String environment, String version) {
		// For app1, android and 1.0 the entry path is
		// application/descriptor/app1_android_1.0.json; these values are joined here without
		// encoding.
		super("application/descriptor/" + name + "_" + environment + "_" + version + ".json");
		this.runtime = runtime;
		this.name = name;
		this.environment = environment;
		this.version = version;
	}

	@Override
	protected String getPath() {
		return "management-apis/2.0/runtimes/" + encodeForURLPath(runtime) + "/export";
	}

	@Override
	protected String getQueryParameters() {
		return combineQueryParameters(super.getQueryParameters(), "resourceInfos="
				+ encodeForQueryParameter(name + "$" + environment + "$" + version + "||APP_DESCRIPTOR"));
	}
}
