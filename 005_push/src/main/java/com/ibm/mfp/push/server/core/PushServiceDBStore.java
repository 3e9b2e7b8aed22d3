/*
 * Stores push resources in a relational database through JPA, with one EntityManager per thread
 * held in a ThreadLocal. Each write method takes the thread's EntityManager and wraps its work in
 * a resource-local transaction. A finally block rolls that transaction back when commit was not
 * reached, so a failure leaves no open transaction behind. Reads run queries assembled by the
 * builder: the selector is a query string when a filter is set, and otherwise the name of a named
 * query. Builder parameters are bound by name after their dots become underscores. clear releases
 * a thread's EntityManager, and destroy closes the shared factory.
 */
package com.ibm.mfp.push.server.core;

import com.ibm.mfp.push.server.beans.NotificationDevice;
import com.ibm.mfp.push.server.beans.PushTagCountBean;
import com.ibm.mfp.push.server.beans.PushTagDecorator;
import com.ibm.mfp.push.server.billing.AppNotificationCount;
import com.ibm.mfp.push.server.common.Platform;
import com.ibm.mfp.push.server.core.api.PushConfig;
import com.ibm.mfp.push.server.entities.PushApplication;
import com.ibm.mfp.push.server.entities.PushDevice;
import com.ibm.mfp.push.server.entities.PushEnvironment;
import com.ibm.mfp.push.server.entities.PushResource;
import com.ibm.mfp.push.server.entities.PushSubscription;
import com.ibm.mfp.push.server.entities.PushWebhook;
import com.ibm.mfp.push.server.logger.BaseLogger;
import com.ibm.mfp.push.server.logger.PushWorksLogger;
import com.ibm.mfp.push.server.result.filter.ANDSearchFilter;
import com.ibm.mfp.push.server.result.filter.PredicateBuilder;
import com.ibm.mfp.push.server.result.filter.sql.ApplicationPredicateSQLBuilder;
import com.ibm.mfp.push.server.result.filter.sql.DevicePredicateSQLBuilder;
import com.ibm.mfp.push.server.result.filter.sql.SubscriptionPredicateSQLBuilder;
import com.ibm.mfp.push.server.result.filter.sql.TagPredicateSQLBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.persistence.EntityExistsException;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.Query;

class PushServiceDBStore extends PushServiceStore {

    private static final PushWorksLogger logger = new PushWorksLogger(
            PushServiceImpl.class, BaseLogger.MessagesBundles.CORE);
    
    /**
     * Shared by all threads; each thread draws its own EntityManager from it in getEntityManager.
     */
    private EntityManagerFactory emf = null;
    /**
     * Holds the per-thread EntityManager, created lazily and released only by clear. Entities a
     * thread loaded earlier stay managed in the same persistence context until clear is called.
     */
    private ThreadLocal<EntityManager> em = new ThreadLocal<EntityManager>();

    /**
     * When true, every query built by either getResult carries OpenJPA fetch-plan hints for
     * read-uncommitted isolation and READ lock mode.
     */
    private boolean readLockEnabled = false;

    PushServiceDBStore(EntityManagerFactory emf, PushConfig pushConfig) {
        this.emf = emf;
        // Read once at construction, so changing the setting later has no effect on this instance.
        this.readLockEnabled = pushConfig.getBoolean("mfp.push.db.readlock");
    }

    //PushServiceStore implementation

    public PushEnvironment getEnvironment(String appId, Platform platform) {
        // Matches on the owning application's name and on the platform; the dotted key is bound as
        // application_name, and the first row or null is returned.
        return getSingleResult(queryBuilder(PushEnvironment.class)
                .param("application.name", appId)
                .param("platform", platform).build());
    }

    public final void create(PushResource entity) {
        EntityManager entityManager = getEntityManager();
        EntityTransaction transaction = entityManager.getTransaction();
        try {
            transaction.begin();
            // Timestamps and the default created mode are stamped inside the transaction, just
            // before persist.
            prepareForCreate(entity);
            entityManager.persist(entity);
            transaction.commit();
        } finally {
            // isActive is still true only when commit was not reached, so this undoes a half-done
            // write while the original exception goes on to the caller.
            if (transaction.isActive()) {transaction.rollback();}
        }
    }

