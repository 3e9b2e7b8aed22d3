/*
 * Base for app-version children that fetch an XML detail of a version. It rejects setting both the
 * output and outputproperty attributes before running the superclass check, and it does no
 * validation. executeCommands asks the subclass for a ShowApp command for the given runtime, app,
 * environment and version. It then runs that command through the inherited executeCommand.
 */
package com.ibm.mfp.admin.ant.types;

import com.ibm.mfp.admin.ant.MFPAdmTask;
import com.ibm.mfp.admin.commands.ShowApp;
import com.ibm.mfp.admin.restclient.ConnectionParams;

import java.text.MessageFormat;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.tools.ant.BuildException;

public abstract class GetAppVersionDetailElement extends AbstractGetXMLElement implements AppVersionChild {
	
	
	@Override
	public void syntaxCheck(String app, String environment, String version, MFPAdmTask task) throws BuildException {
		// The two destinations are mutually exclusive. This check runs before super.syntaxCheck,
		// so its message comes first when both would fail.
		if (getOutput() != null && getOutputProperty() != null) {
			throw new BuildException(MessageFormat.format(
					"Element {0} inside {1} inside {2} cannot have both attributes ''{3}'' and ''{4}''.",
					getTag(), "<app-version>", "<mfpadm>", "output", "outputproperty"));
		}
		
		super.syntaxCheck(task);
	}

	@Override
	public void validate(final String app, final String environment, final String version, MFPAdmTask task) throws BuildException {
		return;
	}
	
	/**
	 * Each subclass picks which ShowApp command to build; only the command differs between them.
	 */
	protected abstract ShowApp createCommand(String runtime, String app, String environment,String version);

	@Override
	public void executeCommands(String runtime, String app, String environment,String version, CloseableHttpClient client, ConnectionParams cp, MFPAdmTask task) throws BuildException {
		ShowApp command = createCommand(runtime, app, environment, version);
		executeCommand(command, client, cp, task);
	}

}
