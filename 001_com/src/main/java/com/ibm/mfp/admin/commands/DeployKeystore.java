/*
 * Uploads a keystore file and its properties string to a runtime's keystore resource in the 2.0
 * management API, the same path DeleteKeystore removes. getResponse puts the properties into a map
 * and sends both through the base-class file-post helper, asking for XML. The last two methods
 * name the expected result document.
 */
package com.ibm.mfp.admin.commands;

import com.ibm.mfp.admin.restclient.ActionClient;
import com.ibm.mfp.admin.restclient.ConnectionParams;
import com.ibm.mfp.admin.restclient.RESTException;

import java.io.File;
import java.net.URI;
import java.util.HashMap;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.impl.client.CloseableHttpClient;

public class DeployKeystore extends ActionClient {
    private final String runtime;
    private final String properties;
    private final File file;

    /**
     * Extra values sent with the upload; it holds only the "properties" key.
     */
    private HashMap<String, String> propertyMap;

    public DeployKeystore(String runtime, File file, String properties) {
        this.runtime = runtime;
        this.propertyMap = new HashMap<String, String>();
        this.properties = properties;
        this.file = file;
    }
    
    @Override
    protected String getPath() {
        return "management-apis/2.0/runtimes/" + encodeForURLPath(runtime) + "/keystore";
    }

    @Override
    protected CloseableHttpResponse getResponse(URI uri, CloseableHttpClient client, ConnectionParams cp) throws RESTException {
    	// The key is fixed, so a repeated call overwrites the entry and does not add a second one.
    	propertyMap.put("properties", properties);
        // The file is sent under the part name "keystore", together with the property map.
        return getPOSTFileResponse(uri, file, "keystore", propertyMap, "text/xml", client, cp);
    }

    @Override
    protected String getSchemaBaseName() {
      return "deploy-keystore.xsd";
    }
    
    @Override
    protected String getExpectedXMLRootElement() {
        return "keystore-deploy-result";
    }
}
