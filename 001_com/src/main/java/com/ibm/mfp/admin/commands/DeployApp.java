/*
 * Deploys an application by posting a file to a runtime's applications collection in the 2.0
 * management API. Unlike DeployAdapter, it sends the file as the raw request body labelled
 * application/json. The last two methods name the expected XML result document.
 */
package com.ibm.mfp.admin.commands;

import com.ibm.mfp.admin.restclient.ActionClient;
import com.ibm.mfp.admin.restclient.ConnectionParams;
import com.ibm.mfp.admin.restclient.RESTException;

import java.io.File;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.CloseableHttpClient;

public class DeployApp extends ActionClient {
    private final String runtime;
    private final File file;

    public DeployApp(String runtime, File file) {
        this.runtime = runtime;
        this.file = file;
    }
    
    @Override
    protected String getPath() {
        // For example, runtime "mfp" gives management-apis/2.0/runtimes/mfp/applications.
        return "management-apis/2.0/runtimes/" + encodeForURLPath(runtime) + "/applications";
    }

    @Override
    protected CloseableHttpResponse getResponse(URI uri, CloseableHttpClient client, ConnectionParams cp) throws RESTException {
        // FileEntity streams the file as the whole body with the application/json content type, so
        // the file is expected to hold JSON.
        HttpEntity entity = new FileEntity(file, ContentType.APPLICATION_JSON);
        return getPOSTResponse(uri, entity, "text/xml", client, cp);
    }

    @Override
    protected String getSchemaBaseName() {
      return "deploy-app.xsd";
    }
    
    @Override
    protected String getExpectedXMLRootElement() {
        return "deploy-application-result";
    }
}
