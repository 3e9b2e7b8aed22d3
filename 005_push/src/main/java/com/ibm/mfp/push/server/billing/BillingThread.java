/*
 * Reports usage data from a billing provider to a metering gateway, one pass per run. run asks the
 * provider for its last reported time and the billing records since then. handleBillingData turns
 * each record into a usage record, taking the application's organization, space and instance IDs
 * from appMap or, on a miss, from the broker over HTTPS. The records are posted in one request to
 * the gateway; then the provider's success callback runs and the end time is stored. Any exception
 * in a pass goes to the provider's error callback. Broker host, gateway host, region and a shared
 * pooled broker client are set once at class load, and setProvider must be called before run does
 * any work.
 */
package com.ibm.mfp.push.server.billing;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mfp.push.server.logger.BaseLogger;
import com.ibm.mfp.push.server.logger.PushWorksLogger;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;

import javax.net.ssl.SSLContext;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContexts;
import org.apache.http.cookie.CookieSpecProvider;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.cookie.BrowserCompatSpecFactory;
import org.apache.http.impl.cookie.IgnoreSpecFactory;
import org.apache.http.util.EntityUtils;
import org.apache.http.util.TextUtils;

/**
 * Runs as a daemon thread. appMap, serviceId and the two times live on the instance and carry over
 * if handleBillingData is called more than once on the same object.
 */
public class BillingThread extends Thread{
    
    // Environment variable that identifies the region
    private static final String REGION = "REGION";
    // Connection timeout
    private static int connection_timeout = 120*1000;
    // IMF user and password for broker authentication
    public static final String PUSH_BROKER_USR = "imfPush";
    public static final String PUSH_BROKER_PWD = "<PUSH_BROKER_PASSWORD>";
    // Default read socket timeout
    private static int socket_timeout = 2*60*60*1000;
    // Staging domain
    private static final String DEFAULT_STAGE1_DOMAIN = ".stage1.ng.bluemix.net";
    //Constants that refers to the broker property values
    public static final String BROKER_SERVICE_INSTANCE_ID = "instance_id";
    /**
     * This key and the instance, organization and space keys must all appear in a broker response,
     * or addAppInfoFromBroker rejects it.
     */
    public static final String BROKER_SERVICE_ID = "service_id";
    public static final String BROKER_ORGANIZATION_GUID = "organization_guid";
    public static final String BROKER_SPACE_GUID = "space_guid";
    public static final String BROKER_SERVICE_NAME = "service_name";
    public static final String BROKER_APP_GUID = "app_guid";
    // Resource bundle name
    public static final String BUNDLE_NAME = "com.ibm.mbaas.analytics.sdk.resources.MobileAnalyticsResourceBundle";
    // Logger
    private static final PushWorksLogger logger = new PushWorksLogger(BillingThread.class, BaseLogger.MessagesBundles.CORE);
    // UDG host name
    private static final String UDG_ROOT_HOST_PRODUCTION = "meteringinterface-provider";
    /**
     * Used instead of the production host whenever the detected domain contains stage1, and then
     * joined to the fixed staging domain rather than to the detected one.
     */
    private static final String UDG_ROOT_HOST_STAGE1 = "usagedatagateway";
    // REST path to post data to UDG
    private static final String UDG_POST_REST_PATH_START = "/v1/metering/services/";
    /**
     * Joined with serviceId and region into
     * /v1/metering/services/{serviceId}/usage?region={region} by sendEventToGatewaySecure.
     */
    private static final String UDG_POST_REST_PATH_END = "/usage";
    // UDG host name that is set using staging and production references.
    private static String billingHost = null;
    // Push broker host name
    private static final String PUSH_BROKER_ROOT_HOST = "imfpushbroker";
    // REST path to get data from the broker
    private static final String PUSH_BROKER_REST_PATH_START = "/imfpushbroker/v1/apps/";
    // Broker host name that is set using staging and production references. 
    private static String pushBrokerHost = null;
    // Region passed to UDG
    private static String region = null;
    // Instance of HTTP client used to connect to broker
    private static CloseableHttpClient PUSH_BROKER_HTTP_CLIENT = null;

