/*
 * A Properties table with typed getters for the push server settings, plus the key names those
 * settings use. Values are stored as strings, and getInt and getBoolean parse them on each call.
 * Each getter has its own rule for an absent or empty value, so choosing a getter also chooses how
 * a missing key behaves. isStoreCloudant and isBillingRequired turn two specific keys into flags.
 * The openjpa constants follow OpenJPA's own property names; the mfp.push and mfp.webpush ones are
 * this server's settings.
 */
package com.ibm.mfp.push.server.core.api;

import com.ibm.mfp.push.server.common.Utils;

import java.util.Properties;

public class PushConfig extends Properties {

    /**
     * Properties is Serializable; a fixed id keeps serialized forms compatible when the class
     * changes.
     */
    private static final long serialVersionUID = -5896593100622252784L;

    public PushConfig() {
    }

    /**
     * Copies the given entries into this table with putAll instead of using them as a defaults
     * chain. Later changes to the source are not seen here, and defaults held by the source itself
     * are not copied.
     */
    public PushConfig(Properties properties) {
        this.putAll(properties);
    }

    /**
     * Returns 0 for a missing or empty value and the parsed number otherwise. For example, "12"
     * gives 12, while "12 " or "abc" fail to parse.
     */
    public int getInt(String propName) {
        String value = getProperty(propName);
        if (!Utils.isStringEmpty(value)) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                // A value that is set but is not an integer is an error rather than a fallback to
                // 0, and the message names both the property and the value.
                throw new RuntimeException("The value '" + value + "' of property '" + propName + "' does not represent an integer: " + e);
            }
        } else {
            return 0;
        }
    }

    /**
     * Builds on getInt, so a missing or empty value gives defaultValue, and so does a value that
     * parses to 0. With "0" stored and a default of 5, the result is 5. A non-integer value still
     * throws.
     */
    public int getInt(String propName, int defaultValue) {
        int value = getInt(propName);
        if (value == 0) {
            value = defaultValue;
        }
        return value;
    }

    /**
     * Boolean.parseBoolean gives true only for "true" in any case. Null, empty or any other text
     * gives false, so a missing key reads as false.
     */
    public boolean getBoolean(String propName) {
        String value = getProperty(propName);
        return Boolean.parseBoolean(value);
    }

    /**
     * Only null or the empty string yield defaultValue; any other text is parsed. So "yes" or " "
     * give false even when the default is true.
     */
    public boolean getBoolean(String propName, boolean defaultValue) {
        String value = getProperty(propName);
        if(value == null || value.equals("")) {
        	return defaultValue;
        }
        else {
        	return Boolean.parseBoolean(value);
        }
    }

    /**
     * Cloudant storage is chosen by the presence of a Cloudant user name; a value of only spaces
     * counts as absent.
     */
    public boolean isStoreCloudant() {
    	String cloudantUserName = getProperty(MFP_PUSH_CLOUDANT_USERNAME);
        return cloudantUserName != null && !cloudantUserName.trim().isEmpty();
    }
    
    /**
     * Billing is required only when the value is "true", compared ignoring case; a missing key
     * means false.
     */
    public boolean isBillingRequired() {
    	String billingEnabled = getProperty(MFP_PUSH_EXT_BILLING_ENABLED);
        return billingEnabled != null && billingEnabled.equalsIgnoreCase("true");
    }

    /**
     * Keys in the openjpa namespace carry JPA connection and logging settings under the names
     * OpenJPA itself reads.
     */
    public static final String CONNECTION_DRIVER_NAME = "openjpa.ConnectionDriverName";
    public static final String CONNECTION_URL = "openjpa.ConnectionURL";
    public static final String CONNECTION_USER_NAME = "openjpa.ConnectionUserName";
    public static final String CONNECTION_PASSWORD = "openjpa.ConnectionPassword";
    public static final String CONNECTION_FACTORY_PROPERTIES = "openjpa.ConnectionFactoryProperties";
    public static final String JPA_LOG = "openjpa.Log";
    public static final String JPA_DB_DICTIONARY = "openjpa.jdbc.DBDictionary";
    public static final String JDBC_SYNCHRONIZE_MAPPINGS = "openjpa.jdbc.SynchronizeMappings";
    /**
     * Not a key but a value for JDBC_SYNCHRONIZE_MAPPINGS: with it, OpenJPA builds missing tables
     * and foreign keys from the mappings.
     */
    public static final String JDBC_SYNCHRONIZE_MAPPINGS_VALUE = "buildSchema(ForeignKeys=true)";
    /**
     * Of the mfp keys below, this class reads only MFP_PUSH_CLOUDANT_USERNAME and
     * MFP_PUSH_EXT_BILLING_ENABLED itself. The rest are names for callers to look up through
     * getProperty, getInt or getBoolean.
     */
    public static final String MFP_PUSH_DB_TYPE = "mfp.push.db.type";
    public static final String MFP_PUSH_PLATFORM_TYPE = "mfp.push.platform.type";
    public static final String MFP_PUSH_MSG_PERSIST_SIZE = "mfp.push.messages.persist.size";    
    public static final String MFP_PUSH_MSG_PERSIST_DELAY = "mfp.push.messages.persist.delay.mins";
    public static final String MFP_PUSH_DB_QUEUE_CONNECTIONS = "mfp.push.db.queue.connections";
    public static final String MFP_PUSH_NOTIFICATION_DELAY = "mfp.push.notification.db.fetch.delay";
    /**
     * Cloudant keys cover location, database name, credentials and connection tuning; a user name
     * set here switches isStoreCloudant to true.
     */
    public static final String MFP_PUSH_CLOUDANT_URL = "mfp.push.db.cloudant.url";
    public static final String MFP_PUSH_CLOUDANT_DB_NAME = "mfp.push.db.cloudant.dbName";
    public static final String MFP_PUSH_CLOUDANT_USERNAME = "mfp.push.db.cloudant.username";
    
    public static final String MFP_PUSH_CLOUDANT_PASSWORD = "mfp.push.db.cloudant.password";
    public static final String MFP_PUSH_CLOUDANT_DOC_VERSION = "mfp.push.db.cloudant.doc.version";
    public static final String MFP_PUSH_CLOUDANT_SOCKET_TIMEOUT = "mfp.push.db.cloudant.socketTimeout";
    public static final String MFP_PUSH_CLOUDANT_CONNECTION_TIMEOUT = "mfp.push.db.cloudant.connectionTimeout";
    public static final String MFP_PUSH_CLOUDANT_MAX_CONNECTIONS = "mfp.push.db.cloudant.maxConnections";
    public static final String MFP_PUSH_CLOUDANT_SSL_AUTH = "mfp.push.db.cloudant.ssl.authentication";    
    public static final String MFP_PUSH_CLOUDANT_SSL_CONFIG = "mfp.push.db.cloudant.ssl.configuration";    
    public static final String MFP_PUSH_CLOUDANT_PROXY_HOST = "mfp.push.db.cloudant.proxyHost";    
    public static final String MFP_PUSH_CLOUDANT_PROXY_PORT = "mfp.push.db.cloudant.proxyPort";    
    /**
     * Keys for the external security, analytics and billing services, with their endpoints and
     * credentials; MFP_PUSH_EXT_BILLING_ENABLED drives isBillingRequired.
     */
    public static final String MFP_PUSH_EXT_SECURITY = "mfp.push.services.ext.security";
    public static final String MFP_PUSH_SECURITY_ENDPOINT = "mfp.push.authorization.server.url";
    public static final String MFP_PUSH_SECURITY_USER = "mfp.push.authorization.client.id";
    public static final String MFP_PUSH_SECURITY_PASSWORD = "mfp.push.authorization.client.secret";
    public static final String MFP_PUSH_EXT_ANALYTICS = "mfp.push.services.ext.analytics";
    public static final String MFP_PUSH_ANALYTICS_ENDPOINT = "mfp.push.analytics.endpoint";
    public static final String MFP_PUSH_ANALYTICS_USER = "mfp.push.analytics.user";
    public static final String MFP_PUSH_ANALYTICS_PASSWORD = "mfp.push.analytics.password";
    public static final String MFP_PUSH_EXT_BILLING_ENABLED = "mfp.push.services.ext.billing.enabled";
    public static final String MFP_PUSH_EXT_BILLING_DURATION = "mfp.push.services.ext.billing.duration";
    /**
     * Analytics event keys, one per push operation, such as device registration, tag changes and
     * notification results.
     */
    public static final String MFP_PUSH_ANALYTICS_EVT_CREATE = "mfp.push.analytics.events.appCreate";
    public static final String MFP_PUSH_ANALYTICS_EVT_DELETE = "mfp.push.analytics.events.appDelete";
    public static final String MFP_PUSH_ANALYTICS_EVT_REGISTER = "mfp.push.analytics.events.deviceRegister";
    public static final String MFP_PUSH_ANALYTICS_EVT_UNREGISTER = "mfp.push.analytics.events.deviceUnregister";
    public static final String MFP_PUSH_ANALYTICS_EVT_TAG_CREATE = "mfp.push.analytics.event.createTag";
    public static final String MFP_PUSH_ANALYTICS_EVT_TAG_DELETE = "mfp.push.analytics.event.deleteTag";
    public static final String MFP_PUSH_ANALYTICS_EVT_SUBSCRIBE = "mfp.push.analytics.events.tagSubscribe";
    public static final String MFP_PUSH_ANALYTICS_EVT_UNSUBSCRIBE = "mfp.push.analytics.events.tagUnsubscribe";
    public static final String MFP_PUSH_ANALYTICS_EVT_SEND_SUCCESS = "mfp.push.analytics.events.notificationSendSuccess";
    public static final String MFP_PUSH_ANALYTICS_EVT_SEND_FAIL = "mfp.push.analytics.events.notificationSendFailure";
    public static final String MFP_PUSH_ANALYTICS_EVT_INACTIVE_DEVICE = "mfp.push.analytics.events.inactiveDevicePurge";
    public static final String MFP_PUSH_ANALYTICS_EVT_MSG_ACCEPTED = "mfp.push.analytics.events.msgReqAccepted";
    public static final String MFP_PUSH_ANALYTICS_EVT_MSG_FAILED = "mfp.push.analytics.events.msgDispatchFailed";
    public static final String MFP_PUSH_ANALYTICS_EVT_MSG_DISPATCH = "mfp.push.analytics.events.notificationDispatch";
    public static final String MFP_PUSH_QUEUE_LENGTH = "mfp.push.internalQueue.maxLength";
    /**
     * GCM proxy and connection keys. The APNS, SMS and Cloudant proxy keys use separate names, so
     * each outgoing channel is configured on its own.
     */
    public static final String MFP_PUSH_GCM_PROXY_ENABLED = "mfp.push.gcm.proxy.enabled";
    public static final String MFP_PUSH_GCM_PROXY_PROTOCOL = "mfp.push.gcm.proxy.protocol";
    public static final String MFP_PUSH_GCM_PROXY_HOST = "mfp.push.gcm.proxy.host";
    public static final String MFP_PUSH_GCM_PROXY_PORT = "mfp.push.gcm.proxy.port";
    public static final String MFP_PUSH_GCM_PROXY_USER = "mfp.push.gcm.proxy.user";
    public static final String MFP_PUSH_GCM_PROXY_PASSWORD = "mfp.push.gcm.proxy.password";
    public static final String MFP_PUSH_GCM_CONNECTIONS = "mfp.push.gcm.connections";
    public static final String MFP_PUSH_APNS_PROXY_ENABLED = "mfp.push.apns.proxy.enabled";
    public static final String MFP_PUSH_APNS_PROXY_TYPE = "mfp.push.apns.proxy.type";    
    public static final String MFP_PUSH_APNS_PROXY_HOST = "mfp.push.apns.proxy.host";
    public static final String MFP_PUSH_APNS_PROXY_PORT = "mfp.push.apns.proxy.port";
    public static final String MFP_PUSH_APNS_PROXY_USER = "mfp.push.apns.proxy.user";
    public static final String MFP_PUSH_APNS_PROXY_PASSWORD = "mfp.push.apns.proxy.password";
    public static final String MFP_PUSH_APNS_CONNECTIONS = "mfp.push.apns.connections";    
    public static final String MFP_PUSH_APNS_CONNECTION_IDLE_TIMEOUT = "mfp.push.apns.connectionIdleTimeout";
    public static final String MFP_PUSH_GCM_ENDPOINT = "mfp.push.gcm.endpoint";
    public static final String MFP_PUSH_APNS_SIMULATION_ENABLED = "mfp.push.apns.simulation.enabled";
    public static final String MFP_PUSH_CONNECTION_TIMEOUT = "mfp.push.connectionTimeout";
    public static final String MFP_PUSH_SOCKET_TIMEOUT = "mfp.push.socketTimeout";
    public static final String MFP_PUSH_MPNS_CONNECTIONS = "mfp.push.mpns.connections";
    public static final String MFP_PUSH_WNS_CONNECTIONS = "mfp.push.wns.connections"; 
    public static final String MFP_PUSH_SMS_PROXY_ENABLED = "mfp.push.sms.proxy.enabled";
    public static final String MFP_PUSH_SMS_PROXY_PROTOCOL = "mfp.push.sms.proxy.protocol";
    public static final String MFP_PUSH_SMS_PROXY_HOST = "mfp.push.sms.proxy.host";
    public static final String MFP_PUSH_SMS_PROXY_PORT = "mfp.push.sms.proxy.port";
    public static final String MFP_PUSH_SMS_PROXY_USER = "mfp.push.sms.proxy.user";
    public static final String MFP_PUSH_SMS_PROXY_PASSWORD = "mfp.push.sms.proxy.password";
    public static final String MFP_PUSH_SERVICE_TOKEN = "mfp.push.service.token";
    /**
     * Keys for the push database connection and schema handling, apart from the openjpa ones
     * above.
     */
    public static final String MFP_PUSH_DB_URL = "mfp.push.db.url";
    public static final String MFP_PUSH_DB_USER = "mfp.push.db.username";
    public static final String MFP_PUSH_DB_PASSWORD = "mfp.push.db.password";
    public static final String MFP_PUSH_DB_READLOCK = "mfp.push.db.readlock";
    public static final String MFP_PUSH_CREATE_TABLES = "mfp.push.db.create.tables"; 
    public static final String MFP_PUSH_OPEN_JPA_LOG = "mfp.push.db.openjpa.log"; 
    public static final String MFP_PUSH_BOUNCYCASTLE_LIB_LOCATION = "mfp.push.bouncycastle.lib.location";
    public static final String MFP_PUSH_APNS_DEVELOPMENT_ENDPOINT = "mfp.push.apns.development.endpoint";
    public static final String MFP_PUSH_APNS_DEVELOPMENT_PORT = "mfp.push.apns.development.port";    
    public static final String MFP_PUSH_APNS_HTTP_ENABLED = "mfp.push.apns.http2.enabled";
    public static final String MFP_PUSH_DP_ENDPOINT = "mfp.push.dp.endpoint";
    public static final String MFP_PUSH_DP_GCM_PORT = "mfp.push.dp.gcm.port";
    public static final String MFP_PUSH_DP_WNS_PORT = "mfp.push.dp.wns.port";
    /**
     * Keys for the Chrome sending queue and the web push sender.
     */
    public static final String MFP_PUSH_QUEUES_CHROME_NAME = "mfp.push.queues.chrome.name";
    public static final String MFP_PUSH_QUEUES_CHROME_WORKERS_MAX = "mfp.push.queues.chrome.workers.max";
    public static final String MFP_WEBPUSH_SENDER_ENDPOINT = "mfp.webpush.sender.endpoint";    
    public static final String MFP_WEBPUSH_SENDER_NODE_ENABLED = "mfp.webpush.sender.node.enabled";
}