    public final <T> T update(T entity, T existing) {
        EntityManager entityManager = getEntityManager();
        EntityTransaction transaction = entityManager.getTransaction();
        T updatedEntity = null;
        try {
            // Timestamps are stamped before the transaction begins, so a failure in
            // prepareForUpdate opens no transaction.
            prepareForUpdate((PushResource) entity, (PushResource) existing);
            transaction.begin();
            // merge copies the state onto a managed instance and returns that instance; callers
            // must use the returned object, because a detached entity passed in stays detached.
            updatedEntity = entityManager.merge(entity);
            transaction.commit();
        } finally {
            if (transaction.isActive()) {transaction.rollback();}
        }
        return updatedEntity;
    }

    /**
     * Merges all entities in one transaction, so a failure on any of them rolls back every change.
     * The returned list holds the managed copies in input order. Unlike the single-entity update,
     * no timestamps are touched here.
     */
    final <T> List<T> update(List<T> entities) {
        EntityManager entityManager = getEntityManager();
        EntityTransaction transaction = entityManager.getTransaction();
        List<T> updatedEntities = new ArrayList<T>();
        try {
            transaction.begin();
            for (T entity : entities) {
                updatedEntities.add(entityManager.merge(entity));
            }
            transaction.commit();
        } finally {
            if (transaction.isActive()) {transaction.rollback();}
        }
        return updatedEntities;
    }

    /**
     * remove works only on an entity managed by this thread's EntityManager, so the entity should
     * come from a read on the same thread since the last clear.
     */
    final void delete(PushResource entity) {
        EntityManager entityManager = getEntityManager();
        EntityTransaction transaction = entityManager.getTransaction();
        try {
            transaction.begin();
            entityManager.remove(entity);
            transaction.commit();
        } finally {
            if (transaction.isActive()) {transaction.rollback();}
        }
    }

    /**
     * All removals share one transaction, so one failure rolls back every removal in the list.
     */
    final void delete(List<? extends PushResource> entities) {
        EntityManager entityManager = getEntityManager();
        EntityTransaction transaction = entityManager.getTransaction();
        try {
            transaction.begin();
            for (PushResource entity : entities) {
                entityManager.remove(entity);
            }
            transaction.commit();
        } finally {
            if (transaction.isActive()) {transaction.rollback();}
        }
    }

    /**
     * Returns a new database query builder already set to the target class; its build result is
     * what getResult and getSingleResult run.
     */
    public <F> PushServiceQueryBuilder<F> queryBuilder(Class<F> find) {
        return new PushServiceDBQueryBuilder<F>()
                .find(find);
    }

    @SuppressWarnings("unchecked")
    <F> List<F> getResult(PushServiceQuery<F> pushServiceQuery) {
    	String sourceMethod = "getResult";
        String queryStr = pushServiceQuery.selector();
        EntityManager entityManager = getEntityManager();
        Query query;
        // A filter means the selector is a full query string built from the predicate; without
        // one, the selector names a predefined named query.
        if(pushServiceQuery.filter() != null ){ //complex query
            logger.debug(sourceMethod, "Query with filter "+queryStr);
            query = entityManager.createQuery(queryStr);
        } else { //named queries
            query = entityManager.createNamedQuery(queryStr);
        }
        logger.debug("registerDevice", " registerDevice -- MFP_PUSH_DB_READLOCK -----"+readLockEnabled);
        // These OpenJPA hints let reads proceed under read-uncommitted isolation with a READ lock
        // mode instead of the default fetch plan.
        if(readLockEnabled){
            query.setHint("openjpa.FetchPlan.Isolation", "read-uncommitted");
            query.setHint("openjpa.FetchPlan.ReadLockMode", "READ");
        }
        Map<String, Object> params = pushServiceQuery.params();
        Set<Entry<String, Object>> paramEntries = params.entrySet();
        for (Entry<String, Object> param : paramEntries) {
            // Named parameters cannot contain dots, so keys are rewritten; for example,
            // device.applicationId is bound as device_applicationId.
            String paramName = param.getKey().replace(".", "_");
            logger.debug(sourceMethod, "param name "+paramName+" value is "+param.getValue());
            query.setParameter(paramName, param.getValue());
        }
        // Example: offset 20 with size 10 skips 20 rows and returns at most 10. With size 0 no
        // maximum is set and every row after the offset comes back.
        query.setFirstResult(pushServiceQuery.offset());
        int size = pushServiceQuery.size();
        if(size > 0) {
            query.setMaxResults(size);
        }
        logger.debug(sourceMethod, "Query SQL db with size "+size+" and offset "+pushServiceQuery.offset());
        return query.getResultList();
    }