    /**
     * Set by stopThread(); run checks it only once, before its single pass, so a call made after
     * the pass has begun does not affect that pass.
     */
    private boolean stopThread = false;
    /**
     * Null until setProvider is called; while it is null, run does nothing.
     */
    protected PushBillingProvider billingProvider = null;
    // Map where the corresponding broker details are kept
    // Key is the Push application id and the value is the corresponding broker details
    private HashMap<String, AppInfo> appMap = new HashMap<String, AppInfo>();
    /**
     * Replaced by the provider's name in setProvider; here it only appears in log messages.
     */
    protected PushBillingProvider.SERVICE_NAME serviceName = PushBillingProvider.SERVICE_NAME.PUSH;
    /**
     * Set from the first accepted broker response and never replaced; every gateway post puts it
     * into the URL path.
     */
    private String serviceId = null;
    /**
     * -1 means nothing has been reported yet; run overwrites it from the provider each pass, and
     * handleBillingData moves it to endTimeMs after a successful post.
     */
    private long lastTimeReported = -1;
    /**
     * Start of the interval written into each BillingRecord; begins as the object's creation time
     * and after each successful pass takes the previous lastTimeReported.
     */
    private long startTimeMs = System.currentTimeMillis();
    // Private instance of the HttpClientBuilder that is used to create HttpClient objects
    // with the basic authentication credentials for the billing service.
    private HttpClientBuilder billingClientBuilder;
    
    static{

        final String METHOD_NAME = "BillingThread.static_initializer";
        
        logger.entering(METHOD_NAME);
        
        //Initialize data that is needed for the broker access.
        try {
        	// obtainDomain returns text starting with a dot, such as .example.net, so appending it
        	// to the root host gives imfpushbroker.example.net.
        	String domain = obtainDomain();        	
        	pushBrokerHost = PUSH_BROKER_ROOT_HOST + domain;
        	logger.debug(METHOD_NAME, "pushBrokerHost: " + pushBrokerHost);
        	
        	// Any domain containing stage1 sends billing to the fixed staging gateway whatever the
        	// rest of the domain is; otherwise the production gateway host is put in front of the
        	// same domain the broker uses.
        	if(domain.contains("stage1")) {
        		billingHost = UDG_ROOT_HOST_STAGE1 + DEFAULT_STAGE1_DOMAIN;
        	} else {
        		billingHost = UDG_ROOT_HOST_PRODUCTION + domain;
        	}      
        	
        	logger.debug(METHOD_NAME, "billingHost: " + billingHost);

            CredentialsProvider pushBrokerCredsProvider = new BasicCredentialsProvider();
            // The credentials are scoped to the broker host on port 443, so the shared client
            // offers them to no other host or port.
            pushBrokerCredsProvider.setCredentials(new AuthScope(pushBrokerHost, 443), new UsernamePasswordCredentials(PUSH_BROKER_USR, PUSH_BROKER_PWD));
            // Allows up to 20 connections per route and 20 in total; the resulting client is
            // static and shared by every BillingThread.
            HttpClientBuilder pushClientBuilder = getPoolingHttpBuilder(pushBrokerCredsProvider, 20, 20);
            PUSH_BROKER_HTTP_CLIENT = pushClientBuilder.build();

        } catch (Exception e) {
            //throw an exception as the broker destination is key to accomplish any billing metering.
        	final String message = "Unable to create HttpClient to talk with service broker.";
        	logger.error(e, METHOD_NAME, "logger.billingIssue", message);
            // Failing here fails class initialization, so later uses of BillingThread in the same
            // class loader get an error instead of a half-initialized class.
            throw new RuntimeException(message, e);
        }

        // REGION is read only once, at class load; an unset or empty value falls back to us-south.
        region = System.getenv(BillingThread.REGION);

		if(region != null && !region.isEmpty())
		{
			logger.debug(METHOD_NAME, "The region specified was " + region);
		}
		else
		{
			region = "us-south";
			logger.info (METHOD_NAME,"logger.billingIssue", "region name was not specified, using default region="+region);
		}

        logger.exiting(METHOD_NAME);
        
    }
    
