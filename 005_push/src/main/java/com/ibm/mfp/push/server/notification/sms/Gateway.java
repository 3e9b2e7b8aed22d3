/*
 * Holds one SMS gateway's settings: host, port, id, program name, extra parameters, and the names
 * of the request parameters that carry the recipient, sender and text. The three name getters fall
 * back to "to", "from" and "text" when no name was set.
 */
package com.ibm.mfp.push.server.notification.sms;

import com.ibm.json.java.JSONArray;

import java.math.BigInteger;

public class Gateway {

    private String hostName;
    /**
     * Null when the configuration gave no port, since SMSConfiguration sets it only from a
     * non-null string.
     */
    private BigInteger port;
    private String id;
    private String programName;
    private JSONArray parameters;
    private String toParamName;
    private String fromParamName;
    private String textParamName;

    public BigInteger getPort() {
        return port;
    }

    public void setPort(BigInteger port) {
        this.port = port;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getProgramName() {
        return programName;
    }

    public void setProgramName(String programName) {
        this.programName = programName;
    }

    public JSONArray getParameters() {
        return parameters;
    }

    public void setParameters(JSONArray parameters) {
        this.parameters = parameters;
    }

    public String getToParamName() {
        // Only null falls back to the default; an empty string set here is returned as is. The
        // from and text getters follow the same rule.
        if (toParamName == null) {
            return "to";
        }
        return toParamName;
    }

    public void setToParamName(String toParamName) {
        this.toParamName = toParamName;
    }

    public String getFromParamName() {
        if (fromParamName == null) {
            return "from";
        }
        return fromParamName;
    }

    public void setFromParamName(String fromParamName) {
        this.fromParamName = fromParamName;
    }

    public String getTextParamName() {
        if (textParamName == null) {
            return "text";
        }
        return textParamName;
    }

    public void setTextParamName(String textParamName) {
        this.textParamName = textParamName;
    }

}
