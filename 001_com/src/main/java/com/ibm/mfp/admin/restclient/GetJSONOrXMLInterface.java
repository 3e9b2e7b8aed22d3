package com.ibm.mfp.admin.restclient;

import java.io.File;
import java.io.IOException;

import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Abstract interface for REST client classes that implement GET requests that
 * can produce either a JSON or an XML response entity, based on the Accept
 * header.
 */
public abstract class GetJSONOrXMLInterface extends RESTClient {

    /**
     * When true, send a query parameter "developerMode=true".
     */
    public abstract void setDeveloperMode(boolean developerMode);

   /**
     * Sends the REST request, reads the response as (UTF-8-encoded) text or XML
     * and outputs the result as UTF-8-encoded text to a File. The Accept header
     * is chosen as follows:
     * <ul>
     * <li> <tt>text/xml</tt> if <tt>xml</tt> is true
     * <li> <tt>application/json</tt> if <tt>xml</tt> is false
     * </ul>
     */
    public abstract void execute(File destination,
                        boolean xml,
                        String xmlValidation,
                        CloseableHttpClient client,
                        ConnectionParams cp) throws RESTException, IOException;
    /**
     * Same as {@link #execute(File, boolean, String, CloseableHttpClient, ConnectionParams)}, except output
     * goes to an Appendable. Output to System.out can be provided
     * using {@link #getSystemOutAppendable(boolean)}.
     */
    public abstract void execute(Appendable destination,
                        boolean xml,
                        String xmlValidation,
                        CloseableHttpClient client,
                        ConnectionParams cp) throws RESTException, IOException;
    /**
     * Same as {@link #execute(Appendable, boolean, String, CloseableHttpClient, ConnectionParams)}, except the
     * output is returned.
     */
    public abstract String execute(boolean xml, String xmlValidation, CloseableHttpClient client, ConnectionParams cp) throws RESTException;
    
    /**
     * Returns an Appendable connected to {@link System#out}, suited either for
     * XML output ({@link GetXMLInterface#getSystemOutForXML()}) or for JSON
     * output ({@link GetJSONInterface#getSystemOutForJSON()}).
     * @param xml true for XML output, false for JSON output
     */
    public static Appendable getSystemOutAppendable(boolean xml) {
        // Pass the same xml flag as to execute, so console output matches the format requested in
        // the Accept header. XML output goes through the helper that writes unprintable characters
        // as character references; JSON output uses its own helper, since JSON has no such
        // references.
        if (xml) 
            return GetXMLInterface.getSystemOutForXML();
        else
            return GetJSONInterface.getSystemOutForJSON();
    }
}