    /**
     * Daemon, so a running pass does not keep the JVM from exiting.
     */
    public BillingThread () {
        setDaemon(true);
    }
    
    /**
     * Returns the live map, not a copy; changes made through it change the cache that
     * handleBillingData reads.
     */
    public HashMap<String, AppInfo> getAppMap() {
        return appMap;
    }
    
    /**
     * Called by sendEventToGatewaySecure with each gateway response before its status is read, so
     * a subclass can override it to inspect that response.
     */
    protected void testInstrumentation (HttpResponse response) {
        // Hook for inspecting the response; does nothing by default
    }
    
    /**
     * Only sets the flag; it does not interrupt a pass that is already running and closes no
     * connection.
     */
    public void stopThread () {
        logger.debug("stopThread()", "Request to stop thread, this.hc=" + this.hashCode());
        stopThread = true;
    }
    
    /**
     * The name is read before anything is stored, so a provider with a null name throws
     * IllegalArgumentException and leaves billingProvider and the builder unchanged; a null
     * provider throws NullPointerException on the first call.
     */
    public void setProvider (PushBillingProvider _billingProvider) throws KeyManagementException, NoSuchAlgorithmException {
        serviceName = _billingProvider.getServiceName();
        if (null == serviceName) {
            throw new IllegalArgumentException ("Null service name");
        }
        billingProvider = _billingProvider;
        assignBillingClientBuilder();
    }

    // This sets up the billingClientBuilder based on the defined credentials
    // for the specific service. 
    private void assignBillingClientBuilder() throws KeyManagementException, NoSuchAlgorithmException{
        
        // Builds a per-instance gateway client builder whose basic credentials are scoped to
        // billingHost on port 443; it is rebuilt on each setProvider call and created lazily in
        // sendEventToGatewaySecure if still null.
        CredentialsProvider billingCredsProvider = new BasicCredentialsProvider();
        
        String user = null;
        String password = null;

        user = PUSH_BROKER_USR;
        password = PUSH_BROKER_PWD;

        billingCredsProvider.setCredentials(new AuthScope(billingHost, 443), new UsernamePasswordCredentials(user, password));
        // Uses the non-pooling builder, so each client built from it works through a
        // single-connection manager.
        billingClientBuilder = getDefaultHttpBuilder(billingCredsProvider);

    }
    
    /**
     * Performs one reporting pass: fix the end time, fetch the provider's data between the stored
     * last time and that end, and hand it to handleBillingData. Nothing happens if stopThread was
     * called first or no provider is set.
     */
    @Override
    public void run () {
        
        final String METHOD_NAME = "run";
        
        logger.entering(METHOD_NAME);
                    
        long endTimeMs = 0;
        JSONArray billingArray = null;
                
        if (!stopThread) {
            if (billingProvider != null) {
                logger.debug(METHOD_NAME, "Top while, this.hc=" + this.hashCode() + ", billingProvider.hc=" + billingProvider.hashCode());
                // endTimeMs is fixed before the fetch and serves both as the query's upper bound
                // and as the time stored after success, so consecutive passes cover adjacent
                // intervals.
                endTimeMs = System.currentTimeMillis();
                try {
                    // Overwrites the in-memory value each pass, so the provider's stored time
                    // decides where the query starts.
                    lastTimeReported = billingProvider.fetchLastReportedTime();
                    if (lastTimeReported == -1) {
                        lastTimeReported = -1; // signal the core provider that this is the first time of reporting
                    }
                    billingArray = billingProvider.getBillingData(lastTimeReported, endTimeMs);
                    handleBillingData(billingArray, endTimeMs);
                 //catch any other unexpected exception that might be encountered.
                } catch (Exception e) {
                	// Any exception from fetching, building records, the broker or the gateway
                	// lands here. The full stack trace goes into the log, and the error callback
                	// gets the same array, which is still null if getBillingData itself failed.
                	StringWriter sw = new StringWriter();
                	e.printStackTrace(new PrintWriter(sw));
                	logger.error(e, METHOD_NAME, "logger.billingIssue", "Caught exception. Calling error callback.\n" + sw.toString());
                	billingProvider.handleError(billingArray, e);
                } 
            }
        }   
        logger.exiting(METHOD_NAME);
    }
    
