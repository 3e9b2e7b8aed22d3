/*
 * Manages push applications, their per-platform credential environments, tags, webhooks, devices
 * and tag subscriptions through a PushServiceStore, and sends outgoing messages to the targeted
 * devices through a Dispatcher. init() must run after setConfigProperties, the entity manager
 * factory and the service configuration are set, because it builds the store: a
 * PushServiceCloudantStore when pushConfig.isStoreCloudant() is true, otherwise a
 * PushServiceDBStore over the factory. It then creates the message persistence, the dispatcher, a
 * five-minute environment-change task and the optional router and billing helpers, and destroy()
 * shuts these down. Most public methods go through store and call store.clear() in a finally
 * block. Device, tag, subscription and application changes fire analytics events, and device and
 * subscription changes also post JSON to registered webhooks on a lazily created thread pool.
 */
package com.ibm.mfp.push.server.core;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONObject;
import com.ibm.mfp.push.server.beans.Message;
import com.ibm.mfp.push.server.beans.NotificationDevice;
import com.ibm.mfp.push.server.beans.PushTagDecorator;
import com.ibm.mfp.push.server.billing.PushBillingProvider;
import com.ibm.mfp.push.server.cloudant.CloudantNotificationRouter;
import com.ibm.mfp.push.server.cloudant.NotificationSummary;
import com.ibm.mfp.push.server.common.Platform;
import com.ibm.mfp.push.server.common.Utils;
import com.ibm.mfp.push.server.core.api.ChromeWebPushEnvironmentInfo;
import com.ibm.mfp.push.server.core.api.FirefoxWebPushEnvironmentInfo;
import com.ibm.mfp.push.server.core.api.PushApnsEnvironmentInfo;
import com.ibm.mfp.push.server.core.api.PushConfig;
import com.ibm.mfp.push.server.core.api.PushEnvironmentChangeManager;
import com.ibm.mfp.push.server.core.api.PushEnvironmentInfo;
import com.ibm.mfp.push.server.core.api.PushGcmEnvironmentInfo;
import com.ibm.mfp.push.server.core.api.PushMpnsEnvironmentInfo;
import com.ibm.mfp.push.server.core.api.PushService;
import com.ibm.mfp.push.server.core.api.PushSmsEnvironmentInfo;
import com.ibm.mfp.push.server.core.api.PushWnsEnvironmentInfo;
import com.ibm.mfp.push.server.core.api.SafariWebPushEnvironmentInfo;
import com.ibm.mfp.push.server.entities.PushApplication;
import com.ibm.mfp.push.server.entities.PushDevice;
import com.ibm.mfp.push.server.entities.PushEnvironment;
import com.ibm.mfp.push.server.entities.PushMessage;
import com.ibm.mfp.push.server.entities.PushResource;
import com.ibm.mfp.push.server.entities.PushSubscription;
import com.ibm.mfp.push.server.entities.PushTag;
import com.ibm.mfp.push.server.entities.PushWebhook;
import com.ibm.mfp.push.server.exceptions.PushWorksBadRequestException;
import com.ibm.mfp.push.server.exceptions.PushWorksEntityNotFoundException;
import com.ibm.mfp.push.server.exceptions.PushWorksException;
import com.ibm.mfp.push.server.extensions.spi.PushDependencyServiceException;
import com.ibm.mfp.push.server.extensions.spi.PushDependencyServiceFactory;
import com.ibm.mfp.push.server.extensions.spi.PushEventStore;
import com.ibm.mfp.push.server.extensions.spi.PushNotificationWebhookModel;
import com.ibm.mfp.push.server.logger.BaseLogger;
import com.ibm.mfp.push.server.logger.PushWorksLogger;
import com.ibm.mfp.push.server.notification.Dispatcher;
import com.ibm.mfp.push.server.notification.Notification;
import com.ibm.mfp.push.server.notification.NotificationFactory;
import com.ibm.mfp.push.server.notification.NotificationsSimulationManager;
import com.ibm.mfp.push.server.notification.gcm.GCMMediator;
import com.ibm.mfp.push.server.notification.mpns.KeyStoreManager;
import com.ibm.mfp.push.server.notification.persistence.PushMessageBuilder;
import com.ibm.mfp.push.server.notification.persistence.PushMessagePersistence;
import com.ibm.mfp.push.server.notification.persistence.PushMessagePersistenceQueue;
import com.ibm.mfp.push.server.notification.sms.SMSNotification;
import com.ibm.mfp.push.server.result.filter.SearchFilterFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceUnit;
import javax.servlet.http.HttpServletRequest;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * PushService implementation. Interfaces with the underlying persistent store
 * and registers devices against providers.
 */
public class PushServiceImpl implements PushService {

    private static final PushWorksLogger logger = new PushWorksLogger(PushServiceImpl.class, BaseLogger.MessagesBundles.CORE);

    /**
     * Converts the raw filter strings given to the list and count methods into a search filter,
     * which the store then turns into a query predicate.
     */
    SearchFilterFactory sff = new SearchFilterFactory();

    /**
     * Set by the container before init(), which uses it only when the database store is chosen.
     */
    private EntityManagerFactory emf = null;
    /**
     * Built from configProperties in setConfigProperties. init() and every event helper read it,
     * so setConfigProperties has to be called before init().
     */
    private PushConfig pushConfig = null;
    /**
     * The raw properties are kept so that getConfig() can build a new PushConfig from them on each
     * call.
     */
    private Properties configProperties = null;
    /**
     * Created in init(). updateCredentials, deleteCredentials and sendNotificationToDevices
     * register and unregister environments on it, and every notification is sent through it.
     */
    private Dispatcher dispatcher = null;
    /**
     * Only stored here and handed back by getNotificationsSimulationManager. No other method in
     * this class reads it.
     */
    private NotificationsSimulationManager nsm = null;
    /**
     * Chosen in init(). Every query, create, update and delete in this class goes through it, so
     * nothing else works until init() has run.
     */
    private PushServiceStore store = null;
    /**
     * Source of the context path and document version that init() writes into pushConfig before
     * the store is built.
     */
    private PushServiceConfiguration configuration = null;
    /**
     * Assigned only when the Cloudant store is configured. sendMessage sends through it in that
     * case instead of running its own paged device query.
     */
    private CloudantNotificationRouter cloudantNotificationRouter;
    /**
     * Obtained in init(). Each fire…Event helper checks it for null before sending anything.
     */
    private PushEventStore analyticsService = null;
    /**
     * Saves and reads sent messages. It is built over the final store in init() and can be
     * replaced through setPushMessagePersistence.
     */
    private PushMessagePersistence pushMessagePersistence;
    /**
     * Exists only when billing is required. destroy() shuts it down before the store.
     */
    private PushBillingProvider pushBillingProvider;
    /**
     * Single-thread executor created on the first chechPushHealth call. destroy() shuts it down
     * and sets it back to null, so a later call creates a new one.
     */
    private ExecutorService healthCheckExecutor;
    /**
     * The last health probe submitted. A new probe is started only when this is null or already
     * done, so at most one probe runs at a time.
     */
    private Future<Object> checkPushHealth;
    /**
     * Outcome of the most recent probe that finished. It starts as true, so callers see the
     * service as healthy before any probe has completed.
     */
    private boolean isPushHealthy = true;
    
    /**
     * Stores the properties and rebuilds pushConfig from them. Calling this again after init()
     * replaces pushConfig but leaves the store and dispatcher that were built from the old one.
     */
    @Override
    public void setConfigProperties(Properties properties) {
        this.configProperties = properties;
        pushConfig = new PushConfig(configProperties);

    }

    @Override
    @PersistenceUnit
    public void setEntityManagerFactory(EntityManagerFactory emf) {
        this.emf = emf;
    }

    @Override
    public void setNotificationsSimulationManager(NotificationsSimulationManager nsm) {
        this.nsm = nsm;
    }

