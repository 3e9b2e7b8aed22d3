/*
 * Child of an app-version element that fetches the version's descriptor as JSON. It leaves syntax
 * checking to the superclass and accepts anything in validation. executeCommands builds a
 * GetAppVersionDescriptor for the given runtime, app, environment and version. It then runs it
 * through the inherited executeCommand.
 */
package com.ibm.mfp.admin.ant.types;

import com.ibm.mfp.admin.ant.MFPAdmTask;
import com.ibm.mfp.admin.commands.GetAppVersionDescriptor;
import com.ibm.mfp.admin.restclient.ConnectionParams;
import com.ibm.mfp.admin.restclient.GetJSONInterface;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.tools.ant.BuildException;

public class GetDescriptorElement extends AbstractGetJSONElement implements AppVersionChild {

	@Override
	public String getTag() {
		return "<get-descriptor>";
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
	public void executeCommands(String runtime, String app, final String environment, String version, CloseableHttpClient client, ConnectionParams cp, MFPAdmTask task) throws BuildException {
		// The command is typed as GetJSONInterface, the type the inherited executeCommand is
		// handed.
		GetJSONInterface command = new GetAppVersionDescriptor(runtime, app, environment, version);
		executeCommand(command, client, cp, task);
	}

}
