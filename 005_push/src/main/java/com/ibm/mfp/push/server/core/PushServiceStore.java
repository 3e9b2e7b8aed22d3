/*
 * Declares the storage contract shared by the push service's backends and supplies the parts
 * common to them. These are timestamp and mode stamping before writes, and a single-result read
 * built on getResult. Subclasses provide transactions, query builders, predicate factories and
 * lookups. The database implementation calls prepareForCreate and prepareForUpdate from its create
 * and update paths.
 */
package com.ibm.mfp.push.server.core;

import com.ibm.mfp.push.server.beans.NotificationDevice;
import com.ibm.mfp.push.server.beans.PushTagDecorator;
import com.ibm.mfp.push.server.billing.AppNotificationCount;
import com.ibm.mfp.push.server.common.Mode;
import com.ibm.mfp.push.server.common.Platform;
import com.ibm.mfp.push.server.common.Utils;
import com.ibm.mfp.push.server.entities.PushApplication;
import com.ibm.mfp.push.server.entities.PushDevice;
import com.ibm.mfp.push.server.entities.PushEnvironment;
import com.ibm.mfp.push.server.entities.PushResource;
import com.ibm.mfp.push.server.entities.PushSubscription;
import com.ibm.mfp.push.server.entities.PushWebhook;
import com.ibm.mfp.push.server.exceptions.PushWorksException;
import com.ibm.mfp.push.server.result.filter.ANDSearchFilter;
import com.ibm.mfp.push.server.result.filter.PredicateBuilder;

import java.util.List;

public abstract class PushServiceStore {
    /**
     * Stamps the created and last-updated times with one ISO-8601 string, so a new resource starts
     * with equal times and any earlier created time is overwritten. A created mode already set is
     * kept, and a null one becomes API.
     */
    void prepareForCreate(PushResource resource){
        String time = Utils.getCurrentTime_ISO8601();
        resource.setCreatedTime(time);
        resource.setLastUpdatedTime(time);
        if(resource.getCreatedMode() == null){
            resource.setCreatedMode(Mode.API.toString());
        }
    }

    /**
     * When the incoming resource is not equal to the stored one by its equals, it takes on the
     * stored created time and mode, so an update cannot change them. When the two are equal, those
     * fields are left as they are. The last-updated time is refreshed in both cases.
     */
    void prepareForUpdate(PushResource resource, PushResource existing) {
        if(!resource.equals(existing)) {
            resource.setCreatedTime(existing.getCreatedTime());
            resource.setCreatedMode(existing.getCreatedMode());
        }
        resource.setLastUpdatedTime(Utils.getCurrentTime_ISO8601());
    }

    /**
     * Runs the full query and returns its first element, or null when the list is null or empty.
     * Any extra rows are fetched and ignored, so the query itself must narrow the result to one
     * row.
     */
    public final <F, R> F getSingleResult(PushServiceQuery<F> query){
        List<F> results = getResult(query);
        return (results == null || results.isEmpty()) ? null : results.get(0);
    }

    //***********************
    //apis to be overidden
    //***********************
    public abstract PushEnvironment getEnvironment(String appId, Platform platform);

    public abstract void create(PushResource entity);

    public abstract <T> T update(T entity, T entityType);

    abstract <T> List<T> update(List<T> entities);

    abstract void delete(PushResource entity);

    abstract void delete(List<? extends PushResource> entities);

    public abstract <F> PushServiceQueryBuilder<F> queryBuilder(Class<F> find);

    abstract <F> List<F> getResult(PushServiceQuery<F> query) throws PushWorksException;

    abstract <F> List<F> getResult(PushServiceQuery<F> query, long offset, int size) throws PushWorksException;

    abstract <F> Long getNumRows(PushServiceQuery<F> query);

    //Non Transaction APIs
    abstract void clear();

    abstract void destroy();

    //***********************
    //APIs to be implemented
    //***********************
    abstract boolean supportsAutoCascade();

    abstract PredicateBuilder createApplicationPredicateBuilder(ANDSearchFilter searchFilter);

    abstract PredicateBuilder createDevicePredicateBuilder(ANDSearchFilter searchFilter);

    public abstract PredicateBuilder createTagPredicateBuilder(ANDSearchFilter searchFilter);

    public abstract PredicateBuilder createSubscriptionPredicateBuilder(ANDSearchFilter searchFilter);

    public abstract PushResource createAndGetEntity(PushResource entity);
    
    /**
     * The database implementation persists each entity separately and removes from the given list
     * those that already exist.
     */
    public abstract List<? extends PushResource> createAndGetEntities(List<? extends com.ibm.mfp.push.server.entities.PushResource> entities);

    public abstract PushResource getById(Class<? extends PushResource> class1, String subId);

    public abstract List<PushSubscription> getExistingSubscriptions(String appId, List<PushSubscription> subscriptions, PushDevice pushDevice);

    public abstract PushApplication getApplicationById(String applicationId);
    
    public PushDevice getDeviceById(String environmentId,String deviceId)
    {
        return null;
    }
    
    

    /**
     * Writes the counts into the given decorators instead of returning them.
     */
    public abstract void getTagSubscriptionCount(String applicationId, Platform[] platformValues, List<PushTagDecorator> pushTagDecoratorList);

    public abstract List<NotificationDevice> getNotificationDevices(String appId, String tagName, long startId, long endId);

    public abstract List<NotificationDevice> getNotificationDevices(String appId, Platform platform, long startId, long endId);

    public abstract List<NotificationDevice> getNotificationDevices(String applicationId, List<String> devices);

    public abstract PushServiceCloudantStore.CloudantStatsObject getDeviceStats(String applicationId, List<String> devices);

    public abstract PushServiceCloudantStore.CloudantStatsObject getPlatformStats(String appId, Platform platform);

    public abstract PushServiceCloudantStore.CloudantStatsObject getTagStats(String appId, String tagName);

    public abstract List<NotificationDevice> getNotificationDevicesByUser(String applicationId, List<String> users);

    public abstract boolean isCloudantUp();

    public abstract void storeLastBillingReportedTime(long lastBillingReportedTime);

    public abstract long fetchLastBillingReportedTime();

    public abstract List<AppNotificationCount> getBillingData(long lastReportedTime, long currentTime);
    
    public abstract PushWebhook getSingleWebhookResult(String applicationId, String name);

	public abstract List<PushWebhook> getAllWebhookResult(String applicationId);


}
