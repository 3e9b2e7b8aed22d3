package com.ibm.mfp.push.server.common;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mfp.push.server.logger.BaseLogger;
import com.ibm.mfp.push.server.logger.PushWorksLogger;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Health Status Schema 1.2.0_BMS
 * 
 * This class uses HealthStatus Schema 1.2.0_BMS.
 * 
 * HealthStatus.onAppStartup() -- this method can be invoked before request processing begins,
 * 		such as when initializing the service.
 *  onEntry = HealthStatus.getCurrentHealthStatus(onEntry) -- used to mark the entry to initialize
 *			the health status report
 *  Afterwards:
 *  the *set methods* followed by toJSON()
 * 			to get the health status report.
 * onEntry/onExit values are set in the PerformanceHealth field
 * 
 */
public class HealthStatus
{
  private static final PushWorksLogger logger = 
      new PushWorksLogger(HealthStatus.class, 
                     BaseLogger.MessagesBundles.CORE);
  
  public static final String SCHEMA_VERSION = "1.2.0_BMS";
  
  public static final String HEALTHCHECK_RESPONSE_HEADER = "X-BMS-HEALTHCHECK-STATUS";
    
  // VCAP_APPLICATION environment variable name
  private static final String VCAP_APPLICATION = "VCAP_APPLICATION";
  
  private static final String BLUEMIX_ORG = "BLUEMIX_ORG";
  private static final String UCD_VERSION_NAME = "UCD_VERSION_NAME";
  private static final String UCD_VERSION_ID = "UCD_VERSION_ID";
  
  private static final String BUILD_TIMESTAMP = "BUILD_TIMESTAMP";
  private static final String BUILD_ISODATE = "BUILD_ISODATE";
  
  private static final String DATE_FORMAT_ISO = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
  private static final String TIMEZONE_UTC  = "UTC";
  
  // Possible values of OverallHealth
  public enum OverallHealth
  {
    LIVE("Live"),
    WARN("Warn"),
    FAIL("Fail");
    
    private final String health;
    
    private OverallHealth(String health)
    {
      this.health = health;
    }
    
    public String toString()
    {
      return health;
    }
  }
  
  // Global variable to capture the Date when app was first "started"
  private static Date appStartTime;
  /**
   * Set once and never reset, so appStartTime keeps the time of the first call for as long as the
   * class stays loaded.
   */
  private static volatile boolean onAppStartupCalled = false;
  
  // Local variables
  private String vcapApplicationEnvString;
  private JSONObject vcapApplicationEnvJson;
  private Date entryTimestamp;
  private Date exitTimestamp;

  private DateFormat dateFormat;
  
  // The final JSON output
  private JSONObject status = new JSONObject();

  
   /**
   * Is just the  first method that is called
   * 
   * When a service is enabled, onAppStartup() should be called to capture the startTime of the app
   * startTime is retained in this class and is inserted into the health status
   * 
   * Only the first invocation has an effect
   */
  public static synchronized void onAppStartup()
  {
    // Only the first call records a start time. Later calls leave appStartTime unchanged.
    if (!onAppStartupCalled)
    {
      appStartTime = new Date();

      onAppStartupCalled = true;
    }
  }
  
  /**
   * This static method creates a HealthStatus object
   * 
   * @param healthStatusEntryTimestamp - timestamp to be captured
   */
  public static HealthStatus getCurrentHealthStatus(Date healthStatusEntryTimestamp)
  {
    // initializes appStartTime if not yet done
    if (!onAppStartupCalled)
    {
      // If nothing called onAppStartup earlier, the start time is fixed here. With a null entry
      // timestamp, the first report then shows an uptime of about zero.
      onAppStartup();
    }
    if (healthStatusEntryTimestamp == null)
    {
      healthStatusEntryTimestamp = new Date();
    }
    // This factory is the only way to construct an instance, so appStartTime is already set when
    // the constructor reads it.
    HealthStatus hs = new HealthStatus(healthStatusEntryTimestamp);
    
    return hs;
  }
  
