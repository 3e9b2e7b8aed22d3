package com.ibm.mfp.admin.ant.types;

import com.ibm.mfp.admin.ant.MFPAdmTask;

import java.text.MessageFormat;

import org.apache.tools.ant.BuildException;

/**
 * This abstract class is the base of the elements that perform an action
 * in the context of a runtime.
 */
public abstract class RuntimeActionElement extends ActionElement {

    private String runtime;

    public String getRuntime() {
        return runtime;
    }

    public void setRuntime(String runtime) {
        this.runtime = runtime;
    }

    /**
     * This method performs the syntax check on the Ant attributes of this class.
     * 
     * @throws BuildException
     *             If the syntax check fails.
     */
    protected void syntaxCheck(MFPAdmTask task) throws BuildException {
        // The inherited checks run first, so their errors are reported before a missing runtime.
        super.syntaxCheck(task);
        // An empty runtime is rejected in the same way as an absent one.
        if (runtime == null  ||  runtime.equals("")) 
            throw new BuildException(MessageFormat.format("Element {0} inside {1} lacks an attribute ''{2}''.", new Object[]{getTag(), "<mfpadm>", "runtime"}));
    }

}
