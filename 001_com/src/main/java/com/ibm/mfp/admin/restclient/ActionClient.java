/*
 * Base for commands that call a REST action and expect an XML reply. execute builds the URI from
 * the endpoint, the subclass path and the query string, lets the subclass send the request, then
 * reads and validates the body through validateResponse. The body is parsed with external entities
 * and external DTD loading turned off, and warnings found in it are printed. A wrong root name, a
 * missing or false ok attribute, or unparsable XML all end in one RESTException that quotes the
 * body, and the response is closed in every case.
 */
package com.ibm.mfp.admin.restclient;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.impl.client.CloseableHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public abstract class ActionClient extends ActionInterface {
    private final static boolean showResponse = false;
    
    protected abstract String getPath();

    /**
     * Returns developerMode=true only in developer mode and null otherwise; subclasses may
     * override to add their own parameters.
     */
    protected String getQueryParameters() {
        return isDeveloperMode() ? "developerMode=true" : null;
    }

    protected abstract CloseableHttpResponse getResponse(URI uri, CloseableHttpClient client, ConnectionParams cp) throws RESTException;
    protected abstract String getSchemaBaseName();
    protected abstract String getExpectedXMLRootElement();
    
    /**
     * The mode is first resolved through getDefaultedXMLValidationMode, then the entity is read as
     * a string by getXMLEntityAsString with either a schema resource path or null.
     */
    protected String validateResponse(URI uri, CloseableHttpResponse response, String xmlValidation) throws RESTException {
        HttpEntity entity = response.getEntity();
        xmlValidation = getDefaultedXMLValidationMode(xmlValidation);
        // The mode "none" skips schema validation. Any other mode names a directory, so mode M
        // with base name B gives com/ibm/ralsalor/admin/schema/M/B.
        String schemaResource = xmlValidation.equals("none") ? 
                null : "com/ibm/ralsalor/admin/schema/" + xmlValidation + "/" + getSchemaBaseName();
        return getXMLEntityAsString(entity, uri, schemaResource);
    }
    
    @Override
    public void execute(String xmlValidation, CloseableHttpClient client, ConnectionParams cp) throws RESTException {
        URI uri = getRESTURI(cp.getEndpoint(), getPath(), getQueryParameters());
        CloseableHttpResponse response = getResponse(uri, client, cp);
        try {
            String entityContent = validateResponse(uri, response, xmlValidation);
            // ok is set only by a matching root carrying ok="true"; every other path, including
            // parse failures, reaches the RESTException below.
            boolean ok = false;

            //parse the response XML
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // With these three features off, the parser does not fetch outside resources named
                // in the response.
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc;
                try {
                    doc = db.parse(new InputSource(new StringReader(entityContent)));
                } catch (IOException e) {
                    // An IOException from parsing is rethrown unchecked instead of being reported
                    // as an unexpected response.
                    throw new RuntimeException(e);
                }
                Element rootElement = doc.getDocumentElement();
                // A reply <R ok="true"> where R equals getExpectedXMLRootElement() sets ok; <R
                // ok="false"> or any other root name leaves it false. Warnings are searched only
                // when the root name matches.
                if(rootElement != null && rootElement.getNodeName().equals(getExpectedXMLRootElement())) {
                    if("true".equals(rootElement.getAttribute("ok"))) {
                        ok = true;
                    }
                    
                    NodeList rootChildren = rootElement.getChildNodes();
                    int rootChildrenCount =  rootChildren.getLength();
                    //The warning tag can be either within the transaction tag or on its own.
                    for(int i = 0; i < rootChildrenCount; i++) {
                        Node rootChild = rootChildren.item(i);
                        if(rootChild instanceof Element && "transaction".equals(rootChild.getNodeName())) {
                            Element transactionElement = (Element)rootChild;

                            NodeList transactionChildren = transactionElement.getChildNodes();
                            int transactionChildrenCount = transactionChildren.getLength();
                            for(int j = 0; j < transactionChildrenCount; j++) {
                                Node transactionChild = transactionChildren.item(j);
                                if(transactionChild instanceof Element && ("warnings".equals(transactionChild.getNodeName()))) {
                                    //Warnings tag leads to warning tag.
                                    Element warningsElement = (Element)transactionChild;
                                    NodeList warningsChildren = warningsElement.getChildNodes();
                                    int warningsChildrenCount = warningsChildren.getLength();
                                    for(int k = 0; k < warningsChildrenCount; k++) {
                                        Node warningsChild = warningsChildren.item(k);
                                        if(warningsChild instanceof Element && "warning".equals(warningsChild.getNodeName())) {
                                            Element warningElement = (Element)warningsChild;
                                            displayWarning(warningElement);
                                        }
                                    }
                                }
                            }
                        }
                        if(rootChild instanceof Element && "warning".equals(rootChild.getNodeName())) {
                            Element warningElement = (Element)rootChild;
                            displayWarning(warningElement);
                        }
                    }
                }
            }
            //parse errors are not reported here; the failure is reported below as an unexpected response.
            catch (ParserConfigurationException e) {
            	e.printStackTrace();
            }
            catch(SAXException e) {
            	
            }
            if(!ok) {
                throw new RESTException("Unexpected response from " + uri + ":\n" + entityContent);
            }
        } finally {
            // Runs on success and after every exception, including unchecked ones from parsing.
            closeResponse(response);
        }
    }

    /**
     * An element without a details attribute yields an empty string from getAttribute, so an empty
     * line is printed.
     */
    private static void displayWarning(Element warningElement) {
        String warningMessage = warningElement.getAttribute("details");
        if (warningMessage != null) {
            System.out.println(warningMessage);
        }
    }
}
