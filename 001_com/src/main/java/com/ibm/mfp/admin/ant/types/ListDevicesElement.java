/*
 * Maps the list-devices Ant element to a ListDevices GET command for one runtime, with an optional
 * query attribute passed along with it.
 */
package com.ibm.mfp.admin.ant.types;

import com.ibm.mfp.admin.ant.MFPAdmTask;
import com.ibm.mfp.admin.commands.ListDevices;
import com.ibm.mfp.admin.restclient.GetXMLInterface;

import org.apache.tools.ant.BuildException;

/**
 * Class for handling the list-devices element.
 */
public class ListDevicesElement extends RuntimeGetXMLElement implements MFPAdmChild {

    /**
     * Optional; stays null when the attribute is absent, and syntaxCheck places no rule on it.
     */
    private String query;

    public String getTag() {
        return "<list-devices>";
    }

    public String getQuery() {
        return query;
    }
    
    public void setQuery(String query) {
        this.query = query;
    }

    public void syntaxCheck(MFPAdmTask task) throws BuildException {
        super.syntaxCheck(task);
    }

    public void validate(MFPAdmTask task) throws BuildException {
    }

    protected GetXMLInterface createCommand() {
        // A null query goes to ListDevices unchanged.
        return new ListDevices(getRuntime(), getQuery());
    }
}