    @Override
    public void setPushServiceConfiguration(PushServiceConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * One-thread scheduler that init() uses to run PushEnvironmentChangeManager periodically. It
     * is created with the instance and shut down in destroy().
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * Sized by getDBQueueConnections and created only together with the Cloudant notification
     * router, which receives it.
     */
    private PushServiceThreadPool pushServiceThreadPool;

    /**
     * Builds the runtime in dependency order: dependency services, the analytics service, the
     * store (possibly wrapped for metering), message persistence, key store, dispatcher and
     * periodic environment check, then the router and billing provider. The router is created last
     * because it needs both the final store and the dispatcher.
     */
    @Override
    public void init() {
        // Has to run first, because the analytics service is fetched from this factory right
        // after.
        PushDependencyServiceFactory.initialize(pushConfig);
        


        // A failure to get the analytics service is rethrown unchecked, so init() stops before any
        // store exists and the service is left unusable.
        try {
            analyticsService = PushDependencyServiceFactory.getAnalyticsService(true);
        } catch (PushDependencyServiceException e) {
        	throw new RuntimeException(e);

        }
        
        // With the Cloudant store, when Utils.isBMSType() is true, the database name is taken from
        // the service context path and the document version from the service configuration. Both
        // are written into pushConfig before PushServiceCloudantStore reads it.
        if (pushConfig != null && pushConfig.isStoreCloudant()) {
        	if (Utils.isBMSType()) {
        		pushConfig.setProperty("mfp.push.db.cloudant.dbName", getPushServiceConfiguration().getContextPath());
        		pushConfig.setProperty("mfp.push.db.cloudant.doc.version", getPushServiceConfiguration().getCloudantDocVersion());
        	}
            store = new PushServiceCloudantStore(pushConfig);
        } else {
        	// The database store also receives the context path as mfp.push.db.cloudant.dbName
        	// whenever a service configuration was set.
        	if (getPushServiceConfiguration() != null) {
        		pushConfig.setProperty("mfp.push.db.cloudant.dbName", getPushServiceConfiguration().getContextPath());
        	}
            store = new PushServiceDBStore(emf, pushConfig); 
        }
        if (PushServiceStoreMeter.getLogger().isDebugEnabled()) { // Wrap the store for metering only when its debug logging is on
            store = new PushServiceStoreMeter(store); 
        }
        // Message persistence is built over the final store, so when the meter wrapper is present
        // it sees that wrapper and not the bare store.
        pushMessagePersistence =
                new PushMessagePersistence(store);
        KeyStoreManager.createInstance();
        dispatcher = new Dispatcher(this);
        // The first run comes five minutes after init() and then one runs every five minutes. The
        // task is given this service to work with.
        scheduler.scheduleAtFixedRate(
                new PushEnvironmentChangeManager(this), 5, 5, TimeUnit.MINUTES);
        logger.debug("init()", "Configuring the push service thread pool with " + getDBQueueConnections());
        // The thread pool and router are created only for the Cloudant store. sendMessage relies
        // on the same check before it uses cloudantNotificationRouter.
        if (pushConfig != null && pushConfig.isStoreCloudant()) {
            pushServiceThreadPool = new PushServiceThreadPool(getDBQueueConnections());
            cloudantNotificationRouter = new CloudantNotificationRouter(this.store, dispatcher, pushServiceThreadPool, this);
            }

        // Billing is optional. Its duration is read from mfp.push.services.ext.billing.duration,
        // and any error while building the provider is rethrown unchecked, which aborts init().
        if(pushConfig!=null && pushConfig.isBillingRequired()) {
            try {

                pushBillingProvider = new PushBillingProvider(pushMessagePersistence,
                        pushConfig.getInt("mfp.push.services.ext.billing.duration"));
            }catch (Exception e){
                throw new RuntimeException(e);
            }
        }


    }
   
	/**
	 * Reads mfp.push.db.queue.connections and defaults to 3. If reading the value throws, the
	 * error is logged and 3 is still returned, so a bad setting cannot stop init().
	 */
	private int getDBQueueConnections() {
		int dbQueueConnections = 3;
        try {
			dbQueueConnections = pushConfig.getInt("mfp.push.db.queue.connections", dbQueueConnections);
		} catch (Exception e) {
			logger.error(e, "init", "logger.initruntimeerror");
		}
		return dbQueueConnections;
	}
    
    /**
     * Shuts down components in roughly reverse order of creation: billing, store, scheduler,
     * webhook pool, health-check executor, and finally the shared message persistence queue. Each
     * is null-checked except the scheduler, which always exists.
     */
    @Override
    public void destroy() {

        if(pushBillingProvider!=null)
            pushBillingProvider.destroy();
    	if (store != null) {
            store.destroy();
        }
        scheduler.shutdown();

        if (eventsThreadPool != null) {
            eventsThreadPool.shutdown();
        }

        if (healthCheckExecutor != null) {
            healthCheckExecutor.shutdown();
            healthCheckExecutor = null;
        }
        
        PushMessagePersistenceQueue.destroy();

    }

    /**
     * Validates the name, then creates the application only if none with that name exists. It
     * returns true after the create event has fired, and false without writing anything when the
     * application already exists.
     */
    @Override
    public boolean createApplication(String applicationId)
            throws PushWorksException {
        final String SOURCEMETHOD = "createApplication";
        logger.entering(SOURCEMETHOD);
        try {
            // An invalid name throws a bad request before the store is touched.
            validateApplicationName(applicationId);
            PushApplication application = getApplicationEntity(applicationId);
            if (application == null) {
                application = new PushApplication();
                application.setName(applicationId);
                logger.debug(SOURCEMETHOD, "Creating an application with applicationId " + applicationId);
                store.create(application);
                fireAppCreateEvent(application);
                return true;
            } else {
                logger.error(SOURCEMETHOD, "logger.resourceNotExist", PushApplication.class.getSimpleName(),
                        applicationId);
                return false;
            }
        } finally {
            // store.clear() runs on every exit path, including thrown exceptions. The other
            // store-backed operations in this class follow the same pattern.
            store.clear();
            logger.exiting(SOURCEMETHOD);
        }
    }

    /**
     * Rejects empty names, "." and "..", and any name containing /, ;, ?, #, [, ] or %. For
     * example "shop.app" passes, while "shop/app" and "50%" are rejected. newBadRequestException
     * always throws, so nothing runs after a failed check.
     */
    private void validateApplicationName(String applicationName) {
        if (Utils.isStringEmpty(applicationName) || applicationName.equals(".") || applicationName.equals("..") || !applicationName.matches("[^/;?#\\[\\]%]+")) {
            newBadRequestException("validateApplicationName", "applicationId");
        }

    }

    /**
     * Gives the same result as the String overload, but checks existence through
     * applicationExists. The store is given pushApplication.copy() rather than the argument
     * itself, while the create event is built from the argument.
     */
    @Override
    public boolean createApplication(PushApplication pushApplication)
            throws PushWorksException {
        final String SOURCEMETHOD = "createApplication";
        logger.entering(SOURCEMETHOD);
        try {
            validateApplicationName(pushApplication.getName());
            if (applicationExists(pushApplication.getName())) {
                return false;
            } else {
                store.create(pushApplication.copy());
                fireAppCreateEvent(pushApplication);
                return true;
            }
        } finally {
            store.clear();
            logger.exiting(SOURCEMETHOD);
        }
    }

    /**
     * True when the store holds credentials for the application on that platform. platform must
     * not be null, because its name is used in the debug line before the lookup.
     */
    @Override
    public boolean environmentExists(String applicationId, Platform platform)
            throws PushWorksException {
        final String SOURCEMETHOD = "environmentExists";
        logger.entering(SOURCEMETHOD);
        try {
            logger.debug(SOURCEMETHOD, "Check if environment " + platform.name()
                    + " exists for " + applicationId);
            return getEnvironmentEntity(applicationId, platform) != null;
        } finally {
            store.clear();
            logger.exiting(SOURCEMETHOD);
        }
    }

    /**
     * Returns one page of applications selected by offset and size. A non-empty filters list adds
     * a predicate, and null or an empty list returns the page unfiltered.
     */
    @Override
    public List<PushApplication> getAllApplications(int offset, int size, List<String> filters)
            throws PushWorksException {
        final String SOURCEMETHOD = "getAllApplications";
        logger.entering(SOURCEMETHOD);
        try {
            PushServiceQueryBuilder<PushApplication> psq = store.queryBuilder(
                    PushApplication.class).offset(offset).size(size);
            if (filters != null && filters.size() > 0) {
                psq.filter(store.createApplicationPredicateBuilder(sff.getSearchFilter(filters)));
            }
            return store.getResult(psq.build());
        } finally {
            store.clear();
            logger.exiting(SOURCEMETHOD);
        }
    }

    /**
     * Throws not found for an unknown application. Otherwise it deletes the application and its
     * dependents in a single store.delete call.
     */
    @Override
    public void deleteApplication(String applicationId)
            throws PushWorksException {
        final String SOURCEMETHOD = "deleteApplication";
        logger.entering(SOURCEMETHOD);

        try {
            logger.debug(SOURCEMETHOD, "Deleting the application " + applicationId);
            PushApplication application = getApplicationEntity(applicationId);
            if (application == null) {
                throw new PushWorksEntityNotFoundException(
                        PushApplication.class.getSimpleName(), applicationId);
            }
            
            // A store that cascades automatically needs only the devices and the application.
            // Other stores need environments, tags, devices and subscriptions listed explicitly,
            // all ahead of the application in the merged list.
            if(store.supportsAutoCascade()){
                List<PushDevice> devices = getDeviceEntities(applicationId);   
                List<PushApplication> apps = new ArrayList<PushApplication>();                
                apps.add(application);                              
                
                store.delete(merge(devices, apps));
                
            } else {
                List<PushEnvironment> envs = getEnvironmentEntitiesOfApp(applicationId);
                List<PushTag> tags = getTagEntitiesOfApp(applicationId);                
                List<PushDevice> devices = getDeviceEntities(applicationId);                               
                List<PushSubscription> subscriptions = getSubscriptionEntities(applicationId);               
                List<PushApplication> apps = new ArrayList<PushApplication>();
                apps.add(application);
                
                store.delete(merge(envs, tags, devices, subscriptions, apps));
            }            
            // The name is set again right before the delete event, because that event is built
            // from the entity's name.
            application.setName(applicationId);
            fireAppDeleteEvent(application);

        } finally {
            store.clear();
            logger.exiting(SOURCEMETHOD);
        }
    }

    /**
     * Fetches only the platform field of each of the application's environments and collapses
     * duplicates into a set. An application with no environments gives an empty set.
     */
    @Override
    public Set<Platform> getPlatforms(String applicationId)
            throws PushWorksException {
        final String SOURCEMETHOD = "getPlatforms";
        logger.entering(SOURCEMETHOD);
        try {
            List<PushEnvironment> envs = store.getResult(store
                    .queryBuilder(PushEnvironment.class)
                    .fields("platform").param("application.name", applicationId).build());
            Set<Platform> platforms = new HashSet<Platform>();
            for (PushEnvironment env : envs) {
                platforms.add(env.getPlatform());
            }
            logger.debug(SOURCEMETHOD, "Number of platforms for application "
                            + applicationId + " is " + platforms.size());
            return platforms;
        } finally {
            store.clear();
            logger.exiting(SOURCEMETHOD);
        }
    }

    /**
     * Deletes the environment first and then unregisters its id from the dispatcher, so no further
     * notifications use the removed credentials. When the environment is missing, the method
     * throws before either step.
     */
    @Override
    public void deleteCredentials(String applicationId, Platform platform) {
        logger.debug("deleteCredentials", "In deleteCredentials. To delete environment");
        try {
            PushEnvironment environment = getEnvironmentEntity(applicationId, platform);
            if (environment == null) {
                throw new PushWorksEntityNotFoundException(PushEnvironment.class.getSimpleName(), applicationId);
            }
            store.delete(environment);
            dispatcher.unregister(Utils.getEnvironmentId(applicationId, platform), platform);
        } finally {
            store.clear();
        }
    }

    /**
     * Creates or updates the credentials for one platform of an existing application, then
     * registers them with the dispatcher under Utils.getEnvironmentId. New credentials are
     * validated before they are stored. Existing ones are merged with the stored config string and
     * certificate blob, and the merged JSON and blob are written back.
     */
    @Override
    public void updateCredentials(String applicationId, PushEnvironmentInfo credentials) {
        logger.debug("updateCredentials" , "In updateEnvironment. To update environment");
        try {
            PushApplication application = getApplicationEntity(applicationId);
            if (application == null)  {
                throw new PushWorksEntityNotFoundException(PushApplication.class.getSimpleName(), applicationId);
            }
            Platform platform = credentials.getPlatform();
            PushEnvironment appConfig = getEnvironmentEntity(applicationId, platform);
            if (appConfig == null) {
                logger.debug("updateCredentials", "In updateEnvironment. appConfig is null");
                credentials.validate();
                appConfig = new PushEnvironment();
                appConfig.setConfigData(credentials.getCertificateBlob());
                appConfig.setConfigStr(credentials.asJson());
                appConfig.setPlatform(platform);
                appConfig.setApplication(application);
                store.create(appConfig);
            } else {
                logger.debug("updateCredentials", "In updateEnvironment. appConfig is not null.");
                credentials.merge(appConfig.getConfigStr(), appConfig.getConfigData());
                appConfig.setConfigData(credentials.getCertificateBlob());
                appConfig.setConfigStr(credentials.asJson());
                store.update(appConfig, appConfig);
                
            }
            // Registration happens only after the store write has succeeded. Any throw earlier in
            // the method leaves the dispatcher unchanged.
            dispatcher.register(Utils.getEnvironmentId(applicationId, platform), credentials, applicationId);
        } finally {
            store.clear();
        }
    }

    /**
     * Returns null when no environment exists, because toEnvironmentInfo maps null to null.
     */
    @Override
    public PushEnvironmentInfo getEnvironment(String applicationId, Platform platform) {
        try {
            PushEnvironment pushEnv = getEnvironmentEntity(applicationId, platform);
            return toEnvironmentInfo(pushEnv);
        } finally {
            store.clear();
        }
    }

    /**
     * Keys each environment's info by the same environment id that the dispatcher uses for
     * registration. It reads each environment's application name, so that relation has to be
     * loaded.
     */
    @Override
    public Map<String, PushEnvironmentInfo> getAllEnvironments() {
        try {
            Map<String, PushEnvironmentInfo> allEnvironments = new HashMap<String, PushEnvironmentInfo>();
            List<PushEnvironment> pushEnvironments = store.getResult(store.queryBuilder(PushEnvironment.class).build());
            for (PushEnvironment pushEnvironment : pushEnvironments) {
                allEnvironments.put(Utils.getEnvironmentId(pushEnvironment.getApplication().getName(), pushEnvironment.getPlatform()), toEnvironmentInfo(pushEnvironment));
            }
            logger.debug("getAllEnvironments()", "Total number of environments returned are " + allEnvironments.size() );
            return allEnvironments;
        } finally {
            store.clear();
        }
    }



    @Override
    public boolean applicationExists(String applicationId)
            throws PushWorksException {
        try {
            return getApplicationEntity(applicationId) != null;
        } finally {
            store.clear();
        }
    }

    /**
     * Wraps the name in a new PushTag and delegates to the entity overload, which checks the
     * application and validates the name.
     */
    @Override
    public boolean createTag(String applicationId, String tagName)
            throws PushWorksException {
        PushTag tag = new PushTag();
        tag.setName(tagName);
        logger.debug("createTag()", "Creating a tag " + tagName + " for the application " + applicationId);
        return createTag(applicationId, tag);
    }

	/**
	 * Goes through getTag rather than the private lookup, so the store is cleared after the check.
	 */
	@Override
	public boolean tagExists(String applicationId, String tagName)
			throws PushWorksException {

		return (this.getTag(applicationId, tagName)) != null;
	}

	/**
	 * Requires an existing application and validates the tag name with the same rules as
	 * application names. It returns false without writing when the tag already exists. Otherwise
	 * it links the tag to the application, stores it and fires the create event.
	 */
	@Override
    public boolean createTag(String applicationId, PushTag tag)
            throws PushWorksException {
        final String SOURCEMETHOD = "createTag";
        logger.entering(SOURCEMETHOD);
        try {
            PushApplication application = getApplicationEntity(applicationId);
            if (application == null) {
                throw new PushWorksEntityNotFoundException(
                        PushApplication.class.getSimpleName(), applicationId);
            }
            validateTagName(tag.getName());
            logger.debug(SOURCEMETHOD, "Attempting to verify if the tag " + tag.getName() + " already exits");
            PushTag existingTag = getTagEntity(applicationId, tag.getName());
            if (existingTag != null) {
                return false;
            }
            logger.debug(SOURCEMETHOD, "Creating the tag " + tag.getName());
            tag.setApplication(application);
            store.create(tag);
            fireCreateTagEvent(tag);
            return true;
        } finally {
            store.clear();
            logger.exiting(SOURCEMETHOD);
        }
    }

    /**
     * Copies the application, version and id of the stored tag onto the input, so the update keeps
     * the stored identity and owner. The store then applies the input over the stored tag. A
     * missing tag throws not found.
     */
    @Override
    public PushTag updateTag(String applicationId, PushTag inputTag)
            throws PushWorksException {
        final String SOURCEMETHOD = "updateTag";
        logger.entering(SOURCEMETHOD);
        try {

            PushTag tag = getTagEntity(applicationId, inputTag.getName());

            if (tag == null) {
                throw new PushWorksEntityNotFoundException(
                        PushTag.class.getSimpleName(), inputTag.getName());
            }

            inputTag.setApplication(tag.getApplication());
            inputTag.setMfpfversion(tag.getMfpfversion());
            inputTag.setId(tag.getId());
            
            return store.update(inputTag, tag);

        } finally {
            store.clear();
            logger.exiting(SOURCEMETHOD);
        }
    }

    @Override
    public PushTag getTag(String applicationId, String tagName)
            throws PushWorksException {
        final String SOURCEMETHOD = "getTag";
        logger.entering(SOURCEMETHOD);
        try {
            return getTagEntity(applicationId, tagName);
        } finally {
            store.clear();
            logger.exiting(SOURCEMETHOD);
        }
    }

    /**
     * Wraps each tag of the page in a PushTagDecorator. When fetchSubscriptionCount is set, the
     * store fills the counts into those same decorators across every Platform value before the
     * list is returned.
     */
    @Override
    public List<PushTagDecorator> getAllTags(String applicationId, int offset,
            int size, boolean fetchSubscriptionCount, List<String> filters) throws PushWorksException {
        final String SOURCEMETHOD = "getAllTags";
        logger.entering(SOURCEMETHOD);
        PushServiceQueryBuilder<PushTag> psq = store.queryBuilder(PushTag.class).param("application.name", applicationId).offset(offset).size(size);
        if (filters != null && filters.size() > 0) {
            psq.filter(store.createTagPredicateBuilder(sff.getSearchFilter(filters)));
        }
        try {
        	List<PushTag> pushTags = store.getResult(psq.build());
    		
            List<PushTagDecorator> pushTagDecoratorList = new ArrayList<PushTagDecorator>();
            for (PushTag pushTag : pushTags) {
                PushTagDecorator pushTagDecorator =  new PushTagDecorator(pushTag);
                pushTagDecoratorList.add(pushTagDecorator);
            }
            
            if (fetchSubscriptionCount) {
            	store.getTagSubscriptionCount(applicationId, Platform.values(), pushTagDecoratorList);
            }
            return pushTagDecoratorList;
        } finally {
            store.clear();
            logger.exiting(SOURCEMETHOD);
        }
    }

    /**
     * Deletes the tag together with all subscriptions to it in the application, in one store call.
     * A missing tag throws not found.
     */
    @Override
    public void deleteTag(String applicationId, String tagName)
            throws PushWorksException {
        final String SOURCEMETHOD = "deleteTag";
        logger.entering(SOURCEMETHOD);

        try {
            PushTag tag = getTagEntity(applicationId, tagName);

            if (tag == null) {
                throw new PushWorksEntityNotFoundException(
                        PushTag.class.getSimpleName(), tagName);
            }
            List<PushSubscription> subscriptions = store.getResult(store.queryBuilder(PushSubscription.class).param("device.applicationId", applicationId).param("tagName", tagName).build());
            List<PushTag> tags = new ArrayList<PushTag>();
            tags.add(tag);
            // The event JSON is built before the delete because it reads the tag's application.
            // The event is fired only after the delete has succeeded.
            String tagDeleteEventJson = PushEventBuilder.buildTagDeleteEventJson(tag.getApplication().getName(), tag.getName());
            store.delete(merge(subscriptions, tags));
            fireDeleteTagEvent(tagDeleteEventJson);

        } finally {
            store.clear();
            logger.exiting(SOURCEMETHOD);
        }
    }

    // Store webhook entity

	@Override
	public boolean createWebhookFeed(String applicationId, PushWebhook feed) throws PushWorksException {
		
		 // Requires the application to exist. Returns false when a webhook with the same name
		 // already exists, otherwise attaches the application and stores the webhook. No analytics
		 // event is fired.
		 final String SOURCEMETHOD = "createWebhookFeed";
	        logger.entering(SOURCEMETHOD);
	        try{
	        	
	        	PushApplication application = getApplicationEntity(applicationId);
	            if (application == null) {
	                throw new PushWorksEntityNotFoundException(
	                        PushApplication.class.getSimpleName(), applicationId);
	            }
	            
	            PushWebhook existingTrigger = getFeedTrigger(applicationId, feed.getName());
	            if (existingTrigger != null) {
	                return false;
	            } else {
	                feed.setApplication(application);
	                store.create(feed);
	                return true;
	            }
	        } finally {
	            store.clear();
	            logger.exiting(SOURCEMETHOD);
	        }
	        
	}
	
	/**
	 * Uses the same identity-preserving update as updateTag, applied to the webhook looked up by
	 * name. The not-found error names the field "name".
	 */
	@Override
	public PushWebhook updateTrigger(String applicationId, PushWebhook newFeed) throws PushWorksException {
        final String SOURCEMETHOD = "updateTrigger";
        logger.entering(SOURCEMETHOD);
        try {
            PushWebhook existingFeed = getFeedEntity(applicationId, newFeed.getName());
            if (existingFeed == null) {
                throw new PushWorksEntityNotFoundException(
                        "name", newFeed.getName());
            }
            newFeed.setApplication(existingFeed.getApplication());
            newFeed.setMfpfversion(existingFeed.getMfpfversion());
            newFeed.setId(existingFeed.getId());
            return store.update(newFeed, existingFeed);

        } finally {
            store.clear();
            logger.exiting(SOURCEMETHOD);
        }
	}

	@Override
	public PushWebhook getFeedTrigger(String applicationId, String name)
			throws PushWorksException {
		 final String SOURCEMETHOD = "getFeedTrigger";
	        logger.entering(SOURCEMETHOD);
	        try {
	            return getFeedEntity(applicationId, name);
	        } finally {
	            store.clear();
	            logger.exiting(SOURCEMETHOD);
	        }
	}

	@Override
	public List<PushWebhook> getAllTriggers(String applicationId)
			throws PushWorksException {
		final String SOURCEMETHOD = "getTriggers";
        logger.entering(SOURCEMETHOD);
        try {
            return getTriggersOfApplication(applicationId);
        } finally {
            store.clear();
            logger.exiting(SOURCEMETHOD);
        }
	}

	/**
	 * Deletes the named webhook. When it is absent, not found is thrown and reported against the
	 * application id.
	 */
	@Override
	public void deleteTrigger(String applicationId, String name)
			throws PushWorksException {
		final String SOURCEMETHOD = "deleteTrigger";
		try{
			PushWebhook feed = getFeedEntity(applicationId, name);
			if(feed == null){
				throw new PushWorksEntityNotFoundException(
                        "applicationId", applicationId);
			}
			store.delete(feed);
		} finally{
			store.clear();
			logger.exiting(SOURCEMETHOD);
		}
		
	}


    /**
     * Ends in one of three ways. A device whose deviceId and token are both unknown is created. A
     * device whose token is already held by a row takes over that row under the new deviceId. A
     * deviceId that is already registered returns false. validateEnvironment requires platform
     * credentials to exist first.
     */
    @Override
    public boolean registerDevice(String applicationId, PushDevice device, boolean enableBroadcast, 
        boolean validateEnvironment, boolean generateNotificationKey) throws PushWorksException {
        final String SOURCEMETHOD = "registerDevice";
        logger.entering(SOURCEMETHOD);
        try {
            if (validateEnvironment && !environmentExists(applicationId, device.getPlatform())) {
                logger.debug(SOURCEMETHOD, "The push environment for " + applicationId + " was not found");
                throw new PushWorksEntityNotFoundException(
                        PushEnvironment.class.getSimpleName(), applicationId);
            }
            
            // Throws a bad request for a missing deviceId, for a missing token when there is also
            // no phone number, or for a missing platform.
            verifyDevice(device);

            PushDevice deviceExisting = getDeviceEntity(applicationId, device.getDeviceId());
            if (deviceExisting == null) {

                PushDevice deviceWithSameTokenExisting = getDeviceByToken(applicationId, device.getToken());
                if (deviceWithSameTokenExisting == null) {
                    // A notification key is requested only for Platform.G devices with a non-empty
                    // userId. equals is called on getUserId(), so a userId is expected here.
                    if (generateNotificationKey && device.getPlatform() == Platform.G && !device.getUserId().equals("")) {
                        device.setKey(getNotificationKey(applicationId, device.getUserId(), null, device.getToken(), null));
                    }
                    
                    // With enableBroadcast, the device and a Push.ALL subscription are sent to the
                    // store in one createAndGetEntities call, device first because the
                    // subscription refers to it.
                    if(enableBroadcast) {
                        PushSubscription deviceSubscription = new PushSubscription();
                        deviceSubscription.setTagName("Push.ALL");
                        deviceSubscription.setDevice(device);
                        deviceSubscription.setUserId(device.getUserId());
                        
                        List <PushResource> pushResources = new ArrayList<PushResource>();
                        pushResources.add(device);
                        pushResources.add(deviceSubscription);
                        
                        store.createAndGetEntities(pushResources);
                    }
                    else {
                        store.create(device);
                    }
                    fireDeviceRegisterEvent(device);
                    logger.debug(SOURCEMETHOD, "Successfully register the device " + device.getDeviceId() +
                            " for the environment " + device.getPlatform().name() + " with the userId " + device.getUserId() + " with the applicationId " + device.getApplicationId());
                    return true;
                }
                // Reusing the id of the row that holds the token makes the store overwrite that
                // row instead of adding a second row with the same token.
                device.setId(deviceWithSameTokenExisting.getId());
                store.update(device, deviceWithSameTokenExisting);
                fireDeviceUpdateEvent(device);
                logger.debug(SOURCEMETHOD, "Updated the device with DeviceID " + deviceWithSameTokenExisting.getDeviceId() + " for the environment " + device.getPlatform().name() + " to DeviceID " + device.getDeviceId());
                return true;
            } else {
                logger.debug(SOURCEMETHOD, "Unable to register the device " + device.getDeviceId() + " for the environment " + device.getPlatform().name());
                return false;
            }
        } finally {
            store.clear();
            logger.exiting(SOURCEMETHOD);
        }
    }


    /**
     * Replaces the stored device with inputDevice under the same id and returns the updated
     * entity. A missing device throws not found before any change is made.
     */
    @Override
    public PushDevice updateDevice(String applicationId, PushDevice inputDevice, boolean generateNotificationKey)
            throws PushWorksException {
        final String SOURCEMETHOD = "updateDevice()";
        logger.entering(SOURCEMETHOD);
        try {
            PushDevice updatedDevice =  null;
            String deviceId = inputDevice.getDeviceId();
            PushDevice device = getDeviceEntity(applicationId, deviceId);
            if (device == null) {
                throw new PushWorksEntityNotFoundException(
                        PushDevice.class.getSimpleName(), deviceId);
            }
            validateDevice(inputDevice, deviceId);
            // For Platform.G with generateNotificationKey, the old token is removed from the
            // device's stored key and the new token is added, yielding the key to store.
            if (generateNotificationKey && device.getPlatform() == Platform.G) {
                inputDevice.setKey(getNotificationKey(applicationId, device.getUserId(), device.getToken(), inputDevice.getToken(), device.getKey()));
            }
            inputDevice.setId(device.getId());
            updatedDevice = store.update(inputDevice, device);
            // With automatic cascade, each subscription of the device is pointed at the updated
            // device and given its userId, because every subscription holds its own device
            // reference and userId.
            if(store.supportsAutoCascade()){
                List<PushSubscription> subscriptions = _getSubscriptionsOfDevice(applicationId, deviceId, 0, 0);
                for(PushSubscription subscription: subscriptions){
                    subscription.setDevice(updatedDevice);
                    subscription.setUserId(updatedDevice.getUserId());                                   
                }                              
                store.update(subscriptions);
            }
            
            fireDeviceUpdateEvent(updatedDevice);
            logger.debug("updateDevice()", "Successfully updated the device "
                    + inputDevice.getDeviceId() + " for the application " + applicationId + " with platform " + inputDevice.getPlatform());
            return updatedDevice;
        } finally {
            store.clear();
            logger.exiting(SOURCEMETHOD);
        }
    }

    /**
     * Throws not found for a null device and a bad request for a userId longer than 254
     * characters. A 254-character userId passes, and so does a null userId.
     */
    private void validateDevice(PushDevice device, String deviceId) throws PushWorksException {
        if (device == null) {
            throw new PushWorksEntityNotFoundException(
                    PushDevice.class.getSimpleName(), deviceId);
        }
        
        String userId = device.getUserId();
        if(userId != null  && userId.length() > 254){
            newBadRequestException("validateDevice()", "userId");       
        }        
    }


    /**
     * With a null applicationId, every device with this deviceId in any application gets the new
     * status. Otherwise only the device in the given application is changed, and a missing device
     * is silently ignored.
     */
    @Override
    public void updateDeviceStatus(String applicationId, String deviceId, int status) {
        final String SOURCEMETHOD = "updateDeviceStatus";
        logger.entering(SOURCEMETHOD);
        try {
            logger.debug(SOURCEMETHOD, "Set the device status for the device "
                    + deviceId + " in application " + applicationId + " to the status " + status);
            if (applicationId == null) {
                List<PushDevice> devices = store.getResult(
                        store.queryBuilder(PushDevice.class)
                        .param("deviceId", deviceId).build());
                for (PushDevice device : devices) {
                    device.setStatus(status);
                    // Stores without automatic cascade also get the device's subscriptions pointed
                    // at the changed device, so that the device they reference carries the new
                    // status.
                    if(!store.supportsAutoCascade()){
                        List<PushSubscription> subscriptions = store.getResult(store
                                .queryBuilder(PushSubscription.class)
                                .param("device.deviceId", deviceId).build());
                        for (PushSubscription subscription : subscriptions) {
                            subscription.setDevice(device);
                        }
                        store.update(subscriptions);
                    }
                }
                store.update(devices);
                return;
            }
            PushDevice device = getDeviceEntity(applicationId, deviceId);
            if (device != null) {
                device.setStatus(status);
                if(!store.supportsAutoCascade()){
                    List<PushSubscription> subscriptions = store.getResult(
                            store.queryBuilder(PushSubscription.class)
                            .param("device.applicationId", applicationId).param("device.deviceId", deviceId).build());
                    for (PushSubscription subscription : subscriptions) {
                        subscription.setDevice(device);
                    }
                    store.update(subscriptions);
                }
                store.update(device, device);
                return;
            } else {
                return;
            }
        } finally {
            store.clear();
            logger.exiting(SOURCEMETHOD);
        }
    }

    @Override
    public PushDevice getDevice(String applicationId, String deviceId)
            throws PushWorksException {
        final String SOURCEMETHOD = "getDevice";
        logger.entering(SOURCEMETHOD);
        try {
            return getDeviceEntity(applicationId, deviceId);
        } finally {
            store.clear();
            logger.exiting(SOURCEMETHOD);
        }
    }

    /**
     * Throws not found for an unknown device. Otherwise it deletes the device, and without
     * automatic cascade also deletes its subscriptions in the same call, listed ahead of the
     * device. The unregister event and webhook fire afterwards.
     */
    @Override
    public void unregisterDevice(String applicationId, String deviceId)
            throws PushWorksException {
        final String SOURCEMETHOD = "unregisterDevice";
        logger.entering(SOURCEMETHOD);
        try {

            PushDevice device = getDeviceEntity(applicationId, deviceId);

            if (device == null) {
                throw new PushWorksEntityNotFoundException(
                        PushDevice.class.getSimpleName(), deviceId);
            }
            logger.debug(SOURCEMETHOD, "Unregister the device " + deviceId + " for the application " + applicationId);
            
            if(store.supportsAutoCascade()){
                store.delete(device);
            }else{
                List<PushSubscription> subscriptions = this._getSubscriptionsOfDevice(applicationId, deviceId, 0, 0);
                List<PushDevice> devices = new ArrayList<PushDevice>(); 
                devices.add(device);
                
                store.delete(merge(subscriptions, devices));
            }            
            fireDeviceUnregisterEvent(device);
        } finally {
            store.clear();
            logger.exiting(SOURCEMETHOD);
        }
    }

    /**
     * Returns one page of one user's devices within one application. filters are applied only when
     * the list is non-empty.
     */
    @Override
    public List<PushDevice> getDevicesOfUser(String applicationId, String userId, int offset, int size, List<String> filters) throws PushWorksException {
        final String SOURCEMETHOD = "getDevicesOfUser";
        logger.entering(SOURCEMETHOD);
        try {
            PushServiceQueryBuilder<PushDevice> psq = store.queryBuilder(PushDevice.class)
                .param("applicationId", applicationId).param("userId", userId)
                .offset(offset).size(size);
            if (filters != null && filters.size() > 0) {
                psq.filter(store.createDevicePredicateBuilder(sff.getSearchFilter(filters)));
            }
            return store.getResult(psq.build());
        } finally {
            store.clear();
            logger.exiting(SOURCEMETHOD);
        }
    }

    /**
     * Returns one page of the application's devices, filtered the same way as getDevicesOfUser.
     */
    @Override
    public List<PushDevice> getDevices(String applicationId, int offset, int size, List<String> filters) {
        try {
            PushServiceQueryBuilder<PushDevice> psq = store.queryBuilder(PushDevice.class)
                    .param("applicationId", applicationId).offset(offset).size(size);
            if (filters != null && filters.size() > 0) {
                psq.filter(store.createDevicePredicateBuilder(sff.getSearchFilter(filters)));
            }
            return store.getResult(psq.build());
        } finally {
            store.clear();
        }
    }

    /**
     * Throws not found when the application is absent. sendMessage calls this only when an
     * applicationId is given.
     */
    private void verifyAppExists(String applicationId) {
        if (!applicationExists(applicationId)) {
            throw new PushWorksEntityNotFoundException(PushApplication.class.getSimpleName(), applicationId);
        }
    }

    /**
     * Deletes every device with this deviceId in any application, together with its subscriptions,
     * through deleteDevices(List).
     */
    @Override
    public void deleteDevice(String deviceId) throws PushWorksException {
        final String SOURCEMETHOD = "deleteDevice";
        logger.entering(SOURCEMETHOD);
        logger.debug(SOURCEMETHOD, "Request to delete the devices with device Id " + deviceId);
        try {
            List<PushDevice> devices = store.getResult(store.queryBuilder(PushDevice.class).param("deviceId", deviceId).build());
            deleteDevices(devices);
        } finally {
            store.clear();
            logger.exiting(SOURCEMETHOD);
        }
    }

    /**
     * Works like deleteDevice but matches on the token, so a token registered in several
     * applications is removed from all of them.
     */
    @Override
    public void deleteDeviceByToken(String token) throws PushWorksException {
        final String SOURCEMETHOD = "deleteDeviceByToken";
        logger.entering(SOURCEMETHOD);
        logger.debug(SOURCEMETHOD, "Request to delete device by token " + token);
        try {
            List<PushDevice> devices = store.getResult(store.queryBuilder(PushDevice.class).param("token", token).build());
            deleteDevices(devices);
        } finally {
            store.clear();
            logger.exiting(SOURCEMETHOD);
        }
    }

    /**
     * Searches every application, since only the token is matched.
     */
    @Override
    public List<PushDevice> getDevicesByToken(String token)
            throws PushWorksException {
        final String SOURCEMETHOD = "getDevicesByToken";
        logger.entering(SOURCEMETHOD);
        try {
            return store.getResult(store.queryBuilder(PushDevice.class).param("token", token).build());
        } finally {
            store.clear();
            logger.exiting(SOURCEMETHOD);
        }
    }

    /**
     * Looks for a single match within one application. registerDevice uses this to spot a device
     * registering again under a new deviceId.
     */
    @Override
    public PushDevice getDeviceByToken(String applicationId, String token)
            throws PushWorksException {
        final String SOURCEMETHOD = "getDeviceByToken";
        logger.entering(SOURCEMETHOD);
        try {
            return store.getSingleResult(store.queryBuilder(PushDevice.class).param("applicationId", applicationId).param("token", token).build());
        } finally {
            store.clear();
            logger.exiting(SOURCEMETHOD);
        }
    }

    /**
     * Unfiltered count, because null filters add no predicate in getDevicesCount.
     */
    @Override
    public Long getDeviceCount(String appId) throws PushWorksException {
        return getDevicesCount(appId, null);
    }

    /**
     * Subscribes one device to one tag. The tag must exist in the application unless it is the
     * built-in Push.ALL. An existing subscription for the same tag and device returns null instead
     * of creating a duplicate.
     */
    @Override
    public PushSubscription subscribe(PushSubscription subscription, HttpServletRequest request) throws PushWorksException {
        final String SOURCEMETHOD = "subscribeTag";
        logger.entering(SOURCEMETHOD);
        PushDevice device = subscription.getDevice();
        String applicationId = subscription.getDevice().getApplicationId();
        String tagName = subscription.getTagName();
        String deviceId = subscription.getDeviceId();

        logger.debug(SOURCEMETHOD, "Request to subscribe to tag " + tagName
                + " by the device " + deviceId + " for the application " + applicationId);
        if (device == null) {
            throw new PushWorksEntityNotFoundException(
                    PushDevice.class.getSimpleName(), deviceId);
        }

        if (!tagExists(applicationId, tagName) && !tagName.equals("Push.ALL")) {
            throw new PushWorksEntityNotFoundException(
                    PushTag.class.getSimpleName(), tagName);
        }
        try {
            PushSubscription existingSubscription = getSubscriptionOfTagAndDevice(applicationId, tagName, deviceId);
            if (existingSubscription != null) {
                return null;
            } else {
                subscription = (PushSubscription) store.createAndGetEntity(subscription);
                // Analytics and webhook events fire only when an HTTP request is supplied. Its
                // x-mfp-analytics-metadata header, when present, is parsed as JSON, and model, os,
                // osVersion, app name, app version, version code and brand are added to the event.
                if (request != null) {
                	String analyticsMetaData = request.getHeader("x-mfp-analytics-metadata");
                	logger.debug(SOURCEMETHOD, "analytics metadata " + analyticsMetaData);
                	String tagSubscribeEventJson = null;
                	if (analyticsMetaData != null){
                		try {
							// If the header cannot be parsed, a PushWorksException is thrown even
							// though the subscription has already been stored.
							JSONObject jsonObject = (JSONObject) JSON.parse(analyticsMetaData);
							logger.debug(SOURCEMETHOD, "app version " + jsonObject.get("mfpAppVersion") + " model is " + jsonObject.get("model") + " os is " + jsonObject.get("os"));

							tagSubscribeEventJson = PushEventBuilder.buildTagSubscribeEventJson(subscription.getDevice().getApplicationId(), subscription.getDevice().getDeviceId(), subscription.getTagName(), (String)jsonObject.get("model"), (String)jsonObject.get("os"), (String)jsonObject.get("osVersion"), (String)jsonObject.get("mfpAppName"), (String)jsonObject.get("mfpAppVersion"), (String)jsonObject.get("appVersionCode"), (String)jsonObject.get("brand"));
						} catch (IOException ex) {
							throw new PushWorksException(ex);
						}
                	}
                	else {
                		tagSubscribeEventJson = PushEventBuilder.buildTagSubscribeEventJson(subscription.getDevice().getApplicationId(), subscription.getDevice().getDeviceId(), subscription.getTagName());
                	}
                    fireTagSubscribedEvent(subscription, tagSubscribeEventJson);
                }
                return subscription;
            }
        } finally {
        	store.clear();
            logger.exiting(SOURCEMETHOD);
        }
    }

    /**
     * Bulk subscribe that returns two lists: index 0 holds the subscriptions created now and index
     * 1 those the store reported as already existing. Each entry's device and tag are checked the
     * same way as in the single-item version.
     */
    @Override
    public List<PushSubscription>[] subscribe(List<PushSubscription> subscriptions, HttpServletRequest request) throws PushWorksException {
        final String SOURCEMETHOD = "subscribeTag";
        logger.entering(SOURCEMETHOD);
        
        List<PushSubscription> existingSubscriptions = null;
        
        for (PushSubscription subscription : subscriptions) {
	        PushDevice device = subscription.getDevice();
	        String applicationId = subscription.getDevice().getApplicationId();
	        String tagName = subscription.getTagName();
	        String deviceId = subscription.getDeviceId();
	
	        logger.debug(SOURCEMETHOD, "Request to subscribe to tag " + tagName
	                + " by the device " + deviceId + " for the application " + applicationId);
	        
	        if (device == null) {
	            throw new PushWorksEntityNotFoundException(
	                    PushDevice.class.getSimpleName(), deviceId);
	        }
	
	        if (!tagExists(applicationId, tagName) && !tagName.equals("Push.ALL")) {
	            throw new PushWorksEntityNotFoundException(
	                    PushTag.class.getSimpleName(), tagName);
	        }
	        
	        existingSubscriptions = store.getExistingSubscriptions(applicationId, subscriptions, device);
	        
        }
        
        // Lets identify the non-conflicting subscription and subscribe them
        List<PushSubscription> nonConFlictSubscription = new ArrayList<PushSubscription>();
        // An entry is created only if no existing subscription has both its tag name and its
        // deviceId. For requests (t1,d1) and (t2,d1) where (t1,d1) exists, only (t2,d1) is
        // created.
        for (PushSubscription pushSubscription : subscriptions) {
        	String tagName = pushSubscription.getTagName();
            String deviceId = pushSubscription.getDeviceId();
            boolean existingSubFound = false;
        	for (PushSubscription existingSubscription : existingSubscriptions) {
        		String existingTagName = existingSubscription.getTagName();
        		String existingDeviceId = existingSubscription.getDeviceId();
        		if (tagName.equals(existingTagName) && deviceId.equals(existingDeviceId)) {
	        		existingSubFound = true;
	        	}
        	}
        	// The subscription does not match to any existing doc
        	if (!existingSubFound) {
        		nonConFlictSubscription.add(pushSubscription);
        	}
        }
        
        if (existingSubscriptions != null) {
        	// Also removes the existing matches from the caller's list. removeAll compares with
        	// equals, so entries are dropped only where PushSubscription equality matches the
        	// stored objects.
        	subscriptions.removeAll(existingSubscriptions);
        }
        
        logger.debug(SOURCEMETHOD, "The number of subscription requests to make are " + nonConFlictSubscription.size());
        try {
            // All non-conflicting subscriptions are created in one store call. Events then fire
            // once per created subscription, all using the same request header.
            List<PushSubscription> subscribedList = (List<PushSubscription>) store.createAndGetEntities(nonConFlictSubscription);
            List<PushSubscription> createdSubscriptionList = new ArrayList<PushSubscription>(nonConFlictSubscription.size());
            for (PushSubscription pushSubscription : subscribedList) {
            	createdSubscriptionList.add(pushSubscription);
            	if (request != null) {
                	String analyticsMetaData = request.getHeader("x-mfp-analytics-metadata");
                	logger.debug(SOURCEMETHOD, "analytics metadata " + analyticsMetaData);
                	String tagSubscribeEventJson = null;
                	if (analyticsMetaData != null){
                		try {
							JSONObject jsonObject = (JSONObject) JSON.parse(analyticsMetaData);
							logger.debug(SOURCEMETHOD, "app version " + jsonObject.get("mfpAppVersion") + " model is " + jsonObject.get("model") + " os is " + jsonObject.get("os"));

							tagSubscribeEventJson = PushEventBuilder.buildTagSubscribeEventJson(pushSubscription.getDevice().getApplicationId(), pushSubscription.getDevice().getDeviceId(), pushSubscription.getTagName(), (String)jsonObject.get("model"), (String)jsonObject.get("os"), (String)jsonObject.get("osVersion"), (String)jsonObject.get("mfpAppName"), (String)jsonObject.get("mfpAppVersion"), (String)jsonObject.get("appVersionCode"), (String)jsonObject.get("brand"));
						} catch (IOException ex) {
							throw new PushWorksException(ex);
						}
                	}
                	else {
                		tagSubscribeEventJson = PushEventBuilder.buildTagSubscribeEventJson(pushSubscription.getDevice().getApplicationId(), pushSubscription.getDevice().getDeviceId(), pushSubscription.getTagName());
                	}
                    fireTagSubscribedEvent(pushSubscription, tagSubscribeEventJson);
                }
            }            
            
            List<PushSubscription>[] result = new List[2];
            result[0] = createdSubscriptionList;
            result[1] = existingSubscriptions;
			return result;
        } finally {
        	store.clear();
            logger.exiting(SOURCEMETHOD);
        }
    }

    @Override
    public void unsubscribe(PushSubscription subscription, HttpServletRequest request) {
        // Delegates to the single-tag unsubscribe, using the application id of the subscription's
        // device, its deviceId and its tag name.
        this.unsubscribe(subscription.getDevice().getApplicationId(), subscription.getDeviceId(), subscription.getTagName(), request);
    }

    @Override
    public PushSubscription update(PushSubscription subscription) {
        try {
            // The subscription is passed as both the new and the existing value, so the store
            // writes it over itself.
            return store.update(subscription, subscription);
        } finally {
            store.clear();
        }
    }

    /**
     * Sets userId on every subscription of the device and writes them all back in one call. It
     * returns null, not an empty list, when the device has no subscriptions.
     */
    @Override
    public List<PushSubscription> updateSubscriptionUser(String applicationId, String deviceId, String userId) {
        try {
        	List<PushSubscription> deviceSubscriptions =  getSubscriptionsOfDevice(applicationId, deviceId, 0, 0, null);
            if (deviceSubscriptions == null || deviceSubscriptions.isEmpty()) {
            	return null;
            }
            for (PushSubscription subscription : deviceSubscriptions) {
                subscription.setUserId(userId);
            }

            return store.update(deviceSubscriptions);
        } finally {
            store.clear();
        }
    }

    /**
     * Removes the device's subscriptions whose tag is in tagNames and returns the tag names
     * actually removed. Names with no matching subscription are ignored. For existing tags a, b
     * and c and a request for b and x, only b is removed and [b] is returned.
     */
    @Override
    public List<String> unsubscribe(String applicationId, String deviceId,
    		List<String> tagNames, HttpServletRequest request) {
        final String SOURCEMETHOD = "unsubscribe";
        logger.entering(SOURCEMETHOD);
        // A null or empty tagNames list and an empty deviceId are bad requests, checked before any
        // lookup.
        verifyEmptyUnsubscribe(tagNames);
        logger.debug(SOURCEMETHOD, "Request to unsubscribe for the application " + applicationId + " with deviceId " + deviceId + " and number of tags " + tagNames.size());
        
        if (Utils.isStringEmpty(deviceId)) {
            newBadRequestException(SOURCEMETHOD, "deviceId");
        }
        
        List<PushSubscription> existingSubscriptions = _getSubscriptionsOfDevice(applicationId, deviceId, 0, 0);
        List<PushSubscription> subscriptionsToRemove = new ArrayList<PushSubscription>(existingSubscriptions.size());
        List<String> tagNamesToRemove = new ArrayList<String>(existingSubscriptions.size());
        
        
        for (PushSubscription pushSubscription : existingSubscriptions) {
        	if (tagNames.contains(pushSubscription.getTagName())) {
        		subscriptionsToRemove.add(pushSubscription);
        		tagNamesToRemove.add(pushSubscription.getTagName());
        		// Events fire only when a request is supplied, one per removed subscription. Each
        		// event is queued before the single store.delete at the end.
        		if (request != null) {
                    String analyticsMetaData = request.getHeader("x-mfp-analytics-metadata");
                    logger.debug(SOURCEMETHOD, "analytics metadata " + analyticsMetaData);
                    String tagunSubscribeEventJson = null;
                    if (analyticsMetaData != null){
                        try {
                            JSONObject jsonObject = (JSONObject) JSON.parse(analyticsMetaData);
                            logger.debug(SOURCEMETHOD, "app version " + jsonObject.get("mfpAppVersion") + " model is " + jsonObject.get("model") + " os is " + jsonObject.get("os"));

                            tagunSubscribeEventJson = PushEventBuilder.buildTagSubscribeEventJson(pushSubscription.getDevice().getApplicationId(), pushSubscription.getDevice().getDeviceId(), pushSubscription.getTagName(), (String)jsonObject.get("model"), (String)jsonObject.get("os"), (String)jsonObject.get("osVersion"), (String)jsonObject.get("mfpAppName"), (String)jsonObject.get("mfpAppVersion"), (String)jsonObject.get("appVersionCode"), (String)jsonObject.get("brand"));
                        } catch (IOException ex) {
                            throw new PushWorksException(ex);
                        }
                    }
                    else {
                        tagunSubscribeEventJson = PushEventBuilder.buildTagSubscribeEventJson(pushSubscription.getDevice().getApplicationId(), pushSubscription.getDevice().getDeviceId(), pushSubscription.getTagName());
                    }
                    fireTagUnsubscribedEvent(pushSubscription, tagunSubscribeEventJson);
        		}
        	}
        }
        
        store.delete(subscriptionsToRemove);
        logger.exiting(SOURCEMETHOD);
        return tagNamesToRemove;
    }

	/**
	 * Both null and empty lists are bad requests. The null check can come first because
	 * newBadRequestException always throws, so size() is never called on null.
	 */
	private void verifyEmptyUnsubscribe(List<String> tagNames) {
		final String SOURCEMETHOD = "verifyEmptyUnsubscribe";
		if (tagNames == null) {
            newBadRequestException(SOURCEMETHOD, "tagNames");
        }
        if (tagNames.size() == 0) {
            newBadRequestException(SOURCEMETHOD, "tagNames");
        }
	}
	
	/**
	 * Removes one subscription found by application, tag and device. An empty deviceId or tagName
	 * is a bad request, and a missing subscription is not found.
	 */
	@Override
	public void unsubscribe(String applicationId, String deviceId,
			String tagName, HttpServletRequest request)
			throws PushWorksException {
		final String SOURCEMETHOD = "unsubscribe";
		logger.entering(SOURCEMETHOD);
		logger.debug(SOURCEMETHOD, "Request to unsubscribe for the application "
				+ applicationId + " with deviceId " + deviceId + " and tagName "
				+ tagName);
		if (Utils.isStringEmpty(deviceId)) {
			newBadRequestException(SOURCEMETHOD, "deviceId");
		}
		if (Utils.isStringEmpty(tagName)) {
			newBadRequestException(SOURCEMETHOD, "tagName");
		}

		
		try {
			PushSubscription subscription = getSubscriptionEntityOfTagAndDevice(
					applicationId, tagName, deviceId);
			if (subscription == null) {
				throw new PushWorksEntityNotFoundException(
						PushSubscription.class.getSimpleName(), "TagName - "
								+ tagName + " ,DeviceId - " + deviceId);
			}
			// The event JSON is built from the subscription before it is deleted, so the device
			// fields it reads are still present.
			if (request != null) {
            	String analyticsMetaData = request.getHeader("x-mfp-analytics-metadata");
            	logger.debug(SOURCEMETHOD, "analytics metadata " + analyticsMetaData);
            	String tagunSubscribeEventJson = null;
            	if (analyticsMetaData != null){
            		try {
						JSONObject jsonObject = (JSONObject) JSON.parse(analyticsMetaData);
						logger.debug(SOURCEMETHOD, "app version " + jsonObject.get("mfpAppVersion") + " model is " + jsonObject.get("model") + " os is " + jsonObject.get("os"));

						tagunSubscribeEventJson = PushEventBuilder.buildTagSubscribeEventJson(subscription.getDevice().getApplicationId(), subscription.getDevice().getDeviceId(), subscription.getTagName(), (String)jsonObject.get("model"), (String)jsonObject.get("os"), (String)jsonObject.get("osVersion"), (String)jsonObject.get("mfpAppName"), (String)jsonObject.get("mfpAppVersion"), (String)jsonObject.get("appVersionCode"), (String)jsonObject.get("brand"));
					} catch (Exception ex) {
						throw new PushWorksException(ex);
					}
            	}
            	else {
            		tagunSubscribeEventJson = PushEventBuilder.buildTagSubscribeEventJson(subscription.getDevice().getApplicationId(), subscription.getDevice().getDeviceId(), subscription.getTagName());
            	}
                fireTagUnsubscribedEvent(subscription, tagunSubscribeEventJson);
            }
			store.delete(subscription);

		} finally {
			store.clear();
			logger.exiting(SOURCEMETHOD);
		}
	}

	/**
	 * Picks the narrowest query the supplied criteria allow, in this order: device+tag+user,
	 * device+tag, tag+user, device+user, device, tag, user, then every subscription of the
	 * application. Only the last four branches pass offset and size on.
	 */
	@Override
	public List<PushSubscription> getSubscriptions(String applicationId,
            String deviceId, String userId, String tagName, int offset, int size, List<String> filters)
                    throws PushWorksException {
        final String SOURCEMETHOD = "getSubscriptions()";
        logger.entering(SOURCEMETHOD);
        logger.debug(SOURCEMETHOD, "Get the subscriptions for the application " + applicationId + " with device Id " + deviceId
                + " and tagName " + tagName + " and userId " + userId);

        List<PushSubscription> subscriptions = new ArrayList<PushSubscription>();


        if (!Utils.isStringEmpty(deviceId) && !Utils.isStringEmpty(tagName)
                && !Utils.isStringEmpty(userId)) {
            PushSubscription subscription = getSubscription(applicationId, tagName, deviceId, userId);
            if (subscription != null) {
                subscriptions.add(subscription);
            }
        } else if (!Utils.isStringEmpty(deviceId) && !Utils.isStringEmpty(tagName)) {
            PushSubscription subscription = getSubscriptionOfTagAndDevice(applicationId, tagName, deviceId);
            if (subscription != null) {
                subscriptions.add(subscription);
            }
        } else if (!Utils.isStringEmpty(tagName) && !Utils.isStringEmpty(userId)) {
            subscriptions = getSubscriptionsOfTagAndUser(applicationId, tagName, userId);
        } else if (!Utils.isStringEmpty(deviceId) && !Utils.isStringEmpty(userId)) {
        	// For example, deviceId d1 and userId u1 with no tag land here, and the result is not
        	// paged.
        	subscriptions = getSubscriptionsOfDeviceAndUser(applicationId, deviceId, userId);
        } else if (!Utils.isStringEmpty(deviceId)) {
            subscriptions = getSubscriptionsOfDevice(applicationId, deviceId, offset, size, filters);
        } else if (!Utils.isStringEmpty(tagName)) {
            subscriptions = getSubscriptionsOfTag(applicationId, tagName, offset, size, filters);
        } else if (!Utils.isStringEmpty(userId)) {
            subscriptions = getSubscriptionsOfUser(applicationId, userId, offset, size, filters);
        } else {
        	// This is the only branch that hands filters to the store.
        	subscriptions = getSubscriptions(applicationId, offset,
                    size, filters);

        }

        logger.debug(SOURCEMETHOD, "Total number of subscriptions retrieved are " + subscriptions.size());
        logger.exiting(SOURCEMETHOD);
        return subscriptions;
    }

    /**
     * Counts the application's subscriptions on one platform, counting by device.deviceId. The
     * other deprecated variants count by userId, drop the platform, or do both.
     */
    @Override
    @Deprecated
    public Long getDeviceSubscriptionCount(String appId, Platform platform) throws PushWorksException {
        try {
            return store.getNumRows(store.queryBuilder(PushSubscription.class).param("device.applicationId", appId).param("device.platform", platform).count("device.deviceId").build());    
        } finally {
            store.clear();
        }
        
    }
    
    @Override
    @Deprecated
    public Long getUserSubscriptionCount(String appId, Platform platform) throws PushWorksException  {
        try {
            return store.getNumRows(store.queryBuilder(PushSubscription.class).param("device.applicationId", appId).param("device.platform", platform).count("userId").build());    
        } finally {
            store.clear();
        }
    }
    
    @Override
    @Deprecated
    public Long getDeviceSubscriptionCount(String appId) throws PushWorksException {
        try {
        return store.getNumRows(store.queryBuilder(PushSubscription.class).param("device.applicationId", appId).count("device.deviceId").build());    
        } finally {
            store.clear();
        }
    }
    
    @Override
    @Deprecated
    public Long getUserSubscriptionCount(String appId) throws PushWorksException {
        try {
            return store.getNumRows(store.queryBuilder(PushSubscription.class).param("device.applicationId", appId).count("userId").build());    
        } finally {
            store.clear();
        }
    }
    
    /**
     * Counts the application's subscriptions by subscription id.
     */
    @Override
    public Long getSubscriptionCount(String appId) throws PushWorksException {
        final String SOURCEMETHOD = "getCountOfSubscriptionByAppId";
        logger.entering(SOURCEMETHOD);
        try {
            return store.getNumRows(store.queryBuilder(PushSubscription.class).param("device.applicationId", appId).count("id").build());    
        } finally {
            store.clear();
            logger.exiting(SOURCEMETHOD);
        }
    }
    
    /**
     * Counts the application's devices, narrowed by filters when the list is non-empty. The query
     * is built before the try, so the finally block covers only the count call.
     */
    @Override
    public Long getDevicesCount(String applicationId, List<String> filters)
    		throws PushWorksException {

        final String SOURCEMETHOD = "getDevicesCount";
        logger.entering(SOURCEMETHOD);
        
        PushServiceQueryBuilder<PushDevice> psq = store.queryBuilder(PushDevice.class)
        		.param("applicationId", applicationId).count("id");
        
        if (filters != null && filters.size() > 0) {
            psq.filter(store.createDevicePredicateBuilder(sff.getSearchFilter(filters)));
        }
        
        try {
        	Long retVal = store.getNumRows(psq.build());
        	logger.debug(SOURCEMETHOD, "The number of devices for the application " + applicationId + " is " + retVal + ". Number of filters applied are " + (filters != null ? filters.size() : 0));
            return retVal;
        } finally {
            store.clear();
            logger.exiting(SOURCEMETHOD);
        }

	}

    /**
     * Counts all applications, narrowed by filters when the list is non-empty.
     */
    @Override
    public Long getApplicationsCount(List<String> filters) throws PushWorksException {

        final String SOURCEMETHOD = "getApplicationsCount";
        logger.entering(SOURCEMETHOD);

        PushServiceQueryBuilder<PushApplication> psq = store.queryBuilder(PushApplication.class).count("id");

        if (filters != null && filters.size() > 0) {
            psq.filter(store.createApplicationPredicateBuilder(sff.getSearchFilter(filters)));
        }

        try {
            Long retVal = store.getNumRows(psq.build());
            logger.debug(SOURCEMETHOD, "The number of applications is" + retVal + ". Number of filters applied are " + (filters != null ? filters.size() : 0));
            return retVal;
        } finally {
            store.clear();
            logger.exiting(SOURCEMETHOD);
        }

    }

	/**
	 * Counts one user's devices in one application, narrowed by filters when the list is
	 * non-empty.
	 */
	@Override
	public Long getDevicesCountOfUser(String applicationId, String userId,
			List<String> filters) {

        final String SOURCEMETHOD = "getDevicesCount";
        logger.entering(SOURCEMETHOD);
        
        try {
        	PushServiceQueryBuilder<PushDevice> psq = store.queryBuilder(PushDevice.class).param("applicationId", applicationId).param("userId", userId).count("id");
        	if (filters != null && filters.size() > 0) {
        		psq.filter(store.createDevicePredicateBuilder(sff.getSearchFilter(filters)));
        	}
        	Long retVal = store.getNumRows(psq.build());
            logger.debug(SOURCEMETHOD, "The number of devices for the user " + userId + " is " + retVal + " for the application " + applicationId + ". Number of filters applied are " + (filters != null ? filters.size() : 0));
            return retVal;
        } finally {
            store.clear();
            logger.exiting(SOURCEMETHOD);
        }
	}

	/**
	 * Counts all tags of the application.
	 */
	@Override
	public Long getTagsCount(String applicationId, List<String> filters) {

        final String SOURCEMETHOD = "getTagsCount";
        logger.entering(SOURCEMETHOD);
        
        try {
        	return store.getNumRows(store.queryBuilder(PushTag.class).param("application.name", applicationId).count("id").build());
        } finally {
            store.clear();
            logger.exiting(SOURCEMETHOD);
        }
	}


    /**
     * Counts subscriptions to one tag within one application.
     */
    @Override
    public Long getSubscriptionCount(String appId, String tagName) throws PushWorksException {
        final String SOURCEMETHOD = "getCountOfSubscriptionByTag";
        logger.entering(SOURCEMETHOD);
        try {
            return store.getNumRows(store.queryBuilder(PushSubscription.class).param("device.applicationId", appId).param("tagName", tagName).count("id").build());    
        } finally {
            store.clear();
            logger.exiting(SOURCEMETHOD);
        }
    }

    /**
     * Matches only the tag name, so subscriptions from every application are counted by userId.
     */
    @Override
    public Long getSubscribedUserCount(String tagName) throws PushWorksException {
        final String SOURCEMETHOD = "getSubscribedUserCount";
        logger.entering(SOURCEMETHOD);
        try {
            Long numSubscribers = store.getNumRows(store.queryBuilder(PushSubscription.class).param("tagName", tagName).count("userId").build());
            logger.debug(SOURCEMETHOD, "The number of subscribed users for tag " + tagName + " are " + numSubscribers);
            return numSubscribers;
        } finally {
            store.clear();
            logger.exiting(SOURCEMETHOD);
        }
        
    }

    /**
     * Public form of the private lookup that also clears the store afterwards. It returns null
     * when there is no match.
     */
    @Override
    public PushSubscription getSubscriptionOfTagAndDevice(String applicationId, String tag, String deviceId)
            throws PushWorksException {
        final String SOURCEMETHOD = "getSubscriptionOfTagAndDevice";
        logger.entering(SOURCEMETHOD);
        try {
            return getSubscriptionEntityOfTagAndDevice(applicationId, tag, deviceId);
        } finally {
            store.clear();
            logger.exiting(SOURCEMETHOD);
        }
    }
    
    /**
     * Returns every subscription of one user to one tag in the application, then clears the store.
     */
    @Override
    public List<PushSubscription> getSubscriptionsOfTagAndUser(String applicationId, String tag, String userId)
            throws PushWorksException {
        final String SOURCEMETHOD = "getSubscriptionsOfTagAndUser";
        logger.entering(SOURCEMETHOD);
        try {
            return getSubscriptionEntityOfTagAndUser(applicationId, tag, userId);
        } finally {
            store.clear();
            logger.exiting(SOURCEMETHOD);
        }
    }
    
    /**
     * Returns every subscription of one device held by one user in the application, then clears
     * the store.
     */
    @Override
    public List<PushSubscription> getSubscriptionsOfDeviceAndUser(String applicationId, String deviceId, String userId) 
    		throws PushWorksException {
    	
        final String SOURCEMETHOD = "getSubscriptionsOfDeviceAndUser";
        logger.entering(SOURCEMETHOD);
        try {
            return getSubscriptionEntityOfDeviceAndUser(applicationId, deviceId, userId);
        } finally {
            store.clear();
            logger.exiting(SOURCEMETHOD);
        }
    	
    }

    /**
     * Single match on all four keys, followed by a store clear.
     */
    @Override
    public PushSubscription getSubscription(String applicationId, String tag, String deviceId, String userId)
            throws PushWorksException {
        final String SOURCEMETHOD = "getSubscription";
        logger.entering(SOURCEMETHOD);
        try {
            return getSubscriptionEntity(applicationId, tag, deviceId, userId);
        } finally {
            store.clear();
            logger.exiting(SOURCEMETHOD);
        }
    }

    /**
     * Public form of _getSubscriptionsOfDevice that passes offset and size through and clears the
     * store afterwards.
     */
    @Override
    public List<PushSubscription> getSubscriptionsOfDevice(String applicationId, String deviceId,
                                                           int offset, int size, List<String> filters) {
        try {
            return _getSubscriptionsOfDevice(applicationId, deviceId, offset, size);
        } finally {
            store.clear();
        }
    }
    
    /**
     * Returns one page of subscriptions to the tag within the application.
     */
    @Override
    public List<PushSubscription> getSubscriptionsOfTag(String appId, String tagName, int offset, int size, List<String> filters) {
       try {
            return store.getResult(store.queryBuilder(PushSubscription.class).param("device.applicationId", appId).param("tagName", tagName).offset(offset).size(size).build());
        } finally {
            store.clear();
        } 
    }
    
    /**
     * Returns one page of the user's subscriptions within the application.
     */
    @Override
	public List<PushSubscription> getSubscriptionsOfUser(String appId, String userId,
			int offset, int size, List<String> filters) {
		
		try {
            return store.getResult(store.queryBuilder(PushSubscription.class).param("device.applicationId", appId).param("userId", userId).offset(offset).size(size).build());
        } finally {
            store.clear();
        }
	}

    /**
     * Returns one page of all the application's subscriptions. This is the only subscription
     * listing that applies filters.
     */
    @Override
    public List<PushSubscription> getSubscriptions(String appId, int offset, int size, List<String> filters) {
        try {
            PushServiceQueryBuilder<PushSubscription> psq = store.queryBuilder(PushSubscription.class).param("device.applicationId", appId).offset(offset).size(size);
            if (filters != null && filters.size() > 0) {
                psq.filter(store.createSubscriptionPredicateBuilder(sff.getSearchFilter(filters)));
            }            
            return store.getResult(psq.build());
        } finally {
            store.clear();
        }
    }

    /**
     * Matches user and tag in every application, since no application id is given.
     */
    @Override
    public List<PushSubscription> getUserSubscriptions(String userId, String tag) {
        try {
            return _getUserSubscriptions(userId, tag);
        } finally {
            store.clear();
        }
    }

    /**
     * Matches deviceId, userId and tag name in every application.
     */
    @Override
    public List<PushSubscription> getDeviceSubscription(String deviceId,
            String userId, String tagName) throws PushWorksException {
        final String SOURCEMETHOD = "getDeviceSubscriptionByDeviceIdAndTag";
        logger.entering(SOURCEMETHOD);
        try {

            return store.getResult(store.queryBuilder(PushSubscription.class).param("device.deviceId", deviceId).param("userId", userId).param("tagName", tagName).build());

        } finally {
            store.clear();
            logger.exiting(SOURCEMETHOD);
        }
    }

    @Override
    public PushMessage getMessageById(String applicationId, String messageId) {
        // Reads through message persistence directly and does not clear the store.
        return pushMessagePersistence.getByMessageId(applicationId, messageId);
    }
    /**
     * Checks the application when one is given, builds the message and gives it a new unique id,
     * optionally queues it for persistence, fires the accepted event, then delivers. It throws
     * when no device was reached. Otherwise it returns the summed delay estimate in milliseconds,
     * which stays 0 on the router path.
     */
    @Override
    public long sendMessage(String applicationId, Message message) throws PushWorksException {
        final String SOURCEMETHOD = "sendMessage()";
        logger.entering(SOURCEMETHOD);
        long delayTimeout = 0;
        try {
            if (applicationId != null) {
                verifyAppExists(applicationId);
            }
            PushMessageBuilder pmb = new PushMessageBuilder();
            pmb.setApplicationId(applicationId);
            pmb.setMessage(message);

            PushMessage pushMessage = pmb.build();
            
            // The same id is put on both the stored PushMessage and the Message, so the persisted
            // record, the analytics event and the notifications built from message share it.
            String messageId = Utils.generateUniqueMessageId();
            logger.debug(SOURCEMETHOD, "message id is : " + messageId);
            pushMessage.setMessageId(messageId);
            message.setMessageId(messageId);
            
            // The persistence queue is a shared singleton. The first sender creates it with
            // mfp.push.messages.persist.delay.mins, which defaults to 0.
            PushMessagePersistenceQueue persistenceQueue = PushMessagePersistenceQueue.getInstance();
            if(persistenceQueue == null) {
            	int delayInMins = pushConfig.getInt("mfp.push.messages.persist.delay.mins", 0);
            	persistenceQueue = PushMessagePersistenceQueue.getInstance(pushMessagePersistence, delayInMins);
            }
            // Messages are queued for persistence only when mfp.push.messages.persist.size is
            // positive. With the default of 0, nothing is persisted here.
            int persistSize = pushConfig.getInt("mfp.push.messages.persist.size", 0);
            if (persistSize > 0) {
            	persistenceQueue.addMessage(pushMessage, persistSize);
            }
            
            fireMsgReqAcceptedEvent(applicationId, message);
            
            boolean msgSentToAtLeastOneDevice = false;
            boolean handledAsSpecialCase = false;
            // A null applicationId always takes the query path, even when the Cloudant store is
            // configured.
            if (pushConfig.isStoreCloudant() && applicationId != null) {
            	handledAsSpecialCase = true;
            	NotificationSummary ns = cloudantNotificationRouter.sendMessage(applicationId, message, message.getTarget());
                if (ns.getNumDevices() > 0) {
                    msgSentToAtLeastOneDevice = true;
                }
            }
            if (!handledAsSpecialCase) {            	
                PushServiceQuery<?> pushServiceQuery = getPushServiceQuery(applicationId, message);
                long offset = 0;
                // Pages hold 3 devices. The offset is a cursor, the id of the last device of the
                // previous page, not a row count. For pages with ids 4, 7, 9 and then 12, 15, the
                // second fetch is given offset 9, and because it returns fewer than 3 devices the
                // loop ends.
                int size = 3;
                boolean hasMoreRecords = true;
                while (hasMoreRecords) {
                    List<NotificationDevice> notificationDevices = store.getResult((PushServiceQuery<NotificationDevice>) pushServiceQuery,
                            offset, size);
                    logger.debug("sendMessage()", "pushServiceQuery "+pushServiceQuery.toString());
                    if (notificationDevices != null && notificationDevices.size() > 0) {
                        msgSentToAtLeastOneDevice = true;
                        if (logger.isDebugEnabled()) {
                            logger.debug(SOURCEMETHOD, "Number of devices to send the notification are " + notificationDevices.size());
                        }
                        delayTimeout += sendNotificationToDevices(message, notificationDevices);
                        // A short page ends the loop. A full page may still be the last one, which
                        // costs one more fetch that comes back empty.
                        if (notificationDevices.size() < size) {
                            hasMoreRecords = false;
                        } else {
                            offset = notificationDevices.get(notificationDevices.size()-1).getId();
                            logger.debug(SOURCEMETHOD, "offset" + offset);
                            // mfp.push.notification.db.fetch.delay, in seconds, spaces out fetches
                            // after full pages. An interrupt during the sleep aborts the send with
                            // an unchecked exception.
                            int delay = pushConfig.getInt("mfp.push.notification.db.fetch.delay");
                            if (delay > 0 ) {
                            	try {
                            		logger.debug(SOURCEMETHOD, "delay between SELECT Query bathces for notification-  " + delay + " seconds");
                                    TimeUnit.SECONDS.sleep(delay);
                                } catch (InterruptedException e) {
                                    throw new RuntimeException(e);
                                }
                            }
                            
                        }
                    } else {
                        hasMoreRecords = false;
                    }
                }
            }
            if (!msgSentToAtLeastOneDevice) {
                logger.debug(SOURCEMETHOD, "There are no devices to send the notification");
                throw new PushWorksException("logger.noDevicesFound", new Object[] {});
            }
        } finally {
            store.clear();
            logger.exiting(SOURCEMETHOD);
        }
        return delayTimeout;
    }

	/**
	 * Fetches every target device in one call, using offset 0 and size Integer.MAX_VALUE, instead
	 * of paging like sendMessage.
	 */
	protected List<NotificationDevice> getNotificationDevices(String appId, Message message) throws PushWorksException {
        final String SOURCEMETHOD = "getNotificationDevices";
        try {
            PushServiceQuery<?> pushServiceQuery;
            pushServiceQuery = getPushServiceQuery(appId, message);
            List<NotificationDevice> notificationDevices = store.getResult((PushServiceQuery<NotificationDevice>) pushServiceQuery, 0, Integer.MAX_VALUE);
            if (logger.isDebugEnabled() && notificationDevices != null && notificationDevices.size() > 0) {
                logger.debug(SOURCEMETHOD, "Number of devices to send the notification are " + notificationDevices.size());
            }
            return notificationDevices;
        } finally {
            store.clear();
            logger.exiting(SOURCEMETHOD);
        }
    }

    @Override
    public void maintain() {
        dispatcher.maintain();
    }

    /**
     * Builds a new PushConfig from the stored properties on each call instead of returning
     * pushConfig.
     */
    public PushConfig getConfig() {
        return new PushConfig(configProperties);
    }

    public NotificationsSimulationManager getNotificationsSimulationManager()
    {
        return nsm;
    }

    public PushServiceConfiguration getPushServiceConfiguration() {
        return this.configuration;
    }
    
    @Override
    public Dispatcher getDispatcher() {
        return this.dispatcher;
    }

    /**
     * Deletes every device of the application in one store call, without touching their
     * subscriptions. logger.exiting runs only when no exception escapes.
     */
    protected void deleteDevices(String applicationId) throws PushWorksException {
        final String SOURCEMETHOD = "deleteSubscriptionsOfApp";
        logger.entering(SOURCEMETHOD);
        try {
            store.delete(merge(getDeviceEntities(applicationId)));
        } finally {
            store.clear();
        }
        logger.exiting(SOURCEMETHOD);
    }

    /**
     * Maps a stored environment to the credentials class for its platform. It merges the stored
     * config string and binary data into a new info object and copies the enabled flag. Null
     * input, or a platform with no case, returns null.
     */
    protected PushEnvironmentInfo toEnvironmentInfo(PushEnvironment environment) {
        if (environment != null) {
            switch (environment.getPlatform()) {
                case G:
                    PushGcmEnvironmentInfo gcmCreds = new PushGcmEnvironmentInfo();
                    gcmCreds.merge(environment.getConfigStr(), environment.getConfigData());
                    gcmCreds.setEnabled(environment.isEnabled());
                    return gcmCreds;
                
                case A:
                    PushApnsEnvironmentInfo apnsCreds = new PushApnsEnvironmentInfo();
                    apnsCreds.merge(environment.getConfigStr(), environment.getConfigData());
                    apnsCreds.setEnabled(environment.isEnabled());
                    return apnsCreds;
                case M:
                    PushMpnsEnvironmentInfo mpnsCreds = new PushMpnsEnvironmentInfo();
                    mpnsCreds.merge(environment.getConfigStr(), environment.getConfigData());
                    mpnsCreds.setEnabled(environment.isEnabled());
                    return mpnsCreds;
                case W:
                    PushWnsEnvironmentInfo wnsCreds = new PushWnsEnvironmentInfo();
                    wnsCreds.merge(environment.getConfigStr(), environment.getConfigData());
                    wnsCreds.setEnabled(environment.isEnabled());
                    return wnsCreds;
                case S:
                    PushSmsEnvironmentInfo smsCreds = new PushSmsEnvironmentInfo();
                    smsCreds.merge(environment.getConfigStr(), environment.getConfigData());
                    smsCreds.setEnabled(environment.isEnabled());
                    return smsCreds;
                case WEB_CHROME:
                    ChromeWebPushEnvironmentInfo chromeCreds = new ChromeWebPushEnvironmentInfo();
                    chromeCreds.merge(environment.getConfigStr(), environment.getConfigData());
                    chromeCreds.setEnabled(environment.isEnabled());
                    return chromeCreds;
                case WEB_FIREFOX:
                    FirefoxWebPushEnvironmentInfo firefoxCreds = new FirefoxWebPushEnvironmentInfo();
                    firefoxCreds.merge(environment.getConfigStr(), environment.getConfigData());
                    firefoxCreds.setEnabled(environment.isEnabled());
                    return firefoxCreds;
                case WEB_SAFARI:
                    SafariWebPushEnvironmentInfo safariCreds = new SafariWebPushEnvironmentInfo();
                    safariCreds.merge(environment.getConfigStr(), environment.getConfigData());
                    safariCreds.setEnabled(environment.isEnabled());
                    return safariCreds;
                default:
                    break;
            }
        }
        return null;
    }

    /**
     * Switches dispatcher delivery on or off for one environment id.
     */
    protected void setNotificationsEnabled(String environmentId, boolean enabled) {
        logger.debug("setNotificationsEnabled()", "The Notifications for " + environmentId + " will be set to " + enabled);
        if (enabled) {
            dispatcher.enableNotificationsFor(environmentId);
        } else {
            dispatcher.disableNotificationsFor(environmentId);
        }
    }


    /**
     * Turns a message target into a store query. An invalid target is a bad request, and so is
     * single-target mode without an application id.
     */
    protected PushServiceQuery<?> getPushServiceQuery(String appId,
            Message message) throws PushWorksException {
        final String SOURCEMETHOD = "getPushServiceQuery";
        logger.entering(SOURCEMETHOD);
        Message.Target target = message.getTarget();
        if (!target.isValid()) {
            newBadRequestException(SOURCEMETHOD, "target");
        }
        if (target.isSingleTargetMode() && Utils.isStringEmpty(appId)) {
            newBadRequestException(SOURCEMETHOD, "applicationId");
        }
        List<String> deviceIds = target.getDeviceIds();
        List<String> userIds = target.getUserIds();
        List<String> tagNames = target.getTagNames();
        List<String> platformNames;
        platformNames = target.getPlatforms();
        List<Platform> platforms = new ArrayList<Platform>();
        if (target.hasPlatforms()) {
            for (String platform : platformNames) {
                if (platform != null) {
                    Platform env = Utils.getPlatform(platform);
                    // Unknown platform names and Platform.S are rejected as bad requests. Null
                    // entries are skipped.
                    if (env == null || env == Platform.S) {
                        newBadRequestException(SOURCEMETHOD, "platforms");
                    } else {
                        platforms.add(env);
                    }
                }
            }
        }
        
        // The default selection is subscription fields with no parameters. It stays in force when
        // appId is null and the target names no tags.
        Class<?> find = PushSubscription.class;
        String[] fields = new String[]{"device.id", "device.applicationId",
            "device.token", "device.platform", "device.key", "tagName"};
        Map<String, Object> params = new HashMap<String, Object>();
        // With tag names, subscriptions are queried by tags plus any user or device ids, with the
        // application added when one is given.
        if (appId == null) {
            if (target.hasTagNames()) {
                find = PushSubscription.class;
                fields = new String[]{"device.id", "device.applicationId",
                    "device.token", "device.platform", "device.key", "tagName"};
                params.put("tagNames", tagNames);
                if (target.hasUserIds()) {
                    params.put("userIds", userIds);
                }
                if (target.hasDeviceIds()) {
                    params.put("deviceIds", deviceIds);
                }
            }
        } else {
            if (target.hasTagNames()) {
                find = PushSubscription.class;
                fields = new String[]{"device.id", "device.applicationId",
                    "device.token", "device.platform", "device.key", "tagName"};
                params.put("device.applicationId", appId);
                params.put("tagNames", tagNames);
                if (target.hasUserIds()) {
                    params.put("userIds", userIds);
                }

                if (target.hasDeviceIds()) {
                    params.put("deviceIds", deviceIds);
                }

            } else {

                // Device queries put phoneNumber in the last column, where subscription queries
                // put tagName.
                find = PushDevice.class;
                fields = new String[]{"id", "applicationId", "token",
                    "platform", "key", "phoneNumber"};
                params.put("applicationId", appId);
                // User ids take priority over device ids, and platforms are used only when neither
                // is given. The platforms list is empty when the target names none.
                if (target.hasUserIds()) {
                    params.put("userIds", userIds);

                } else if (target.hasDeviceIds()) {
                    params.put("deviceIds", deviceIds);
                } else {
                    params.put("platforms", platforms);
                }
            }
        }
        try {
            if(logger.isDebugEnabled()){
                StringBuffer loggingBuffer= new StringBuffer();
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    loggingBuffer.append("key = " + entry.getKey() + " value = ");
                    if (entry.getValue() instanceof List) {
                        List<?> values = (List<?>) entry.getValue();

                        for (Object value : values) {
                            loggingBuffer.append(value);
                            loggingBuffer.append(",");
                        }
                    } else {
                        loggingBuffer.append(entry.getValue());
                    }
                    loggingBuffer.append("\n");
                }
                logger.debug("getPushServiceQuery", "Query for the devices with params " + loggingBuffer.toString());
            }

            return store.queryBuilder(find).params(params).fields(fields).build();
        } finally {
            logger.exiting(SOURCEMETHOD);
        }
    }

