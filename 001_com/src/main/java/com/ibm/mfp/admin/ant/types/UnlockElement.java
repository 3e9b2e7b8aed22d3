/*
 * Defines the <unlock> Ant element, used directly under <mfpadm> with no attributes. It supplies
 * an Unlock command to the ActionElement base through createCommand; syntaxCheck only defers to
 * the superclass, and validate does nothing.
 */
package com.ibm.mfp.admin.ant.types;

import com.ibm.mfp.admin.ant.MFPAdmTask;
import com.ibm.mfp.admin.commands.Unlock;

import org.apache.tools.ant.BuildException;

/**
 * <code>&lt;unlock&gt;</code>
 * 
 *
 */
public class UnlockElement extends ActionElement implements MFPAdmChild {

    public String getTag() {
        return "<unlock>";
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
     * @see com.ibm.mfp.admin.ant.types.ActionElement#createCommand()
     */
    protected Unlock createCommand() {
        // The return type narrows the overridden method's type to Unlock, and each call builds a
        // new instance.
        return new Unlock();
    }

}
