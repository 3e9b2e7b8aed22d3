/*
 * Removes the authenticity data stored for one application version with a DELETE to the 2.0
 * management API. The version is identified by runtime, application name, environment and version,
 * as in DeleteAppVersion, with an extra authenticity segment at the end of the path. getResponse
 * sends the DELETE asking for XML, and the last two methods name the expected result document.
 */
package com.ibm.mfp.admin.commands;

import com.ibm.mfp.admin.restclient.ActionClient;
import com.ibm.mfp.admin.restclient.ConnectionParams;
import com.ibm.mfp.admin.restclient.RESTException;

import java.net.URI;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.impl.client.CloseableHttpClient;

public class DeleteAppVersionAuthenticityData extends ActionClient {
    private final String runtime;
    private final String name;
    private final String environment;
    private final String version;

    public DeleteAppVersionAuthenticityData(String runtime, String name, String environment, String version) {
        this.runtime = runtime;
        this.name = name;
        this.environment = environment;
        this.version = version;
    }
    
    @Override
    protected String getPath() {
        // For example, runtime "mfp", name "bank", environment "ios" and version "1.0" give
        // management-apis/2.0/runtimes/mfp/applications/bank/ios/1.0/authenticity.
        return "management-apis/2.0/runtimes/" + encodeForURLPath(runtime) + "/applications/" + encodeForURLPath(name) + "/" + encodeForURLPath(environment) + "/" + encodeForURLPath(version) + "/authenticity";
    }
    
    @Override
    protected CloseableHttpResponse getResponse(URI uri, CloseableHttpClient client, ConnectionParams cp) throws RESTException {
        // Sends a DELETE with no body, asking for a text/xml reply matching the schema below.
        return getDELETEResponse(uri, "text/xml", client, cp);
    }

    @Override
    protected String getSchemaBaseName() {
        return "delete-app-version-authenticity-data.xsd";
    }
    
    @Override
    protected String getExpectedXMLRootElement() {
        return "delete-appversion-authenticitydata-result";
    }
}
