/*
 * Abstract action with a developer-mode flag that stays false until setDeveloperMode is called;
 * subclasses read it through isDeveloperMode and implement execute.
 */
package com.ibm.mfp.admin.restclient;

import org.apache.http.impl.client.CloseableHttpClient;

public abstract class ActionInterface extends RESTClient {
    private boolean developerMode = false;

    protected boolean isDeveloperMode() {
        return developerMode;
    }

    public void setDeveloperMode(boolean developerMode) {
        this.developerMode = developerMode;
    }

    public abstract void execute(String xmlValidation, CloseableHttpClient client, ConnectionParams cp) throws RESTException;
}
