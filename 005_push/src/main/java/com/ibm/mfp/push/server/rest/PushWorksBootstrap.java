/*
 * Starts and stops the push server as a servlet context listener. On startup it builds a
 * Properties object from the bundled pwserver.properties resource and JNDI. For the Bluemix
 * platform type it also layers in environment variables and VCAP_SERVICES credentials. It then
 * either checks the Cloudant credentials or builds the JPA EntityManagerFactory, creates the
 * PushService, publishes it as the "PushService" context attribute, schedules the hourly cleanup
 * and, if the environment asks for it, starts the APNS simulator. On shutdown it destroys that
 * service, stops the cleanup executor and removes the logging handler the constructor installed;
 * the entityManagerFactory field must be set before the service is created.
 */
package com.ibm.mfp.push.server.rest;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mfp.push.server.common.PushJNDIUtils;
import com.ibm.mfp.push.server.common.Utils;
import com.ibm.mfp.push.server.configuration.BMSConfiguration;
import com.ibm.mfp.push.server.configuration.MFPFConfiguration;
import com.ibm.mfp.push.server.core.PushServiceConfiguration;
import com.ibm.mfp.push.server.core.PushServiceImpl;
import com.ibm.mfp.push.server.core.api.PushConfig;
import com.ibm.mfp.push.server.core.api.PushService;
import com.ibm.mfp.push.server.database.PushDBHelper;
import com.ibm.mfp.push.server.database.PushDBType;
import com.ibm.mfp.push.server.exceptions.PushWorksException;
import com.ibm.mfp.push.server.logger.BaseLogger;
import com.ibm.mfp.push.server.logger.PushJULHandler;
import com.ibm.mfp.push.server.logger.PushWorksLogger;
import com.ibm.mfp.push.server.notification.NotificationCleanupTask;
import com.ibm.mfp.push.server.notification.NotificationsSimulationManager;
import com.ibm.mfp.push.simulator.apns.APNSSimulatorSocket;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Logger;

import javax.net.ServerSocketFactory;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.persistence.spi.PersistenceProvider;
import javax.persistence.spi.PersistenceProviderResolver;
import javax.persistence.spi.PersistenceProviderResolverHolder;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.sql.DataSource;

import org.apache.openjpa.persistence.PersistenceProviderImpl;

/**
 * Initialize the Push system. 
 */
public class PushWorksBootstrap implements ServletContextListener {
	/*
	 * Environment variables read in Bluemix
	 */
    public static final String VCAP_SERVICES 					= "VCAP_SERVICES";
	/**
	 * Environment values are read once, when the class loads, and are null for unset variables;
	 * later changes to the environment are not seen.
	 */
	public static final String vcapServices  					= System.getenv(VCAP_SERVICES);
	public static final String VCAP_TOKEN    					= System.getenv("CLOUD_PUSH_SERVICE_TOKEN");
	public static final String MFP_PUSH_GCM_ENDPOINT    		= System.getenv("PUSH_GCM_ENDPOINT");
	/**
	 * Besides being copied into the config for Bluemix, this value alone decides whether
	 * contextInitialized starts the APNS simulator, whatever the platform type.
	 */
	public static final String MFP_PUSH_APNS_SIMULATION_ENABLED = System.getenv("PUSH_APNS_SIMULATION");
	public static final String MFP_PUSH_APNS_CONENCTIONS    	= System.getenv("PUSH_APNS_CONNECTIONS"); 
	public static final String MFP_PUSH_CLOUDANT_MAX_CONNECTIONS= System.getenv("PUSH_CLOUDANT_MAX_CONNECTIONS");//For cloudant connection pool.
	public static final String MFP_PUSH_GCM_CONNECTIONS         = System.getenv("PUSH_GCM_CONNECTIONS");          //For google connection pool.
	public static final String MFP_PUSH_DBQUEUE_CONNECTIONS     = System.getenv("PUSH_DBQUEUE_CONNECTIONS");
	public static final String MFP_PUSH_BILLING_ENABLED         = System.getenv("PUSH_BILLING_ENABLED");
	public static final String MFP_PUSH_BILLING_DURATION        = System.getenv("PUSH_BILLING_DURATION_IN_SECS");
	public static final String MFP_PUSH_DB_URL					= System.getenv("PUSH_DB_URL");
	public static final String MFP_PUSH_DB_PASSWORD				= System.getenv("PUSH_DB_PASSWORD");
	public static final String MFP_PUSH_DB_USER					= System.getenv("PUSH_DB_USER");
	public static final String MFP_PUSH_DB_TYPE					= System.getenv("PUSH_DB_TYPE");
	
    
	
