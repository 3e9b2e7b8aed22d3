/*
 * Child of an app-version element that downloads that version's web resources into a local file.
 * The tofile attribute is required. validate adds no further checks. executeCommands builds a
 * GetAppVersionWebResources command and passes it to a private helper, which writes the download
 * to tofile. The helper logs any exception at error level and rethrows it as a BuildException.
 */
package com.ibm.mfp.admin.ant.types;

import com.ibm.mfp.admin.ant.MFPAdmTask;
import com.ibm.mfp.admin.commands.GetAppVersionWebResources;
import com.ibm.mfp.admin.restclient.ConnectionParams;
import com.ibm.mfp.admin.restclient.GetBinaryClient;

import java.io.File;
import java.text.MessageFormat;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

public class GetWebResourcesElement implements AppVersionChild {
	
	@Override
	public String getTag() {
		return "<get-web-resources>";
	}
	
	/**
	 * Destination path; syntaxCheck rejects null or empty, but nothing checks that its directory
	 * exists.
	 */
	private String tofile;
	public String getToFile() { return tofile; }
	public void setToFile(String tofile) { this.tofile = tofile; }	
	
	/**
	 * Works for any GetBinaryClient; an exception from the download or the file write aborts the
	 * build.
	 */
	private void executeCommand(final GetBinaryClient command,
			final CloseableHttpClient client,
			final ConnectionParams cp,
			final MFPAdmTask task) throws BuildException {
		try{
			command.execute(new File(tofile), client, cp);
		} catch (Exception e){
			task.log(e, Project.MSG_ERR);
			throw new BuildException(e);
		}
	}
	
	@Override
	public void syntaxCheck(final String app, final String environment, final String version, final MFPAdmTask task) throws BuildException {
		// The app, environment and version arguments are not used; only tofile is checked here.
		if (tofile == null || tofile.equals("")) {
			throw new BuildException(MessageFormat.format(
					"Element {0} inside {1} inside {2} lacks an attribute ''{3}''.",
					getTag(), "<app-version>", "<mfpadm>", "tofile"));
		}
	}

	@Override
	public void validate(final String app, final String environment, final String version, final MFPAdmTask task) throws BuildException {
		return;
	}

	@Override
	public void executeCommands(final String runtime, final String app, final String environment, final String version, final CloseableHttpClient client,
			final ConnectionParams cp, final MFPAdmTask task) throws BuildException {
		// The four names select the app version whose web resources are downloaded.
		GetAppVersionWebResources command = new GetAppVersionWebResources(runtime, app, environment, version);
		executeCommand(command, client, cp, task);
	}
				
}
