/*
 * Requests a runtime's export endpoint for one adapter's content, naming it in the resourceInfos
 * query parameter as the adapter name followed by ||ADAPTER_CONTENT, with the response handled by
 * GetBinaryClient.
 */
package com.ibm.mfp.admin.commands;

import com.ibm.mfp.admin.restclient.GetBinaryClient;

public class GetAdapterContent extends GetBinaryClient {
	private final String runtime;
	private final String name;

	public GetAdapterContent(String runtime, String name) {
		this.runtime = runtime;
		this.name = name;
	}

	@Override
	protected String getPath() {
		return "management-apis/2.0/runtimes/" + encodeForURLPath(runtime) + "/export";
	}

	@Override
	protected String getQueryParameters() {
		return combineQueryParameters(super.getQueryParameters(), "resourceInfos="
				+ encodeForQueryParameter(name + "||ADAPTER_CONTENT"));
	}
}