    /**
	 * The logger for the current class
	 */
	private static PushWorksLogger logger = new PushWorksLogger(PushWorksBootstrap.class, BaseLogger.MessagesBundles.CORE);
		
	// Configuration rosources. 
	private static final String CONFIGFILELOCATION = "/WEB-INF/conf/pwserver.properties";
	
    public static String EVENTS_STORE = "EVENTSSTORE";
	/**
	 * Joined with the database type's protocol to name the persistence unit, as "PushPU-" plus the
	 * protocol, so that unit name must exist for each supported type.
	 */
	public static String PERSISTENCE_UNIT = "PushPU";
	
	// JNDI datasorces
	private static final String PUSH_DS = "jdbc/imfPushDS";
	

	/**
	 * Created in createProductionInstance, and shut down in destroyProductionInstance only when a
	 * PushService attribute is present.
	 */
	private ScheduledExecutorService notificationProductionCleanupTask = null;
	/**
	 * Set only by createEntityManagerFactory, so it stays null when the database type is CLOUDANT.
	 */
	private EntityManagerFactory entityManagerFactory = null;

	
	/**
	 * Constructor. 
	 */
	public PushWorksBootstrap() {
        // The root logger is used so the added handler receives records from every JUL logger that
        // propagates to the root.
        final java.util.logging.Logger julLogger = java.util.logging.Logger.getLogger("");

        try {

            Handler[] julHandlers = julLogger.getHandlers();

            // Matching by class name keeps a second listener instance from adding a duplicate
            // handler, and it also matches a handler of that name loaded by another class loader.
            boolean exists = false;
            for (Handler h : julHandlers) {
                if (h.getClass().getName().equals(PushJULHandler.class.getName())) {
                	exists=true;
                }
            }

            if (!exists) {
                // The handler is created reflectively, so any failure here lands in the catch
                // below.
                julLogger.addHandler((Handler) Class.forName(PushJULHandler.class.getName()).newInstance());
            }

        }
        catch (Exception e) {
            // A handler that fails to install is only printed; construction still succeeds.
            e.printStackTrace();
        }
    }

	
	/**
	 * This method is called when the server startup. 
	 * @see javax.servlet.ServletContextListener#contextInitialized(javax.servlet.ServletContextEvent)
	 */
	@Override
    public void contextInitialized(ServletContextEvent event) {
		final String SOURCEMETHOD = "contextInitialized()";
		logger.entering(SOURCEMETHOD);
		
		Properties config = null;
		String pContextPath = event.getServletContext().getContextPath();
		try {
			
			// The properties file is loaded first, and the same Properties object is then passed
			// to PushJNDIUtils.loadJNDIProperties.
			config = loadConfiguration(pContextPath, event.getServletContext());

			String platformType = config.getProperty("mfp.push.platform.type");
			if (!Utils.isStringEmpty(platformType) && "Bluemix".equals(platformType)) {
				// Environment values are applied before VCAP values, so for the db type, URL,
				// username and password the VCAP credentials win when both are set.
				loadSystemEnvProperties(config);

				if (!Utils.isStringEmpty(vcapServices)) {
					// Invalid JSON, or JSON that is not an object, throws here and ends up as the
					// generic RuntimeException from the catch below.
					JSONObject servicejson =(JSONObject)JSON.parse(vcapServices);
					loadVCAPProperites(servicejson, config);
				}
				if(VCAP_TOKEN!=null && !VCAP_TOKEN.isEmpty()){
					config.put("mfp.push.service.token", VCAP_TOKEN);
				}
				// This flag must be set before createProductionInstance, because
				// createPushServiceInstance reads it to choose BMSConfiguration or
				// MFPFConfiguration.
				Utils.setBMSType(true);
			} else {
				Utils.setBMSType(false);
			}
			
			String pwDbType = config.getProperty("mfp.push.db.type");
			// The match is exact and case-sensitive; any other value, including a missing one,
			// takes the JPA path.
			if("CLOUDANT".equals(pwDbType)){
				if (!this.isCloudantConfigured(config, pContextPath)) {
					// cant start the server
					throw new RuntimeException("Push Server cloudant configuration not found");
				}
			}else{
				// setup call creation properties
				String createTables = config.getProperty("mfp.push.db.create.tables");
				String jpaLogging = config.getProperty("mfp.push.db.openjpa.log");

				// Sets the entityManagerFactory field, which createProductionInstance hands to the
				// service, so this call must come first.
				createEntityManagerFactory(pContextPath, createTables, jpaLogging, config);
			}
			

            createProductionInstance(event.getServletContext(), config);
			
			logger.debug(SOURCEMETHOD, "The security filter is set to " + config.getProperty("mfp.push.services.ext.security"));
			// APNS Simulator
			 if (MFP_PUSH_APNS_SIMULATION_ENABLED != null && "true".equalsIgnoreCase(MFP_PUSH_APNS_SIMULATION_ENABLED)) { // for simulator
					// The simulator uses sockets from the platform's default ServerSocketFactory
					// on the two fixed ports given here.
					final APNSSimulatorSocket apnsSimulator = new APNSSimulatorSocket(ServerSocketFactory.getDefault(), 2195, 2196);
					apnsSimulator.start();
					// The simulator is stopped at JVM exit, not in contextDestroyed, so it keeps
					// running across a redeploy of the web app.
					Runtime.getRuntime().addShutdownHook(new Thread() {
			            @Override
			            public void run() {
			                apnsSimulator.stop();
			            }
			        });
			}
			logger.info(SOURCEMETHOD, "logger.pushworksstarted", new Object[0]);
			// Writes the environment, system properties and push config at debug level, with
			// password-like keys filtered out by verifyKey.
			logServerProperties(config);
			logger.exiting(SOURCEMETHOD);
		} catch (Exception e) {
		    // Every failure, including the RuntimeExceptions thrown above for missing
		    // configuration, is logged and replaced by a new RuntimeException without the original
		    // as its cause, so the container sees a failed listener.
		    e.printStackTrace();
			if (logger != null) {
				logger.error(e, "init()", "logger.initruntimeerror");
				logger.exiting(SOURCEMETHOD);
			}
			throw new RuntimeException("Failed during servlet initialization");


		} 
	}

