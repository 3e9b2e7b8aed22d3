package com.ibm.mfp.admin.ant.types;

import com.ibm.mfp.admin.ant.MFPAdmTask;
import com.ibm.mfp.admin.commands.SetDeviceStatus;
import com.ibm.mfp.admin.restclient.ConnectionParams;

import java.text.MessageFormat;
import java.util.Locale;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.tools.ant.BuildException;

/**
 * A <code>set-status</code> element.
 */
public class SetDeviceStatusElement extends AbstractActionElement implements DeviceChild {

	/**
	 * Status value from the build file. It is required and must match one of five fixed values,
	 * ignoring case.
	 */
	private String status;

	/**
	 * Gets the element's tag name.
	 * 
	 * @return The element's tag name.
	 */
	@Override
	public String getTag() {
		return "<set-status>";
	}

	/**
	 * Gets the <code>status</code> attribute.
	 * 
	 * @return The <code>status</code> attribute.
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * Sets the <code>status</code> attribute.
	 * 
	 * @param status
	 *            The new value to set.
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Checks the syntax of this element and its sub-elements.
	 * 
	 * @param id
	 *            Device ID.
	 * @param task
	 *            The <code>mfpadm</code> ANT task.
	 * @throws BuildException
	 *             If the syntax isn't valid.
	 */
	@Override
	public void syntaxCheck(String id, MFPAdmTask task) throws BuildException {
		// The superclass checks run first, so their errors are reported before a missing or
		// unknown status.
		super.syntaxCheck(task);
		// An empty attribute counts as missing, the same as an absent one.
		if (status == null || status.equals("")) {
			throw new BuildException(MessageFormat.format(
					"Element {0} inside {1} inside {2} lacks an attribute ''{3}''.", getTag(), "<device>",
					"<mfpadm>", "status"));
		} else {
			// Locale.US keeps the uppercasing independent of the default locale. For example,
			// "disabled" still becomes "DISABLED" under a locale that maps 'i' to a dotted
			// capital.
			String statusU = getStatus().toUpperCase(Locale.US);
			// Any case passes, for example "Lost" or "stolen". The error message shows the value
			// as written.
			if (!statusU.equals("ACTIVE") && !statusU.equals("LOST") && !statusU.equals("STOLEN")
					&& !statusU.equals("EXPIRED") && !statusU.equals("DISABLED")) {
				throw new BuildException(MessageFormat.format(
						"Element {0} inside {1} inside {2}, attribute ''{3}'' should be one of {4}, {5}, {6}, {7}, {8}: {9}",
						getTag(), "<device>", "<mfpadm>", "status", "ACTIVE", "LOST", "STOLEN", "EXPIRED",
						"DISABLED", status));
			}
		}
	}

	/**
	 * Validates this element and its sub-elements.
	 * 
	 * @param id
	 *            Device ID.
	 * @param task
	 *            The <code>mfpadm</code> ANT task.
	 * @throws BuildException
	 *             If this element has invalid semantics.
	 */
	@Override
	public void validate(String id, MFPAdmTask task) throws BuildException {
	}

	/**
	 * Executes the commands of this element and its sub-elements.
	 * 
	 * @param runtime
	 *            Runtime name.
	 * @param id
	 *            Device ID.
	 * @param httpClient
	 *            HTTP client context.
	 * @param cp
	 *            Connection parameters.
	 * @param task
	 *            The <code>mfpadm</code> ANT task.
	 * @throws BuildException
	 *             If the execution fails.
	 */
	@Override
	public void executeCommands(String runtime, String id, CloseableHttpClient httpClient, ConnectionParams cp,
			MFPAdmTask task) throws BuildException {
		// The status is handed to the command exactly as written in the build file.
		SetDeviceStatus command = new SetDeviceStatus(runtime, id, getStatus());
		executeCommand(command, httpClient, cp, task);
	}
}
