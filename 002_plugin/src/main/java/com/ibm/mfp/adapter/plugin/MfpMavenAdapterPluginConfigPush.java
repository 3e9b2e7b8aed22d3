package com.ibm.mfp.adapter.plugin;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.nio.charset.UnsupportedCharsetException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * MFPF maven plugin goal which pushes the configuration of the adapter to the MFPF server.
 * The needed atrributes are taken from the project/pom properties.
 *
 */
public class MfpMavenAdapterPluginConfigPush extends AbstractMojo {

    /**
     * The MFPF server url.
     */
    private String mfpfUrl;

    /**
     * The MFPF server runtime.
     */
    private String mfpfRuntime;

    /**
     * The MFPF server username.
     */
    private String mfpfUser;

    /**
     * The MFPF server password.
     */
    private String mfpfPassword;
    
    /**
     * The maven artifactId of the project. The name of the adapter will be taken from the artifactId.
     */
    private String artifactId;

    /**
     * The adapter configuration file.
     */
    private File mfpfConfigFile;
    
    /**
     * The adapter name installed in the MFPF server.
     */
    private String adapterName;

    private static final String UTF_8 = "UTF-8";

    /**
     * The main function which is called when the goal is executed.
     */
    @Override
    public void execute() throws MojoExecutionException {
        
        // Derive the adapter name from the artifactId
        adapterName = MfpMavenAdapterPluginUtil.getAdapterNameFromArtifactId(artifactId);
        
        // Set the configuration URI
        URI uri = MfpMavenAdapterPluginUtil.getRESTURI(mfpfUrl, mfpfRuntime, adapterName + "/config");

        // Create a new HTTP client.
        CloseableHttpClient client = MfpMavenAdapterPluginUtil.createHttpClient();
        // Closed in finally whether reading the file, sending or checking the reply fails. Close
        // errors are ignored.
        CloseableHttpResponse response = null;
        try {

            // Reading the configuration file from disk
            String configJson = getJsonFromFile();

            // Send the configuration file to the MFPF server
            response = sendConfigToServer(client, configJson, uri);
            handleResponse(response, uri);
            // Logged only after handleResponse found ok="true".
            this.getLog().info("Adapter configuration pushed to the server successfully.");

        } finally {
            if (response != null) {
                try {
                    response.close();
                } catch (IOException e) {
                }
            }
            try {
                client.close();
            } catch (IOException e) {
            }
        }

    }

    /**
     * Success requires an XML reply whose root is set-adapterconfig-result with ok="true".
     * Anything else throws. Error details are read from
     * set-adapterconfig-result/transaction/errors/error.
     */
    @SuppressWarnings("resource")
	private void handleResponse(CloseableHttpResponse response, URI uri) throws MojoExecutionException {
        HttpEntity entity = response.getEntity();
        String entityContent = MfpMavenAdapterPluginUtil.getEntityAsString(entity, uri);
        boolean ok = false;
        boolean didLogError = false;

        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // the response comes from the network; do not resolve external entities
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            // Parsing the string already read keeps the raw body available for the failure message
            // below.
            Document doc = db.parse(new InputSource(new StringReader(entityContent)));
            Element rootElement = doc.getDocumentElement();
            // A reply with any other root leaves ok false and fails below, with the full body in
            // the message.
            if ((rootElement != null) && rootElement.getNodeName().equals("set-adapterconfig-result")) {
                if ("true".equals(rootElement.getAttribute("ok"))) {
                    ok = true;
                } else {
                    NodeList rootChildren = rootElement.getChildNodes();
                    for (int i = 0; i < rootChildren.getLength(); i++) {
                        Node rootChild = rootChildren.item(i);
                        if ((rootChild instanceof Element) && "transaction".equals(rootChild.getNodeName())) {
                            Element transactionElement = (Element) rootChild;
                            NodeList transactionChildren = transactionElement.getChildNodes();
                            for (int j = 0; j < transactionChildren.getLength(); j++) {
                                Node transactionChild = transactionChildren.item(j);
                                if ((transactionChild instanceof Element)
                                        && "errors".equals(transactionChild.getNodeName())) {
                                    Element errorsElement = (Element) transactionChild;
                                    NodeList errorsChildren = errorsElement.getChildNodes();
                                    int errorsChildrenCount = errorsChildren.getLength();
                                    for (int k = 0; k < errorsChildrenCount; k++) {
                                        Node errorsChild = errorsChildren.item(k);
                                        if ((errorsChild instanceof Element)
                                                && "error".equals(errorsChild.getNodeName())) {
                                            Element errorElement = (Element) errorsChild;
                                            // Short-circuit: once one error element had detailed
                                            // messages, displayError is not called for later error
                                            // elements. Only the first such error is logged.
                                            didLogError = didLogError || displayError(errorElement);
                                        }
                                    }
                                }
                            }

                        }
                    }
                }
            }
        } catch (ParserConfigurationException e) {
            // Falls through with ok false, so the build still fails below.
            e.printStackTrace();
        } catch (SAXException e) {
            // best effort; want to catch issues with more exact handling above,
            // but unexpected responses should still cause an error

        } catch (IOException e) {
            throw new MojoExecutionException(e.getMessage(), e);
        }

