/*
 * Turns authenticity checking on or off for one application version, identified by runtime, name,
 * environment and version. getPath appends an enableAuthenticity segment to the version's path in
 * the 2.0 management API. getResponse posts a form whose single field carries the flag. The last
 * two methods name the expected XML result document.
 */
package com.ibm.mfp.admin.commands;

import com.ibm.mfp.admin.restclient.ActionClient;
import com.ibm.mfp.admin.restclient.ConnectionParams;
import com.ibm.mfp.admin.restclient.RESTException;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class EnableDisableAppVersionAuthenticity extends ActionClient {
    private final String runtime;
    private final String name;
    private final String environment;
    private final String version;
    /**
     * A single command covers both directions; this flag alone chooses between enabling and
     * disabling.
     */
    private final boolean enable;

    public EnableDisableAppVersionAuthenticity(String runtime, String name, String environment, String version, boolean enable) {
        this.runtime = runtime;
        this.name = name;
        this.environment = environment;
        this.version = version;
        this.enable = enable;
    }
    
    @Override
    protected String getPath() {
        // For example, runtime "mfp", name "bank", environment "ios" and version "1.0" give
        // management-apis/2.0/runtimes/mfp/applications/bank/ios/1.0/enableAuthenticity.
        return "management-apis/2.0/runtimes/" + encodeForURLPath(runtime) + "/applications/" + encodeForURLPath(name) + "/" + encodeForURLPath(environment) + "/" + encodeForURLPath(version) + "/enableAuthenticity";
    }
    
    @Override
    protected CloseableHttpResponse getResponse(URI uri, CloseableHttpClient client, ConnectionParams cp) throws RESTException {
        // String.valueOf gives "true" or "false", so the posted body is enable=true or
        // enable=false.
        String enableValue = String.valueOf(enable);
        List<NameValuePair> arguments = new ArrayList<NameValuePair>(1);
        arguments.add(new BasicNameValuePair("enable", enableValue));
        HttpEntity entity;
        try {
            // UrlEncodedFormEntity encodes the list as an application/x-www-form-urlencoded body.
            entity = new UrlEncodedFormEntity(arguments);
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // If this checked exception is thrown, the trace is printed and a null entity is
            // passed on to getPOSTResponse.
            entity = null; // should never happen
        }
        return getPOSTResponse(uri, entity, "text/xml", client, cp);
    }

    @Override
    protected String getSchemaBaseName() {
        return "enable-disable-app-version-authenticity.xsd";
    }
    
    @Override
    protected String getExpectedXMLRootElement() {
        return "enable-authenticity-data-result";
    }
}
