/*
 * Runs once per start: it takes one map of all environments from the service, logs its size and
 * hands the same map to the dispatcher.
 */
package com.ibm.mfp.push.server.core.api;

import com.ibm.mfp.push.server.logger.BaseLogger;
import com.ibm.mfp.push.server.logger.PushWorksLogger;

import java.util.Map;

/**
 * Hands the current environments of a {@link PushService} to its dispatcher,
 * which retains only those environments.
 */
public class PushEnvironmentChangeManager extends Thread {

    private static final PushWorksLogger logger = new PushWorksLogger(PushEnvironmentChangeManager.class, BaseLogger.MessagesBundles.CORE);

    private PushService pushService;

    public PushEnvironmentChangeManager(PushService service) {
        this.pushService = service;
    }

    @Override
    public void run() {
        Map<String, PushEnvironmentInfo> allEnvs = pushService.getAllEnvironments();    
        logger.debug("PushEnvironmentChangeManager,run() - ", "allEnvs= " +allEnvs.size());
        // The dispatcher receives the very map whose size was logged on the line above.
        pushService.getDispatcher().retainEnvironments(allEnvs);
    }
}