    @SuppressWarnings("unchecked")
    <F> List<F> getResult(PushServiceQuery<F> pushServiceQuery, long offset, int size) {
        String queryStr = pushServiceQuery.selector();
        EntityManager entityManager = getEntityManager();
        Query query = entityManager.createNamedQuery(queryStr);

        logger.debug("getResult", " MFP_PUSH_DB_READLOCK -----"+readLockEnabled);
        if(readLockEnabled){
            query.setHint("openjpa.FetchPlan.Isolation", "read-uncommitted");
            query.setHint("openjpa.FetchPlan.ReadLockMode", "READ");
        }

        Map<String, Object> params = pushServiceQuery.params();
        Set<Entry<String, Object>> paramEntries = params.entrySet();
        for (Entry<String, Object> param : paramEntries) {
            String paramName = param.getKey().replace(".", "_");
            query.setParameter(paramName, param.getValue());
        }
        query.setParameter("offset", offset);
        if(size > 0) {
            query.setMaxResults(size);
        }
        return query.getResultList();
    }

    <F> Long getNumRows(PushServiceQuery<F> query) {
        // Expects a count query whose first row is a Long; an empty result yields null.
        return (Long) getSingleResult(query);
    }

    /**
     * Closes and forgets this thread's EntityManager, which detaches everything it loaded, so the
     * next call on the thread opens a fresh one. Does nothing when the thread has none.
     */
    final void clear() {
        EntityManager eMgr = em.get();
        if (eMgr != null) {
            // close entity manager
            if (eMgr.isOpen()) {
                eMgr.close();
            }
            // remove from em instance from threadlocal
            em.remove();
        }
    }

    /**
     * Closes the shared factory only when it is still open; after this, a thread without an
     * EntityManager can no longer create one.
     */
    final void destroy() {
        if (emf != null && emf.isOpen()) {
            emf.close();
        }
    }

    /**
     * Creates the thread's EntityManager on first use and keeps it until clear, so all calls on
     * one thread share one persistence context.
     */
    private final EntityManager getEntityManager() {
        EntityManager eMgr = em.get();
        if (eMgr == null) {
            eMgr = emf.createEntityManager();
            em.set(eMgr);
        }
        return eMgr;
    }

    @Override
    boolean supportsAutoCascade() {
        return true;
    }

    /**
     * Each predicate factory here wraps the search filter in the SQL-specific predicate builder
     * for this database store.
     */
    @Override
    PredicateBuilder createApplicationPredicateBuilder(ANDSearchFilter searchFilter) {
        return new ApplicationPredicateSQLBuilder(searchFilter);
    }

    @Override
    PredicateBuilder createDevicePredicateBuilder(ANDSearchFilter searchFilter) {
        return new DevicePredicateSQLBuilder(searchFilter);
    }


    @Override
    public PredicateBuilder createTagPredicateBuilder(ANDSearchFilter searchFilter) {
        return new TagPredicateSQLBuilder(searchFilter);
    }

    @Override
    public PredicateBuilder createSubscriptionPredicateBuilder(ANDSearchFilter searchFilter) {
        return new SubscriptionPredicateSQLBuilder(searchFilter);
    }

    @Override
    public PushResource createAndGetEntity(PushResource entity){
        EntityManager entityManager = getEntityManager();
        EntityTransaction transaction = entityManager.getTransaction();
        try {
            transaction.begin();
            prepareForCreate(entity);
            entityManager.persist(entity);
            transaction.commit();
        } finally {
            if (transaction.isActive()) {transaction.rollback();}
        }
        return entity;
    }

    @Override
    public PushResource getById(Class<? extends PushResource> entityClass, String subscriptionId) {
        EntityManager entityManager = getEntityManager();
        return (PushResource) entityManager.find(entityClass, subscriptionId);
    }
    
    @Override
    public List<? extends PushResource> createAndGetEntities(List<? extends PushResource> entities) {
        EntityManager entityManager = getEntityManager();
        EntityTransaction transaction = entityManager.getTransaction();
        try {
            for (Iterator<? extends PushResource> it = entities.iterator(); it.hasNext();) {
                try {
                    transaction.begin();
                    PushResource entity = it.next();
                    prepareForCreate(entity);
                    entityManager.persist(entity);
                    transaction.commit();
                } catch (EntityExistsException e) {
                    if (transaction.isActive()) {transaction.rollback();}
                    it.remove();
                }
            }
        } finally {
            if (transaction.isActive()) {transaction.rollback();}
        }
        return entities;
    }