    /**
     * Throws on a null array or on a record without an application ID, which aborts the whole pass
     * before anything is posted or stored. Records whose application the broker cannot resolve are
     * skipped but are still passed to the success callback.
     */
    public void handleBillingData (JSONArray billingArray, long endTimeMs) throws Exception {
        
        JSONObject billingData = null;
        
        String applicationId = null;
        AppInfo appInfo = null;
        BillingRecord usageRecord = null;
        
        logger.debug("handleBillingData()", "Billing array: " + billingArray);
        
        
        if (billingArray == null) {
            throw new Exception ("Null array of billing information");   
        }
        // An empty array is not an error: nothing is posted, but the success callback still runs
        // and the end time is stored, so the interval advances.
        if (billingArray.size() == 0) {
            logger.debug("handleBillingData()", "logger.billingIssue", "No billing data was provided.");
        }
        
        JSONArray usageRecordArray = new JSONArray();
        
        Iterator<?> billingDataIter = billingArray.iterator();
        while (billingDataIter.hasNext()) {
            // Each element must be a JSONObject; any other type fails the cast and aborts the
            // pass.
            billingData = (JSONObject) billingDataIter.next();
                                        
            applicationId = (String)billingData.get(PushBillingProvider.APPLICATION_ID);                
            if (null == applicationId) {
                throw new Exception ("Missing application ID in data");
            }
            
            // A cache hit skips the broker entirely, so later broker changes for an already cached
            // application are not picked up from this entry.
            appInfo = appMap.get(applicationId);
            // Application is not in local cache, go to broker to get the required info
            if (appInfo == null) {
                // A null return covers both an unknown application and any broker error, because
                // addAppInfoFromBroker logs its exceptions and swallows them.
                appInfo = addAppInfoFromBroker(applicationId);
                if (appInfo == null) {
                    // We can't collect data about the application anywhere, skip it
                    logger.debug("handleBillingData()", "Application was not found in the broker");
                    continue;
                }
            } else {
                // Update the last reference time of the cached application
                appInfo.updateLastReference();
            }
            
            // Build a usage record for UDG from the billing data
            // Each record gets added to usageRecordArray to be sent later
            usageRecord = new BillingRecord (appInfo, applicationId, startTimeMs, endTimeMs, billingData);
            usageRecordArray.add(usageRecord.toJson());                   
        } 
                
        // All records of the pass go out in one POST; when every record was skipped or the input
        // was empty, the gateway is not called.
        if (usageRecordArray.size() != 0) {
            sendEventToGatewaySecure(usageRecordArray);
        }
        
        logger.debug("handleBillingData()", "Calling success callback and storing last reported time as " + endTimeMs);
        // Reached only after the gateway answered 201 Created, because sendEventToGatewaySecure
        // throws otherwise and the exception skips these calls.
        billingProvider.handleSuccess(billingArray);
        // Example: with a stored last time of 1000 and endTimeMs 5000, after success the provider
        // stores 5000, startTimeMs becomes 1000 and lastTimeReported becomes 5000.
        billingProvider.storeLastReportedTime(endTimeMs);
        
        // Generate a valid start time
        startTimeMs = lastTimeReported;
        // This becomes the last time reported again
        lastTimeReported = endTimeMs;
        
    }
    
    
    /**
     * Returns null rather than throwing when the broker call fails, the body is an empty object or
     * required keys are missing, because every exception in the try, including the one raised for
     * missing keys, is caught and logged at debug level.
     */
    private AppInfo addAppInfoFromBroker (String applicationId) throws Exception {
        final String METHOD_NAME = "addAppInfoFromBroker";
        
        logger.entering(METHOD_NAME);
        
        AppInfo appInfo = null;
        try {
            // Throws unless the broker answered 200 OK.
            String responseBody = sendRequestToBrokerSecure(applicationId);
            logger.debug(METHOD_NAME, "Response from broker: " + responseBody);
            
            // Make sure the message sent back to us is not empty (meaning the applicaton was not found)
            JSONObject jsonApp = (JSONObject) JSONObject.parse(responseBody);
            // An empty object from the broker means the application is unknown; this path caches
            // nothing, so the broker is asked again for the same ID on the next record or pass.
            if (jsonApp == null || jsonApp.keySet().size() == 0) {
                logger.debug(METHOD_NAME, "Application not found in broker. appID: " + applicationId + ", serviceName: " + serviceName);
                logger.exiting(METHOD_NAME);
                return null;
            }
            
            // we made it this far, check that we have all the relevant fields from the broker
            if (!jsonApp.containsKey(BROKER_SERVICE_ID)
                    || !jsonApp.containsKey(BROKER_SERVICE_INSTANCE_ID)
                    || !jsonApp.containsKey(BROKER_ORGANIZATION_GUID)
                    || !jsonApp.containsKey(BROKER_SPACE_GUID)) {
                // Caught by the catch below, so it ends as a null return with a debug log, not as
                // a failed pass.
                throw new Exception ("Expected fields of the broker response not found: "+jsonApp);
            }
            
            // All these should be the same across all applications within server instances
            // we will maintain the same serviceId always. 
            if (serviceId==null) {
                // Only the first accepted response sets serviceId; later responses with a
                // different service_id do not change it.
                serviceId = (String)jsonApp.get(BROKER_SERVICE_ID);
            }
            
            // Store the info from the broker in an object           
            String orgId = (String)jsonApp.get(BROKER_ORGANIZATION_GUID);
            String spaceId = (String)jsonApp.get(BROKER_SPACE_GUID);
            // Each value is cast to String, so a non-string value throws ClassCastException and
            // the lookup returns null.
            String instanceId = (String)jsonApp.get(BROKER_SERVICE_INSTANCE_ID);
            appInfo = new AppInfo (orgId, spaceId, instanceId);
            // Cached only after all checks pass, so a failed lookup leaves no entry behind.
            appMap.put(applicationId, appInfo);
        } catch (Exception e) {
            String message = "Error caught fetching data from Broker for appId: " + applicationId;
            logger.debug(e, METHOD_NAME, message);
            return null;
        }
        logger.exiting(METHOD_NAME);
        return appInfo;
    }
    