        if (!ok) {
            // When details were already logged, the body is left out of the message. Otherwise the
            // body is the only clue and is included.
            if (didLogError) {
                throw new MojoExecutionException("Unexpected response from " + uri);
            } else {
                throw new MojoExecutionException("Unexpected response from " + uri + ":\n" + entityContent);
            }
        }
    }

    /**
     * Reads the configuration file from the disk.
     * @return  A json string of the configuration file.
     * @throws MojoExecutionException
     */
    private String getJsonFromFile() throws MojoExecutionException {
        try {
            return MfpMavenAdapterPluginUtil.getFileContentAsStringUTF8(mfpfConfigFile);
        } catch (IOException e) {
            throw new MojoExecutionException("Error reading file: " + mfpfConfigFile, e);
        }
    }

    /**
     * Sends HTTP request to push the configuration to the MFPF server.
     * @param client    The HTTP client which will be used for the request.
     * @param jsonBody  The configuration file as a json string.
     * @param uri        The url for the request.
     * @return  The response from the MFPF server.
     * @throws MojoExecutionException
     */
    private CloseableHttpResponse sendConfigToServer(CloseableHttpClient client, String jsonBody, URI uri)
            throws MojoExecutionException {

        HttpPut httpPut = new HttpPut(uri);
        // Asks for XML because handleResponse parses the reply as XML.
        httpPut.addHeader("Accept", "text/xml");
        httpPut.setHeader("Content-Type", "application/json");

        try {
            // The body is sent as UTF-8, the same charset used to read the configuration file.
            httpPut.setEntity(new StringEntity(jsonBody, UTF_8));
        } catch (UnsupportedCharsetException e) {
            throw new MojoExecutionException("Default HTTP charset is not supported", e);
        }

        return MfpMavenAdapterPluginUtil.getResponse(httpPut, uri, client, mfpfUser, mfpfPassword);
    }

    /**
     * Displays an error from the MFPF server response.
     * @param errorElement  The error element in the MFPF response XML.
     * @return  Whether detailed error messages were found.
     */
    private boolean displayError(Element errorElement) {
        // Returns true as soon as any detailedErrorMessages child exists, even one without
        // attributes. Every attribute value is logged as an error, in the DOM's unspecified
        // attribute order.
        NodeList errorsChildren;
        int errorsChildrenCount;
        boolean didFindError = false;
        errorsChildren = errorElement.getChildNodes();
        errorsChildrenCount = errorsChildren.getLength();
        for (int k = 0; k < errorsChildrenCount; k++) {
            Node detailedErrorChild = errorsChildren.item(k);
            if ((detailedErrorChild instanceof Element)
                    && "detailedErrorMessages".equals(detailedErrorChild.getNodeName())) {
                didFindError = true;
                int i = 0;
                Element detailedErrorElement = (Element) detailedErrorChild;
                NamedNodeMap attributes = detailedErrorElement.getAttributes();
                for (i = 0; i < attributes.getLength(); i++) {
                    Attr attr = (Attr) attributes.item(i);
                    this.getLog().error(attr.getValue());
                }
            }

        }

        return didFindError;
    }
}