  /**
   * Sets the overallHealth for the app/service
   * @param overallHealth - The value to set
   * @return this object, modified
   */
  public HealthStatus setOverallHealth(OverallHealth overallHealth)
  {
    JSONObject health = new JSONObject();
    // overallHealth must not be null. The stored value is the display string, "Live", "Warn" or
    // "Fail", not the constant name.
    health.put("isHealthy", overallHealth.toString());
    status.put("OverallHealth", health);
    
    return this;
  }
  
  /**
   * Sets the appSettings for the app/service
   * @param appSettings - The JSON object to be set for appSettings
   * @return this object, modified
   */
  public HealthStatus setAppSettings(JSONObject appSettings)
  {
    // A null argument still writes an empty object, so the key is present after every call.
    if (appSettings == null)
    {
      appSettings = new JSONObject();
    }
    status.put("Settings", appSettings);
    
    return this;
  }
  
  /**
   * Sets the testResults for the app/service
   * @param testResults - The JSON array to be set for testResults
   * @return this object, modified
   */
  public HealthStatus setTestResults(JSONArray testResults)
  {
    if (testResults == null)
    {
      testResults = new JSONArray();
    }
    status.put("Tests", testResults);
    
    return this;
  }
  
  /**
   * Sets the performance health and exit time for the app/service
   * @param healthStatusExitTimestamp - The exit timestamp for the service
   * @return this object, modified
   */
  public HealthStatus setExitTimestamp(Date healthStatusExitTimestamp)
  {
    // A null exit time means now. Calling again replaces the earlier PerformanceHealth entry.
    if (healthStatusExitTimestamp == null)
    {
      healthStatusExitTimestamp = new Date();
    }
    exitTimestamp = healthStatusExitTimestamp;
    // Without an entry time (not a BMS platform), no PerformanceHealth entry is written.
    if (entryTimestamp == null)
    {
      return this;
    }
    JSONObject entryExit = createEntryExit();
    status.put("PerformanceHealth", entryExit);
    
    return this;
  }
  
  /**
   * Returns the current healthStatus JSONObject contained in this object
   * @return The JSON for the overall health status
   */
  public JSONObject toJSON()
  {
    // Returns the same object this instance keeps updating, so later set calls change what a
    // caller already holds.
    return status;
  }
  
  /**
   * Initialize the app entry timestamp and the report fields from the environment variables
   * @param healthStatusEntryTimestamp - Date of the entry
   */
  private HealthStatus(Date healthStatusEntryTimestamp)
  {
    // Get env variables and parse them if type Bluemix. If statement used to prevent running on local.
    if(Utils.isBMSType())
    {
      // When Utils.isBMSType() is false, none of the fields below are set, and status stays empty
      // apart from what the set methods add.
      this.entryTimestamp = healthStatusEntryTimestamp;
      
      vcapApplicationEnvString = System.getenv(VCAP_APPLICATION);
      vcapApplicationEnvJson = parseJSON(vcapApplicationEnvString, VCAP_APPLICATION);
      
      String ucdVersionName = System.getenv(UCD_VERSION_NAME);
      // Unset variables become empty strings, so every report field is written even outside a
      // configured environment.
      if (ucdVersionName == null)
      {
        ucdVersionName = "";
      }
      String bluemixOrg = System.getenv(BLUEMIX_ORG);
      if (bluemixOrg == null)
      {
        bluemixOrg = "";
      }
      String ucdVersionId = System.getenv(UCD_VERSION_ID);
      if (ucdVersionId == null)
      {
        ucdVersionId = "";
      }
      String buildTimestamp = System.getenv(BUILD_TIMESTAMP);
      if (buildTimestamp == null)
      {
        buildTimestamp = "";
      }
      String buildIsodate = System.getenv(BUILD_ISODATE);
      if (buildIsodate == null)
      {
        buildIsodate = "";
      }
      
      // The pattern writes a literal 'Z', so the formatter has to run in UTC for that suffix to be
      // correct.
      TimeZone tz = TimeZone.getTimeZone(TIMEZONE_UTC);
      // Each instance gets its own formatter, because SimpleDateFormat is not thread-safe.
      dateFormat = new SimpleDateFormat(DATE_FORMAT_ISO);
      dateFormat.setTimeZone(tz);
      
      status.put("SchemaVersion", SCHEMA_VERSION);
      
      JSONObject currentTime = createCurrentTime(healthStatusEntryTimestamp);
      status.put("CurrentTime", currentTime);
      
      JSONObject startTime = createStartTime(appStartTime, healthStatusEntryTimestamp);
      status.put("StartTime", startTime);
      
      JSONObject artifact = createArtifact(vcapApplicationEnvJson, bluemixOrg);
      status.put("Artifact", artifact);
      
      JSONObject build = createBuild(ucdVersionName, ucdVersionId, buildTimestamp, buildIsodate);
      status.put("Build", build);
      
      JSONArray location = createLocation(vcapApplicationEnvJson);
      status.put("Location", location);
      
      // Currently always empty
      JSONArray instances = createInstances(vcapApplicationEnvJson);
      status.put("ArtifactInstances", instances);
      
      // Currently always empty
      JSONArray dependencies = createDependencies(vcapApplicationEnvJson);
      status.put("Dependencies", dependencies);
    }
  }
  