    /**
     * Sends one page of devices. Notification types null, 1 and 3 go through the platform
     * notifications, and types 2 and above go out as SMS, so type 3 is sent both ways and type 0
     * by neither. For the platform path, the per-platform delay estimates are added up.
     */
    private long sendNotificationToDevices(Message message, List<NotificationDevice> notificationDevices) 
    		throws PushWorksException {
        final String SOURCEMETHOD = "sendNotificationToDevices()";
        logger.entering(SOURCEMETHOD);
        long delayTimeoutInMillisecs = 0 ;
        boolean sync = false;
        Long notificationType = new Long(0);
        
        notificationType = message.getNotificationType();
        logger.debug(SOURCEMETHOD, "type of the notification is " + notificationType);
        if(notificationType == null || notificationType == 1L || notificationType == 3L){
            
            if (notificationDevices != null) {
                logger.debug(SOURCEMETHOD,
                        "Attempt sending notification to " + notificationDevices.size() + " devices");
            }

            // An empty page is an error here, although sendMessage only passes pages that have
            // devices.
            if (notificationDevices == null || notificationDevices.isEmpty()) {
                logger.debug(SOURCEMETHOD, "There are no devices to send the notification");
                throw new PushWorksException("logger.noDevicesFound", new Object[] {});
            }

            Map<Platform, List<Notification>> notificationsByPlatform = new HashMap<Platform, List<Notification>>();

            // When the GCM settings ask for sync, the notifications are built around the devices'
            // notification keys instead of as plain multicast.
            if(message.getSettings() != null){
                Message.GCMSettings gcm = message.getSettings().gcm();   
                if(gcm != null && gcm.getSync() != null && gcm.getSync()){
                    sync = true;
                }
            }
            if(sync){
                NotificationFactory.buildMulticastNotificationsForNotificationKey(notificationsByPlatform, notificationDevices, message);
            }else{
                NotificationFactory.buildMulticastNotifications(notificationsByPlatform, notificationDevices, message);
            }

            for (Platform platform : notificationsByPlatform.keySet()) {
                // Platforms whose type is SMS are skipped in this loop. SMS goes through the
                // separate path below.
                if(!"SMS".equals(platform.getType())){
                    List<Notification> notifications = notificationsByPlatform.get(platform);
                    int numDevices = getNumDevices(notifications);
                    logger.debug(SOURCEMETHOD, "Number of devices for the platform **" + platform.getType() + "** is " + numDevices);
                    // The estimate for a platform is added once, before any of its notifications
                    // are sent.
                    delayTimeoutInMillisecs +=  getDelayTimeoutInMilliSecs(platform, numDevices);
                    for (Notification notification : notifications) {
                        logger.debug(SOURCEMETHOD, "For the application " + notification.getApplicationId() + " + the notification alert is: " + notification.getAlert());
                        PushEnvironmentInfo ps = getEnvironment(notification.getApplicationId(), platform);
                        logger.debug(SOURCEMETHOD, "ps is " + ps);
                        //ps will be null when credentials for a platform are not configured..in case of SMS..
                        if (ps == null) {
                            logger.debug(SOURCEMETHOD, "ps is null");
                            // Without credentials the environment is unregistered, yet the
                            // notification is still handed to the dispatcher below.
                            dispatcher.unregister(notification.getEnvironmentId(), platform);
                        } else if (!dispatcher.isRegistered(notification.getEnvironmentId(), platform, ps)) {
                            logger.debug(SOURCEMETHOD,
                                    "Mediator is not in a registered state for the application " + notification.getApplicationId() + " for the platform " + platform);
                            dispatcher.register(notification.getEnvironmentId(), ps, notification.getApplicationId());
                        }
                        // A positive return is a back-off in milliseconds. This thread sleeps that
                        // long before the next notification, and an interrupt aborts the send with
                        // an unchecked exception.
                        long queueFullDelayTimeout = dispatcher.sendNotification(notification);
                        if (queueFullDelayTimeout > 0) {
                            try {
                                Thread.sleep(queueFullDelayTimeout);
                            } catch (InterruptedException e) {
                                throw new RuntimeException(e);
                            }
                        }
                    }
                }            
            }
        }
        // Each device gets its own SMSNotification. delayTimeoutInMillisecs takes the value the
        // dispatcher returns for each one in turn.
        if(notificationType != null && notificationType >= 2L){
            logger.debug(SOURCEMETHOD, "Attempt sending SMS to " + notificationDevices.size() + " devices");
            for(NotificationDevice notificationDevice: notificationDevices){
                Notification notification = new SMSNotification(notificationDevice, message);
                delayTimeoutInMillisecs = dispatcher.sendNotification(notification);
            }
        }
        logger.exiting(SOURCEMETHOD);
        return delayTimeoutInMillisecs;
    }
    
