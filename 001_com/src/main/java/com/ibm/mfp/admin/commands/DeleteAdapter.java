/*
 * Removes one adapter from a runtime by sending a DELETE request to the 2.0 management API.
 * Through ActionClient overrides, getPath gives the resource path and getResponse sends the
 * DELETE, asking for an XML reply. The last two methods name the schema file and the root element
 * of the expected result.
 */
package com.ibm.mfp.admin.commands;

import com.ibm.mfp.admin.restclient.ActionClient;
import com.ibm.mfp.admin.restclient.ConnectionParams;
import com.ibm.mfp.admin.restclient.RESTException;

import java.net.URI;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.impl.client.CloseableHttpClient;

public class DeleteAdapter extends ActionClient {
    private final String runtime;
    private final String name;

    public DeleteAdapter(String runtime, String name) {
        this.runtime = runtime;
        this.name = name;
    }
    
    @Override
    protected String getPath() {
        // Each value passes through encodeForURLPath before joining; runtime "mfp" and name "acct"
        // give management-apis/2.0/runtimes/mfp/adapters/acct.
        return "management-apis/2.0/runtimes/" + encodeForURLPath(runtime) + "/adapters/" + encodeForURLPath(name);
    }
    
    @Override
    protected CloseableHttpResponse getResponse(URI uri, CloseableHttpClient client, ConnectionParams cp) throws RESTException {
        // The text/xml argument asks for an XML reply, in line with the XSD and root element named
        // below.
        return getDELETEResponse(uri, "text/xml", client, cp);
    }

    @Override
    protected String getSchemaBaseName() {
      return "delete-adapter.xsd";
    }
    
    @Override
    protected String getExpectedXMLRootElement() {
        return "delete-adapter-result";
    }
}
