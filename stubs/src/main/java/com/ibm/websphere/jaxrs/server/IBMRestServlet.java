/*
 * Stand-in for the application server's JAX-RS servlet (com.ibm.websphere.jaxrs.server), which is
 * not served: Apache Wink's RestServlet, which serves the JAX-RS Application named in web.xml.
 */
package com.ibm.websphere.jaxrs.server;

import org.apache.wink.server.internal.servlet.RestServlet;

public class IBMRestServlet extends RestServlet {

    private static final long serialVersionUID = 1L;
}
