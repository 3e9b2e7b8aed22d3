/*
 * Ant element that deletes a runtime's keystore. It has no attributes of its own, so the
 * superclass does all syntax checking and validate accepts everything. createCommand hands the
 * superclass a DeleteKeystore built from the runtime name.
 */
package com.ibm.mfp.admin.ant.types;

import com.ibm.mfp.admin.ant.MFPAdmTask;
import com.ibm.mfp.admin.commands.DeleteKeystore;

import org.apache.tools.ant.BuildException;

public class DeleteKeystoreElement extends RuntimeActionElement implements MFPAdmChild {
	
	public String getTag() {
		return "<delete-keystore>";
	}
	
	@Override
	public void syntaxCheck(MFPAdmTask task) throws BuildException {
		super.syntaxCheck(task);
	}
	
	@Override
	public void validate(MFPAdmTask task) throws BuildException {
		return;
	}
	
	@Override
	protected DeleteKeystore createCommand() {
		return new DeleteKeystore(getRuntime());
	}
}
