/*
 * Fetches user and configuration information as XML from a fixed path outside management-apis;
 * ShowVersions reads version attributes from it.
 */
package com.ibm.mfp.admin.commands;

import com.ibm.mfp.admin.restclient.GetXMLClient;

public class ShowInfo extends GetXMLClient {
    public static final String path = "userAndConfigInfo";

    @Override
    protected String getPath() {
    	return path;
    }

    @Override
	protected String getSchemaBaseName() {
		return "show-info.xsd";
	}    
}