	/**
	 * Chooses JPA settings from the jdbc/imfPushDS datasource when JNDI provides one, otherwise
	 * from the mfp.push.db.url, username and password properties. It finds the database type from
	 * a URL and fails with a RuntimeException when neither source yields settings or the type is
	 * unknown.
	 */
	private void createEntityManagerFactory(String pContextPath, String createTables, String jpaLogging, Properties config) throws Exception {
		Properties jpaConfig = null;
		String dbUrl = null;
		
		Object pDataSource = PushJNDIUtils.getJNDIPropertyObject(PUSH_DS, pContextPath, null, Logger.getLogger(PushWorksBootstrap.class.getName()));
		// The instanceof test is already false for null, so a missing JNDI entry skips straight to
		// the property fallback.
		if (pDataSource instanceof DataSource && pDataSource != null) {
		    try {
		        // A connection is opened only to read the JDBC URL from its metadata and is closed
		        // in the finally block, even if reading fails.
		        Connection c = ((DataSource) pDataSource).getConnection();
		        if (c != null) {
		            try {
		                DatabaseMetaData md = c.getMetaData();
		                if (md != null) {
		                    dbUrl = md.getURL();
		                }
		            } finally {
		                c.close();
		            }
		        }
            } catch (Exception e) {
                // When the metadata cannot be read, the configured URL is used only to detect the
                // type; the JPA settings still come from the datasource below.
                logger.error("fromDataSource", "Failed to get the DB type from the datasource. Reason:"+e.getMessage());
                dbUrl = config.getProperty("mfp.push.db.url");
            }
			// If this returns null, the block below replaces both the settings and dbUrl with the
			// property-based values.
			jpaConfig = PushDBHelper.fromDataSource((DataSource) pDataSource, pContextPath, createTables, jpaLogging);
		}
		
		if (jpaConfig == null) {
		    dbUrl = config.getProperty("mfp.push.db.url");
		    
			// With no URL property either, jpaConfig stays null and the final else throws.
			if(dbUrl!=null){
				jpaConfig = PushDBHelper.fromProperties(dbUrl, config.getProperty("mfp.push.db.username"), config.getProperty("mfp.push.db.password"), createTables, jpaLogging);
			}
		}
		if (jpaConfig != null) {
		    // A datasource whose metadata gives a null URL reaches here with dbUrl null, so dbType
		    // is null and startup fails with the message below.
		    final PushDBType dbType = dbUrl == null ? null : PushDBHelper.getDBType(dbUrl);
		    if (dbType == null) {
		        throw new RuntimeException("Push Server database type not supported: " + dbUrl);
		    }
		    jpaConfig.setProperty("openjpa.jdbc.DBDictionary", dbType.dictionary);
		    //Force OpenJPA as the single JPA provider to use
		    PersistenceProviderResolverHolder.setPersistenceProviderResolver(new PersistenceProviderResolver() {
                public void clearCachedProviders() {}
                public List<PersistenceProvider> getPersistenceProviders() {
                    return Arrays.asList((PersistenceProvider) new PersistenceProviderImpl());
                }
            });
		    EntityManagerFactory entityManagerFactory = Persistence.createEntityManagerFactory(PERSISTENCE_UNIT+"-"+dbType.protocol, jpaConfig);
			this.entityManagerFactory = entityManagerFactory; 
		} else{
			throw new RuntimeException("Push Server database configuration not found");
		}
	}
	/**
	 * Build the configuration properties. 
	 */
	private Properties loadConfiguration(String contextPath, ServletContext context) {
        // Only the resource under WEB-INF is read here; a missing file gives an empty Properties
        // object that JNDI values can still fill.
        Properties config = loadPWServerProperties(context);
        PushJNDIUtils.loadJNDIProperties(contextPath, config);
		return config;
	}
	
