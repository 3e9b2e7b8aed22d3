/*
 * Maps the list-runtimes Ant element to a ListRuntimes GET command; unlike the other list elements
 * it needs no runtime and takes an optional inDatabase flag.
 */
package com.ibm.mfp.admin.ant.types;

import com.ibm.mfp.admin.ant.MFPAdmTask;
import com.ibm.mfp.admin.commands.ListRuntimes;
import com.ibm.mfp.admin.restclient.GetXMLInterface;

import java.text.MessageFormat;

import org.apache.tools.ant.BuildException;

/**
 * Class for handling the list-runtimes element.
 */
public class ListRuntimesElement extends GetXMLElement implements MFPAdmChild {

    private String inDatabase;

    public String getTag() {
        return "<list-runtimes>";
    }

    public String getInDatabase() {
        return inDatabase;
    }

    public void setInDatabase(String inDatabase) {
        this.inDatabase = inDatabase;
    }

    public void syntaxCheck(MFPAdmTask task) throws BuildException {
        super.syntaxCheck(task);
        // Matching is exact and case-sensitive: "true" and "false" pass, null passes as absent,
        // while "TRUE" or "yes" fail.
        if (inDatabase != null  &&  !(inDatabase.equals("false")  ||  inDatabase.equals("true")))
            throw new BuildException(MessageFormat.format("Element {0} inside {1}, attribute ''{2}'' should be one of {3}, {4}: {5}", new Object[]{getTag(), "<mfpadm>", "inDatabase", "false", "true", inDatabase}));
    }

    public void validate(MFPAdmTask task) throws BuildException {
    }

    protected GetXMLInterface createCommand() {
        // Null and "false" both give false, so the flag defaults to off.
        return new ListRuntimes("true".equals(inDatabase));
    }
}
