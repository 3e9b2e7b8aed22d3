package com.ibm.ralsalor.config.util;

/**
 * Interface to hold documentation links for reference around the configuration tool's UI.
 */
public interface IDocumentation {

    /**
     * Link to "Configuring User Authentication for Application Center" topic.
     */
    public static final String CONFIGURING_APP_CENTER_LINK = "http://mobilefirstplatform.ibmcloud.com/tutorials/en/foundation/8.0/installation-configuration/production/appcenter/#configuring-user-authentication-for-application-center";

    /**
     * Link to the "Installing Application Center" topic.
     */
    public static final String INSTALLING_APP_CENTER_LINK = "http://mobilefirstplatform.ibmcloud.com/tutorials/en/foundation/8.0/installation-configuration/production/appcenter/";

    /**
     * Link to the Upgrading Applying a Fix Pack topic.
     */
    public static final String UPGRADE_GUIDE_LINK = "http://mobilefirstplatform.ibmcloud.com/tutorials/en/foundation/8.0/upgrading/#applying-a-fix-pack-to-mobilefirst-server";

    /**
     * Link to the MobileFirst on Production Servers Deploying documentation.
     */
    public static final String DEPLOY_GUIDE_LINK = "https://mobilefirstplatform.ibmcloud.com/tutorials/en/foundation/8.0/installation-configuration/production/appserver/";

    /**
     * Link to the "Applying a fix pack by using the Server Configuration Tool" topic.
     */
    public static final String ONLINE_DOCUMENTATION_LINK = "http://mobilefirstplatform.ibmcloud.com/tutorials/en/foundation/8.0/installation-configuration/production/appserver/#applying-a-fix-pack-by-using-the-server-configuration-tool";

    /**
     * Link to the Operational Analytics "Console" topic.
     */
    public static final String OPERATIONAL_ANALYTICS_LINK = "http://mobilefirstplatform.ibmcloud.com/tutorials/en/foundation/8.0/analytics/console/";

    /**
     * Link to the analytics security ports topic. Like every interface field, it is implicitly
     * public static final and copied into callers at compile time, so callers must be recompiled
     * after a change.
     */
    public static final String OPERATIONAL_ANALYTICS_PORTS_LINK = "http://ibm.biz/knowctr#SSHS8R_8.0.0/com.ibm.ralsalor.monitor.doc/monitor/c_op_analytics_security_ports.html";

    /**
     * Link to the topic on setting up a production analytics cluster with master nodes. It uses
     * the same host and path scheme as the ports link above, not the tutorial links.
     */
    public static final String OPERATIONAL_ANALYTICS_MASTER_NODES_LINK = "http://ibm.biz/knowctr#SSHS8R_8.0.0/com.ibm.ralsalor.monitor.doc/monitor/t_setting_up_production_cluster.html";

    /**
     * Link to the topic on installing the analytics service.
     */
    public static final String OPERATIONAL_ANALYTICS_INSTALLING_ANALYTICS_LINK = "http://mobilefirstplatform.ibmcloud.com/tutorials/en/foundation/8.0/installation-configuration/production/analytics/";

    /**
     * Link to the token licensing installation topic.
     */
    public static final String INSTALLING_TOKEN_LINK = "https://mobilefirstplatform.ibmcloud.com/tutorials/en/foundation/8.0/installation-configuration/production/token-licensing/";
}