	/**
	 * Copies each set, non-empty PUSH_* environment variable into its mfp.push key, replacing any
	 * value from the file or JNDI; unset or empty variables leave the existing value alone.
	 */
	private void loadSystemEnvProperties(Properties config) {
		if(MFP_PUSH_GCM_ENDPOINT!=null && !MFP_PUSH_GCM_ENDPOINT.isEmpty()){
			config.put("mfp.push.gcm.endpoint", MFP_PUSH_GCM_ENDPOINT);
		}
		if(MFP_PUSH_APNS_SIMULATION_ENABLED!=null && !MFP_PUSH_APNS_SIMULATION_ENABLED.isEmpty()){
			config.put("mfp.push.apns.simulation.enabled", MFP_PUSH_APNS_SIMULATION_ENABLED);
		}
		if(MFP_PUSH_APNS_CONENCTIONS!=null && !MFP_PUSH_APNS_CONENCTIONS.isEmpty()){
			config.put("mfp.push.apns.connections", MFP_PUSH_APNS_CONENCTIONS);
		}
		if(MFP_PUSH_CLOUDANT_MAX_CONNECTIONS!=null && !MFP_PUSH_CLOUDANT_MAX_CONNECTIONS.isEmpty()){
			config.put("mfp.push.db.cloudant.maxConnections", MFP_PUSH_CLOUDANT_MAX_CONNECTIONS);
		}
		if(MFP_PUSH_GCM_CONNECTIONS!=null && !MFP_PUSH_GCM_CONNECTIONS.isEmpty()){
			config.put("mfp.push.gcm.connections", MFP_PUSH_GCM_CONNECTIONS);
		}
		if(MFP_PUSH_DBQUEUE_CONNECTIONS!=null && !MFP_PUSH_DBQUEUE_CONNECTIONS.isEmpty()){
			config.put("mfp.push.db.queue.connections", MFP_PUSH_DBQUEUE_CONNECTIONS);
		}
		if(MFP_PUSH_BILLING_ENABLED!=null && !MFP_PUSH_BILLING_ENABLED.isEmpty()){
			config.put("mfp.push.services.ext.billing.enabled", MFP_PUSH_BILLING_ENABLED);
		}
		if(MFP_PUSH_BILLING_DURATION!=null && !MFP_PUSH_BILLING_DURATION.isEmpty()){
			config.put("mfp.push.services.ext.billing.duration", MFP_PUSH_BILLING_DURATION);
		}
		if(MFP_PUSH_DB_TYPE!=null && !MFP_PUSH_DB_TYPE.isEmpty()){
			config.put("mfp.push.db.type", MFP_PUSH_DB_TYPE);
		}
		if(MFP_PUSH_DB_URL!=null && !MFP_PUSH_DB_URL.isEmpty()){
			config.put("mfp.push.db.url", MFP_PUSH_DB_URL);
		}
		if(MFP_PUSH_DB_USER!=null && !MFP_PUSH_DB_USER.isEmpty()){
			config.put("mfp.push.db.username", MFP_PUSH_DB_USER);
		}
		if(MFP_PUSH_DB_PASSWORD!=null && !MFP_PUSH_DB_PASSWORD.isEmpty()){
			config.put("mfp.push.db.password", MFP_PUSH_DB_PASSWORD);
		}
	}
	
