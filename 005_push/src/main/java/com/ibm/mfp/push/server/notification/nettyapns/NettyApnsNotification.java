package com.ibm.mfp.push.server.notification.nettyapns;

/**
 * Holds one push to one device token. The service uses instances as keys in an IdentityHashMap, so
 * two notifications with equal fields are still separate pending entries.
 */
public class NettyApnsNotification {

    private String token;
    private String payloadStr;
    private String nid;
    private String host;
    private String port;
    private String topic;

    /**
     * Marks "no value" for the int getters. Expiry and priority always return it.
     */
    public static final int NOT_SET = -1;

    /**
     * Gets the recipient's device token.
     *
     * @return the recipient's device token.
     */
    public final String getToken() {
        return token;
    }

    /**
     * Gets the expiry of the notification.
     *
     * @return always {@link #NOT_SET}.
     */
    public final int getExpiry() {
        // Constant: there is no setter for expiry.
        return NOT_SET;
    }

    /**
     * Gets the JSON payload for this notification.
     *
     * @return the JSON payload for this notification.
     */
    public final String getPayload() {
        return this.payloadStr;
    }

    /**
     * Gets a string which identifies the notification.
     *
     * @return a string which identifies the notification.
     */
    public final String getCollapseId() {
        // Always null, so a notification never carries a collapse id.
        return null;
    }

    /**
     * Gets the priority to be applied to the notification.
     * @return  the priority of the notification
     */
    public final int getPriority() {
        return NOT_SET;
    }

    /**
     *Gets the topic to be applied to the notification.
     * @return  the topic of the notification
     */
    public final String getTopic() {
        // NettyApnsService fills this from its bundle id, so it is null when the builder was given
        // none.
        return this.topic;
    }

    /**
     * Sets the payload.
     * @param payloadStr The payload.
     */
    public final void setPayload(String payloadStr) {
        this.payloadStr = payloadStr;
    }

    /**
     * Gets the nid.
     *
     * @return The nid.
     */
    public final String getNid() {
        return nid;
    }

    public final void setNid(String nid) {
        this.nid = nid;
    }

    /**
     * Sets the device token.
     * @param token The device token.
     */
    public final void setToken(String token) {
        this.token = token;
    }

    /**
     * Gets the APNS server host.
     *
     * @return The APNS server host.
     */
    public final String getHost() {
        return host;
    }

    /**
     * Gets the APNS server port.
     *
     * @return The APNS server port.
     */
    public final String getPort() {
        // Kept as a String here, while NettyApnsService.start takes the port as an int.
        return port;
    }

    /**
     * Sets the APNS server port.
     * @param port The APNS server port.
     */
    public final void setPort(String port) {
        this.port = port;
    }

    /**
     * Sets the APNS server host.
     * @param host The APNS server host.
     */
    public final void setHost(String host) {
        this.host = host;
    }

    /**
     * Sets the topic of the notification.
     * @param topic The topic of the notification.
     */
    public final void setTopic(String topic) {
        this.topic = topic;
    }
}
