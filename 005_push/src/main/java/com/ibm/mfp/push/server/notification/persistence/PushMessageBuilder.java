/*
 * Turns a message bean and an application id into a PushMessage entity ready for storage: set both
 * fields, then call build, which stores the message's full JSON as a string.
 */
package com.ibm.mfp.push.server.notification.persistence;

import com.ibm.mfp.push.server.beans.Message;
import com.ibm.mfp.push.server.entities.PushMessage;

public class PushMessageBuilder {

    private Message msg;
    private String applicationId;

    public void setMessage(Message msg) {
        this.msg = msg;
    }

    public Message getMessage() {
        return msg;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public PushMessage build() {
        PushMessage pm = new PushMessage();
        // setMessage must have been called before build, because msg is dereferenced here.
        pm.setMessage(msg.getFullMessageJson().toString());
        pm.setApplicationId(applicationId);
        return pm;
    }
}