	private Properties loadPWServerProperties(ServletContext context) {
        Properties config = new Properties();
        InputStream in = context.getResourceAsStream(CONFIGFILELOCATION);
        
        // A missing file is only a warning: startup continues, and later lookups of the absent
        // keys return null.
        if(in == null){
            logger.warn("loadPWServerProperties", "logger.propertiesNotFound");
            return config;
        }
        
        try {
            config.load(in);
        } catch (IOException e) {
            // A read failure is wrapped and propagates to the catch in contextInitialized, which
            // aborts startup.
            throw new PushWorksException(e);
        } finally {
            try {
                in.close();
            } catch (Exception e) {
                // Ignore
            }
        }
        return config;
    }
	
	private void createProductionInstance(ServletContext context, Properties pushConfig) {
		PushService service = createPushServiceInstance(pushConfig);
		// contextDestroyed reads the service back from this attribute name, so the two must stay
		// the same.
		context.setAttribute("PushService", service);
		notificationProductionCleanupTask = Executors.newSingleThreadScheduledExecutor();
		// The first cleanup run starts at once, with no initial delay, and then repeats every 3600
		// seconds, that is hourly. The executor has a single thread, so runs never overlap.
		notificationProductionCleanupTask.scheduleAtFixedRate(new NotificationCleanupTask(service), 0L, 3600L, TimeUnit.SECONDS );
	}
	
	private PushService createPushServiceInstance(Properties pushConfig) {
		PushServiceConfiguration configuration = null;
		PushServiceImpl service = new PushServiceImpl();
		service.setConfigProperties(pushConfig);
		//Only if not Cloudant then load EntityManagerFactory from the main Push method
		String dbType = pushConfig.getProperty("mfp.push.db.type");
        // The factory is passed only for a null, empty or "DB" type; for CLOUDANT the field is
        // null anyway because createEntityManagerFactory was skipped.
        if (dbType == null || dbType.equals("") || "DB".equals(dbType)) {
            service.setEntityManagerFactory(getEntityManagerFactory());
        }



		// This reads the flag that contextInitialized set from the platform type.
		if (!Utils.isBMSType()) { // For local MFP
			configuration= new MFPFConfiguration();			
		} else { // For Bluemix - BMS 
			configuration= new BMSConfiguration();
		} 
		service.setPushServiceConfiguration(configuration);
		// The dispatcher reads the simulation mode when init builds it.
		service.setNotificationsSimulationManager(createSimulationManager(new PushConfig(pushConfig)));


		// init runs after every setter, so the configuration, factory and simulation manager are
		// all in place when the service builds its internals.
		service.init();
		return service;
	}

	/**
	 * With mfp.push.simulation.enabled true, notifications go to the simulators, each send taking a
	 * random delay (ms) between the platform's min and max.
	 */
	private NotificationsSimulationManager createSimulationManager(PushConfig config) {
		NotificationsSimulationManager nsm = new NotificationsSimulationManager();
		// Values are read through PushConfig's getBoolean and getInt, so their handling of missing
		// keys decides the defaults here.
		nsm.setSimulationMode(config.getBoolean("mfp.push.simulation.enabled"));
		nsm.setSimulationModeGcmDelayMin(config.getInt("mfp.push.simulation.gcm.delay.min"));
		nsm.setSimulationModeGcmDelayMax(config.getInt("mfp.push.simulation.gcm.delay.max"));
		nsm.setSimulationModeApnsDelayMin(config.getInt("mfp.push.simulation.apns.delay.min"));
		nsm.setSimulationModeApnsDelayMax(config.getInt("mfp.push.simulation.apns.delay.max"));
		nsm.setSimulationModeMpnsDelayMin(config.getInt("mfp.push.simulation.mpns.delay.min"));
		nsm.setSimulationModeMpnsDelayMax(config.getInt("mfp.push.simulation.mpns.delay.max"));
		return nsm;
	}
	
