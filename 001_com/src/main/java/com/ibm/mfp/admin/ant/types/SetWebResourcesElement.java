package com.ibm.mfp.admin.ant.types;

import com.ibm.mfp.admin.ant.MFPAdmTask;
import com.ibm.mfp.admin.commands.SetAppVersionWebResources;
import com.ibm.mfp.admin.restclient.ActionClient;
import com.ibm.mfp.admin.restclient.ConnectionParams;

import java.io.File;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.tools.ant.BuildException;

/**
 * A <code>set-web-resources</code> element.
 */
public class SetWebResourcesElement extends AbstractActionElement implements AppVersionChild {

	/**
	 * Path handed to SetAppVersionWebResources as a File.
	 */
	private String file;

	/**
	 * Gets the element's tag name.
	 * 
	 * @return The element's tag name.
	 */
	@Override
	public String getTag() {
		return "<set-web-resources>";
	}

	/**
	 * Gets the <code>file</code> attribute.
	 * 
	 * @return The <code>file</code> attribute.
	 */
	public String getFile() {
		return this.file;
	}

	/**
	 * Sets the <code>file</code> attribute.
	 * 
	 * @param file
	 *            The new value to set.
	 */
	public void setFile(String file) {
		this.file = file;
	}

	/**
	 * Checks the syntax of this element and its sub-elements.
	 * 
	 * @param name
	 *            Application name.
	 * @param env
	 *            Environment.
	 * @param ver
	 *            App version.
	 * @param task
	 *            The <code>mfpadm</code> ANT task.
	 * @throws BuildException
	 *             If the syntax isn't valid.
	 */
	@Override
	public void syntaxCheck(String name, String env, String ver, MFPAdmTask task) throws BuildException {
		// The file attribute is required. App, environment and version come from the
		// enclosing app-version element.
		super.syntaxCheck(task);
		if (file == null)
			throw new BuildException("The 'file' attribute is required in " + getTag());
	}

	/**
	 * Validates this element and its sub-elements.
	 * 
	 * @param name
	 *            Application name.
	 * @param env
	 *            Environment.
	 * @param ver
	 *            App version.
	 * @param task
	 *            The <code>mfpadm</code> ANT task.
	 * @throws BuildException
	 *             If this element has invalid semantics.
	 */
	@Override
	public void validate(String name, String env, String ver, MFPAdmTask task) throws BuildException {
	}

	/**
	 * Executes the commands of this element and its sub-elements.
	 * 
	 * @param runtime
	 *            Runtime name.
	 * @param app
	 *            Application name.
	 * @param env
	 *            Environment.
	 * @param ver
	 *            App version.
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
	public void executeCommands(String runtime, String app, String env, String ver, CloseableHttpClient httpClient,
			ConnectionParams cp, MFPAdmTask task) throws BuildException {
		// runtime, app, env and ver are supplied by the enclosing element. A relative file path
		// resolves against the working directory of the JVM, as java.io.File does.
		ActionClient command = new SetAppVersionWebResources(runtime, app, env, ver, new File(file));
		executeCommand(command, httpClient, cp, task);
	}
}