    protected String sendRequestToBrokerSecure (String applicationId) throws Exception {
        
        final String METHOD_NAME = "sendRequestToBrokerSecure";
        logger.entering(METHOD_NAME);
        final String protocol = "https";
        final int port = 443;
        String path = null;
        String brokerHost=null;
        CloseableHttpClient httpClient = null;

        // Send request to broker for individual application ID
        path = PUSH_BROKER_REST_PATH_START + applicationId;
        
        // Use the broker host and the shared broker client
        brokerHost = pushBrokerHost;
        // The client is static and shared across calls and threads; only the response is closed
        // here.
        httpClient = PUSH_BROKER_HTTP_CLIENT;

        CloseableHttpResponse response = null;
        String responseBody = null;
        int responseCode = 0;
        HttpRequestBase httpRequest = null;
        try {
            // This url contains all the information we need in order to post the information we need to the broker
            URL url = new URL(protocol, brokerHost, port, path);
            logger.debug(METHOD_NAME, "Broker URL: " + url);
            httpRequest = new HttpGet(url.toString());
            response = httpClient.execute(httpRequest);
            // Get response code and entity
            responseCode = response.getStatusLine().getStatusCode();
            // The body is read in full inside the try, so it is still available after the entity
            // is consumed and the response closed in finally.
            responseBody = EntityUtils.toString(response.getEntity());
        } catch (Exception e) {
            logger.error(e, METHOD_NAME, "logger.billingIssue", "Error caught sending to broker: ");
            throw e;
        } finally {
            if (response!=null){
                logger.debug(METHOD_NAME, "Consuming the input stream to broker");
                // Consuming the entity lets the pooled connection be reused; closeQuietly then
                // closes the response and tolerates a null one.
                EntityUtils.consume(response.getEntity());
            }
            logger.debug(METHOD_NAME, "Closing the response to broker");
            IOUtils.closeQuietly(response);
        }
        // Checked after cleanup, so a non-200 response still releases its connection before the
        // exception.
        if (HttpStatus.SC_OK != responseCode) {
            throw new Exception("Unexpected response code: "+responseCode);
        }
        logger.exiting(METHOD_NAME);
        return responseBody;
    }

    
    /**
     * Posts {"service_instances": [...]} to the gateway with basic authentication. Any code other
     * than 201, or a transport error, throws, which makes handleBillingData skip its success
     * calls.
     */
    protected void sendEventToGatewaySecure (JSONArray usageRecordArray) throws Exception {
        
        final String METHOD_NAME = "sendEventToGatewaySecure";
        logger.entering(METHOD_NAME);
        final String protocol = "https";
        String user = null;
        String password = null;
        final int port = 443;
        String path = null;
        String messageBody = null;
        
        // Add the required parameters to the end of the path here. These parameters are used by the UDG
        // to set specific attributes of the message.
        path = UDG_POST_REST_PATH_START + serviceId +  UDG_POST_REST_PATH_END + "?region=" + region;
        user = PUSH_BROKER_USR;
        password = PUSH_BROKER_PWD;

        JSONObject postBody = new JSONObject();
        postBody.put("service_instances", usageRecordArray);
        
        logger.debug(METHOD_NAME, "URL is " + path + " and POST body: " + postBody);
        
        HttpRequestBase httpRequest = null;
        HttpResponse response = null;
        int responseCode = 0;
        try {
            // Create the billingClientBuilder if it has not been created yet.
            if(billingClientBuilder==null){
                // Covers an instance whose setProvider was never called; the builder then gets the
                // same credentials setProvider would have set.
                assignBillingClientBuilder();
            }            

            // A new client, with its own single-connection manager, is built for every post.
            HttpClient httpClient=billingClientBuilder.build();

            // This url contains all the information we need in order to post the information we need to UDG
            URL url = new URL(protocol, billingHost, port, path);
            logger.debug(METHOD_NAME, "Billing URL: " + url);
            httpRequest = new HttpPost(url.toString());
            // The body is encoded as UTF-8, and the content type names that charset explicitly.
            StringEntity reqEntity = new StringEntity(postBody.toString(), StandardCharsets.UTF_8.name());
            reqEntity.setContentType("application/json; charset=" + StandardCharsets.UTF_8.name());
            ((HttpEntityEnclosingRequestBase) httpRequest).setEntity(reqEntity);
            // The header is set on the request as well as through the credentials provider, so the
            // first request already carries credentials without waiting for a challenge; getBytes
            // uses the platform default charset.
            String authorization = new String(Base64.encodeBase64((user + ":" + password).getBytes()));

            httpRequest.setHeader("Authorization", "Basic " + authorization);
            response = httpClient.execute(httpRequest);

            testInstrumentation(response);
                
            responseCode = response.getStatusLine().getStatusCode();
        } catch (Exception e) {
            logger.error(e, METHOD_NAME, "logger.billingIssue", "Error caught sending to UDG: " + e);
            throw e;
        } finally {
            // Read the response body and release the connection
            
            if (response != null){
                HttpEntity entity = response.getEntity();
                if (entity != null){
                
                    // The body is kept only so it can be logged if the status check below fails.
                    messageBody = IOUtils.toString(response.getEntity().getContent());
                    InputStream inputStream = response.getEntity().getContent();
                    if (inputStream != null){
                        logger.debug (METHOD_NAME, "Closing input stream to UDG");
                        inputStream.close();
                    }
                }
            }
            if (httpRequest != null) {
                logger.debug(METHOD_NAME, "Releasing connection to UDG");
            	// Runs in finally, so the connection is released on success and on failure alike.
            	httpRequest.releaseConnection();
            }
        }
        // Only 201 Created counts as success, so even 200 OK throws here.
        if (HttpStatus.SC_CREATED != responseCode) {
            String message = "Calling error callback with unexpected response code: " + responseCode;
            logger.debug(METHOD_NAME, message);
            logger.debug(METHOD_NAME, "Body: " + messageBody);
            throw new Exception(message);
        }
        logger.exiting(METHOD_NAME);
    }
    