    /**
     * Deletes each device's subscriptions one at a time and then the device, in separate store
     * calls. An empty list does nothing, and a null subscription list is tolerated.
     */
    private void deleteDevices(List<PushDevice> devices){
        for (PushDevice device : devices) {
            String deviceId = device.getDeviceId();
            String applicationId = device.getApplicationId();
            List<PushSubscription> subscriptions = this._getSubscriptionsOfDevice(applicationId, deviceId, 0, 0);
            if (subscriptions != null) {
                for (PushSubscription subscription : subscriptions) {
                    store.delete(subscription);
                }
            }
            logger.debug("deleteDevices", "Deleting device device - " + deviceId);
            store.delete(device);
        }
    }
    
    /**
     * Runs before any lookup in registerDevice, so a device that fails these checks never reaches
     * the store.
     */
    private void verifyDevice(PushDevice device) {
        final String SOURCEMETHOD = "verifyDevice";
        if (Utils.isStringEmpty(device.getDeviceId())) {
            newBadRequestException(SOURCEMETHOD, "deviceId");
        }
        // A device may carry a phone number instead of a token
        if (Utils.isStringEmpty(device.getToken()) && Utils.isStringEmpty(device.getPhoneNumber())) {
            newBadRequestException(SOURCEMETHOD, "token");
        }
        Platform platform = device.getPlatform();
        if (platform == null || Utils.isStringEmpty(platform.name())) {
            newBadRequestException(SOURCEMETHOD, "platform");
        }
    }

