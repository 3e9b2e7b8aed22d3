/*
 * Maps the list-farm-members Ant element to a ListFarmMembers GET command for the runtime given in
 * its runtime attribute.
 */
package com.ibm.mfp.admin.ant.types;

import com.ibm.mfp.admin.ant.MFPAdmTask;
import com.ibm.mfp.admin.commands.ListFarmMembers;
import com.ibm.mfp.admin.restclient.GetXMLInterface;

import org.apache.tools.ant.BuildException;

/**
 * Class for handling the list-farm-members element.
 */
public class ListFarmMembersElement extends RuntimeGetXMLElement implements MFPAdmChild {

    public String getTag() {
        return "<list-farm-members>";
    }

    /**
     * Public override of the protected inherited check, needed to satisfy MFPAdmChild; only the
     * runtime attribute is checked.
     */
    public void syntaxCheck(MFPAdmTask task) throws BuildException {
        super.syntaxCheck(task);
    }

    public void validate(MFPAdmTask task) throws BuildException {
    }

    protected GetXMLInterface createCommand() {
        return new ListFarmMembers(getRuntime());
    }

}
