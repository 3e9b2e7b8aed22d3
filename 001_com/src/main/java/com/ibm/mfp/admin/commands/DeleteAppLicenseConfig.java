/*
 * Removes the license configuration of one application in a runtime with a DELETE to the 2.0
 * management API. getPath builds the resource path and getResponse sends the DELETE asking for
 * XML. The schema and root-element overrides name the expected result document.
 */
package com.ibm.mfp.admin.commands;

import com.ibm.mfp.admin.restclient.ActionClient;
import com.ibm.mfp.admin.restclient.ConnectionParams;
import com.ibm.mfp.admin.restclient.RESTException;

import java.net.URI;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.impl.client.CloseableHttpClient;

public class DeleteAppLicenseConfig extends ActionClient {
    private final String runtime;
    private final String name;

    public DeleteAppLicenseConfig(String runtime, String name) {
        this.runtime = runtime;
        this.name = name;
    }
    
    @Override
    protected String getPath() {
        // For example, runtime "mfp" and name "bank" give
        // management-apis/2.0/runtimes/mfp/license/bank.
        return "management-apis/2.0/runtimes/" + encodeForURLPath(runtime) + "/license/" + encodeForURLPath(name);
    }
    
    @Override
    protected CloseableHttpResponse getResponse(URI uri, CloseableHttpClient client, ConnectionParams cp) throws RESTException {
        // Sends a plain DELETE with no body, asking for a text/xml reply to match the result
        // schema.
        return getDELETEResponse(uri, "text/xml", client, cp);
    }

    @Override
    protected String getSchemaBaseName() {
        return "delete-app-license-config.xsd";
    }
    
    @Override
    protected String getExpectedXMLRootElement() {
        return "delete-app-licenseconfig-result";
    }
}
