/*
 * Wraps another PushServiceStore and forwards every call to it, timing most of them with
 * System.currentTimeMillis and writing the elapsed milliseconds to a shared debug logger under a
 * method label. Results, arguments and exceptions pass through unchanged, so the meter can stand
 * wherever a PushServiceStore is expected. Query building, the predicate builders, clear, destroy
 * and supportsAutoCascade are forwarded without timing. The wrapped store is set once in the
 * constructor and does all the real work; the meter keeps no other state.
 */
package com.ibm.mfp.push.server.core;

import com.ibm.mfp.push.server.beans.NotificationDevice;
import com.ibm.mfp.push.server.beans.PushTagDecorator;
import com.ibm.mfp.push.server.billing.AppNotificationCount;
import com.ibm.mfp.push.server.common.Platform;
import com.ibm.mfp.push.server.entities.PushApplication;
import com.ibm.mfp.push.server.entities.PushDevice;
import com.ibm.mfp.push.server.entities.PushEnvironment;
import com.ibm.mfp.push.server.entities.PushResource;
import com.ibm.mfp.push.server.entities.PushSubscription;
import com.ibm.mfp.push.server.entities.PushWebhook;
import com.ibm.mfp.push.server.exceptions.PushWorksException;
import com.ibm.mfp.push.server.logger.BaseLogger;
import com.ibm.mfp.push.server.logger.PushWorksLogger;
import com.ibm.mfp.push.server.result.filter.ANDSearchFilter;
import com.ibm.mfp.push.server.result.filter.PredicateBuilder;

import java.util.List;

public class PushServiceStoreMeter extends PushServiceStore
{

	/**
	 * Public and static, so every meter instance shares this one logger, which getLogger also
	 * returns.
	 */
	public static final PushWorksLogger logger = new PushWorksLogger(
			PushServiceStoreMeter.class, BaseLogger.MessagesBundles.CORE);

	/**
	 * The wrapped store that does all the work; it is not checked for null, so a null here makes
	 * the first forwarded call throw NullPointerException.
	 */
	private PushServiceStore serviceStore = null;

	public PushServiceStoreMeter(PushServiceStore serviceStore)
	{
		// Runs the base PushServiceStore constructor, but every method overridden here uses the
		// delegate rather than any state the base class sets up.
		super();
		this.serviceStore = serviceStore;
	}

	@Override
	public PushEnvironment getEnvironment(String applicationId, Platform platform)
	{
		// Each timed method follows this pattern: read the clock, forward, read again, log the
		// difference; for example before 1000 and after 1042 logs "Time taken : 42 ms..". The
		// clock is wall time, so a system clock change during the call shifts the figure.
		long before = System.currentTimeMillis();
		PushEnvironment env = serviceStore.getEnvironment(applicationId, platform);
		long after = System.currentTimeMillis();
		// Logging comes after the delegate returns; if the delegate throws, the exception
		// propagates and nothing is logged for that call.
		logger.debug("getEnvironmentById","Time taken : " + (after - before)+ " ms..");
		return env;
	}

	@Override
	public void create(PushResource entity)
	{
		// Same pattern with no return value; the entity is forwarded exactly as given.
		long before = System.currentTimeMillis();
		serviceStore.create(entity);
		long after = System.currentTimeMillis();
		logger.debug("create","Time taken : " + (after - before) + " ms..");

	}

	@Override
	public <T> T update(T entity, T existing)
	{
		// The new entity and the existing one are forwarded in the same order, and the delegate's
		// result is returned as is.
		long before = System.currentTimeMillis();
		T updatedEntity= serviceStore.update(entity, existing);
		long after = System.currentTimeMillis();
		logger.debug("update","Time taken : " + (after - before) + " ms..");
		return updatedEntity;
	}

	/**
	 * Package-private like several overrides here, so only code in this package can reach the list
	 * update through the meter.
	 */
	@Override
	<T> List<T> update(List<T> entities)
	{
		long before = System.currentTimeMillis();
		List<T> upadtedList= serviceStore.update(entities);
		long after = System.currentTimeMillis();
		logger.debug("update","Time taken : " + (after - before) + " ms..");
		return upadtedList;
	}

