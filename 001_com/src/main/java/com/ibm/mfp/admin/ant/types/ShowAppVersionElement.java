package com.ibm.mfp.admin.ant.types;

import com.ibm.mfp.admin.ant.MFPAdmTask;
import com.ibm.mfp.admin.commands.ShowAppVersion;
import com.ibm.mfp.admin.restclient.GetXMLInterface;

import java.text.MessageFormat;

import org.apache.tools.ant.BuildException;

/**
 * A <code>show-app-version</code> element.
 */
public class ShowAppVersionElement extends RuntimeGetXMLElement implements MFPAdmChild {

	/**
	 * All three attributes are required. Together with the runtime from the base class, they are
	 * the four arguments of ShowAppVersion.
	 */
	private String name, environment, version;

	/**
	 * Gets the element's tag name.
	 * 
	 * @return The element's tag name.
	 */
	@Override
	public String getTag() {
		return "<show-app-version>";
	}

	/**
	 * Gets the <code>name</code> attribute.
	 * 
	 * @return The <code>name</code> attribute.
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Sets the <code>name</code> attribute.
	 * 
	 * @param name
	 *            The new value to set.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Gets the <code>environment</code> attribute.
	 * 
	 * @return The <code>environment</code> attribute.
	 */
	public String getEnvironment() {
		return this.environment;
	}

	/**
	 * Sets the <code>environment</code> attribute.
	 * 
	 * @param environment
	 *            The new value to set.
	 */
	public void setEnvironment(String environment) {
		this.environment = environment;
	}

	/**
	 * Gets the <code>version</code> attribute.
	 * 
	 * @return The <code>version</code> attribute.
	 */
	public String getVersion() {
		return this.version;
	}

	/**
	 * Sets the <code>version</code> attribute.
	 * 
	 * @param version
	 *            The new value to set.
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * Checks the syntax of this element and its sub-elements.
	 * 
	 * @param task
	 *            The <code>mfpadm</code> ANT task.
	 * @throws BuildException
	 *             If the syntax isn't valid.
	 */
	@Override
	public void syntaxCheck(MFPAdmTask task) throws BuildException {
		// The superclass checks run first, then name, environment and version in that order. Only
		// the first missing attribute is reported, and an empty value counts as missing.
		super.syntaxCheck(task);
		if (name == null || name.equals("")) {
			throw new BuildException(MessageFormat.format(
					"Element {0} inside {1} lacks an attribute ''{2}''.", getTag(), "<mfpadm>", "name"));
		}
		if (environment == null || environment.equals("")) {
			throw new BuildException(MessageFormat.format(
					"Element {0} inside {1} lacks an attribute ''{2}''.", getTag(), "<mfpadm>", "environment"));
		}
		if (version == null || version.equals("")) {
			throw new BuildException(MessageFormat.format(
					"Element {0} inside {1} lacks an attribute ''{2}''.", getTag(), "<mfpadm>", "version"));
		}
	}

	/**
	 * Validates this element and its sub-elements.
	 * 
	 * @param task
	 *            The <code>mfpadm</code> ANT task.
	 * @throws BuildException
	 *             If this element has invalid semantics.
	 */
	@Override
	public void validate(MFPAdmTask task) throws BuildException {
	}

	/**
	 * Creates the command to execute.
	 * 
	 * @return A <code>ShowAppVersion</code> command.
	 */
	@Override
	protected GetXMLInterface createCommand() {
		// Arguments are passed in runtime, name, environment, version order, matching the
		// ShowAppVersion constructor.
		return new ShowAppVersion(getRuntime(), getName(), getEnvironment(), getVersion());
	}
}
