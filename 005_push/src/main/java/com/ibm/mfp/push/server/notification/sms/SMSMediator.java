/*
 * Dispatches SMS notifications through HTTP gateways. Environments are registered with a gateway
 * id; one map goes from environment id to gateway id and another from gateway id to an SMSSender
 * that can serve several environments, and one HTTP client, with an optional proxy, is used for
 * every send. sendNotification looks up the gateway for the notification's application, falls back
 * to a gateway id read from the notification, and hands the notification to that gateway's sender,
 * or fires a dispatch-failure event if there is none. Registration, unregistration and the map
 * lookups in sendNotification synchronize on the mediator.
 */
package com.ibm.mfp.push.server.notification.sms;

import com.ibm.json.java.JSONObject;
import com.ibm.mfp.push.server.common.Platform;
import com.ibm.mfp.push.server.common.PushHttpClientBuilder;
import com.ibm.mfp.push.server.core.PushServiceImpl;
import com.ibm.mfp.push.server.core.api.PushEnvironmentInfo;
import com.ibm.mfp.push.server.core.api.PushSmsEnvironmentInfo;
import com.ibm.mfp.push.server.logger.BaseLogger;
import com.ibm.mfp.push.server.logger.PushWorksLogger;
import com.ibm.mfp.push.server.notification.Mediator;
import com.ibm.mfp.push.server.notification.Notification;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.HttpClient;

public class SMSMediator extends Mediator {

    private static final PushWorksLogger logger = new PushWorksLogger(SMSSender.class, BaseLogger.MessagesBundles.CORE);

    /**
     * Senders keyed by gateway id; one sender can serve several environments.
     */
    private final Map<String, SMSSender> senders;
    /**
     * Environment id to gateway id; sendNotification looks environments up as the application id
     * followed by "-sms".
     */
    private final Map<String, String> environments;
    private final HttpClient httpClient;

    public SMSMediator(PushServiceImpl pushService) {
        super(pushService);
        this.senders = new HashMap<>();
        this.environments = new HashMap<String, String>();

        PushHttpClientBuilder clientBuilder = new PushHttpClientBuilder();
        // The pool size comes from getMaxConnections, 10 for this class.
        clientBuilder.withConnections(getMaxConnections());
        clientBuilder.withCookiePolicy("netscape");

        boolean proxyEnabled = pushConfig.getBoolean("mfp.push.sms.proxy.enabled");
        if (proxyEnabled) {
            String proxyProtocol = pushConfig.getProperty("mfp.push.sms.proxy.protocol");
            String proxyHost = pushConfig.getProperty("mfp.push.sms.proxy.host");
            int proxyPort = pushConfig.getInt("mfp.push.sms.proxy.port");
            String proxyUser = pushConfig.getProperty("mfp.push.sms.proxy.user");
            String proxyPassword = pushConfig.getProperty("mfp.push.sms.proxy.password");
            // An empty proxy user turns off proxy authentication by nulling both user and
            // password.
            if (proxyUser.isEmpty()) {
                proxyUser = null;
                proxyPassword = null;
            }
            clientBuilder.withProxy(proxyHost, proxyPort, proxyProtocol, proxyUser, proxyPassword);
        }

        this.httpClient = clientBuilder.build();
    }

    /**
     * Binds an environment to the gateway named in its SMS credentials, moving it off any gateway
     * it was bound to before.
     */
    @Override
    public synchronized void registerEnvironment(String environmentId, PushEnvironmentInfo credentials, String applicationId) {

        PushSmsEnvironmentInfo smsCredentials = (PushSmsEnvironmentInfo) credentials;

        String gwId = smsCredentials.getGatewayName();

        logger.debug("registerEnvironment", "parameters are " + smsCredentials.getGatewayParameters());
        if (smsCredentials.getGatewayParameters() != null) {
            logger.debug("registerEnvironment", "parameters are " + smsCredentials.getGatewayParameters().size());
        }
        // put returns the gateway the environment was bound to before, if any.
        String previousValue = environments.put(environmentId, gwId);

        if (previousValue != null) {
            logger.warn("registerApplication", "logger.appMediator", environmentId);
            // Moving to a different gateway detaches the environment from the old sender, which is
            // dropped when its unregisterEnvironment returns true; re-registering to the same
            // gateway keeps the sender and registers the environment with it again.
            if (!previousValue.equals(gwId)) {
                SMSSender previousSender = senders.get(previousValue);
                if (previousSender != null && previousSender.unregisterEnvironment(environmentId)) {
                    senders.remove(previousValue);
                }
            }
        }

        // A new Gateway is built from the credentials each time, but when a sender for gwId
        // already exists it keeps its own gateway and this one is not used.
        SMSConfiguration smsConfig = new SMSConfiguration(smsCredentials.getGatewayHost(), smsCredentials.getGatewayPort(), smsCredentials.getGatewayName(), smsCredentials.getGatewayProgramName(), smsCredentials.getGatewayParameters());
        if (smsConfig.getGateway().getParameters() != null) {
            logger.debug("register environemnt", "gate way paratemeters " + smsConfig.getGateway().getParameters());
        }
        Gateway gateway = smsConfig.getGateway();
        createSMSSender(gateway, gwId, environmentId);

    }

