/*
 * Fetches one application of a runtime as XML by GET on runtimes/{runtime}/applications/{name},
 * with both names passed through encodeForURLPath. The fields are protected, so subclasses can
 * read them.
 */
package com.ibm.mfp.admin.commands;

import com.ibm.mfp.admin.restclient.GetXMLClient;

public class ShowApp extends GetXMLClient {
    protected final String runtime;
    protected final String name;

    public ShowApp(String runtime, String name) {
		this.runtime = runtime;
		this.name = name;
	}
    
	@Override
    protected String getPath() {
    	return "management-apis/2.0/runtimes/" + encodeForURLPath(runtime) + "/applications/" + encodeForURLPath(name);
    }

    @Override
	protected String getSchemaBaseName() {
		return "show-app.xsd";
	}
}
