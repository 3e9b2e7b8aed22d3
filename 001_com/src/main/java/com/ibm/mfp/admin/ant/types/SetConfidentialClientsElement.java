/*
 * Maps the set-confidential-clients Ant element to a SetConfidentialClients action for one
 * runtime, built from a file path. syntaxCheck requires the runtime and file attributes, validate
 * checks that the file exists, and createCommand wraps the path in a File.
 */
package com.ibm.mfp.admin.ant.types;

import com.ibm.mfp.admin.ant.MFPAdmTask;
import com.ibm.mfp.admin.commands.SetConfidentialClients;
import com.ibm.mfp.admin.restclient.ActionInterface;

import java.io.File;
import java.text.MessageFormat;

import org.apache.tools.ant.BuildException;

/**
 * Class for handling the set-confidential-clients element.
 */
public class SetConfidentialClientsElement extends RuntimeActionElement implements MFPAdmChild {

    private String file;

    public String getTag() {
        return "<set-confidential-clients>";
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public void syntaxCheck(MFPAdmTask task) throws BuildException {
        super.syntaxCheck(task);
        if (file == null  ||  file.equals("")) 
            throw new BuildException(MessageFormat.format("Element {0} inside {1} lacks an attribute ''{2}''.", new Object[]{getTag(), "<mfpadm>", "file"}));
    }

    public void validate(MFPAdmTask task) throws BuildException {
        // Needs syntaxCheck to have rejected a null file first, since new File(null) throws
        // NullPointerException.
        File fl = new File(file);
        // A relative path is resolved against the JVM working directory.
        if (!fl.exists())
            throw new BuildException(MessageFormat.format("Element {0} inside {1}, attribute ''{2}'' is invalid: file {3} does not exist.", new Object[]{getTag(), "<mfpadm>", "file", file}));
    }

    protected ActionInterface createCommand() {
        return new SetConfidentialClients(getRuntime(), new File(file));
    }

}
