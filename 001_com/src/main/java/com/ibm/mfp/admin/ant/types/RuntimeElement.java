package com.ibm.mfp.admin.ant.types;

import com.ibm.mfp.admin.ant.MFPAdmTask;

import java.text.MessageFormat;

import org.apache.tools.ant.BuildException;

/**
 * Class for handling elements that need the runtime.
 */
public abstract class RuntimeElement {
	/**
	 * Contains the content of the {@code runtime} attribute.
	 */
    private String runtime;

    public String getRuntime() {
        return runtime;
    }

    public void setRuntime(String runtime) {
        this.runtime = runtime;
    }

    /**
     * Derived class must select the name of the element.
     * @return  The element name.
     */
    public abstract String getTag();

    /**
     * This method performs the syntax check on the Ant attributes of this class.
     * 
     * @throws BuildException
     *             If the syntax check fails.
     */
    protected void syntaxCheck(MFPAdmTask task) throws BuildException {
        // Absent and empty runtime are both rejected. Unlike the other runtime base classes, this
        // one runs no superclass check first.
        if (runtime == null  ||  runtime.equals("")) 
            throw new BuildException(MessageFormat.format("Element {0} inside {1} lacks an attribute ''{2}''.", new Object[]{getTag(), "<mfpadm>", "runtime"}));
    }
}
