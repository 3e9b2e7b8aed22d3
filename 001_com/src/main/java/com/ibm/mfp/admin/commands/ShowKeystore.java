/*
 * Fetches the keystore information of one runtime as XML by GET on the runtime's keystore path,
 * with schema show-keystore.xsd.
 */
package com.ibm.mfp.admin.commands;

import com.ibm.mfp.admin.restclient.GetXMLClient;

public class ShowKeystore extends GetXMLClient {
    private final String runtime;
    
    public ShowKeystore(String runtime) {
    	this.runtime = runtime;
    }
    
    @Override
    protected String getPath() {
    	return "management-apis/2.0/runtimes/" + encodeForURLPath(runtime) + "/keystore";
    }

    @Override
	protected String getSchemaBaseName() {
		return "show-keystore.xsd";
	}    
}