    @Override
    public List<PushSubscription> getExistingSubscriptions(String appId, List<PushSubscription> subscriptions, PushDevice pushDevice) {
        // Collects the tag names of the requested subscriptions and finds the device's stored
        // subscriptions among them; offset 0 and size 0 mean no paging. The EntityManager is
        // cleared afterwards even on failure, so the returned subscriptions are detached.
        try {
            List<String> tagNames = new ArrayList<String>();
            for(PushSubscription subscription : subscriptions) {
                tagNames.add(subscription.getTagName());
            }
            return getResult(queryBuilder(PushSubscription.class)
                        .param("device.applicationId", appId)
                        .param("device.deviceId", pushDevice.getDeviceId())
                        .param("tagNames", tagNames)
                        .offset(0).size(0)
                        .build());
        } finally {
            this.clear();
        }
    }
    
    @Override
    public PushApplication getApplicationById(String applicationId) {
        // Looks up the application by name and returns the first match or null.
        return getSingleResult(queryBuilder(PushApplication.class)
                .param("name", applicationId).build());
    }
    
    @Override
    public void getTagSubscriptionCount(String applicationId, Platform[] platformValues, List<PushTagDecorator> pushTagDecoratorList) {        
        HashMap<String, PushTagDecorator> tagNamePushTagMap = new HashMap<String, PushTagDecorator>();
        for(PushTagDecorator pushTag : pushTagDecoratorList) {
            tagNamePushTagMap.put(pushTag.getName(), pushTag);
        }
        String platformAsStrArr[] = new String[platformValues.length];
        for(int i=0; i < platformValues.length; i++) {
            platformAsStrArr[i] = platformValues[i].name();
        }
        List<?> countResultList = getResult(queryBuilder(PushSubscription.class)
                .param("device.applicationId", applicationId)
                .param("platforms", Arrays.asList(platformValues))
                .param("tagNames", tagNamePushTagMap.keySet())
                .count("device.deviceId")
                .build());
        for(Object countRes : countResultList) {
            PushTagCountBean pushTagCountBean = (PushTagCountBean)countRes;
            Platform platform = pushTagCountBean.getPlatform();
            String tagName = pushTagCountBean.getTagName();
            tagNamePushTagMap.get(tagName).setSubscriptionCount(platform, pushTagCountBean.getCount());
        }
    }

    @Override
    public List<NotificationDevice> getNotificationDevices(String appId, String tagName, long startId, long endId) {
        return null;
    }

    @Override
    public List<NotificationDevice> getNotificationDevices(String appId, Platform platform, long startId, long endId) {
        return null;
    }

    @Override
    public List<NotificationDevice> getNotificationDevices(String applicationId, List<String> devices) {
        return null;
    }

    @Override
    public PushServiceCloudantStore.CloudantStatsObject getDeviceStats(String applicationId, List<String> devices) {
        return null;
    }

    @Override
    public PushServiceCloudantStore.CloudantStatsObject getPlatformStats(String appId, Platform platform) {
        return null;
    }

    @Override
    public PushServiceCloudantStore.CloudantStatsObject getTagStats(String appId, String tagName) {
        return null;
    }

    @Override
    public List<NotificationDevice> getNotificationDevicesByUser(String applicationId, List<String> users) {
        return null;
    }

    @Override
    public boolean isCloudantUp() {
        return false;
    }

    @Override
    public void storeLastBillingReportedTime(long lastBillingReportedTime) {
    }

    @Override
    public long fetchLastBillingReportedTime() {
        return 0;
    }

    @Override
    public List<AppNotificationCount> getBillingData(long lastReportedTime, long currentTime) {
        return null;
    }

    @Override
    public PushWebhook getSingleWebhookResult(String applicationId, String name) {
        // The application_id key contains no dot, so it is bound under the same name.
        return getSingleResult(queryBuilder(PushWebhook.class)
                .param("application_id", applicationId)
                .param("name", name).build());
    }

    @Override
    public List<PushWebhook> getAllWebhookResult(String applicationId) {
        return getResult(queryBuilder(PushWebhook.class)
                .param("application_id", applicationId).build());
	}
}