    /**
     * Single lookup used by every application check in this class. It does not clear the store
     * itself.
     */
    private PushApplication getApplicationEntity(String applicationId) {
        logger.debug("getApplicationEntity", "Attempt fetching the application with applicationId " + applicationId);
        return store.getApplicationById(applicationId);
    }

    /**
     * Returns null when the application has no credentials for the platform.
     */
    private PushEnvironment getEnvironmentEntity(String applicationId, Platform platform) {
        return store.getEnvironment(applicationId, platform);
    }
    
    private List<PushEnvironment> getEnvironmentEntitiesOfApp(String applicationId) {
        return store.getResult(store.queryBuilder(PushEnvironment.class).param("application.name", applicationId).build());
    }

    /**
     * Tag names are matched within one application, and at most one result is expected.
     */
    private PushTag getTagEntity(String appId, String name) throws PushWorksException {
        return store.getSingleResult(store.queryBuilder(PushTag.class).param("application.name", appId).param("name", name).build());
    }

    private PushWebhook getFeedEntity(String applicationId, String name) throws PushWorksException {
        return store.getSingleWebhookResult(applicationId, name);
    }
    
    private List<PushTag> getTagEntitiesOfApp(String applicationId) {
        return store.getResult(store.queryBuilder(PushTag.class).param("application.name", applicationId).build());
    }
    
