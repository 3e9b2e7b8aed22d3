/*
 * Requests one app version's APP_DESCRIPTOR resource from the runtime's export endpoint as binary
 * data. The resource is named name$environment$version||APP_DESCRIPTOR, for example
 * app1$android$1.0||APP_DESCRIPTOR, and that whole string is encoded as the value of
 * resourceInfos.
 */
package com.ibm.mfp.admin.commands;

import com.ibm.mfp.admin.restclient.GetBinaryClient;

public class GetAppVersionContent extends GetBinaryClient {
	private final String runtime;
	private final String name;
	private final String environment;
	private final String version;

	public GetAppVersionContent(String runtime, String name, String environment, String version) {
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
		return combineQueryParameters(super.getQueryParameters(),
				"resourceInfos=" + encodeForQueryParameter(name + "$" + environment + "$" + version + "||APP_DESCRIPTOR"));
	}
}
