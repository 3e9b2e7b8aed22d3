/*
 * Removes one version of an application, identified by runtime, application name, environment and
 * version, with a DELETE to the 2.0 management API. getPath joins the four values into the
 * resource path and getResponse sends the DELETE asking for XML. The schema and root-element
 * overrides name the expected result. DeleteApp also uses this class to remove every version of an
 * application.
 */
package com.ibm.mfp.admin.commands;

import com.ibm.mfp.admin.restclient.ActionClient;
import com.ibm.mfp.admin.restclient.ConnectionParams;
import com.ibm.mfp.admin.restclient.RESTException;

import java.net.URI;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.impl.client.CloseableHttpClient;

public class DeleteAppVersion extends ActionClient {
    private final String runtime;
    private final String name;
    private final String environment;
    private final String version;

    public DeleteAppVersion(String runtime, String name, String environment, String version) {
        this.runtime = runtime;
        this.name = name;
        this.environment = environment;
        this.version = version;
    }
    
    @Override
    protected String getPath() {
        // Each part is encoded on its own; runtime "mfp", name "bank", environment "ios" and
        // version "1.0" give management-apis/2.0/runtimes/mfp/applications/bank/ios/1.0.
        return "management-apis/2.0/runtimes/" + encodeForURLPath(runtime) + "/applications/" + encodeForURLPath(name) + "/" + encodeForURLPath(environment) + "/" + encodeForURLPath(version);
    }
    
    @Override
    protected CloseableHttpResponse getResponse(URI uri, CloseableHttpClient client, ConnectionParams cp) throws RESTException {
        // Sends a DELETE with no body, asking for a text/xml reply.
        return getDELETEResponse(uri, "text/xml", client, cp);
    }

    @Override
    protected String getSchemaBaseName() {
        return "delete-app-version.xsd";
    }
    
    @Override
    protected String getExpectedXMLRootElement() {
        return "delete-appversion-result";
    }
}
