package com.ibm.mfp.admin.restclient;

import com.ibm.mfp.admin.commands.EnumUtil;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.impl.client.CloseableHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Abstract superclass for actions whose response reports, in a "status"
 * attribute, whether the change lock could be acquired.
 */
public abstract class LockActionClient extends ActionClient {

    /**
     * Return type of {@link #doExecute}.
     */
    public enum LockActionResult {
        /** The action was run. */
        ok,
        /** The action was not run because the lock could not be obtained in the prescribed time. */
        timeout,
        /** The action was not run because the lock acquisition request was interrupted. */
        interrupted;
    };

    /**
     * Submit the request, and interpret the response as a
     * {@link LockActionResult}.
     */
    public LockActionResult doExecute(String xmlValidation, CloseableHttpClient client, ConnectionParams cp) throws RESTException {
        // validateResponse returns the body as a string; that string is parsed here and also
        // quoted in the error message.
        URI uri = getRESTURI(cp.getEndpoint(), getPath(), getQueryParameters());
        CloseableHttpResponse response = getResponse(uri, client, cp);
        try {
            String entityContent = validateResponse(uri, response, xmlValidation);
            LockActionResult result = null;
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // Entity references are left unexpanded; with the resolver below, nothing outside
                // the body is read.
                dbf.setExpandEntityReferences(false);
                DocumentBuilder db = dbf.newDocumentBuilder();
                // Never fetch external entities or DTDs
                db.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
                Document doc;
                
                try {
                    doc = db.parse(new InputSource(new StringReader(entityContent)));
                } catch (IOException e) {
                    // Reading from an in-memory string is wrapped unchecked rather than declared.
                    throw new RuntimeException(e);
                }
                Element rootElement = doc.getDocumentElement();
                // The root element must match getExpectedXMLRootElement; otherwise result stays
                // null and the exception below is thrown.
                if (   rootElement != null
                    && rootElement.getNodeName().equals(getExpectedXMLRootElement()) ) {
                    // DOM getAttribute returns an empty string when "status" is absent, so the
                    // lookup always receives a non-null value.
                    result = EnumUtil.enumValueLookup(rootElement.getAttribute("status"), LockActionResult.class);
                }
            }
            catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (SAXException e) {}
            // A body that is not parseable XML, has the wrong root element, or gets no status
            // value from the lookup ends here.
            if (result == null) {
                throw new RESTException("Unexpected response from " + uri +":\n"
                                      + entityContent);
            }
            return result;
        } finally {
            closeResponse(response);
        }
    }
    
    @Override
	public void execute(String xmlValidation, CloseableHttpClient client, ConnectionParams cp) throws RESTException {
        // The result is ignored; an unexpected response still raises an exception.
        doExecute(xmlValidation, client, cp);
    }
}