    private List<PushWebhook> getTriggersOfApplication(String applicationId) {
    	
    	return store.getAllWebhookResult(applicationId);
    }
    
    /**
     * Tries the store's direct lookup first and falls back to a query when that returns null.
     * environmentId is passed as the applicationId query parameter.
     */
    private PushDevice getDeviceEntity(String environmentId, String deviceId) throws PushWorksException {
        PushDevice dev = store.getDeviceById(environmentId, deviceId);
        if (dev == null) {
            return store.getSingleResult(store.queryBuilder(PushDevice.class).param("applicationId", environmentId).param("deviceId", deviceId).build());
        }
        else return dev;
    }

    /**
     * Single result on application, tag and deviceId. subscribe and unsubscribe use it to detect
     * existing subscriptions.
     */
    private PushSubscription getSubscriptionEntityOfTagAndDevice(String appId, String tagName, String deviceId) throws PushWorksException {
        return store.getSingleResult(store.queryBuilder(PushSubscription.class).param("device.applicationId", appId).param("tagName", tagName).param("device.deviceId", deviceId).build());
    }
    
    private List<PushSubscription> getSubscriptionEntityOfTagAndUser(String appId, String tagName, String userId) throws PushWorksException {
        return store.getResult(store.queryBuilder(PushSubscription.class).param("device.applicationId", appId).param("tagName", tagName).param("userId", userId).build());
    }
    
