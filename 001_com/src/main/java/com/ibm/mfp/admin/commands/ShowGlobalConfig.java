/*
 * Fetches the server-wide configuration as XML from a fixed path with no runtime segment, using
 * schema show-global-config.xsd.
 */
package com.ibm.mfp.admin.commands;

import com.ibm.mfp.admin.restclient.GetXMLClient;

public class ShowGlobalConfig extends GetXMLClient {
    public static final String path = "management-apis/2.0/config";

    @Override
    protected String getPath() {
    	return path;
    }

    @Override
	protected String getSchemaBaseName() {
		return "show-global-config.xsd";
	}    
}