    @Override
    public synchronized void unregisterEnvironment(String environmentId) {
        // Removing an environment that was never registered does nothing.
        String gatewayId = environments.remove(environmentId);
        if (gatewayId != null) {
            SMSSender sender = senders.get(gatewayId);
            if (sender.unregisterEnvironment(environmentId)) {
                senders.remove(gatewayId);
            }
        }
    }

    @Override
    public void maintain() {
    }

    @Override
    protected void sendNotification(Notification notification) {
        SMSNotification smsNotification = (SMSNotification) notification;
        logger.debug("sendNotification", "phone number is " + smsNotification.getPhoneNumber());

        // Example: application id "app1" is looked up as environment "app1-sms".
        String envId = smsNotification.getApplicationId();
        envId = envId.concat("-sms");
        String gatewayId;
        synchronized (this) {
            gatewayId = environments.get(envId);
        }
        logger.debug("sendNotification", "gate way id is " + gatewayId);

        // No gateway registered for the environment: fall back to a gateway id given in the notification options
        if (gatewayId == null) {
            String eventSource = smsNotification.getTagId();
            logger.debug("sendNotification", "eventsource is " + eventSource);
            // The fallback is tried only when the tag id contains a dot; the phone number field is
            // then parsed as a JSON object, and its "wl.sms.gateway.id" value is used. A parse
            // failure is printed and leaves gatewayId null.
            if (eventSource != null && eventSource.contains(".")) {
                try {
                    JSONObject options = JSONObject.parse(smsNotification.getPhoneNumber());
                    gatewayId = (String) options.get("wl.sms.gateway.id");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Sending to the gateway's sender
        SMSSender sender;
        synchronized (this) {
            // The lock covers only the lookup, so the HTTP send below runs without holding the
            // mediator's monitor.
            sender = senders.get(gatewayId);
        }
        if (sender != null) {
            sender.sendNotification(httpClient, smsNotification);
        } else {
            logger.warn("sendNotification", "logger.smsNotRegistered", smsNotification.getEnvironmentId());
            // The failure is recorded against the notification's id and batch number.
            fireMsgDispatchFailureEvent(notification.getNotificationId(), notification.getBatchNumber(), "smsNotRegistered");
        }
    }

    @Override
    public Platform getPlatform() {
        return Platform.S;
    }

    @Override
    public Collection<String> getRegisteredEnvironments() {
        // The returned view is live over the map's keys and is read without taking the lock.
        return Collections.unmodifiableCollection(environments.keySet());
    }

    private void createSMSSender(Gateway gateway, String gwId, String environmentId) {

        if (gateway == null) {
            logger.error("registerApplication", "logger.smsConfigNull");
            throw new RuntimeException("Gateway '" + gwId + "' doesn't exist.");
        }

        // One sender per gateway; every environment using the gateway is registered to it
        SMSSender sender = senders.get(gwId);
        if (sender == null) {
            sender = new SMSSender(this, gateway);
            senders.put(gwId, sender);
        }
        // registerEnvironment is called even when the sender already existed, so the sender tracks
        // every environment bound to its gateway.
        sender.registerEnvironment(environmentId);
    }

    @Override
    public int getMaxConnections() {
        return 10;
    }

    @Override
    protected int getMaxThreads() {
        return 1;
    }
}