    private List<PushSubscription> getSubscriptionEntityOfDeviceAndUser(String appId, String deviceId, String userId) throws PushWorksException {
    	return store.getResult(store.queryBuilder(PushSubscription.class).param("device.applicationId", appId).param("userId", userId).param("device.deviceId", deviceId).build());
    }
    
    private PushSubscription getSubscriptionEntity(String appId, String tagName, String deviceId, String userId) throws PushWorksException {
        return store.getSingleResult(store.queryBuilder(PushSubscription.class).param("device.applicationId", appId).param("tagName", tagName).param("userId", userId).param("device.deviceId", deviceId).build());
    }

    /**
     * offset and size are handed to the store as given. Most callers in this class pass 0 and 0.
     */
    private List<PushSubscription> _getSubscriptionsOfDevice(String appId, String deviceId, int offset, int size) {
       return store.getResult(store.queryBuilder(PushSubscription.class).param("device.applicationId", appId).param("device.deviceId", deviceId).offset(offset).size(size).build());
    	
    }
    
    /**
     * Every device of the application, used when an application or its devices are deleted.
     */
    private List<PushDevice> getDeviceEntities(String applicationId) throws PushWorksException {
        return store.getResult(store.queryBuilder(PushDevice.class).param("applicationId", applicationId).build());
    }
    
    private List<PushSubscription> getSubscriptionEntities(String applicationId) throws PushWorksException {
        return store.getResult(store.queryBuilder(PushSubscription.class).param("device.applicationId", applicationId).build());
    }

    private List<PushSubscription> _getUserSubscriptions(String userId, String tagName) {
        return store.getResult(store.queryBuilder(PushSubscription.class).param("userId", userId).param("tagName", tagName).build());
    }

    /**
     * Computes the notification key for a Platform.G device through the mediator. If the device
     * already had a key, its old token is first removed from that key. The new token is then added
     * to the chosen key, and the mediator's result is returned.
     */
    private String getNotificationKey(String applicationId, String userId, String oldToken, String newToken, String key) {
        String currentKey = null;
        boolean deleted = false;
        GCMMediator mediator = (GCMMediator) dispatcher.getMediator(Platform.G);
        if (key != null) {
            currentKey = mediator.deleteTokenFromAndroidKey(applicationId, oldToken, userId, key);
            deleted = true;
        }
        List<PushDevice> devices = this.getDevicesOfUser(applicationId, userId, 0, 0, null);
        // With no other devices for the user, the key left by the removal (or null) is used. When
        // the user's devices hold no key at all, that same value is kept.
        if (devices != null && !devices.isEmpty()) {
            if (devices.size() == 1 && deleted) {
                // The device checking for does not have existing notification key
                // and one device is left 
                currentKey = null;
            }
            else {
                // Reuse the first notification key found among the user's devices
                for (PushDevice device : devices) {
                    if (device.getKey() != null) {
                        currentKey = device.getKey();
                        break;
                    }
                }
            }
        }
        
        return mediator.addTokenToAndroidKey(applicationId, newToken, userId, currentKey);
    }

    /**
     * Same character rules as validateApplicationName, but the failure is reported against the
     * field "name".
     */
    private void validateTagName(String tagName) {
        if (Utils.isStringEmpty(tagName) || tagName.equals(".") || tagName.equals("..") || !tagName.matches("[^/;?#\\[\\]%]+")) {
            newBadRequestException("validateTagName", "name");
        }

    }

    /**
     * Logs and then always throws, so callers can treat a call as final even without a return
     * statement.
     */
    private void newBadRequestException(String sourceMethod, String name)
            throws PushWorksBadRequestException {
        logger.error(sourceMethod, "logger.invalidRequest", name);
        throw new PushWorksBadRequestException("logger.invalidRequest", name);
    }

    /**
     * Adds up per-notification device counts, because one multicast notification can cover several
     * devices.
     */
    private int getNumDevices(List<Notification> notifications) {
        int numDevices = 0;
        for (Notification notification : notifications) {
            numDevices += notification.getNumDevices();
        }
        return numDevices;
    }

    /**
     * Estimates delivery time as devices divided by throughput. For example, 1000 devices on G
     * gives 20 ms, 5000 on A with 2 connections gives 250 ms, and 100 on any other platform gives
     * 285.7 ms, rounded up to 286. The Platform.A mediator's connection count is read even for
     * other platforms.
     */
    private long getDelayTimeoutInMilliSecs(Platform platform, int numDevices) {
        int numApnsConnections = dispatcher.getMediator(Platform.A).getMaxConnections();
        // Estimated delivery throughput per second for each platform
        double throughputPerSec;
        switch (platform) {
            case G:
                throughputPerSec = 50000.0;
                break;
            case A:
                if (numApnsConnections == 1) {
                    throughputPerSec = 12500.0;
                } else if (numApnsConnections == 2) {
                    throughputPerSec = 20000.0;
                } else {
                    throughputPerSec = 22500.0;
                }
                break;
            default:
                throughputPerSec = 350.0;
                break;
        }
        double delayTimeoutInMilliSecs = numDevices / throughputPerSec;
        delayTimeoutInMilliSecs *= 1000.0;
        return (long) Math.ceil(delayTimeoutInMilliSecs);
    }
    
    /**
     * Concatenates the lists in argument order, so one store.delete receives every entity in the
     * order the caller listed them. A null list would throw.
     */
    @SuppressWarnings("unchecked")
    private List<PushResource> merge(List<? extends PushResource>... resources){
        List<PushResource> merged = new ArrayList<PushResource>();        
        for(List<? extends PushResource> resource: resources){
            merged.addAll(resource);
        }        
        return merged;
    }

    @Override
    public PushApplication getApplication(String applicationId) {
        return getApplicationEntity(applicationId);
    }
    
    /**
     * Does nothing in this class.
     */
    @Override
    public void setCacheManagementObjects(boolean b) {
        
    }
    
    /**
     * Each fire helper is gated by a pushConfig flag that defaults to true and by analyticsService
     * being present.
     */
    private void fireAppCreateEvent(PushApplication pushApplication) {
        if (pushConfig.getBoolean("mfp.push.analytics.events.appCreate", true) && analyticsService != null) {
        	analyticsService.sendCreateAppEvent(PushEventBuilder.buildAppCreatedEventJson(pushApplication.getName()));
        }
    }
    
    private void fireAppDeleteEvent(PushApplication pushApplication) {
        if (pushConfig.getBoolean("mfp.push.analytics.events.appDelete", true) && analyticsService != null) {
        	analyticsService.sendDeleteAppEvent(PushEventBuilder.buildAppDeletedEventJson(pushApplication.getName()));
        }
    }
 
    /**
     * The webhook post is queued regardless of the analytics flag.
     */
    private void fireDeviceRegisterEvent(PushDevice device) {

    	webhookFeedExecutor(null, device, null, "onDeviceRegister");
        if (pushConfig.getBoolean("mfp.push.analytics.events.deviceRegister", true) && analyticsService != null) {
        	analyticsService.sendDeviceRegEvent(PushEventBuilder.buildDevRegisterEventJson(device.getApplicationId(), device.getDeviceId(), device.getPlatform().getEnvironment()));
        }
    }
    
    /**
     * Updates reuse the register flag and the register event, so analytics records a device update
     * as a registration.
     */
    private void fireDeviceUpdateEvent(PushDevice device){

    	webhookFeedExecutor(null, device, null, "onDeviceUpdate");
        if (pushConfig.getBoolean("mfp.push.analytics.events.deviceRegister", true) && analyticsService != null) {
        	analyticsService.sendDeviceRegEvent(PushEventBuilder.buildDevRegisterEventJson(device.getApplicationId(), device.getDeviceId(), device.getPlatform().getEnvironment()));
        }
    }
    