	@Override
	void delete(PushResource entity)
	{
		long before = System.currentTimeMillis();
		serviceStore.delete(entity);
		long after = System.currentTimeMillis();
		logger.debug("delete","Time taken : " + (after - before)+ " ms..");

	}

	/**
	 * Accepts a list of any PushResource subtype and forwards it whole in one call, so the logged
	 * time covers the entire batch rather than each entity.
	 */
	@Override
	void delete(List<? extends PushResource> entity)
	{
		long before = System.currentTimeMillis();
		serviceStore.delete(entity);
		long after = System.currentTimeMillis();
		logger.debug("delete","Time taken : " + (after - before) + " ms..");

	}

	/**
	 * Building a query is not timed; the time spent running it is logged when it goes through this
	 * meter's getResult or getNumRows.
	 */
	@Override
	public <F> PushServiceQueryBuilder<F> queryBuilder(Class<F> find)
	{
		return serviceStore.queryBuilder(find);
	}

	@Override
	<F> List<F> getResult(PushServiceQuery<F> query) throws PushWorksException
	{
		long before = System.currentTimeMillis();
		List<F> getresult=serviceStore.getResult(query);
		long after = System.currentTimeMillis();
		logger.debug("getResult","Time taken : " + (after - before)+ " ms..");
		return getresult;
	}

	/**
	 * Offset and size go to the delegate unchanged, so paging rules and limits are the delegate's;
	 * the logged time covers fetching that one page.
	 */
	@Override
	<F> List<F> getResult(PushServiceQuery<F> query, long offset, int size) throws PushWorksException
	{
		long before = System.currentTimeMillis();
		List<F> getresult= serviceStore.getResult(query, offset, size);
		long after = System.currentTimeMillis();
		logger.debug("getResult","Time taken : " + (after - before)+ " ms..");
		return getresult;
	}

	/**
	 * The Long comes back boxed exactly as the delegate produced it; nothing here unboxes it.
	 */
	@Override
	<F> Long getNumRows(PushServiceQuery<F> query)
	{
		long before = System.currentTimeMillis();
		Long getRows= serviceStore.getNumRows(query);
		long after = System.currentTimeMillis();
		logger.debug("getNumRows","Time taken : " + (after - before)+ " ms..");
		return getRows;
	}

	/**
	 * clear and destroy act only on the wrapped store and are not timed.
	 */
	@Override
	void clear()
	{
		serviceStore.clear();
	}

	@Override
	void destroy()
	{
		serviceStore.destroy();
	}

	@Override
	boolean supportsAutoCascade()
	{
		return serviceStore.supportsAutoCascade();
	}

	/**
	 * The predicate builders are handed straight through untimed, so search filters are
	 * interpreted entirely by the wrapped store.
	 */
	@Override
	PredicateBuilder createApplicationPredicateBuilder(ANDSearchFilter searchFilter)
	{
		return serviceStore.createApplicationPredicateBuilder(searchFilter);
	}

	@Override
	PredicateBuilder createDevicePredicateBuilder(ANDSearchFilter searchFilter)
	{
		return serviceStore.createDevicePredicateBuilder(searchFilter);
	}

	@Override
	public PredicateBuilder createTagPredicateBuilder(ANDSearchFilter searchFilter)
	{
		return serviceStore.createTagPredicateBuilder(searchFilter);
	}

	@Override
	public PredicateBuilder createSubscriptionPredicateBuilder(ANDSearchFilter searchFilter)
	{
		return serviceStore.createSubscriptionPredicateBuilder(searchFilter);
	}

	@Override
	public PushResource createAndGetEntity(PushResource entity)
	{
		long before = System.currentTimeMillis();
		PushResource createEntity= serviceStore.createAndGetEntity(entity);
		long after = System.currentTimeMillis();
		logger.debug("createAndGetEntity","Time taken : " + (after - before)+ " ms..");
		return createEntity;
	}

	/**
	 * Returns the delegate's list, not the argument list, with one log line for the whole batch.
	 */
	@Override
	public List<? extends PushResource> createAndGetEntities(List<? extends PushResource> entity)
	{
		long before = System.currentTimeMillis();
		List<? extends PushResource> entities= serviceStore.createAndGetEntities(entity);
		long after = System.currentTimeMillis();
		logger.debug("createAndGetEntities","Time taken : " + (after - before)+ " ms..");
		return entities;
	}


