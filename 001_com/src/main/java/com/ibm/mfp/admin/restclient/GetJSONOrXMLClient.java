package com.ibm.mfp.admin.restclient;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Abstract superclass for REST client classes that implement GET requests that
 * can produce either a JSON or an XML response entity, based on the Accept
 * header.
 *
 */
public abstract class GetJSONOrXMLClient extends GetJSONOrXMLInterface {

    /**
     * Read on every request, so a setDeveloperMode call changes the query of the next execute call
     * only.
     */
    private boolean developerMode = false;

    /**
     * Get the URI path for GET requests.
     */
    protected abstract String getPath();

    /**
     * When true, send a query parameter "developerMode=true".
     */
    @Override
	public void setDeveloperMode(boolean developerMode) {
        this.developerMode = developerMode;
    }

    /**
     * Return query parameters for the REST endpoint.
     */
    protected String getQueryParameters() {
        // Null means no developerMode parameter; prettyJSON=true is always sent, even when XML is
        // requested.
        return combineQueryParameters(developerMode ? "developerMode=true" : null,
                                      "prettyJSON=true");
    }
    
    /**
     * Returns the basename of the XSD schema for the response's root
     * element, to be found in the subdirectory for the requested validation mode.
     */
    protected abstract String getSchemaBaseName();


    @Override
	public void execute(File destination, boolean xml, String xmlValidation, CloseableHttpClient client, ConnectionParams cp) 
        throws RESTException, IOException {
        
        // The Accept header follows the xml flag, and the same flag decides below whether the body
        // is read as XML or as plain text.
        URI uri = getRESTURI(cp.getEndpoint(), getPath(), getQueryParameters());
        CloseableHttpResponse response = getGETResponse(uri, xml ? "text/xml" : "application/json", client, cp);

        // The response is closed in finally whether piping succeeds or throws.
        try {
            HttpEntity entity = response.getEntity();
            if (xml) {
                // The defaulted mode must not be null, since equals is called on it. "none" skips
                // schema validation; any other mode m with base name b gives resource
                // com/ibm/ralsalor/admin/schema/m/b.
                xmlValidation = getDefaultedXMLValidationMode(xmlValidation);
                String schemaResource =
                    xmlValidation.equals("none")
                    ? null
                    :   "com/ibm/ralsalor/admin/schema/"
                      + xmlValidation + "/" + getSchemaBaseName();
                pipeXMLEntity(destination, entity, uri, schemaResource);
            }
            else
                pipePlainTextEntity(destination, entity, uri);
        }
        finally {
            closeResponse(response);
        }
    }

    /**
     * Same flow as the File variant, writing to an Appendable instead.
     */
    @Override
	public void execute(Appendable destination, boolean xml, String xmlValidation, CloseableHttpClient client, ConnectionParams cp) 
            throws RESTException, IOException {
        
        URI uri = getRESTURI(cp.getEndpoint(), getPath(), getQueryParameters());
        CloseableHttpResponse response = getGETResponse(uri, xml ? "text/xml" : "application/json", client, cp);

        try {
            HttpEntity entity = response.getEntity();
            if (xml) {
                xmlValidation = getDefaultedXMLValidationMode(xmlValidation);
                String schemaResource =
                    xmlValidation.equals("none")
                    ? null
                    :   "com/ibm/ralsalor/admin/schema/"
                      + xmlValidation + "/" + getSchemaBaseName();
                pipeXMLEntity(destination, entity, uri, schemaResource);
            }
            else
                pipePlainTextEntity(destination, entity, uri);
        }
        finally {
            closeResponse(response);
        }
    }

    /**
     * Same flow, returning the body; the response is still closed before the value reaches the
     * caller.
     */
    @Override
	public String execute(boolean xml, String xmlValidation, CloseableHttpClient client, ConnectionParams cp) throws RESTException {
        
        URI uri = getRESTURI(cp.getEndpoint(), getPath(), getQueryParameters());
        CloseableHttpResponse response = getGETResponse(uri, xml ? "text/xml" : "application/json", client, cp);

        try {
            HttpEntity entity = response.getEntity();
            if (xml) {
                xmlValidation = getDefaultedXMLValidationMode(xmlValidation);
                String schemaResource =
                    xmlValidation.equals("none")
                    ? null
                    :   "com/ibm/ralsalor/admin/schema/"
                      + xmlValidation + "/" + getSchemaBaseName();
                return getXMLEntityAsString(entity, uri, schemaResource);
            }
            else
                return getPlainTextEntityAsString(entity, uri);
        }
        finally {
            closeResponse(response);
        }
    }
}
