package com.ibm.mfp.admin.ant.types;

import com.ibm.mfp.admin.ant.MFPAdmTask;

import java.text.MessageFormat;

import org.apache.tools.ant.BuildException;

/**
 * Class for handling elements that perform a GET request that return XML
 * in the context of a runtime.
 */
public abstract class RuntimeGetXMLElement extends GetXMLElement {

    private String runtime;

    public String getRuntime() {
        return runtime;
    }

    public void setRuntime(String runtime) {
        this.runtime = runtime;
    }

    /**
     * Used in error messages to name the offending element.
     */
    public abstract String getTag();

    /**
     * This method performs the syntax check on the Ant attributes of this class.
     * 
     * @throws BuildException
     *             If the syntax check fails.
     */
    protected void syntaxCheck(MFPAdmTask task) throws BuildException {
        // The GET element checks run first, so their errors are reported before a missing runtime.
        super.syntaxCheck(task);
        // An empty runtime is rejected in the same way as an absent one.
        if (runtime == null  ||  runtime.equals("")) 
            throw new BuildException(MessageFormat.format("Element {0} inside {1} lacks an attribute ''{2}''.", new Object[]{getTag(), "<mfpadm>", "runtime"}));
    }
}
