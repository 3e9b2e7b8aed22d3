/*
 * Fetches the license configuration of one application as XML by GET. The path puts the encoded
 * name under the runtime's license segment rather than under applications, and the schema is
 * show-app-license-config.xsd.
 */
package com.ibm.mfp.admin.commands;

import com.ibm.mfp.admin.restclient.GetXMLClient;

public class ShowAppLicenseConfig extends GetXMLClient {

	private final String runtime;
    private final String name;

	public ShowAppLicenseConfig(String runtime, String name) {
		this.runtime = runtime;
    	this.name = name;
	}
	 
    @Override
    protected String getPath() {
            return "management-apis/2.0/runtimes/" + encodeForURLPath(runtime) + "/license/" + encodeForURLPath(name);
    }
	
    @Override
    protected String getSchemaBaseName() {
            return "show-app-license-config.xsd";
    }

}
