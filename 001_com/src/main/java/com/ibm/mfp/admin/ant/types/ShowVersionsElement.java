/*
 * Defines the <show-versions> Ant element, used directly under <mfpadm> with no attributes of its
 * own. Its overridden createCommand supplies a ShowVersions command to the GetXMLElement base;
 * syntaxCheck only defers to the superclass, and validate does nothing.
 */
package com.ibm.mfp.admin.ant.types;

import com.ibm.mfp.admin.ant.MFPAdmTask;
import com.ibm.mfp.admin.commands.ShowVersions;
import com.ibm.mfp.admin.restclient.GetXMLInterface;

import org.apache.tools.ant.BuildException;

/**
 * <code>&lt;show-versions&gt;</code>
 * 
 *
 */
public class ShowVersionsElement extends GetXMLElement implements MFPAdmChild {
    
    public String getTag() {
        return "<show-versions>";
    }
    
    /*
     * (non-Javadoc)
     * @see com.ibm.mfp.admin.ant.types.NestedElementParent#syntaxCheck(com.ibm.mfp.admin.ant.MFPAdmTask)
     */
    public void syntaxCheck(MFPAdmTask task) throws BuildException {
        super.syntaxCheck(task);
    }

    /*
     * (non-Javadoc)
     * @see com.ibm.mfp.admin.ant.types.NestedElementParent#validate(com.ibm.mfp.admin.ant.MFPAdmTask)
     */
    public void validate(MFPAdmTask task) throws BuildException {
    }

    /*
     * (non-Javadoc)
     * @see com.ibm.mfp.admin.ant.types.GetElement#createCommand()
     */
    protected GetXMLInterface createCommand() {
        // Builds a new command object on each call, so no request state carries over from an
        // earlier call.
        return new ShowVersions();
    }

}
