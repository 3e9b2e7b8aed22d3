/*
 * Gets one app version's web resources through the runtime export endpoint. It asks for the
 * APP_WEB_CONTENT resource in resourceInfos and gives the super class the entry path of a zip
 * file.
 */
package com.ibm.mfp.admin.commands;

import com.ibm.mfp.admin.restclient.GetBinaryZipElementClient;

public class GetAppVersionWebResources extends GetBinaryZipElementClient {
	private final String runtime;
	private final String name;
	private final String environment;
	private final String version;

	public GetAppVersionWebResources(String runtime, String name, String environment, String version) {
		// For app1, android and 1.0 the entry path is
		// application/webResources/app1_android_1.0.zip; these values are joined here without
		// encoding.
		super("application/webResources/" + name + "_" + environment + "_" + version + ".zip");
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
				+ encodeForQueryParameter(name + "$" + environment + "$" + version + "||APP_WEB_CONTENT"));
	}
}
