/*
 * Fetches one runtime's description as XML by GET on runtimes/{runtime}, with the encoded runtime
 * name as the only variable segment. Its query string is built by combineQueryParameters from the
 * inherited parameters and null.
 */
package com.ibm.mfp.admin.commands;

import com.ibm.mfp.admin.restclient.GetXMLClient;

public class ShowRuntime extends GetXMLClient {
    private final String runtime;
        
    public ShowRuntime(String runtime) {
    	this.runtime = runtime;
    }
    
    @Override
    protected String getPath() {
    	return "management-apis/2.0/runtimes/" + encodeForURLPath(runtime);
    }

    @Override
    protected String getQueryParameters() {
    	return combineQueryParameters(super.getQueryParameters(), null);
    }

    @Override
	protected String getSchemaBaseName() {
		return "show-runtime.xsd";
	}
}
