/*
 * Creates and caches the pluggable security and analytics services. initialize stores the push
 * configuration. Each getter then picks an implementation class name from that configuration,
 * falling back to a built-in default, instantiates it by reflection and hands it configuration
 * values. Each service is created once and kept in a static field, and creation is guarded by the
 * class lock.
 */
package com.ibm.mfp.push.server.extensions.spi;

import com.ibm.mfp.push.server.core.api.PushConfig;
import com.ibm.mfp.push.server.logger.BaseLogger;
import com.ibm.mfp.push.server.logger.PushWorksLogger;

import java.util.Properties;

public class PushDependencyServiceFactory {
    
    /**
     * Set by initialize and read by both service getters.
     */
    private static PushConfig pushConfig = null;
    
    private static PushServerSecurityInterceptor securityService = null;
    /**
     * Volatile so that the unlocked doCheck=false path in getAnalyticsService sees a fully
     * published instance.
     */
    private static volatile PushEventStore analyticsService = null;
    
    private static final String DEFAULT_ANALYTICS_PLUGIN = "com.ibm.mfp.push.server.plugins.LoggerAnalyticsPlugin";
    private static final String DEFAULT_SECURITY_PLUGIN = "com.ibm.mfp.push.server.plugins.NoAuthSecurityPlugin";
    
    private static PushWorksLogger logger = new PushWorksLogger(PushDependencyServiceFactory.class, BaseLogger.MessagesBundles.CORE);
       
    public static void initialize(PushConfig pushConfig) {
        PushDependencyServiceFactory.pushConfig = pushConfig;
            
    }
    
    /**
     * Uses the config property when it is non-empty, otherwise the default. For example, with
     * mfp.push.services.ext.analytics unset or empty, LoggerAnalyticsPlugin is loaded. The class
     * needs an accessible no-argument constructor, and any failure to load, access or construct it
     * is wrapped in PushDependencyServiceException.
     */
    private static Object getServiceInstance(String serviceConfigPropName, String defaultServiceClassName) throws PushDependencyServiceException {
        String serviceClassName = null;
        if (pushConfig != null) {
            serviceClassName = pushConfig.getProperty(serviceConfigPropName);
        }
        if (serviceClassName == null || serviceClassName.isEmpty()) {
            serviceClassName = defaultServiceClassName;
        }
        logger.debug("getServiceInstance()", "Get the service instance for " + serviceConfigPropName + " for the class " + serviceClassName);
        try {
            return Class.forName(serviceClassName).newInstance();
        } catch (Exception e) {
            throw new PushDependencyServiceException(e);
        }
    }

    /**
     * Lazy creation under the class lock: the first call builds the interceptor and sets the
     * service token and Cloudant credentials from the configuration given to initialize, and later
     * calls return the same instance. If creation throws, the field stays null and the next call
     * tries again.
     */
    public static synchronized PushServerSecurityInterceptor getSecurityService() throws PushDependencyServiceException {
        if (securityService == null) {
            securityService = (PushServerSecurityInterceptor) getServiceInstance("mfp.push.services.ext.security", DEFAULT_SECURITY_PLUGIN); 
            if(securityService !=null) {
            	logger.debug("getSecurityService()", "The service token is "+ (pushConfig.get("mfp.push.service.token") != null ? "set" : "not set"));
            	securityService.setParameter("mfp.push.service.token", pushConfig.get("mfp.push.service.token"));
            	securityService.setParameter("mfp.push.db.cloudant.username", pushConfig.get("mfp.push.db.cloudant.username"));
            	securityService.setParameter("mfp.push.db.cloudant.password", pushConfig.get("mfp.push.db.cloudant.password"));
            } 
      
        }
        return securityService;
    }

    /**
     * With doCheck false, this returns whatever is cached without locking, which is null until a
     * checking call has created the store.
     */
    public static PushEventStore getAnalyticsService(boolean doCheck) throws PushDependencyServiceException {
        if (!doCheck) {
            return analyticsService;
        }
        
        synchronized (PushDependencyServiceFactory.class) {
            if (analyticsService == null) {
                PushEventStore service = (PushEventStore) getServiceInstance("mfp.push.services.ext.analytics", DEFAULT_ANALYTICS_PLUGIN);
               
                if (service != null) {
                    // Only non-null values are copied, because Properties, like Hashtable, rejects
                    // null values with a NullPointerException.
                    Properties analyticsServiceProps = new Properties();
                    if(pushConfig.get("mfp.push.analytics.endpoint") != null) {
                        analyticsServiceProps.put("mfp.push.analytics.endpoint", pushConfig.get("mfp.push.analytics.endpoint"));
                    }
                    if(pushConfig.get("mfp.push.analytics.user") != null) {
                        analyticsServiceProps.put("mfp.push.analytics.user", pushConfig.get("mfp.push.analytics.user"));
                    }
                    if(pushConfig.get("mfp.push.analytics.password") != null) {
                        analyticsServiceProps.put("mfp.push.analytics.password", pushConfig.get("mfp.push.analytics.password"));
                    }
                    service.init(analyticsServiceProps);
                }
                // Published only after init, so a caller without the lock never gets an
                // unconfigured store.
                analyticsService = service;
            }
        }
        return analyticsService;
    }

}
