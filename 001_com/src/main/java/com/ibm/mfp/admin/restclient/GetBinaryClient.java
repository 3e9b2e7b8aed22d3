/*
 * Base for commands that download a binary resource with a GET request for
 * application/octet-stream. Both execute methods build the URI from the endpoint, the subclass
 * path and an optional developerMode=true query. They open the response body with buffering and
 * copy it with pipeEntityContentAsBytes. Cleanup runs innermost first: destination, then input
 * stream, then response.
 */
package com.ibm.mfp.admin.restclient;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.impl.client.CloseableHttpClient;

public abstract class GetBinaryClient extends RESTClient {
    private boolean developerMode = false;
    
    protected abstract String getPath();
    
    public void setDeveloperMode(boolean developerMode) {
        this.developerMode = developerMode;
    }
    
    protected String getQueryParameters() {
        return developerMode ? "developerMode=true" : null;
    }
    
    public void execute(File destination, CloseableHttpClient client, ConnectionParams cp) throws RESTException, IOException {
        URI uri = getRESTURI(cp.getEndpoint(), getPath(), getQueryParameters());
        CloseableHttpResponse response = getGETResponse(uri, "application/octet-stream", client, cp);
        try {
            HttpEntity entity = response.getEntity();
            InputStream stream;
            try {
                stream = entity.getContent();
            } catch(IOException e) {
                // Failure to open the body is wrapped in a RESTException that names the URI.
                throw new RESTException("Error starting to read from " + uri, e);
            }
            stream = new BufferedInputStream(stream);
            try {
                // The file is created or truncated before any bytes arrive; success stays false
                // unless copying finishes, so a failed or interrupted download deletes the partial
                // file.
                FileOutputStream ostream = new FileOutputStream(destination);
                boolean success = false;
                try {
                    pipeEntityContentAsBytes(ostream, stream, uri);
                    success = true;
                } finally {
                    try {
                        ostream.close();
                    } finally {
                        // The delete sits in a nested finally so it still runs when closing the
                        // file stream itself throws.
                        if(!success) {
                            destination.delete();
                        }
                    }
                }
            } finally {
                try {
                    stream.close();
                } catch (IOException e) {
                    // ignore: the stream could not be closed
                }
            }
        } finally {
            closeResponse(response);
        }
    }

    /**
     * Copies to a caller-owned stream, which is not closed here; bytes written before a failure
     * stay in it.
     */
    public void execute(OutputStream destination, CloseableHttpClient client, ConnectionParams cp) throws RESTException, IOException {
        URI uri = getRESTURI(cp.getEndpoint(), getPath(), getQueryParameters());
        CloseableHttpResponse response = getGETResponse(uri, "application/octet-stream", client, cp);
        try {
            HttpEntity entity = response.getEntity();
            InputStream stream;
            try {
                stream = entity.getContent();
            } catch(IOException e) {
                throw new RESTException("Error starting to read from " + uri, e);
            }
            stream = new BufferedInputStream(stream);
            try {
                pipeEntityContentAsBytes(destination, stream, uri);
            } finally {
                try {
                    stream.close();
                } catch (IOException e) {
                    // ignore: the stream could not be closed
                }
            }
        } finally {
            closeResponse(response);
        }
    }
}
