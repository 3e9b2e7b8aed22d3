/*
 * Gives a read-only view of a query builder's settings, which concrete subclasses turn into
 * store-specific selectors. Every accessor delegates to the builder captured at construction, so
 * changes made to that builder after build still show through the query. selector picks one of the
 * abstract build methods by the target class, and the store then runs the string it returns.
 */
package com.ibm.mfp.push.server.core;

import com.ibm.mfp.push.server.entities.PushApplication;
import com.ibm.mfp.push.server.entities.PushDevice;
import com.ibm.mfp.push.server.entities.PushEnvironment;
import com.ibm.mfp.push.server.entities.PushMessage;
import com.ibm.mfp.push.server.entities.PushTag;
import com.ibm.mfp.push.server.entities.PushWebhook;
import com.ibm.mfp.push.server.result.filter.PredicateBuilder;

import java.util.List;
import java.util.Map;

public abstract class PushServiceQuery<F> {
    private PushServiceQueryBuilder<F> builder = null;

    /**
     * Parameter names used as builder keys. NAME and WEBHOOK_NAME share the value name, and APPID
     * (applicationId) differs from APP_ID (application_id). The dotted names address a field of a
     * related entity; the database store binds them with dots turned into underscores, so
     * device.applicationId becomes device_applicationId.
     */
    public static interface Params {
        public static final String ID = "id";
        public static final String TYPE = "mfpEntityType";
        public static final String NAME = "name";
        public static final String WEBHOOK_NAME = "name";
        public static final String TRIGGER_URL = "triggerURL";
        public static final String APPID = "applicationId";
        public static final String MSGID = "messageId";
        public static final String USERIDS = "userIds";
        public static final String DEVICEIDS = "deviceIds";
        public static final String PLATFORMS = "platforms";
        public static final String TAGNAMES = "tagNames";
        public static final String DEVICEID = "deviceId";
        public static final String USERID = "userId";
        public static final String STATUS = "status";
        public static final String TAGNAME = "tagName";
        public static final String PLATFORM = "platform";
        public static final String PHONENUMBER = "phoneNumber";
        public static final String TOKEN = "token";
        public static final String KEY = "key";


        public static final String APP_DOT_NAME = "application.name";
        public static final String APP_ID = "application_id";
        public static final String DEVICE_DOT_ID = "device.id";
        public static final String DEVICE_DOT_APPID = "device.applicationId";
        public static final String DEVICE_DOT_DEVICEID = "device.deviceId";
        public static final String DEVICE_DOT_DEVICESTATUS = "device.status";
        public static final String DEVICE_DOT_PLATFORM = "device.platform";
        public static final String DEVICE_DOT_TOKEN = "device.token";
        public static final String DEVICE_DOT_KEY = "device.key";

    }

    PushServiceQuery(PushServiceQueryBuilder<F> builder) {
        this.builder = builder;
    }

    Class<F> find(){
        return builder.find();
    }

    List<String> fields(){
        return builder.fields();
    }

    Map<String, Object> params(){
        return builder.params();
    }

    String count(){
        return builder.count();
    }

    int offset(){
        return builder.offset();
    }

    int size(){
        return builder.size();
    }

    PredicateBuilder filter(){
        return builder.filter();
    }

    /**
     * Compares against six known classes by identity, so the match is exact. Any other class,
     * including PushSubscription or a subclass of a known entity, falls through to the
     * subscription selector.
     */
    String selector() {
        Class<F> find = find();
        if (find == PushApplication.class) {
            return buildAppSelector();
        }
        if (find == PushEnvironment.class) {
            return buildEnvSelector();
        }
        if (find == PushTag.class) {
            return buildTagSelector();
        }
        if (find == PushDevice.class) {
            return buildDeviceSelector();
        }
        if (find == PushMessage.class) {
            return buildMessageSelector();
        }
        if (find == PushWebhook.class) {
            return buildWebhookFeedSelector();
        }
        return buildSubscriptionSelector();
    }

    abstract String buildAppSelector();

    abstract String buildEnvSelector();

    abstract String buildTagSelector();

    abstract String buildDeviceSelector();

    abstract String buildSubscriptionSelector();

    abstract String buildMessageSelector();

    abstract String buildWebhookFeedSelector();
}
