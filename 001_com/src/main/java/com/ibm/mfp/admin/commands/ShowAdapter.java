/*
 * Fetches one adapter of a runtime as XML by GET, building the path from the runtime and adapter
 * names, each passed through encodeForURLPath, with schema show-adapter.xsd.
 */
package com.ibm.mfp.admin.commands;

import com.ibm.mfp.admin.restclient.GetXMLClient;

public class ShowAdapter extends GetXMLClient {
    private final String runtime;
    private final String name;
    
    public ShowAdapter(String runtime, String name) {
    	this.runtime = runtime;
    	this.name = name;
    }
    
    @Override
    protected String getPath() {
    	return "management-apis/2.0/runtimes/" + encodeForURLPath(runtime) + "/adapters/" + encodeForURLPath(name);
    }
    
    @Override
	protected String getSchemaBaseName() {
		return "show-adapter.xsd";
	}    
}