  /**
   * Creates JSON for the current time
   */
  private JSONObject createCurrentTime(Date time)
  {
    JSONObject currentTime = new JSONObject();
    currentTime.put("timestamp", time.getTime());
    
    String iso = dateFormat.format(time);
    currentTime.put("iso", iso);
    
    return currentTime;
  }
  
  /**
   * Creates JSON for the start time
   */
  private JSONObject createStartTime(Date start, Date current)
  {
    JSONObject startTime = new JSONObject();
    startTime.put("timestamp", start.getTime());
    
    String iso = dateFormat.format(start);
    startTime.put("iso", iso);
    
    // Add determining the string "uptime"
    long l = current.getTime() - start.getTime();
    // Days are not wrapped. The other parts are reduced to their unit range. For example, 90061000
    // ms gives "01d 01h 01m 01s", and 100 days gives "100d ...".
    String uptime = String.format("%02dd %02dh %02dm %02ds",
        TimeUnit.MILLISECONDS.toDays(l),
        (TimeUnit.MILLISECONDS.toHours(l) % TimeUnit.DAYS.toHours(1)),
        (TimeUnit.MILLISECONDS.toMinutes(l) % TimeUnit.HOURS.toMinutes(1)),
        (TimeUnit.MILLISECONDS.toSeconds(l) % TimeUnit.MINUTES.toSeconds(1)));
    
    startTime.put("uptime", uptime);
    
    return startTime;
  }
  
  /**
   * Creates JSON for the artifact
   * @param vcapEnv - JSON of the VCAP_APPLICATION variable
   */
  private JSONObject createArtifact(JSONObject vcapEnv, String bluemixOrg)
  {
    JSONObject artifact = new JSONObject();
    
    String app = "";
    String space = "";
    
    // If VCAP_APPLICATION is missing or could not be parsed, AppName and Space are written as
    // empty strings.
    if ((vcapEnv != null) && !vcapEnv.isEmpty())
    {
      Object obj = vcapEnv.get("application_name");
      // A value of any other type is ignored, and the empty default stays.
      if ((obj != null) && (obj instanceof String))
      {
        app = (String)obj;
      }
      obj = vcapEnv.get("space_name");
      if ((obj != null) && (obj instanceof String))
      {
        space = (String)obj;
      }
    }
  
    artifact.put("AppName", app);
    artifact.put("Org", bluemixOrg);
    artifact.put("Space", space);    
    
    return artifact;
  }
  
