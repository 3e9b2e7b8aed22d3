package com.ibm.mfp.admin.ant.types;

import com.ibm.mfp.admin.ant.MFPAdmTask;
import com.ibm.mfp.admin.commands.ShowAppLicenseConfig;
import com.ibm.mfp.admin.restclient.ConnectionParams;
import com.ibm.mfp.admin.restclient.GetXMLClient;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.tools.ant.BuildException;

/**
 * A <code>show-license-config</code> element.
 */
public class ShowLicenseConfigElement extends AbstractGetXMLElement implements AppChild {

	/**
	 * Gets the element's tag name.
	 * 
	 * @return The element's tag name.
	 */
	@Override
	public String getTag() {
		// This element is nested in app and has no attributes of its own. Runtime and application
		// name come from the enclosing element.
		return "<show-license-config>";
	}

	/**
	 * Checks the syntax of this element and its sub-elements.
	 * 
	 * @param app
	 *            Application name.
	 * @param task
	 *            The <code>mfpadm</code> ANT task.
	 * @throws BuildException
	 *             If the syntax isn't valid.
	 */
	@Override
	public void syntaxCheck(String app, MFPAdmTask task) throws BuildException {
		// Only the superclass checks apply, and the app parameter is not examined.
		super.syntaxCheck(task);
	}

	/**
	 * Validates this element and its sub-elements.
	 * 
	 * @param app
	 *            Application name.
	 * @param task
	 *            The <code>mfpadm</code> ANT task.
	 * @throws BuildException
	 *             If this element has invalid semantics.
	 */
	@Override
	public void validate(String app, MFPAdmTask task) throws BuildException {
	}

	/**
	 * Executes the commands of this element and its sub-elements.
	 *
	 * @param rt
	 *            Runtime name.
	 * @param app
	 *            Application name.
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
	public void executeCommands(String rt, String app, CloseableHttpClient httpClient, ConnectionParams cp,
			MFPAdmTask task) throws BuildException {
		// rt and app arrive as parameters. Unlike SetLicenseConfig, there are no attribute values
		// to pass.
		GetXMLClient command = new ShowAppLicenseConfig(rt, app);
		executeCommand(command, httpClient, cp, task);
	}
}
