/*
 * Maps the reset-authenticity Ant element, an AppVersionChild, to a ResetAppVersionAuthenticity
 * action. It stores no attributes: the runtime, app id, environment and version come in as
 * arguments on each call.
 */
package com.ibm.mfp.admin.ant.types;

import com.ibm.mfp.admin.ant.MFPAdmTask;
import com.ibm.mfp.admin.commands.ResetAppVersionAuthenticity;
import com.ibm.mfp.admin.restclient.ActionClient;
import com.ibm.mfp.admin.restclient.ConnectionParams;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.tools.ant.BuildException;

/**
 * Class for handling the reset-authenticity element.
 */
public class ResetAuthenticityElement extends AbstractActionElement implements AppVersionChild {

    public String getTag() {
        return "<reset-authenticity>";
    }

    /**
     * The app version arguments are accepted but not checked here.
     */
    public void syntaxCheck(String appId, String environment, String version, MFPAdmTask task) throws BuildException {
        super.syntaxCheck(task);
    }

    public void validate(String appId, String environment, String version, MFPAdmTask task) throws BuildException {
    }

    public void executeCommands(String runtime, String appId, String environment, String version, CloseableHttpClient client, ConnectionParams conParms, MFPAdmTask task) throws BuildException {
        ActionClient command;
        // A new command is created from the arguments on each call.
        command = new ResetAppVersionAuthenticity(runtime, appId, environment, version);
        executeCommand(command, client, conParms, task);
    }
}
