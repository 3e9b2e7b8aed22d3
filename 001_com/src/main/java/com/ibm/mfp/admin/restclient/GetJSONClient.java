/*
 * Base for commands that GET a JSON resource, passing application/json as the expected type. Each
 * of the three execute overloads builds the same URI and sends the request. It then hands the
 * entity to a parent helper that writes it to a file, appends it to an Appendable or returns it as
 * a String, and closes the response afterwards.
 */
package com.ibm.mfp.admin.restclient;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.impl.client.CloseableHttpClient;

public abstract class GetJSONClient extends GetJSONInterface {
    private boolean developerMode = false;
    
    protected abstract String getPath();
    
    @Override
    public void setDeveloperMode(boolean developerMode) {
        this.developerMode = developerMode;
    }
    
    protected String getQueryParameters() {
        // prettyJSON=true is always requested, and developerMode=true is added only in developer
        // mode. Both pieces go to combineQueryParameters, the first one as null when developer
        // mode is off.
        return combineQueryParameters(developerMode ? "developerMode=true" : null, "prettyJSON=true");
    }
    
    @Override
    public void execute(File destination, CloseableHttpClient client, ConnectionParams cp) throws RESTException, IOException {
        URI uri = getRESTURI(cp.getEndpoint(), getPath(), getQueryParameters());
        CloseableHttpResponse response = getGETResponse(uri, "application/json", client, cp);
        try {
            HttpEntity entity = response.getEntity();
            pipePlainTextEntity(destination, entity, uri);
        } finally {
            closeResponse(response);
        }
    }
    
    @Override
    public void execute(Appendable destination, CloseableHttpClient client, ConnectionParams cp) throws RESTException, IOException {
        URI uri = getRESTURI(cp.getEndpoint(), getPath(), getQueryParameters());
        CloseableHttpResponse response = getGETResponse(uri, "application/json", client, cp);
        try {
            HttpEntity entity = response.getEntity();
            pipePlainTextEntity(destination, entity, uri);
        } finally {
            closeResponse(response);
        }
    }

    @Override
    public String execute(CloseableHttpClient client, ConnectionParams cp) throws RESTException {
        URI uri = getRESTURI(cp.getEndpoint(), getPath(), getQueryParameters());
        CloseableHttpResponse response = getGETResponse(uri, "application/json", client, cp);
        try {
            HttpEntity entity = response.getEntity();
            return getPlainTextEntityAsString(entity, uri);
        } finally {
            closeResponse(response);
        }
    }
}