	/**
	 * The string named subscriptionId is passed with entityClass to the delegate as the id to look
	 * up, whatever type entityClass names.
	 */
	@Override
	public PushResource getById(Class<? extends PushResource> entityClass, String subscriptionId)
	{
		long before = System.currentTimeMillis();
		PushResource getId = serviceStore.getById(entityClass, subscriptionId);
		long after = System.currentTimeMillis();
		logger.debug("getById","Time taken : " + (after - before)+ " ms..");
		return getId;
	
	}

	/**
	 * All three arguments go to the delegate in one call, so the logged time covers the whole
	 * lookup for the given subscription list.
	 */
	@Override
	public List<PushSubscription> getExistingSubscriptions(String appId, List<PushSubscription> subscriptions,
			PushDevice pushDevice)
	{
		long before = System.currentTimeMillis();
		List<PushSubscription> getExistingSub =serviceStore.getExistingSubscriptions(appId, subscriptions, pushDevice);
		long after = System.currentTimeMillis();
		logger.debug("getExistingSubscriptions","Time taken : " + (after - before)+ " ms..");
		return getExistingSub;
	}

	@Override
	public PushApplication getApplicationById(String applicationId)
	{
		long before = System.currentTimeMillis();
		PushApplication getApplicationId= serviceStore.getApplicationById(applicationId);
		long after = System.currentTimeMillis();
		logger.debug("getApplicationById","Time taken : " + (after - before)+ " ms..");
		return getApplicationId;
	}

	/**
	 * Returns nothing; the logged time covers the delegate's work on the platform array and
	 * decorator list passed in.
	 */
	@Override
	public void getTagSubscriptionCount(String applicationId, Platform[] values,
			List<PushTagDecorator> pushTagDecoratorList)
	{
		long before = System.currentTimeMillis();
		serviceStore.getTagSubscriptionCount(applicationId, values, pushTagDecoratorList);
		long after = System.currentTimeMillis();
		logger.debug("getTagSubscriptionCount","Time taken : " + (after - before)+ " ms..");

	}

	/**
	 * Gives other classes the same static logger the meter writes to.
	 */
	public static PushWorksLogger getLogger()
	{
		return logger;
	}




	/**
	 * Each getNotificationDevices overload logs a label naming its argument list, so the three
	 * overloads can be told apart in the debug output.
	 */
	@Override
	public List<NotificationDevice> getNotificationDevices(String appId, String tagName, long startId, long endId)
	{
		long before = System.currentTimeMillis();
		List<NotificationDevice> notificationDevices = serviceStore.getNotificationDevices(appId, tagName, startId, endId);
		long after = System.currentTimeMillis();
		logger.debug("getNotificationDevices(appId,tagName,startId,endId)","Time taken : " + (after - before)+ " ms..");
		return notificationDevices;
	}

	@Override
	public List<NotificationDevice> getNotificationDevices(String appId, Platform platform, long startId, long endId)
	{
		long before = System.currentTimeMillis();
		List<NotificationDevice> notificationDevices =serviceStore.getNotificationDevices(appId, platform, startId, endId);
		long after = System.currentTimeMillis();
		logger.debug("getNotificationDevices(appId,platform,startId,endId)","Time taken : " + (after - before)+ " ms..");
		return notificationDevices;
	}

	@Override
	public List<NotificationDevice> getNotificationDevices(String applicationId, List<String> devices)
	{
		long before = System.currentTimeMillis();
		List<NotificationDevice> notificationDevices =serviceStore.getNotificationDevices(applicationId, devices);
		long after = System.currentTimeMillis();
		logger.debug("getNotificationDevices(applicationId, devices)","Time taken : " + (after - before)+ " ms..");
		return notificationDevices;
	}

	/**
	 * The return type is the stats object nested in PushServiceCloudantStore, so this signature
	 * ties the meter to that class whatever store is wrapped.
	 */
	@Override
	public PushServiceCloudantStore.CloudantStatsObject getDeviceStats(String applicationId, List<String> devices)
	{
		long before = System.currentTimeMillis();
		PushServiceCloudantStore.CloudantStatsObject stats = serviceStore.getDeviceStats(applicationId, devices);
		long after = System.currentTimeMillis();
		logger.debug("getDeviceStats(applicationId, devices)","Time taken : " + (after - before)+ " ms..");
		return stats;
	}

