/*
 * Maps the remove-device Ant element to a RemoveDevice action on one runtime, identified by the id
 * attribute.
 */
package com.ibm.mfp.admin.ant.types;

import com.ibm.mfp.admin.ant.MFPAdmTask;
import com.ibm.mfp.admin.commands.RemoveDevice;

import java.text.MessageFormat;

import org.apache.tools.ant.BuildException;

/**
 * Class for handling the remove-device element.
 */
public class RemoveDeviceElement extends RuntimeActionElement implements MFPAdmChild {

    private String id;

    public String getTag() {
        return "<remove-device>";
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void syntaxCheck(MFPAdmTask task) throws BuildException {
        // The inherited runtime check runs first, so a missing runtime is reported before a
        // missing id.
        super.syntaxCheck(task);
        if (id == null  ||  id.equals("")) 
            throw new BuildException(MessageFormat.format("Element {0} inside {1} lacks an attribute ''{2}''.", new Object[]{getTag(), "<mfpadm>", "id"}));
    }

    public void validate(MFPAdmTask task) throws BuildException {
    }

    /**
     * Narrows the return type to RemoveDevice; syntaxCheck requires both values to be non-empty.
     */
    protected RemoveDevice createCommand() {
        return new RemoveDevice(getRuntime(), getId());
    }

}
