/*
 * Child of an adapter element that downloads the adapter's binary into a local file. The tofile
 * attribute is required and checked for presence only. executeCommands builds a GetAdapterBinary
 * for the runtime and adapter and hands it to a private helper. The helper writes the response to
 * tofile and turns any exception into a logged BuildException.
 */
package com.ibm.mfp.admin.ant.types;

import com.ibm.mfp.admin.ant.MFPAdmTask;
import com.ibm.mfp.admin.commands.GetAdapterBinary;
import com.ibm.mfp.admin.restclient.ConnectionParams;
import com.ibm.mfp.admin.restclient.GetBinaryClient;

import java.io.File;
import java.text.MessageFormat;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

public class GetBinaryElement implements AdapterChild {

	@Override
	public String getTag() {
		return "<get-binary>";
	}

	/**
	 * Destination path from the tofile attribute; it must be non-empty by the time commands run.
	 */
	private String tofile;

	public String getToFile() {
		return tofile;
	}

	public void setToFile(String tofile) {
		this.tofile = tofile;
	}

	/**
	 * Shared by any GetBinaryClient command; all exceptions are logged at error level and rethrown
	 * wrapped.
	 */
	private void executeCommand(final GetBinaryClient command, final CloseableHttpClient client,
			final ConnectionParams cp, final MFPAdmTask task) throws BuildException {
		try {
			// tofile is used as given, so a relative path resolves against the JVM's working
			// directory.
			command.execute(new File(tofile), client, cp);
		} catch (Exception e) {
			task.log(e, Project.MSG_ERR);
			throw new BuildException(e);
		} 
	}

	@Override
	public void syntaxCheck(final String adapter, final MFPAdmTask task) throws BuildException {
		// Null and "" both count as missing; the adapter name is not used in the check.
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
		GetAdapterBinary command = new GetAdapterBinary(runtime, adapter);
		executeCommand(command, client, cp, task);
	}

}