	@Override
	public PushServiceCloudantStore.CloudantStatsObject getPlatformStats(String appId, Platform platform)
	{
		long before = System.currentTimeMillis();
		PushServiceCloudantStore.CloudantStatsObject stats = serviceStore.getPlatformStats(appId,platform);
		long after = System.currentTimeMillis();
		logger.debug("getPlatformStats(appId, platform)","Time taken : " + (after - before)+ " ms..");
		return stats;
 	}

	@Override
	public PushServiceCloudantStore.CloudantStatsObject getTagStats(String appId, String tagName)
	{
		long before = System.currentTimeMillis();
		PushServiceCloudantStore.CloudantStatsObject stats = serviceStore.getTagStats(appId, tagName);
		long after = System.currentTimeMillis();
		logger.debug("getPlatformStats(appId, tagName)","Time taken : " + (after - before)+ " ms..");
		return stats;
	}

	@Override
	public List<NotificationDevice> getNotificationDevicesByUser(String applicationId, List<String> users)
	{
		long before = System.currentTimeMillis();
		List<NotificationDevice> notificationDevices =serviceStore.getNotificationDevicesByUser(applicationId, users);
		long after = System.currentTimeMillis();
		logger.debug("getNotificationDevicesByUser(applicationId, users)","Time taken : " + (after - before)+ " ms..");
		return notificationDevices;
	}

	/**
	 * The availability check is timed like the rest, so the log shows how long the delegate took
	 * to answer.
	 */
	@Override
	public boolean isCloudantUp()
	{
		long before = System.currentTimeMillis();
		boolean isCloudantUp = serviceStore.isCloudantUp();
		long after = System.currentTimeMillis();
		logger.debug("isCloudantUp()","Time taken : " + (after - before)+ " ms..");
		return isCloudantUp;
	}

	/**
	 * The billing time is a long passed through unchanged; the meter neither checks nor converts
	 * it.
	 */
	@Override
	public void storeLastBillingReportedTime(long lastBillingReportedTime) {
		long before = System.currentTimeMillis();
		serviceStore.storeLastBillingReportedTime(lastBillingReportedTime);
		long after = System.currentTimeMillis();
		logger.debug("storeLastBillingReportedTime(lastBillingReportedTime)","Time taken : " + (after - before)+ " ms..");
	}

	@Override
	public long fetchLastBillingReportedTime() {
		long before = System.currentTimeMillis();
		long lastBillingReportedTime = serviceStore.fetchLastBillingReportedTime();
		long after = System.currentTimeMillis();
		logger.debug("fetchLastBillingReportedTime","Time taken : " + (after - before)+ " ms..");
		return lastBillingReportedTime;
	}

	/**
	 * Both time bounds go to the delegate as given, so how the range is applied is decided there.
	 */
	@Override
	public List<AppNotificationCount> getBillingData(long lastReportedTime, long currentTime) {
		long before = System.currentTimeMillis();
		List<AppNotificationCount> appNotCount = serviceStore.getBillingData(lastReportedTime, currentTime);
		long after = System.currentTimeMillis();
		logger.debug("getBillingData(lastReportedTime, currentTime)","Time taken : " + (after - before)+ " ms..");
		return appNotCount;
	}

	/**
	 * Looks up one webhook by application id and name through the delegate and returns its result
	 * unchanged, null included.
	 */
	@Override
	public PushWebhook getSingleWebhookResult(String applicationId, String name)

	{
		long before = System.currentTimeMillis();
		PushWebhook singleResult = serviceStore.getSingleWebhookResult(applicationId, name);
		long after = System.currentTimeMillis();
		logger.debug("getSingleWebhookResult(applicationId, name)","Time taken : " + (after - before)+ " ms..");
		return singleResult;
	}

	/**
	 * Returns the delegate's list for the application as is; the meter adds only the timing line.
	 */
	@Override
	public List<PushWebhook> getAllWebhookResult(String applicationId)
	{
		long before = System.currentTimeMillis();
		List<PushWebhook> allResults = serviceStore.getAllWebhookResult(applicationId);
		long after = System.currentTimeMillis();
		logger.debug("getAllWebhookResult(applicationId","Time taken : " + (after - before)+ "ms..");
		return allResults;
	}

}
