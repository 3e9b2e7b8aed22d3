package com.ibm.mfp.admin.ant.types;

import com.ibm.mfp.admin.ant.MFPAdmTask;
import com.ibm.mfp.admin.commands.EnableDisableAppVersionAuthenticity;
import com.ibm.mfp.admin.restclient.ActionClient;
import com.ibm.mfp.admin.restclient.ConnectionParams;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.tools.ant.BuildException;

/**
 * Child of an app-version element that turns off authenticity checking for that version. It has no
 * attributes, so syntaxCheck only delegates to the superclass and validate does nothing.
 * executeCommands builds an EnableDisableAppVersionAuthenticity from the runtime, app, environment
 * and version it is given. It passes false as the flag and runs it through the inherited
 * executeCommand.
 */
public class DisableAuthenticityElement extends AbstractActionElement implements AppVersionChild {

	@Override
	public String getTag() {
		return "<disable-authenticity>";
	}
	
	
	@Override
	public void syntaxCheck(String app, String environment, String version, MFPAdmTask task) throws BuildException {
		super.syntaxCheck(task);
	}


	@Override
	public void validate(final String app, final String environment, final String version, MFPAdmTask task) throws BuildException {
		return;
	}


	@Override
	public void executeCommands(String runtime, String app, String environment,String version, CloseableHttpClient client, ConnectionParams cp, MFPAdmTask task) throws BuildException {
		// false selects disabling; the enable element builds the same command with true.
		ActionClient command = new EnableDisableAppVersionAuthenticity(runtime, app, environment, version, false);
		executeCommand(command, client, cp, task);
	}

}