    /**
     * Returns a builder rather than a client, with basic auth when credentials are given, cookie
     * handling off, a single-connection manager and fixed timeouts; when the https.protocols
     * system property is set, only the TLS protocols it lists are offered.
     */
    public static HttpClientBuilder getDefaultHttpBuilder(CredentialsProvider basicAuthCredentials) throws KeyManagementException, NoSuchAlgorithmException {
        final String METHOD_NAME = "getDefaultHttpBuilder";
        logger.entering(METHOD_NAME);
        HttpClientBuilder clientBuilder = HttpClientBuilder.create();
        if (basicAuthCredentials != null) {
            clientBuilder.setDefaultAuthSchemeRegistry(RegistryBuilder.<AuthSchemeProvider>create()
                .register("Basic", new BasicSchemeFactory())
                .build());
            clientBuilder.setDefaultCredentialsProvider(basicAuthCredentials);
        }
        // minimize interactions with the remote servers
        clientBuilder.setDefaultCookieSpecRegistry(
            RegistryBuilder.<CookieSpecProvider>create()
                .register("compatibility", new BrowserCompatSpecFactory())
                .register("ignoreCookies", new IgnoreSpecFactory())
                .build());
        // No cookies are kept between requests.
        clientBuilder.disableCookieManagement();
        
        BasicHttpClientConnectionManager cm;
        String httpProtocolProperty = System.getProperty("https.protocols");
        
        if(httpProtocolProperty != null && !httpProtocolProperty.isEmpty()){
        	
            logger.debug (METHOD_NAME, "The http Protocol version is set to " + httpProtocolProperty);
            
            // Example: "TLSv1.1 , TLSv1.2" becomes [TLSv1.1, TLSv1.2], with the spaces around the
            // comma dropped.
            String [] supportedProtocols = split(httpProtocolProperty);
            SSLContext sslContext = SSLContexts.custom().useTLS().build();
            // Null cipher suites leave the choice to the SSL context; the browser-compatible
            // verifier accepts wildcard certificate names.
            SSLConnectionSocketFactory socketFactory = new SSLConnectionSocketFactory(sslContext, 
            		supportedProtocols, null, SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            
            Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory> create()
						            		.register("http", PlainConnectionSocketFactory.getSocketFactory())
	        	   							.register("https", socketFactory)
	        	   							.build();
            
        	cm = new BasicHttpClientConnectionManager(socketFactoryRegistry);
        }
        else{
        	// Without the property the manager uses its default socket factories.
        	cm = new BasicHttpClientConnectionManager();
        }
        
        clientBuilder.setConnectionManager(cm);
        // set connection and socket timeouts
        RequestConfig config = RequestConfig.custom()
                .setSocketTimeout(socket_timeout)
                .setConnectTimeout(connection_timeout)
                .build();
        // Socket timeout is 2*60*60*1000 ms (two hours) and connect timeout 120*1000 ms (two
        // minutes); they apply to every client from this builder, including those from
        // getPoolingHttpBuilder.
        clientBuilder.setDefaultRequestConfig(config);
        logger.exiting(METHOD_NAME);
        return clientBuilder;
    }
    
    /**
     * Splits the given string around commas.
     *
     * @param s The string to split.
     * @return The array of split items, never <code>null</code> but possibly empty.
     */
    private static String[] split(String s)
    {
        // Blank input gives an empty array rather than an array with one empty element.
        if (TextUtils.isBlank(s))
        {
            return new String[0];
        }
        // The regex drops spaces around each comma but not leading or trailing spaces of the whole
        // string.
        return s.split(" *, *");
    }
    
    /**
     * Starts from getDefaultHttpBuilder and so keeps its auth, cookie and timeout settings, then
     * replaces the single-connection manager with a pool sized by the two limits.
     */
    public static HttpClientBuilder getPoolingHttpBuilder(CredentialsProvider basicAuthCredentials, int connectionsPerRoute, int connectionsTotal) throws Exception {
        final String METHOD_NAME = "getPoolingHttpBuilder";
        logger.entering(METHOD_NAME);
        HttpClientBuilder clientBuilder = BillingThread.getDefaultHttpBuilder(basicAuthCredentials);
        
        PoolingHttpClientConnectionManager cm;
        String httpProtocolProperty = System.getProperty("https.protocols");
        
        if(httpProtocolProperty != null && !httpProtocolProperty.isEmpty()){
        	
            logger.debug (METHOD_NAME, "The http Protocol version is set to " + httpProtocolProperty);
            
            String [] supportedProtocols = split(httpProtocolProperty);
            SSLContext sslContext = SSLContexts.custom().useTLS().build();
            SSLConnectionSocketFactory socketFactory = new SSLConnectionSocketFactory(sslContext, 
            		supportedProtocols, null, SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            
            Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory> create()
						            		.register("http", PlainConnectionSocketFactory.getSocketFactory())
	        	   							.register("https", socketFactory)
	        	   							.build();
            
            cm = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
        }
        else{
        	cm = new PoolingHttpClientConnectionManager();
        }
        // The per-route limit caps connections to one host and port; the total caps them across
        // all routes.
        cm.setDefaultMaxPerRoute(connectionsPerRoute);
        cm.setMaxTotal(connectionsTotal);
        
        // With auth caching and connection state turned off, pooled connections are not tied to a
        // user identity and any request can reuse them.
        clientBuilder.setConnectionManager(cm)
            .disableAuthCaching()
            .disableConnectionState();
        logger.exiting(METHOD_NAME);
        return clientBuilder;
    }
    
    
    /**
     * Returns a domain suffix that always starts with a dot: taken from the first entry of uris in
     * the VCAP_APPLICATION JSON, else from the TEST_DOMAIN system property, else the staging
     * default.
     */
    public static String obtainDomain() throws Exception {
        String domain = DEFAULT_STAGE1_DOMAIN;
        
        //We're going to get the URL from the environment.
        try {
        	String vcap = System.getenv("VCAP_APPLICATION");
        	// A value of exactly {} is treated the same as an unset variable.
        	if(vcap != null && !vcap.equals("{}")){
    	        JSONObject vcapJson = (JSONObject)JSONObject.parse(vcap);
    	        JSONArray uriArray = (JSONArray) vcapJson.get("uris");
    	        String fullName = (String)uriArray.get(0);
    	        // Example: app.example.net gives .example.net. An entry without a dot makes
    	        // substring(-1) throw, which ends in the wrapped exception below.
    	        domain = fullName.substring(fullName.indexOf('.'));   
        	} else if (System.getProperty("TEST_DOMAIN")!=null) {
        		domain = "." + System.getProperty("TEST_DOMAIN");
        	}
	    } catch (Exception e) {
	    	// Wraps any parse, cast or index failure, including an empty uris array; the static
	    	// initializer turns it into a RuntimeException.
	    	throw new Exception("Error accessing VCAP_APPLICATION data.", e);
	    }
	    
	    return domain;
    }
}
