/*
 * Maps the set-authenticity-data Ant element to a SetAppVersionAuthenticityData action built with
 * the file named by its file attribute. Like the other AppVersionChild elements, it takes the
 * runtime and app version identifiers as call arguments rather than attributes.
 */
package com.ibm.mfp.admin.ant.types;

import com.ibm.mfp.admin.ant.MFPAdmTask;
import com.ibm.mfp.admin.commands.SetAppVersionAuthenticityData;
import com.ibm.mfp.admin.restclient.ActionClient;
import com.ibm.mfp.admin.restclient.ConnectionParams;

import java.io.File;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.tools.ant.BuildException;

/**
 * Class for handling the set-authenticity-data element.
 */
public class SetAuthenticityDataElement extends AbstractActionElement implements AppVersionChild {

    /**
     * Path as written in the build file; it becomes a File only when the command runs.
     */
    private String file;

    public String getTag() {
        return "<set-authenticity-data>";
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    /**
     * The superclass check runs and the file attribute must be present. The app version
     * identifiers are not checked here.
     */
    public void syntaxCheck(String appId, String environment, String version, MFPAdmTask task) throws BuildException {
        super.syntaxCheck(task);
        // Only null is rejected; an empty path passes, and the file's existence is not checked
        // here or in validate.
        if (file == null)
            throw new BuildException("The 'file' attribute is required in " + getTag());
    }

    public void validate(String appId, String environment, String version, MFPAdmTask task) throws BuildException {
    }

    public void executeCommands(String runtime, String appId, String environment, String version, CloseableHttpClient client, ConnectionParams conParms, MFPAdmTask task) throws BuildException {
        ActionClient command;
        // A relative path resolves against the JVM working directory, as java.io.File does.
        command = new SetAppVersionAuthenticityData(runtime, appId, environment, version, new File(file));
        executeCommand(command, client, conParms, task);
    }

}
