package com.ibm.mfp.admin.restclient;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.impl.client.CloseableHttpClient;
import org.w3c.dom.Element;

/**
 * Abstract superclass for REST client classes that implement GET requests that
 * produce an XML response entity.
 */
public abstract class GetXMLClient extends GetXMLInterface {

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
    @Override
	public void setDeveloperMode(boolean developerMode) {
        this.developerMode = developerMode;
    }

    /**
     * Get the query parameters, if any.
     */
    protected String getQueryParameters() {
        // Only the developer-mode parameter; no prettyJSON here, and null means no query.
        return developerMode ? "developerMode=true" : null;
    }


    /**
     * Returns the basename of the XSD schema for the response's root
     * element, to be found in the subdirectory for the requested validation mode.
     */
    protected abstract String getSchemaBaseName();

    /**
     * Always asks for text/xml. The defaulted validation mode must not be null; "none" skips
     * validation, and mode m with base name b uses schema resource
     * com/ibm/ralsalor/admin/schema/m/b.
     */
    @Override
	public void execute(File destination, String xmlValidation, CloseableHttpClient client, ConnectionParams cp) 
            throws RESTException, IOException {
        URI uri = getRESTURI(cp.getEndpoint(), getPath(), getQueryParameters());
        CloseableHttpResponse response = getGETResponse(uri, "text/xml", client, cp);

        try {
            HttpEntity entity = response.getEntity();
            xmlValidation = getDefaultedXMLValidationMode(xmlValidation);
            String schemaResource =
                xmlValidation.equals("none")
                ? null
                : "com/ibm/ralsalor/admin/schema/"
                    + xmlValidation + "/" + getSchemaBaseName();
            pipeXMLEntity(destination, entity, uri, schemaResource);
        } finally {
            // Closed whether piping succeeds or throws.
            closeResponse(response);
        }
    }

    @Override
	public void execute(Appendable destination, String xmlValidation, CloseableHttpClient client, ConnectionParams cp) 
            throws RESTException, IOException {
        URI uri = getRESTURI(cp.getEndpoint(), getPath(), getQueryParameters());
        CloseableHttpResponse response = getGETResponse(uri, "text/xml", client, cp);

        try {
            HttpEntity entity = response.getEntity();
            xmlValidation = getDefaultedXMLValidationMode(xmlValidation);
            String schemaResource =
                xmlValidation.equals("none")
                ? null
                : "com/ibm/ralsalor/admin/schema/"
                    + xmlValidation + "/" + getSchemaBaseName();
            pipeXMLEntity(destination, entity, uri, schemaResource);
        } finally {
            closeResponse(response);
        }
    }

    /**
     * The string is returned only after the finally block has closed the response.
     */
    @Override
	public String execute(String xmlValidation, CloseableHttpClient client, ConnectionParams cp) throws RESTException {
        URI uri = getRESTURI(cp.getEndpoint(), getPath(), getQueryParameters());
        CloseableHttpResponse response = getGETResponse(uri, "text/xml", client, cp);

        try {
            HttpEntity entity = response.getEntity();
            xmlValidation = getDefaultedXMLValidationMode(xmlValidation);
            String schemaResource =
                xmlValidation.equals("none")
                ? null
                : "com/ibm/ralsalor/admin/schema/"
                    + xmlValidation + "/" + getSchemaBaseName();
            return getXMLEntityAsString(entity, uri, schemaResource);
        } finally {
            closeResponse(response);
        }
    }

    /**
     * Parsing works on the returned string, so it runs after the response is already closed and
     * after any schema validation done by execute.
     */
    @Override
	public Element executeToDOMRootElement (String xmlValidation, CloseableHttpClient client, ConnectionParams cp) throws RESTException {
        String entityContent = execute(xmlValidation, client, cp);
        return convertStringToDOMRootElement(entityContent);
    }
}
