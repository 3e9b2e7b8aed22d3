/*
 * Child of an app-version element that fetches the version's authenticity data as text.
 * executeCommands builds the command and copies the task's developer-mode setting onto it. It then
 * sends the result to one of three destinations: a file, an Ant property, or standard output. Any
 * failure is logged at error level and rethrown as a BuildException.
 */
package com.ibm.mfp.admin.ant.types;

import com.ibm.mfp.admin.ant.MFPAdmTask;
import com.ibm.mfp.admin.commands.GetAppVersionAuthenticityData;
import com.ibm.mfp.admin.restclient.ConnectionParams;

import java.io.File;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

public class GetAuthenticityDataElement extends AbstractShowTextElement implements AppVersionChild {

	@Override
	public String getTag() {
		return "<get-authenticity-data>";
	}

	@Override
	public void syntaxCheck(String app, String environment, String version, MFPAdmTask task) throws BuildException {
		super.syntaxCheck(task);
	}

	@Override
	public void validate(final String app, final String environment, final String version, final MFPAdmTask task) throws BuildException {
		return;
	}

	@Override
	public void executeCommands(final String runtime, final String app, final String environment, final String version, final CloseableHttpClient client, final ConnectionParams cp, final MFPAdmTask task) throws BuildException {
		GetAppVersionAuthenticityData command = new GetAppVersionAuthenticityData(runtime, app, environment, version);
		// Must be set before execute so the request uses the task's developer mode.
		command.setDeveloperMode(task.getDefaultedDeveloperMode());
		try {
			String result;
			// output takes precedence: if both output and outputproperty are set, only the file is
			// written.
			if (getOutput() != null) {
				command.execute(new File(getOutput()), client, cp);
			} else if (getOutputProperty() != null) {
				result = command.execute(client, cp);
				// The returned text becomes the named Ant property, readable by later targets.
				task.getProject().setProperty(getOutputProperty(), result);
			} else {
				// Neither destination was given, so the data is printed to the console.
				command.execute(System.out, client, cp);
			}
		} catch (Exception e) {
			// Every exception, checked or not, is logged and then wrapped, so the build fails with
			// the cause attached.
			task.log(e, Project.MSG_ERR);
			throw new BuildException(e);
		} 
	}

}
