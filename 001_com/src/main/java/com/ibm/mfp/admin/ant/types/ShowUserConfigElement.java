/*
 * Defines the <show-user-config> Ant element, which fetches a user configuration through the admin
 * REST client as JSON or XML. It can sit in three places, and each has its own syntaxCheck and
 * executeCommands overload: directly under <mfpadm>, where its own runtime attribute is required;
 * under <adapter>; and under <app-version>. In the two nested places the caller passes the runtime
 * in, and setting the attribute here is rejected. Each executeCommands builds the command for its
 * place and hands it, with the shared HTTP client and connection parameters, to the inherited
 * executeCommand. The validate overloads do nothing.
 */
package com.ibm.mfp.admin.ant.types;

import com.ibm.mfp.admin.ant.MFPAdmTask;
import com.ibm.mfp.admin.commands.ShowAdapterUserConfig;
import com.ibm.mfp.admin.commands.ShowAppVersionUserConfig;
import com.ibm.mfp.admin.commands.ShowUserConfig;
import com.ibm.mfp.admin.restclient.ConnectionParams;
import com.ibm.mfp.admin.restclient.GetJSONOrXMLInterface;

import java.text.MessageFormat;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.tools.ant.BuildException;

/**
 * <code>&lt;show-user-config&gt;</code>
 * 
 *
 */
public class ShowUserConfigElement extends AbstractGetJSONOrXMLElement
        implements MFPAdmChild, AdapterChild, AppVersionChild {

    /**
     * Holds a value only for the top-level placement; once a nested syntaxCheck has passed, this
     * is null.
     */
    private String runtime;
    
    public String getTag() {
        return "<show-user-config>";
    }
    
    /**
     * Gets the {@code runtime} attribute.
     * @return
     */
    public String getRuntime() {
        return runtime;
    }
    
    /**
     * Sets the {@code runtime} attribute.
     * @param runtime
     */
    public void setRuntime(String runtime) {
        this.runtime = runtime;
    }
    
    /*
     * (non-Javadoc)
     * @see com.ibm.mfp.admin.ant.types.NestedElementParent#syntaxCheck(com.ibm.mfp.admin.ant.MFPAdmTask)
     */
    public void syntaxCheck(MFPAdmTask task) throws BuildException {
        // Null and the empty string both count as missing, so runtime="" is reported here and
        // never reaches the command.
        if (runtime == null || runtime.equals(""))
            throw new BuildException(MessageFormat.format(
                    "Element {0} inside {1} lacks an attribute ''{2}''.",
                    getTag(), "<mfpadm>", "runtime"));
        // The local attribute check runs before the superclass checks, so a missing runtime is the
        // first error reported.
        super.syntaxCheck(task);
    }

    /*
     * (non-Javadoc)
     * @see com.ibm.mfp.admin.ant.types.NestedElementParent#validate(com.ibm.mfp.admin.ant.MFPAdmTask)
     */
    public void validate(MFPAdmTask task) throws BuildException {
    }

    public void executeCommands(CloseableHttpClient client, ConnectionParams cp, MFPAdmTask task) throws BuildException {
        // Uses this element's own runtime attribute, which the top-level syntaxCheck requires to
        // be non-empty.
        GetJSONOrXMLInterface command = new ShowUserConfig(getRuntime());
        executeCommand(command, client, cp, task);    
    }

    /*
     * (non-Javadoc)
     * @see com.ibm.mfp.admin.ant.types.AdapterChild#syntaxCheck(java.lang.String, com.ibm.mfp.admin.ant.MFPAdmTask)
     */
    public void syntaxCheck(String name, MFPAdmTask task) throws BuildException {
        // Only null passes here, so even runtime="" counts as set and is rejected, unlike the
        // emptiness test in the top-level check.
        if (runtime != null) // attribute is mandatory for parent element, but
                             // not allowed inside adapter element
            throw new BuildException(MessageFormat.format(
                    "Element {0} inside {1} inside {2} does not support the attribute ''{3}''.",
                    getTag(), "<adapter>", "<mfpadm>", "runtime"));        
        super.syntaxCheck(task);
    }

    /*
     * (non-Javadoc)
     * @see com.ibm.mfp.admin.ant.types.AdapterChild#validate(java.lang.String, com.ibm.mfp.admin.ant.MFPAdmTask)
     */
    public void validate(String name, MFPAdmTask task) throws BuildException {
    }

    /*
     * (non-Javadoc)
     * @see com.ibm.mfp.admin.ant.types.AdapterChild#executeCommands(java.lang.String, java.lang.String, org.apache.http.impl.client.CloseableHttpClient, com.ibm.mfp.admin.restclient.ConnectionParams, com.ibm.mfp.admin.ant.MFPAdmTask)
     */
    public void executeCommands(String runtime, String name, CloseableHttpClient client, ConnectionParams cp, MFPAdmTask task) throws BuildException {
        // The runtime parameter shadows the field, which is null in this placement; name comes
        // from the caller as the enclosing adapter's name.
        GetJSONOrXMLInterface command = new ShowAdapterUserConfig(runtime, name);
        executeCommand(command, client, cp, task);
    }

    /*
     * (non-Javadoc)
     * @see com.ibm.mfp.admin.ant.types.AppVersionChild#syntaxCheck(java.lang.String, java.lang.String, java.lang.String, com.ibm.mfp.admin.ant.MFPAdmTask)
     */
    public void syntaxCheck(String name, String environment, String version,
            MFPAdmTask task) throws BuildException {
        // Same rule as inside <adapter>: any non-null runtime, even an empty one, is an error,
        // because executeCommands receives the runtime from the caller.
        if (runtime != null) // attribute is mandatory for parent element, but not allowed inside app-version element
            throw new BuildException(MessageFormat.format(
                    "Element {0} inside {1} inside {2} does not support the attribute ''{3}''.",
                    getTag(), "<app-version>", "<mfpadm>", "runtime"));
        super.syntaxCheck(task);
    }

    /*
     * (non-Javadoc)
     * @see com.ibm.mfp.admin.ant.types.AppVersionChild#validate(java.lang.String, java.lang.String, java.lang.String, com.ibm.mfp.admin.ant.MFPAdmTask)
     */
    public void validate(String name, String environment, String version,
            MFPAdmTask task) throws BuildException {
    }

    /*
     * (non-Javadoc)
     * @see com.ibm.mfp.admin.ant.types.AppVersionChild#executeCommands(java.lang.String, java.lang.String, java.lang.String, java.lang.String, org.apache.http.impl.client.CloseableHttpClient, com.ibm.mfp.admin.restclient.ConnectionParams, com.ibm.mfp.admin.ant.MFPAdmTask)
     */
    public void executeCommands(String runtime, String name,
            String environment, String version, CloseableHttpClient client,
            ConnectionParams cp, MFPAdmTask task) throws BuildException {
        // Again the runtime parameter shadows the field; name, environment and version are passed
        // to the command constructor in that order.
        GetJSONOrXMLInterface command = new ShowAppVersionUserConfig(runtime, name, environment, version);
        executeCommand(command, client, cp, task);
    }
}
