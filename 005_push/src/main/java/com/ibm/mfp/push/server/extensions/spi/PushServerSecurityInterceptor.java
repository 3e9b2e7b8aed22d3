package com.ibm.mfp.push.server.extensions.spi;

import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Interface which developers can implement with their own security parameters (such as token, service id etc).
 */
public interface PushServerSecurityInterceptor {
    
    /*
     * Allows implementations to retrieve/transform configuration parameters specific to the implementation.
     * The method should set up the implementation instance so it can be used immediately following the call to init().
     * For instance, if connecting to a remote service is required, the implementation can connect to this service in this method.
     * The method may throw an exception whenever such an operation may fail.
     */
    public void init(ServletContext context, Properties config) throws PushSecurityPluginException;
    
    /*Verifies a request coming from a client application by inspecting the request. The method should return a boolean value indicating whether the 
      request was verified successfully. In case of failure a state that is implementation-specific can be stored in the response object.
      An example can be inspecting security headers in the request. The method may throw an exception whenever such an operation may fail. 
   */
    public boolean verify(ServletRequest request, ServletResponse response) throws PushSecurityPluginException;

    /*
     * Sets a parameter for the implementation. 
     * The key is the name of the parameter.
     * The method is called by the push dependency service factory after creating the implementation.
     */
    public void setParameter(String key, Object value);
	
}
