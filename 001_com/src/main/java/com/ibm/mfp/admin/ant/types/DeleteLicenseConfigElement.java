/*
 * Child of an app element that deletes that app's license configuration in a runtime. The element
 * has no attributes, so syntax checking only delegates to the superclass and validation accepts
 * everything. executeCommands builds a DeleteAppLicenseConfig from the runtime and app names that
 * the parent passes in. It then runs it through the inherited executeCommand with the shared HTTP
 * client and connection parameters.
 */
package com.ibm.mfp.admin.ant.types;

import com.ibm.mfp.admin.ant.MFPAdmTask;
import com.ibm.mfp.admin.commands.DeleteAppLicenseConfig;
import com.ibm.mfp.admin.restclient.ActionInterface;
import com.ibm.mfp.admin.restclient.ConnectionParams;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.tools.ant.BuildException;

public class DeleteLicenseConfigElement extends AbstractActionElement implements AppChild {

	@Override
	public String getTag() {
		return "<delete-license-config>";
	}

	
	@Override
	public void syntaxCheck(String app, MFPAdmTask task) throws BuildException {
		super.syntaxCheck(task);
	}


	@Override
	public void validate(final String app, MFPAdmTask task) throws BuildException {
		return;
	}


	@Override
	public void executeCommands(String runtime, String app, CloseableHttpClient client, ConnectionParams cp, final MFPAdmTask task) throws BuildException {
		// Runtime and app come from the enclosing elements, not from attributes of this one.
		ActionInterface command = new DeleteAppLicenseConfig(runtime, app);
		executeCommand(command, client, cp, task);
	}

}
