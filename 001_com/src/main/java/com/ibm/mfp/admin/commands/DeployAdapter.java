/*
 * Deploys an adapter file to a runtime by posting it to the runtime's adapters collection in the
 * 2.0 management API. getPath names the collection, getResponse uploads the file through the
 * base-class file-post helper and asks for XML, and the last two methods name the expected result
 * document.
 */
package com.ibm.mfp.admin.commands;

import com.ibm.mfp.admin.restclient.ActionClient;
import com.ibm.mfp.admin.restclient.ConnectionParams;
import com.ibm.mfp.admin.restclient.RESTException;

import java.io.File;
import java.net.URI;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.impl.client.CloseableHttpClient;

public class DeployAdapter extends ActionClient {
    private final String runtime;
    private final File file;

    public DeployAdapter(String runtime, File file) {
        this.runtime = runtime;
        this.file = file;
    }
    
    @Override
    protected String getPath() {
        // For example, runtime "mfp" gives management-apis/2.0/runtimes/mfp/adapters; the adapter
        // name is not part of the path.
        return "management-apis/2.0/runtimes/" + encodeForURLPath(runtime) + "/adapters";
    }

    @Override
    protected CloseableHttpResponse getResponse(URI uri, CloseableHttpClient client, ConnectionParams cp) throws RESTException {
        // The file is read when the request is sent, not when the command is built.
        return getPOSTFileResponse(uri, file, "text/xml", client, cp);
    }

    @Override
    protected String getSchemaBaseName() {
      return "deploy-adapter.xsd";
    }
    
    @Override
    protected String getExpectedXMLRootElement() {
        return "deploy-adapter-result";
    }
}
