/*
 * Maps the set-confidential-clients-rule Ant element to a SetConfidentialClientsRule action on one
 * runtime. Four attributes, id, displayName, secret and allowedScope, are collected by setters,
 * checked for presence in syntaxCheck and passed unchanged to the command.
 */
package com.ibm.mfp.admin.ant.types;

import com.ibm.mfp.admin.ant.MFPAdmTask;
import com.ibm.mfp.admin.commands.SetConfidentialClientsRule;
import com.ibm.mfp.admin.restclient.ActionInterface;

import java.text.MessageFormat;

import org.apache.tools.ant.BuildException;

/**
 * Class for handling the set-confidential-clients-rule element.
 */
public class SetConfidentialClientsRuleElement extends RuntimeActionElement implements MFPAdmChild {

    /**
     * Only id must be non-empty; the other three must be present but may be empty strings.
     */
    private String id;
	private String displayName;
	private String secret;
	private String allowedScope;

	public String getTag() {
        return "<set-confidential-clients-rule>";
    }

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getSecret() {
		return secret;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	public String getAllowedScope() {
		return allowedScope;
	}

	public void setAllowedScope(String allowedScope) {
		this.allowedScope = allowedScope;
	}

    public void syntaxCheck(MFPAdmTask task) throws BuildException {
        super.syntaxCheck(task);
        // Checks run runtime first, then id, displayName, secret and allowedScope, and stop at the
        // first failure, so each run reports one missing attribute.
        if (id == null  ||  id.equals("")) 
            throw new BuildException(MessageFormat.format("Element {0} inside {1} lacks an attribute ''{2}''.", new Object[]{getTag(), "<mfpadm>", "id"}));
        // Presence only: displayName="" passes this test, unlike an empty id.
        if (displayName == null) 
            throw new BuildException(MessageFormat.format("Element {0} inside {1} lacks an attribute ''{2}''.", new Object[]{getTag(), "<mfpadm>", "displayName"}));
        if (secret == null) 
            throw new BuildException(MessageFormat.format("Element {0} inside {1} lacks an attribute ''{2}''.", new Object[]{getTag(), "<mfpadm>", "secret"}));
        if (allowedScope == null) 
            throw new BuildException(MessageFormat.format("Element {0} inside {1} lacks an attribute ''{2}''.", new Object[]{getTag(), "<mfpadm>", "allowedScope"}));
    }

    public void validate(MFPAdmTask task) throws BuildException {
    }

    protected ActionInterface createCommand() {
        // Reads the fields directly rather than through the getters, passing them in the same
        // order as they are checked.
        return new SetConfidentialClientsRule(getRuntime(), id, displayName, secret, allowedScope);
    }

}