  /**
   * Creates JSON for the build
   * @param buildName - name of the build
   * @param buildId - id of the build
   * @param buildTimestamp - build time in milliseconds, as a string
   * @param buildIsodate - build time in ISO format
   */
  private JSONObject createBuild(String buildName, String buildId, String buildTimestamp, String buildIsodate)
  {
    JSONObject build = new JSONObject();
    
    build.put("build_name", buildName);
    build.put("build_id", buildId);
    
    JSONObject time = new JSONObject();
    // An empty value leaves out the timestamp key. A value that is not a whole number is logged
    // and also left out. The iso key is written in every case.
    if ((buildTimestamp != null) && !buildTimestamp.isEmpty())
    {
      try 
      {
        time.put("timestamp", Long.valueOf(buildTimestamp));
      } catch (Throwable e) {
        logger.error(e, "createBuild()", "logger.resourceAPIFailed", e.getMessage());
      } 
    }
    time.put("iso", buildIsodate);
    
    build.put("BuildTime", time);  
    
    return build;
  }
  
  /**
   * Creates JSON for the location
   * @param vcapEnv - JSON of the VCAP_APPLICATION variable
   */
  private JSONArray createLocation(JSONObject vcapEnv)
  {
    JSONArray location = new JSONArray();

    if ((vcapEnv != null) && !vcapEnv.isEmpty())
    {
      // Only string entries of application_uris become routes. Other entries are skipped, so the
      // array may be shorter than the source list.
      Object obj = vcapEnv.get("application_uris");
      
      if ((obj != null) && (obj instanceof JSONArray))
      {
        JSONArray uris = (JSONArray) obj;
        
        for (Iterator<?> iter = uris.iterator(); iter.hasNext();)
        {
          obj = iter.next();
          
          if ((obj != null) && (obj instanceof String))
          {
            String uri = (String) obj;
            
            JSONObject route = new JSONObject();
  
            route.put("Route", uri);
            // Every route is reported as public
            route.put("Type", "Public");
            
            location.add(route);
          }
        }
      }
    }

    return location;
  }
  
  /**
   * Creates JSON for the instances
   * @param vcapEnv - JSON of the VCAP_APPLICATION variable
   */
  private JSONArray createInstances(JSONObject vcapEnv)
  {
    JSONArray instances = new JSONArray();
    
    // For now, this is empty
    return instances;
  }
  
  /**
   * Creates JSON for the dependencies
   * @param vcapEnv - JSON of the VCAP_APPLICATION variable
   */
  private JSONArray createDependencies(JSONObject vcapEnv)
  {
    JSONArray instances = new JSONArray();
    
    // For now, this is empty
    return instances;
  }
  
  /**
   * Creates JSON for the entry and exit timestamps of the package
   * @return JSON for entry and exit timestamps of the package
   */
  private JSONObject createEntryExit()
  {
    JSONObject entryExit = new JSONObject();
    
    // Relies on entryTimestamp and dateFormat. The constructor sets these only when
    // Utils.isBMSType() held.
    entryExit.put("Entry_Timestamp", entryTimestamp.getTime());
    entryExit.put("Entry_iso", dateFormat.format(entryTimestamp));
    
    entryExit.put("Exit_Timestamp", exitTimestamp.getTime());
    entryExit.put("Exit_iso", dateFormat.format(exitTimestamp));
    
    return entryExit;
  }
  
  /**
   * Parses the VCAP_APPLICATION string
   * @param jsonString - String to parse
   * @param logLabel - The name of the EnvVariable
   * @return parsed JSONObject or null if the EnvVariable was undefined
   */
  private JSONObject parseJSON(String jsonString, String logLabel)
  {
    JSONObject jsonObject = null;
    
    if (jsonString != null)
    {
      try {
        // Malformed input is logged and gives null, the same result as an unset variable. Every
        // create method treats null as empty.
        jsonObject = JSONObject.parse(jsonString);
      } catch (IOException e) {
        logger.error(e, "parseJSON()", "logger.resourceAPIFailed()", jsonString);
      } 
    }
    else
    {
      logger.debug("parseJSON()", logLabel + " is not set.");
    }
    
    return jsonObject;
  }
}