	private EntityManagerFactory getEntityManagerFactory(){
		return entityManagerFactory;
	}

	/** Load vcap properties. */
	private void loadVCAPProperites(JSONObject servicejson, Properties pushConfig) {
		JSONArray cloudantNoSQLDB_VCAP               = null;
		JSONObject cloudantNoSQLDBCredentials        = null;
		JSONObject dashDBCredentials                 = null;
		JSONArray dashDB_VCAP                        = null;

		if (servicejson.get("dashDB") != null) {
			dashDB_VCAP = (JSONArray) servicejson.get("dashDB");             
			dashDBCredentials = (JSONObject) ((JSONObject) dashDB_VCAP.get(0)).get("credentials"); 
		} else if (servicejson.get("cloudantNoSQLDB") != null) {
			cloudantNoSQLDB_VCAP = (JSONArray) servicejson.get("cloudantNoSQLDB");             
			cloudantNoSQLDBCredentials = (JSONObject) ((JSONObject) cloudantNoSQLDB_VCAP.get(0)).get("credentials");			 
		} else if (servicejson.get("cloudantNoSQLDB_Dev") != null) {
			cloudantNoSQLDB_VCAP = (JSONArray) servicejson.get("cloudantNoSQLDB_Dev");             
			cloudantNoSQLDBCredentials = (JSONObject) ((JSONObject) cloudantNoSQLDB_VCAP.get(0)).get("credentials");			 
		} else{
			//for user provided services
			cloudantNoSQLDB_VCAP = (JSONArray) servicejson.get("user-provided");
			if(cloudantNoSQLDB_VCAP!=null){
				// Scans every user-provided entry; if several are named Cloudant-imfpushdata, the
				// last one's credentials are kept.
				for(int i=0;i<cloudantNoSQLDB_VCAP.size();i++){
					String name = (String)((JSONObject)cloudantNoSQLDB_VCAP.get(i)).get("name");
					if("Cloudant-imfpushdata".equals(name)){
						cloudantNoSQLDBCredentials = (JSONObject) ((JSONObject) cloudantNoSQLDB_VCAP.get(i)).get("credentials");			 
					}
				}
			}
		}
		// Properties rejects null values, so a credentials object missing jdbcurl, username or
		// password throws NullPointerException and startup fails.
		if (dashDBCredentials != null) {
			pushConfig.put("mfp.push.db.type",      "DB");
			pushConfig.put("mfp.push.db.url",    dashDBCredentials.get("jdbcurl"));
			pushConfig.put("mfp.push.db.username",   dashDBCredentials.get("username"));
			pushConfig.put("mfp.push.db.password", dashDBCredentials.get("password"));

		} 
		
		// Only the Cloudant username and password are set; mfp.push.db.type must come from the
		// file, JNDI or PUSH_DB_TYPE for the Cloudant path to be taken.
		if (cloudantNoSQLDBCredentials != null) {
			pushConfig.put("mfp.push.db.cloudant.username",       cloudantNoSQLDBCredentials.get("username"));
			pushConfig.put("mfp.push.db.cloudant.password",   cloudantNoSQLDBCredentials.get("password"));
		}
	}
	
	/**
	 * Check if cloudant properties are configured on server. 
	 * @return <code>true</code> if all necessary cloudant properties are configured, else <code>false</code>.
	 */
	private boolean isCloudantConfigured(Properties pushConfig, String pContextPath) {
		
		String userName = pushConfig.getProperty("mfp.push.db.cloudant.username");
		String password = pushConfig.getProperty("mfp.push.db.cloudant.password");
		
		// Both values must be present and non-empty; a username with an empty password counts as
		// not configured.
		if ((userName != null) && !userName.isEmpty() && (password != null) && !password.isEmpty()) {
			return true;
		}
		
		return false;
		
	}
	@Override
	public void contextDestroyed(ServletContextEvent event) {
		// The service is destroyed before its attribute is removed, because
		// destroyProductionInstance finds it through that attribute.
		destroyProductionInstance(event.getServletContext());
		event.getServletContext().removeAttribute("PushService");
		if(logger != null){
			logger.info("contextDestroyed()", "logger.contextDestroyed", new Object[0]);
		} else{
			logger.debug("contextDestroyed()", "Logger was not initialized and PushWorks Context destroyed");
		}
		// Removes the handler that the constructor added to the root logger.
		unregisterLoggingHandler();
	}

