/*
 * Keeps one MPNSSender per environment and routes each message of a notification to the sender
 * registered for that message's environment id. registerEnvironment and unregisterEnvironment are
 * synchronized and replace or destroy senders in a concurrent map, while the send paths read that
 * map without locking. When a sender's sendAndVerify returns 0, the message goes on that sender's
 * retry queue. A message whose environment has no sender is logged and reported as a failure
 * instead.
 */
package com.ibm.mfp.push.server.notification.mpns;

import com.ibm.mfp.push.server.common.Platform;
import com.ibm.mfp.push.server.core.PushServiceImpl;
import com.ibm.mfp.push.server.core.api.PushEnvironmentInfo;
import com.ibm.mfp.push.server.core.api.PushMpnsEnvironmentInfo;
import com.ibm.mfp.push.server.logger.BaseLogger;
import com.ibm.mfp.push.server.logger.PushWorksLogger;
import com.ibm.mfp.push.server.notification.Mediator;
import com.ibm.mfp.push.server.notification.Notification;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * MPNS mediator: interacts with the MPNS service providing MPNS specific functionality
 */
public class MPNSMediator extends Mediator {
 
    private final static PushWorksLogger logger = new PushWorksLogger(MPNSMediator.class, BaseLogger.MessagesBundles.CORE);
    
    /**
     * Maps environment id to sender; a concurrent map lets sends look up senders while
     * registration is changing them.
     */
    private final Map<String, MPNSSender> senders = new ConcurrentHashMap<String, MPNSSender>();
    
    public MPNSMediator(PushServiceImpl pushService) {
       super(pushService);
    }

    @Override
    public synchronized void registerEnvironment(String environmentId, PushEnvironmentInfo info, String applicationId) {
        PushMpnsEnvironmentInfo mpnsEnvironmentInfo = (PushMpnsEnvironmentInfo) info;
       
        // Destroys any sender already registered under this id first, so re-registering swaps in a
        // fresh sender and does not leave the old one running.
        unregisterEnvironment(environmentId);
        
        MPNSSender sender = new MPNSSender(this, mpnsEnvironmentInfo, environmentId);
        this.senders.put(environmentId, sender);
    }

    @Override
    public synchronized void unregisterEnvironment(String environmentId) {
        MPNSSender sender = this.senders.get(environmentId);
        if (sender != null) {
            this.senders.remove(environmentId);
            
            sender.destroy();
        }
    }
    
    @Override
    public void sendNotification(Notification notification) {
 
        // The dispatch event counts the notification's messages, so a notification that yields a
        // raw, a tile and a toast message reports 3.
        this.fireNotificationDispatchEvent(notification.getNotificationId(), notification.getBatchNumber(), 
        		((MPNSNotification) notification).getMessages().size(), notification.getApplicationId(), 
                notification.getTagId(), notification.getAlert(), notification.getDeviceIds(), 
                "Microsoft");
        
        for (MPNSMessage message : ((MPNSNotification) notification).getMessages()) {
            // Checked here as well as in sendOrWait so that a missing environment fires a dispatch
            // failure event for the message, not just an error count.
            if (this.senders.get(message.environmentId()) != null) {
                sendOrWait(message, true);
            } else {
            	logger.error("sendOrWait", "logger.mpnsNotRegistered", message.environmentId());
                this.fireMsgDispatchFailureEvent(message.getNotificationId(),
                        notification.getBatchNumber(), "appNotRegistered");
            }
        }
    }

    @Override
    public void maintain() {
        // Do nothing
    }

    @Override
    public Platform getPlatform() {
        return Platform.M;
    }
    
    void sendOrWait(MPNSMessage message, boolean countIt) {
        MPNSSender sender = this.senders.get(message.environmentId());
        if (sender != null) {
            int result = sender.sendAndVerify(message);
            // A result of 0 queues the message on that same sender's retry queue; any other result
            // needs no further handling here.
            if (result == 0) {
                sender.getRetryQueue().addMessage(message);
            } 
        } else {
        	logger.error("sendOrWait", "logger.mpnsNotRegistered", message.environmentId());
            incrementMessageErrorsCount(message.applicationId(), message.tagId(),
                    "appNotRegistered");
        }
    }

    /**
     * The uri is the device token, so the subscription is deleted by that token.
     */
    void expiredSubscription(String uri) {
        logger.debug("sendAndVerify", "Dropping expired subscription " + uri);
        deleteDeviceSubscriptionByToken(uri);
    }

    @Override
    public Collection<String> getRegisteredEnvironments() {
        return Collections.unmodifiableCollection(this.senders.keySet());
    }

    @Override
    public int getMaxConnections() {
        // Read from the push configuration, with 10 as the fallback; getMaxThreads returns the
        // same value, giving one thread per connection.
        return pushConfig.getInt("mfp.push.mpns.connections", 10);
    }

    @Override
    protected int getMaxThreads() {
        return getMaxConnections();
    }
}
