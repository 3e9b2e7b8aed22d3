package com.ibm.mfp.push.server.billing;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.mfp.push.server.logger.BaseLogger;
import com.ibm.mfp.push.server.logger.PushWorksLogger;
import com.ibm.mfp.push.server.notification.persistence.PushMessagePersistence;

import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Schedules a recurring billing report and turns the per-application notification counts from the
 * persistence layer into JSON.
 */
public class PushBillingProvider {

	private static final PushWorksLogger logger = new PushWorksLogger(PushBillingProvider.class,
			BaseLogger.MessagesBundles.CORE);
	//The billing constants
	public static enum BILLING{SERVICE_INSTANCE_ID, SERVICE_ID, APPLICATION_GUID, ORGANIZATION_GUID, SPACE_GUID}
	public static enum SERVICE_NAME{PUSH}
	public static String APPLICATION_ID="application_id";
	/**
	 * Sentinel for "no report stored yet"; getBillingData then starts the window at
	 * serviceStartTime.
	 */
	public static final long NEVER_REPORTED=-1;
	public static enum METRIC{
		PUSH_NOTIFICATION;		
	}

	protected METRIC metricType=null;	

	private SERVICE_NAME serviceName=null;

	/**
	 * Captured once at construction, so a first report counts only notifications since this
	 * provider was created.
	 */
	private final long serviceStartTime = System.currentTimeMillis();

	private BillingThread billingThread;
	private PushMessagePersistence pushMessagePersistence;
	private ScheduledExecutorService billingExecutor;


	//BillingThread is the thread that runs to schedule the billing 
	//metrics to be sent.
	
	public PushBillingProvider(PushMessagePersistence pushMessagePersistence, int durationInSeconds) throws Exception
	{
		this.pushMessagePersistence=pushMessagePersistence;		

		serviceName = SERVICE_NAME.PUSH;
		metricType=METRIC.PUSH_NOTIFICATION;

		//The timer will execute at duration intervals
		//to retrieve the billing metrics and send them off.
		billingExecutor = Executors.newScheduledThreadPool(0);

		//Do a little randomization to spread out billing metrics.
		if (durationInSeconds <=0)
			durationInSeconds = 1800;  //30 minute default
		// A non-positive duration was already replaced by 1800, so nextInt never gets a bound of
		// zero or less, which would throw IllegalArgumentException.
		Random randGenerator = new Random();
		// The period becomes a random value in [d, 2d). For example, 1800 gives a period between
		// 1800 and 3599 seconds.
		durationInSeconds= durationInSeconds+randGenerator.nextInt(durationInSeconds);
		logger.debug("BillingThread", "The duration for the sleep in seconds is " + durationInSeconds);

		//create thread that runs to send metrics
		billingThread = new BillingThread();
		//need to set billing provider for thread
		billingThread.setProvider(this);
		//Schedule thread to run at duration frequency and start immediately.
		billingExecutor.scheduleAtFixedRate(billingThread, 0, durationInSeconds, TimeUnit.SECONDS);
	}

	/* SYNCHRONIZED: Retrieve the billing data from the persistence.
	 */
	public synchronized JSONArray getBillingData(long lastTimeReported, long currentTime){
		// Each entry has two keys: "application_id" and the metric name. An empty persistence
		// result gives an empty array.
		JSONArray billingArray = new JSONArray();		
		JSONObject billingEntry = null;

		//set startTime 
		if (lastTimeReported==NEVER_REPORTED)
		{
			lastTimeReported=serviceStartTime;
		}
		List<AppNotificationCount> billingList = pushMessagePersistence.getBillingData(lastTimeReported, currentTime);

		for (AppNotificationCount appNotificationCount : billingList)
		{
			billingEntry= new JSONObject();
			billingEntry.put(APPLICATION_ID, appNotificationCount.getApplicationId());
			// The key is the enum constant's name, "PUSH_NOTIFICATION".
			billingEntry.put(metricType.name(), appNotificationCount.getNotificationCount());	

			billingArray.add(billingEntry);		

		}

		return billingArray;
	}

	/* Retrieve the name of the service.
	 */
	public SERVICE_NAME getServiceName()
	{
		return serviceName;
	}

	/*
	 * This method is called when we successfully post a metrics call.
	 */
	public void handleSuccess(JSONArtifact event) {
		logger.debug("handleSuccess", "Successfully reported billing metrics.");
	}

	/*
	 * Error posting the metrics so we will just retry later.
	 */
	public void handleError(JSONArtifact event, Exception e) {
		logger.info("handleError()", "logger.billingIssue", "Error reporting metrics.  Retrying later. " + e.toString());		
	}

	/* 
	 * Kill the billing thread when the provider is destroyed.
	 */
	public void destroy()
	{
		// shutdownNow also interrupts a run in progress and drops later runs, so no report is sent
		// after destroy returns.
		billingThread.stopThread();
		billingExecutor.shutdownNow();
	}
	
	public long fetchLastReportedTime()
	{
		return pushMessagePersistence.fetchLastBillingReportedTime();
	}
	
	public void storeLastReportedTime(long reportedTime)
	{
		pushMessagePersistence.storeLastBillingReportedTime(reportedTime);
	}

}