	private void destroyInstance(PushService service) {
		if (service != null) {
			service.destroy();
		}
		
	}
	
	private void destroyProductionInstance(ServletContext context) {
		PushService ps = (PushService) context.getAttribute("PushService");
		destroyInstance(ps);
		// The executor is stopped only when a service was published, which is the case only after
		// createProductionInstance has run.
		if (ps != null) {
		    // shutdownNow also interrupts a cleanup run in progress rather than waiting for it to
		    // finish.
		    notificationProductionCleanupTask.shutdownNow(); // stop tasks
		}
    }
	
	private void logServerProperties(Properties config) {
        
	    StringBuffer propertiesBuffer = new StringBuffer();
	    
	    // log system env
	    propertiesBuffer.append("System env : ");
	    propertiesBuffer.append("\n");
	    Properties sysenvProps = new Properties();
	    // The environment map is copied into a Properties object so the same key filter and
	    // formatting apply to it.
	    sysenvProps.putAll(System.getenv());
	    bufferProperties(sysenvProps, propertiesBuffer);
	    // log system properties
	    propertiesBuffer.append("System properties : ");
        propertiesBuffer.append("\n");
        bufferProperties(System.getProperties(), propertiesBuffer);
        // log pw properties
        propertiesBuffer.append("Push Server started with configuration : ");
        propertiesBuffer.append("\n");
        bufferProperties(config, propertiesBuffer);
        propertiesBuffer.append("Available processors : ");
        propertiesBuffer.append(Runtime.getRuntime().availableProcessors());
        propertiesBuffer.append("\n");
        propertiesBuffer.append("Free Memory : ");
        propertiesBuffer.append(Runtime.getRuntime().freeMemory());
        propertiesBuffer.append("\n");
        propertiesBuffer.append("Total Memory : ");
        propertiesBuffer.append(Runtime.getRuntime().totalMemory());
        propertiesBuffer.append("\n");
        propertiesBuffer.append("Max Memory : ");
        propertiesBuffer.append(Runtime.getRuntime().maxMemory());
        propertiesBuffer.append("\n");
        // Everything is logged as one debug message, so nothing is written unless debug is enabled
        // for this logger.
        logger.debug("logServerProperties", propertiesBuffer.toString());
    }
    
    private void bufferProperties(Properties config,     StringBuffer propertiesBuffer) {
        Enumeration<Object> keys = config.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            // The key is lowercased for filtering only, so PUSH_DB_PASSWORD becomes
            // push_db_password, matches "password" and is skipped, while visible keys print in
            // their original case.
            String keyLowerCase = key.toLowerCase();
            String value = (String) config.get(key);
            if (!verifyKey(keyLowerCase)) {
                propertiesBuffer.append(key);
                propertiesBuffer.append(" : ");
                propertiesBuffer.append(value);
                propertiesBuffer.append("\n");
            } 
        }
    }
    
    // Keys whose values must not be written to the log
    private boolean verifyKey(String key){
        // Matching is by substring, so mfp.push.service.token matches "token", and VCAP_SERVICES,
        // once lowercased, matches "vcap_services".
        String[] checkList = {"password","pwd","token","secret","vcap_services"};
        for(int i=0;i<checkList.length;i++){
            if(key.contains(checkList[i])){
                return true;
            }
        }
        return false;
    }
    
    private void unregisterLoggingHandler() {
        final java.util.logging.Logger julLogger = java.util.logging.Logger.getLogger("");

        Handler[] julHandlers = julLogger.getHandlers();
        Handler handlerToRemove = null;
        for (Handler h : julHandlers) {
            // Unlike the constructor's class-name check, this uses instanceof; if several handlers
            // match, only the last one found is removed.
            if (h instanceof PushJULHandler) {
                handlerToRemove = h;
            }
        }

        if (handlerToRemove != null) {
            julLogger.removeHandler(handlerToRemove);
        }
    }
    
}