    private void fireDeviceUnregisterEvent(PushDevice device) {

    	webhookFeedExecutor(null, device, null, "onDeviceUnregister");
        if (pushConfig.getBoolean("mfp.push.analytics.events.deviceUnregister", true) && analyticsService != null) {
        	analyticsService.sendDeviceUnRegEvent(PushEventBuilder.buildDevUnregisterEventJson(device.getApplicationId(), device.getDeviceId(), device.getPlatform().getEnvironment()));
        }
    }
    
    private void fireCreateTagEvent(PushTag tag) {
        if (pushConfig.getBoolean("mfp.push.analytics.event.createTag", true) && analyticsService != null) {
        	analyticsService.sendTagCreateEvent(PushEventBuilder.buildTagCreateEventJson(tag.getApplication().getName(), tag.getName()));
        }
    }
    
    /**
     * Takes prebuilt JSON because deleteTag has to build it before the tag is deleted.
     */
    private void fireDeleteTagEvent(String deleteTagEventJson) {
        if (pushConfig.getBoolean("mfp.push.analytics.event.deleteTag", true) && analyticsService != null) {
        	analyticsService.sendTagDeleteEvent(deleteTagEventJson);
        }
    }
    
    /**
     * The webhook post is queued before the analytics check, so it runs even when analytics is
     * off.
     */
    private void fireTagSubscribedEvent(PushSubscription subscription, String tagsubscriptionEventJson) {
    	webhookFeedExecutor(subscription, null, null, "onSubscribe");
    	if(pushConfig.getBoolean("mfp.push.analytics.events.tagSubscribe", true) && analyticsService != null) {
    		logger.debug("fireTagSubscribedEvent", "invoking analytics plugin ");
    		analyticsService.sendTagsSubEvent(tagsubscriptionEventJson);
    	}
    }
    
    private void fireTagUnsubscribedEvent(PushSubscription subscription, String tagubsubscriptEvenJson) {

    	webhookFeedExecutor(subscription, null, null, "onUnsubscribe");
    	if(pushConfig.getBoolean("mfp.push.analytics.events.tagUnsubscribe", true) && analyticsService != null) {
    		analyticsService.sendTagsUnSubEvent(tagubsubscriptEvenJson);
    	}
    }

    /**
     * Builds the event JSON, loads every webhook of the application named in it, and POSTs the
     * JSON to each webhook whose comma-separated eventTypes list contains this event type or "*".
     * Whitespace around commas is ignored, so "onSubscribe , onUnsubscribe" matches both.
     */
    private void fireWebHookTrigger(PushSubscription subscription, PushDevice device, PushNotificationWebhookModel pushNotificationWebhookModel, String eventType) throws ClientProtocolException, IOException {
    	final String SOURCE_METHOD = "fireWebHookTrigger";
    	logger.entering(SOURCE_METHOD);
    	String applicationId = null;
    	JSONObject eventJson = updateEventJson(subscription, device, pushNotificationWebhookModel, eventType);
    	applicationId = (String)eventJson.get("applicationId");
    	logger.debug(SOURCE_METHOD, "json is " + eventJson);
    	logger.debug(SOURCE_METHOD, "applicationId is " + applicationId);
    	List<PushWebhook> feedList = getTriggersOfApplication(applicationId);
    	logger.debug(SOURCE_METHOD, "feed List object is " + feedList);
    	String triggerURL = null;
    	HttpPost request = null;
    	HttpResponse response = null;
    	// One client serves every post and is closed in the finally block, even if building a
    	// request throws.
    	CloseableHttpClient client = HttpClientBuilder.create().build();
    	String responseString = null;
    	try {
    	for(PushWebhook feed: feedList){
    		
    		triggerURL  = feed.getUrl();
    		List<String> eventTypeRegistered = Arrays.asList(feed.getEventTypes().split("\\s*,\\s*"));
    		logger.debug(SOURCE_METHOD, "trigger url is " + triggerURL + " eventType is " + feed.getEventTypes());
    		if(!(eventTypeRegistered.contains(eventType) || eventTypeRegistered.contains("*"))){
    			logger.debug("fireWebHookTrigger", "Event of type " + eventType + " is not registered in webhook");
    			continue;
    		}
    		
			request = new HttpPost(triggerURL);
	
			StringEntity params = new StringEntity(eventJson.toString());
			logger.debug("fireWebHookTrigger", "params " + params.toString());
			request.addHeader("Content-Type", "application/json");
			request.setEntity(params);
	        
	        try {
	            response = client.execute(request);
	            // BasicResponseHandler throws for statuses of 300 and above. That lands in the
	            // catch, so a rejected post is logged and the remaining webhooks are still tried.
	            responseString = new BasicResponseHandler().handleResponse(response);
	            logger.debug("fireWebHookTrigger" , "Response of firing the trigger is: " + responseString);
	        } catch (IOException e) {
	            logger.debug(SOURCE_METHOD, "Firing the trigger " + triggerURL + " failed: " + e);
	        }
    	}
    	} finally {
    	    client.close();
    	}
    	logger.exiting(SOURCE_METHOD);
    }
    
    /**
     * Fills the event JSON from whichever single source is non-null: a subscription, a device, or
     * a webhook model for onNotificationSuccess or onNotificationFailure. Null fields are left out
     * and eventType is always added. When more than one source is non-null no branch matches, and
     * only eventType is set.
     */
    private JSONObject updateEventJson(PushSubscription subscription, PushDevice device, PushNotificationWebhookModel pushNotificationWebhookModel, String eventType) {
    	
    	final String SOURCE_METHOD = "updateEventJson";
    	logger.entering(SOURCE_METHOD);
    	JSONObject eventJson = new JSONObject();
    	
    	String applicationId = null;
    	if((device == null) && (pushNotificationWebhookModel == null)){
    		
    		if(subscription.getUserId() != null){
    			eventJson.put("userId", subscription.getUserId());
    		}
    		if(subscription.getTagName() != null){
    			eventJson.put("tagName", subscription.getTagName());
    		}
    		if(subscription.getCreatedTime() != null){
    			eventJson.put("createdTime", subscription.getCreatedTime());
    		}
    		
    		// The application id, which fireWebHookTrigger uses to find the webhooks, comes from
    		// the subscription's device and is omitted when that device is absent.
    		if(subscription.getDevice() != null	&& subscription.getDevice().getApplicationId() != null){
    			applicationId = subscription.getDevice().getApplicationId();
    			eventJson.put("applicationId", applicationId);
    		}	    		
    	}else if((subscription == null) && (pushNotificationWebhookModel == null)){	// for device
    		if(device.getApplicationId() != null){
    			applicationId = device.getApplicationId();
    			eventJson.put("applicationId", applicationId);
    		}	    		
    		
    		if(device.getDeviceId() != null){
    			eventJson.put("deviceId", device.getDeviceId());
    		}
    		if(!Utils.isStringEmpty(device.getToken())){
    			eventJson.put("deviceToken", device.getToken());
    		}
    		if(device.getUserId() != null){
    			eventJson.put("userId", device.getUserId());
    		}
    		if(device.getPlatform() != null){
    			eventJson.put("platform", device.getPlatform().toString());
    		}
    		if(device.getPhoneNumber() != null){
    			eventJson.put("phoneNumber", device.getPhoneNumber());
    		}
    	}else if((subscription == null) && (device == null)){
    		// Success events carry the device id list as its toString text. Failure events instead
    		// carry a single deviceId and a "failure Reason" key. Both get the current time in
    		// milliseconds.
    		if(eventType.equals("onNotificationSuccess")){

    			if(pushNotificationWebhookModel.getDeviceIds() != null){
    				eventJson.put("deviceIds", pushNotificationWebhookModel.getDeviceIds().toString());
    			}
    			if(pushNotificationWebhookModel.getPlatform() != null){
    				eventJson.put("platform", pushNotificationWebhookModel.getPlatform());
    			}
    			if(pushNotificationWebhookModel.getNotificationId() != null){
    				eventJson.put("messageId", pushNotificationWebhookModel.getNotificationId());
    			}
    			if(pushNotificationWebhookModel.getApplicationId() != null) {
    				applicationId = pushNotificationWebhookModel.getApplicationId();
        			eventJson.put("applicationId", applicationId);
        		}
    			eventJson.put("eventTimeStamp", System.currentTimeMillis());
    			
    		}else if(eventType.equals("onNotificationFailure")){
    			
    			if(pushNotificationWebhookModel.getDeviceId() != null){
    				eventJson.put("deviceId", pushNotificationWebhookModel.getDeviceId());
    			}
    			if(pushNotificationWebhookModel.getPlatform() != null){
    				eventJson.put("platform", pushNotificationWebhookModel.getPlatform());
    			}
    			if(pushNotificationWebhookModel.getNotificationId() != null){
    				eventJson.put("messageId", pushNotificationWebhookModel.getNotificationId());
    			}
    			if(pushNotificationWebhookModel.getReason() != null){
    				eventJson.put("failure Reason", pushNotificationWebhookModel.getReason());
    			}
    			if(pushNotificationWebhookModel.getApplicationId() != null){
    				applicationId = pushNotificationWebhookModel.getApplicationId();
        			eventJson.put("applicationId", applicationId);
        		}
    			eventJson.put("eventTimeStamp", System.currentTimeMillis());
    		}
    	}
    	
    	eventJson.put("eventType", eventType);
    	
    	return eventJson;
    }

    /**
     * The queue has no capacity limit, so submissions to the webhook pool never block and are
     * never rejected for lack of space.
     */
    private BlockingQueue<Runnable> eventQueue = null;
    /**
     * Created lazily on the first webhook event and shut down in destroy().
     */
    private ThreadPoolExecutor eventsThreadPool = null;
    
    /**
     * Queues the webhook post on a pool of fixed size 10, so callers never wait on HTTP. The pool
     * is created once under the instance lock, and the submit happens outside that block. Exactly
     * one of subscription, device or model is expected to be non-null, matching updateEventJson.
     */
    public void webhookFeedExecutor(final PushSubscription subscription, final PushDevice device, final PushNotificationWebhookModel pushNotificationWebhookModel, final String eventType) {
    	final String SOURCE_METHOD = "webhookFeedExecutor";
    	logger.debug(SOURCE_METHOD, "entering");
        synchronized (this) {
        if (eventsThreadPool == null) {
        	eventQueue = new LinkedBlockingQueue<Runnable>();
        	eventsThreadPool = new ThreadPoolExecutor(10, 10,
            		0L, TimeUnit.MILLISECONDS, eventQueue, new ThreadFactory() {
	            	private int count;

	            	@Override
	            	public Thread newThread(Runnable r) {
	            		// Worker threads are named "-pool-" followed by a counter that starts at
	            		// 1.
	            		return new Thread(r, "-pool-" + ++count);
	            	}
            	}
            	);
        }
        }
        eventsThreadPool.submit(new Runnable() {

            @Override
            public void run() {
                logger.debug("webhookFeedExecutor", "in run");
                try {
                	if((device == null) && (pushNotificationWebhookModel == null)){
                	fireWebHookTrigger(subscription, null, null, eventType);
                	}else if((subscription == null) && (pushNotificationWebhookModel == null)){
                		fireWebHookTrigger(null, device, null, eventType);
                	}else if((subscription == null) && (device == null)){
                		fireWebHookTrigger(null, null, pushNotificationWebhookModel, eventType);
                	}
                } catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
            }
            
        });
    }
    
    /**
     * Tag names are included only for messages that target tags. The message id read here is the
     * one sendMessage assigned just before.
     */
    private void fireMsgReqAcceptedEvent(String applicationId, Message message) {
    	if (pushConfig.getBoolean("mfp.push.analytics.events.msgReqAccepted", true) && analyticsService != null) {
    		if (message.getTarget().hasTagNames()) {
    			analyticsService.sendMessageRequestAcceptedEvent(PushEventBuilder.buildMsgReqAcceptedEventJson(applicationId, message.getMessageId(), message.getMessage().getAlert(), message.getTarget().getTagNames()));
    		}
    		else {
    			analyticsService.sendMessageRequestAcceptedEvent(PushEventBuilder.buildMsgReqAcceptedEventJson(applicationId, message.getMessageId(), message.getMessage().getAlert(), null));
    		}
        }
    }

	public PushMessagePersistence getPushMessagePersistence() {
		return pushMessagePersistence;
	}

	public void setPushMessagePersistence(
			PushMessagePersistence pushMessagePersistence) {
		this.pushMessagePersistence = pushMessagePersistence;
	}

	/**
	 * Updates an existing application found by name and carries over its stored version. A missing
	 * application throws not found. getApplication does not clear the store, so the lookup and the
	 * update share the single clear at the end.
	 */
	@Override
	public PushApplication updateApplication(PushApplication pushApplication) {
		final String SOURCEMETHOD = "updateApplication";
        logger.entering(SOURCEMETHOD);
        try {
            PushApplication pushExistingApplication = getApplication(pushApplication.getName());
            if(pushExistingApplication == null) {
            	logger.debug("updateApplication", "The application " + pushApplication.getName() + " is not found");
            	throw new PushWorksEntityNotFoundException(
           	    		PushApplication.class.getSimpleName(), pushApplication.getName());
        	}
            pushApplication.setMfpfversion(pushExistingApplication.getMfpfversion());
            return store.update(pushApplication, pushExistingApplication);

        } finally {
            store.clear();
            logger.exiting(SOURCEMETHOD);
        }
	}

	/**
	 * Finds the message through persistence and deletes it through the store. An unknown message
	 * id throws not found.
	 */
	@Override
	public void deleteMessageById(String applicationId, String messageId) {
		final String SOURCEMETHOD = "deleteMessageById";
        logger.entering(SOURCEMETHOD);
        try {
            PushMessage pushMessage = getMessageById(applicationId, messageId);
            
            if (pushMessage == null) {
                throw new PushWorksEntityNotFoundException(
                        "PushMessage", messageId);
            }
            store.delete(pushMessage);
        } finally {
            store.clear();
            logger.exiting(SOURCEMETHOD);
        }
	}

    /**
     * Returns the cached result at once. When triggerCheck is set and no probe is running, it also
     * starts a new probe in the background. For example, a first call with true returns the
     * initial true, and its outcome is seen only by a later call once the probe has finished.
     */
    @Override
    public boolean chechPushHealth(boolean triggerCheck) {

        if (healthCheckExecutor == null) {
            healthCheckExecutor = Executors.newSingleThreadExecutor();
        }

        // Start a new check only if none has run yet or the previous one has completed
        if ((triggerCheck && checkPushHealth == null)
                || (triggerCheck && checkPushHealth != null && checkPushHealth.isDone()))
        {
            checkPushHealth = healthCheckExecutor.submit(new Callable<Object>() {

                @Override
                public Object call() throws Exception {
                    // A probe that throws leaves isPushHealthy unchanged. The exception stays in
                    // the Future, which no code reads.
                    isPushHealthy = isCloudantUp();
                    return null;
                }
            });
        }
        return isPushHealthy;
    }

    /**
     * Only the Cloudant store is probed. With any other store, or before pushConfig is set, this
     * reports false.
     */
    private boolean isCloudantUp() {
        if (pushConfig != null && pushConfig.isStoreCloudant()) {
            return store.isCloudantUp();
        }
        else {
            return false;
        }
    }

}
