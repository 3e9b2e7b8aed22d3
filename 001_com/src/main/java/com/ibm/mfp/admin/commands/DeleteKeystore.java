/*
 * Removes the keystore of one runtime with a DELETE to the 2.0 management API. getPath builds the
 * runtime's keystore path, getResponse sends the DELETE asking for XML, and the last two methods
 * name the expected result document.
 */
package com.ibm.mfp.admin.commands;

import com.ibm.mfp.admin.restclient.ActionClient;
import com.ibm.mfp.admin.restclient.ConnectionParams;
import com.ibm.mfp.admin.restclient.RESTException;

import java.net.URI;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.impl.client.CloseableHttpClient;

public class DeleteKeystore extends ActionClient {
    private final String runtime;

    public DeleteKeystore(String runtime) {
        this.runtime = runtime;
    }
    
    @Override
    protected String getPath() {
        // For example, runtime "mfp" gives management-apis/2.0/runtimes/mfp/keystore, the same
        // path that DeployKeystore posts to.
        return "management-apis/2.0/runtimes/" + encodeForURLPath(runtime) + "/keystore";
    }
    
    @Override
    protected CloseableHttpResponse getResponse(URI uri, CloseableHttpClient client, ConnectionParams cp) throws RESTException {
        // Sends a DELETE with no body and asks for a text/xml reply.
        return getDELETEResponse(uri, "text/xml", client, cp);
    }

    @Override
    protected String getSchemaBaseName() {
        return "delete-keystore.xsd";
    }
    
    @Override
    protected String getExpectedXMLRootElement() {
        return "delete-keystore-result";
    }
}
