/*
 * Maps the setdynamic-authenticity Ant element to a SetAppVersionAuthenticityValidationType action
 * fixed to the dynamic validation type. It has no attributes of its own; the runtime and app
 * version identifiers arrive as arguments when executeCommands is called.
 */
package com.ibm.mfp.admin.ant.types;

import com.ibm.mfp.admin.ant.MFPAdmTask;
import com.ibm.mfp.admin.commands.SetAppVersionAuthenticityValidationType;
import com.ibm.mfp.admin.restclient.ActionClient;
import com.ibm.mfp.admin.restclient.ConnectionParams;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.tools.ant.BuildException;

/**
 * Class for handling the setdynamic-authenticity element.
 */
public class SetAuthenticityValidationDynamicElement extends AbstractActionElement implements AppVersionChild {

    public String getTag() {
        return "<setdynamic-authenticity>";
    }

    /**
     * Only the inherited check applies; the app version arguments are not examined.
     */
    public void syntaxCheck(String appId, String environment, String version, MFPAdmTask task) throws BuildException {
        super.syntaxCheck(task);
    }

    public void validate(String appId, String environment, String version, MFPAdmTask task) throws BuildException {
    }

    public void executeCommands(String runtime, String appId, String environment, String version, CloseableHttpClient client, ConnectionParams conParms, MFPAdmTask task) throws BuildException {
        ActionClient command;
        // Differs from the static element only in this constant.
        command = new SetAppVersionAuthenticityValidationType(runtime, appId, environment, version, SetAppVersionAuthenticityValidationType.DYNAMIC_VALIDATION_TYPE);
        executeCommand(command, client, conParms, task);
    }

}
