/*
 * Maps the remove-farm-member Ant element to a RemoveFarmMember action built from the runtime, the
 * serverId and a force flag.
 */
package com.ibm.mfp.admin.ant.types;

import com.ibm.mfp.admin.ant.MFPAdmTask;
import com.ibm.mfp.admin.commands.RemoveFarmMember;
import com.ibm.mfp.admin.restclient.ActionClient;

import java.text.MessageFormat;

import org.apache.tools.ant.BuildException;

/**
 * This class handles the remove-farm-member element.
 */
public class RemoveFarmMemberElement extends RuntimeActionElement implements MFPAdmChild {

    private String serverId;
    /**
     * Kept as text so syntaxCheck can reject anything other than "true" or "false"; absent means
     * null.
     */
    private String force;

    public String getTag() {
        return "<remove-farm-member>";
    }
    
    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getForce() {
        return force;
    }

    public void setForce(String force) {
        this.force = force;
    }

    public void syntaxCheck(MFPAdmTask task) throws BuildException {
        super.syntaxCheck(task);
        // Checks run in the order runtime, serverId, force, so only the first failing attribute is
        // reported.
        if (serverId == null  ||  serverId.equals("")) 
            throw new BuildException(MessageFormat.format("Element {0} inside {1} lacks an attribute ''{2}''.", new Object[]{getTag(), "<mfpadm>", "serverId"}));
        // Case-sensitive match: "True" fails here rather than being read as false later.
        if (force != null  &&  !(force.equals("false")  ||  force.equals("true")))
            throw new BuildException(MessageFormat.format("Element {0} inside {1}, attribute ''{2}'' should be one of {3}, {4}: {5}", new Object[]{getTag(), "<mfpadm>", "force", "false", "true", force}));
    }

    public void validate(MFPAdmTask task) throws BuildException {
    }

    protected ActionClient createCommand() {
        // Only the exact string "true" forces; null or "false" gives false.
        return new RemoveFarmMember(getRuntime(), getServerId(), "true".equals(getForce()));
    }

}
