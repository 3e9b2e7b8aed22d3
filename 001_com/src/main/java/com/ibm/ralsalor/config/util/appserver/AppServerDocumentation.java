/*
 * Collects the addresses of reference pages for application server configuration as public
 * constants, so other code can point users to them by name. They cover the Liberty feature list
 * and SSL security setup, and the in-memory realm and single sign-on valve setup for Tomcat.
 */
package com.ibm.ralsalor.config.util.appserver;

public class AppServerDocumentation {

    public static final String LIBERTY_FEATURES_LINK = "http://www-01.ibm.com/support/knowledgecenter/SSD28V_8.5.5/com.ibm.websphere.wlp.core.doc/ae/rwlp_feat.html";    
    public static final String WAS_SSL_SECURITY_LINK = "http://pic.dhe.ibm.com/infocenter/wasinfo/v8r5/topic/com.ibm.websphere.wlp.core.doc/ae/twlp_sec_ssl.html";

    /**
     * Tomcat topics come in pairs per subject: one constant for the 7.0 pages and one for the 8.0
     * pages.
     */
    public static final String TOMCAT70_MEMORY_REALM_CONFIG_LINK = "http://tomcat.apache.org/tomcat-7.0-doc/realm-howto.html";
    public static final String TOMCAT80_MEMORY_REALM_CONFIG_LINK = "http://tomcat.apache.org/tomcat-8.0-doc/realm-howto.html";
    
    public static final String TOMCAT70_SSO_VALVE_LINK = "http://tomcat.apache.org/tomcat-7.0-doc/config/valve.html#Single_Sign_On_Valve";
    public static final String TOMCAT80_SSO_VALVE_LINK = "http://tomcat.apache.org/tomcat-8.0-doc/config/valve.html#Single_Sign_On_Valve";
}
