/*
 * Deletes a runtime with a DELETE to the 2.0 management API. The condition value travels as a mode
 * query parameter. getPath names the runtime resource, getQueryParameters adds the mode, and
 * getResponse sends the DELETE asking for XML. The last two methods name the expected result
 * document.
 */
package com.ibm.mfp.admin.commands;

import com.ibm.mfp.admin.restclient.ActionClient;
import com.ibm.mfp.admin.restclient.ConnectionParams;
import com.ibm.mfp.admin.restclient.RESTException;

import java.net.URI;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.impl.client.CloseableHttpClient;

public class DeleteRuntime extends ActionClient {
    private final String runtime;
    private final String condition;

    public DeleteRuntime(String runtime, String condition) {
        this.runtime = runtime;
        this.condition = condition;
    }

    @Override
    protected String getPath() {
        return "management-apis/2.0/runtimes/" + encodeForURLPath(runtime);
    }
    
    @Override
    protected String getQueryParameters() {
        // Adds mode to whatever query the superclass builds; condition is inserted without
        // encoding, so condition "empty" gives mode=empty.
        return combineQueryParameters(super.getQueryParameters(),
    			"mode=" + condition);
    }
    
    @Override
    protected CloseableHttpResponse getResponse(URI uri, CloseableHttpClient client, ConnectionParams cp) throws RESTException {
        // Sends a DELETE with no body, asking for a text/xml reply.
        return getDELETEResponse(uri, "text/xml", client, cp);
    }

    @Override
    protected String getSchemaBaseName() {
        return "delete-runtime.xsd";
    }
    
    @Override
    protected String getExpectedXMLRootElement() {
        return "delete-runtime-result";
    }
}
