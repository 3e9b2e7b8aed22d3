/*
 * Wraps a PushServiceStore with the writes and reads used for push messages, batch dispatch status
 * and billing. Messages are stored whole and looked up by application id plus message id. Each
 * dispatched batch is recorded as a PushMessageStatus row in PROCESSING state, with retries on
 * store errors. The billing calls pass straight through to the store.
 */
package com.ibm.mfp.push.server.notification.persistence;

import com.ibm.mfp.push.server.billing.AppNotificationCount;
import com.ibm.mfp.push.server.common.MessageStatus;
import com.ibm.mfp.push.server.common.Platform;
import com.ibm.mfp.push.server.core.PushServiceStore;
import com.ibm.mfp.push.server.entities.PushMessage;
import com.ibm.mfp.push.server.entities.PushMessageStatus;
import com.ibm.mfp.push.server.exceptions.PushWorksDataStoreException;

import java.util.List;

public class PushMessagePersistence {

    private PushServiceStore store;

    public PushMessagePersistence(PushServiceStore store) {
        this.store = store;
    }

    public void persist(final PushMessage pushMessage) {
        this.store.create(pushMessage);
    }

    public PushMessage getByMessageId(String applicationId, String messageId) {

        // Both parameters go into one query, so a message id is only found under the application
        // it was stored with.
        return store.getSingleResult(store.queryBuilder(PushMessage.class)
                .param("applicationId", applicationId)
                .param("messageId", messageId)
                .build());
    }

    public void persistNotificationDispatchEvent(String applicationId, final String notificationId, final int batchNumber, final Platform type, final int noOfDevices) {

        // Retry the write on data store errors, giving up after 10 failed attempts
        int numAttempts = 0;
        boolean failed = true;
        while (failed) {
            // A new status object with a fresh timestamp is built on each attempt, so the stored
            // row carries the time of the attempt that succeeded. Only PushWorksDataStoreException
            // is retried; any other exception from create leaves the method at once.
            try {
                PushMessageStatus pms = new PushMessageStatus();
                pms.setApplicationId(applicationId);
                pms.setMessageId(notificationId);
                pms.setBatchNumber(batchNumber);
                pms.setStatus(MessageStatus.PROCESSING);
                pms.setDispatchedNotificationCount(noOfDevices);
                pms.setPlatform(type);
                pms.setEventTimeStamp(System.currentTimeMillis());
                this.store.create(pms);
                failed = false;
            } catch (PushWorksDataStoreException e) {
                numAttempts += 1;
                // Example: failures 1 through 9 loop again; the tenth failure makes numAttempts
                // 10, and that exception reaches the caller.
                if (numAttempts >= 10) {
                    throw e;
                }
            }
        }
    }

    /**
     * Returns the store's per-application notification counts for the window between the two
     * timestamps.
     */
    public List<AppNotificationCount> getBillingData(long lastReportedTime, long currentTime) {
        return store.getBillingData(lastReportedTime, currentTime);
    }

    public long fetchLastBillingReportedTime() {
        return store.fetchLastBillingReportedTime();
    }

    public void storeLastBillingReportedTime(long lastBillingReportedTime) {
        store.storeLastBillingReportedTime(lastBillingReportedTime);
    }
}
