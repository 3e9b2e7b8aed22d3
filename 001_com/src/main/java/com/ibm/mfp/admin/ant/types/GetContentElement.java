/*
 * Downloads content into a local file for either an adapter or an app version, since it serves
 * both parent elements. Each parent gets its own overloads of syntaxCheck, validate and
 * executeCommands. The adapter path builds GetAdapterContent and the app-version path builds
 * GetAppVersionContent. Both go through one private helper that writes to tofile and turns
 * exceptions into a logged BuildException.
 */
package com.ibm.mfp.admin.ant.types;

import com.ibm.mfp.admin.ant.MFPAdmTask;
import com.ibm.mfp.admin.commands.GetAdapterContent;
import com.ibm.mfp.admin.commands.GetAppVersionContent;
import com.ibm.mfp.admin.restclient.ConnectionParams;
import com.ibm.mfp.admin.restclient.GetBinaryClient;

import java.io.File;
import java.text.MessageFormat;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

public class GetContentElement implements AdapterChild, AppVersionChild {

	@Override
	public String getTag() {
		return "<get-content>";
	}

	/**
	 * A single tofile attribute serves both uses; each syntaxCheck overload requires it to be
	 * non-empty.
	 */
	private String tofile;

	public String getToFile() {
		return tofile;
	}

	public void setToFile(String tofile) {
		this.tofile = tofile;
	}

	/**
	 * Accepts any GetBinaryClient, which lets the adapter and app-version commands share one
	 * write-and-report path.
	 */
	private void executeCommand(final GetBinaryClient command, final CloseableHttpClient client,
			final ConnectionParams cp, final MFPAdmTask task) throws BuildException {
		try {
			command.execute(new File(tofile), client, cp);
		} catch (Exception e) {
			task.log(e, Project.MSG_ERR);
			throw new BuildException(e);
		} 
	}

	/**
	 * Adapter variant: the error message names <adapter> as the parent.
	 */
	@Override
	public void syntaxCheck(final String adapter, final MFPAdmTask task) throws BuildException {
		if (tofile == null || tofile.equals("")) {
			throw new BuildException(MessageFormat.format("Element {0} inside {1} inside {2} lacks an attribute ''{3}''.", getTag(), "<adapter>",
					"<mfpadm>", "tofile"));
		}
	}

	@Override
	public void validate(final String adapter, final MFPAdmTask task) throws BuildException {
		return;
	}

	@Override
	public void executeCommands(final String runtime, final String adapter, final CloseableHttpClient client,
			final ConnectionParams cp, final MFPAdmTask task) throws BuildException {
		// Only the runtime and adapter names identify the content here.
		GetAdapterContent command = new GetAdapterContent(runtime, adapter);
		executeCommand(command, client, cp, task);
	}

	/**
	 * App-version variant: the same tofile rule as for adapters, but the message names
	 * <app-version> as the parent.
	 */
	@Override
	public void syntaxCheck(final String app, final String environment, final String version, final MFPAdmTask task)
			throws BuildException {
		if (tofile == null || tofile.equals("")) {
			throw new BuildException(MessageFormat.format("Element {0} inside {1} inside {2} lacks an attribute ''{3}''.", getTag(), "<app-version>",
					"<mfpadm>", "tofile"));
		}
	}

	@Override
	public void validate(final String app, final String environment, final String version, final MFPAdmTask task)
			throws BuildException {
		return;
	}

	@Override
	public void executeCommands(final String runtime, final String app, final String environment, final String version,
			final CloseableHttpClient client, final ConnectionParams cp, final MFPAdmTask task) throws BuildException {
		// Runtime, app, environment and version together select which version's content is
		// fetched.
		GetAppVersionContent command = new GetAppVersionContent(runtime, app, environment, version);
		executeCommand(command, client, cp, task);
	}

}
