/*
 * Sets how authenticity is validated for one application version by POSTing a single form field,
 * validationType, to the version's authenticityValidationType URL. The static isValidationType
 * lets a caller test a value against the two known types before building the command; the
 * constructor itself accepts any string.
 */
package com.ibm.mfp.admin.commands;

import com.ibm.mfp.admin.restclient.ActionClient;
import com.ibm.mfp.admin.restclient.ConnectionParams;
import com.ibm.mfp.admin.restclient.RESTException;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * This class is used for the set application version authenticity.
 */
public class SetAppVersionAuthenticityValidationType extends ActionClient {
    // Fields
    private final String runtime;
    private final String name;
    private final String environment;
    private final String version;
    private final String validationType;
    
    public static String DYNAMIC_VALIDATION_TYPE = "dynamic";
    public static String STATIC_VALIDATION_TYPE = "static";
    
    public SetAppVersionAuthenticityValidationType(String runtime, String name, String environment, String version, String validationType) {
        this.runtime = runtime;
        this.name = name;
        this.environment = environment;
        this.version = version;
        this.validationType = validationType;
    }
    
    @Override
    protected String getPath() {
        return "management-apis/2.0/runtimes/" + encodeForURLPath(runtime)
        + "/applications/" + encodeForURLPath(name) + "/" + encodeForURLPath(environment) + "/" + encodeForURLPath(version) + "/authenticityValidationType";
    }
    
    @Override
    protected CloseableHttpResponse getResponse(URI uri, CloseableHttpClient client, ConnectionParams cp)
    throws RESTException {

        List<NameValuePair> arguments = new ArrayList<NameValuePair>(1);
        // The body is URL-encoded form data, for example validationType=dynamic, not the JSON used
        // by the license and status commands.
        arguments.add(new BasicNameValuePair("validationType", validationType));
        try {
            return getPOSTResponse(uri, new UrlEncodedFormEntity(arguments), "text/xml",
                    client, cp);
        } catch (UnsupportedEncodingException e) {
            // If the form entity cannot be built, the stack trace is printed and the POST still
            // goes out, with a null entity and so with no validationType value.
            e.printStackTrace();
            return getPOSTResponse(uri, null, "text/xml",
                    client, cp);
        }
    }
    
    @Override
    protected String getSchemaBaseName() {
        return "validationtype-app-version-authenticity.xsd";
    }
    
    @Override
    protected String getExpectedXMLRootElement() {
        return "set-authenticity-validation-type-result";
    }
    
    /**
     * The comparison ignores case, so "Dynamic" and "STATIC" both pass. A null argument returns
     * false because equalsIgnoreCase treats null as no match.
     */
    public static boolean isValidationType(String validationType) {
        return DYNAMIC_VALIDATION_TYPE.equalsIgnoreCase(validationType) || STATIC_VALIDATION_TYPE.equalsIgnoreCase(validationType);
    }
}
