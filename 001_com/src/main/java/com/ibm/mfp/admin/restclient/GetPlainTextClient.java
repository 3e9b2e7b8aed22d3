package com.ibm.mfp.admin.restclient;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Abstract superclass for REST client classes that implement GET requests that
 * can produce a plain-text response entity, possibly based on the Accept
 * header.
 */
public abstract class GetPlainTextClient extends RESTClient {

    /**
     * Stays false unless setDeveloperMode is called.
     */
    private boolean developerMode = false;

    /**
     * Get the URI path for GET requests.
     */
    protected abstract String getPath();

    /**
     * When true, send a query parameter "developerMode=true".
     */
    public void setDeveloperMode(boolean developerMode) {
        this.developerMode = developerMode;
    }

    /**
     * Get the query parameters, if any.
     */
    protected String getQueryParameters() {
        // Unlike the JSON-or-XML client, no prettyJSON parameter; null means the URI gets no query
        // at all.
        return developerMode ? "developerMode=true" : null;
    }

    /**
     * Get the Accept header for GET requests. Defaults to null.
     */
    protected String getMediaType() {
        // Subclasses override this to send an Accept header; the null default is passed unchanged
        // to getGETResponse.
        return null;
    }
    
    /**
     * Copies the body as text to the file; the response is closed even if copying fails.
     */
    public void execute(File destination, 
                        CloseableHttpClient client, ConnectionParams cp) throws RESTException, IOException {
        URI uri = getRESTURI(cp.getEndpoint(), getPath(), getQueryParameters());
        String mediaType = getMediaType();
        CloseableHttpResponse response = getGETResponse(uri, mediaType, client, cp);
        try {
            HttpEntity entity = response.getEntity();

            pipePlainTextEntity(destination, entity, uri);
        } finally {
            closeResponse(response);
        }
    }    

    /**
     * Same as the File variant, writing to an Appendable.
     */
    public void execute(Appendable destination, 
                        CloseableHttpClient client, ConnectionParams cp) throws RESTException, IOException {
        URI uri = getRESTURI(cp.getEndpoint(), getPath(), getQueryParameters());
        String mediaType = getMediaType();
        CloseableHttpResponse response = getGETResponse(uri, mediaType, client, cp);
        try {
            HttpEntity entity = response.getEntity();

            pipePlainTextEntity(destination, entity, uri);
        } finally {
            closeResponse(response);
        }
    }    

    /**
     * Returns the whole body as a string; unlike the XML variants this one also declares
     * IOException.
     */
    public String execute(CloseableHttpClient client, ConnectionParams cp) throws RESTException, IOException {
        URI uri = getRESTURI(cp.getEndpoint(), getPath(), getQueryParameters());
        String mediaType = getMediaType();
        CloseableHttpResponse response = getGETResponse(uri, mediaType, client, cp);
        try {
            HttpEntity entity = response.getEntity();

            return getPlainTextEntityAsString(entity, uri);
        } finally {
            closeResponse(response);
        }
    }
}
