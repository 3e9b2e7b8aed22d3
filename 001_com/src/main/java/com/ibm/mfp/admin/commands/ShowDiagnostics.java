/*
 * Fetches the diagnostic report as XML from a fixed path that takes no runtime or other argument.
 */
package com.ibm.mfp.admin.commands;

import com.ibm.mfp.admin.restclient.GetXMLClient;

public class ShowDiagnostics extends GetXMLClient {
    public static final String path = "management-apis/2.0/diagnostic";

    @Override
    protected String getPath() {
    	return path;
    }

    @Override
	protected String getSchemaBaseName() {
		return "show-diagnostics.xsd";
	}    
}
