package com.ibm.mfp.admin.ant.types;

import com.ibm.mfp.admin.ant.MFPAdmTask;
import com.ibm.mfp.admin.commands.ShowApp;
import com.ibm.mfp.admin.restclient.GetXMLInterface;

import java.text.MessageFormat;

import org.apache.tools.ant.BuildException;

/**
 * A <code>show-app</code> element.
 */
public class ShowAppElement extends RuntimeGetXMLElement implements MFPAdmChild {

	/**
	 * Application name, required. The runtime is held by RuntimeGetXMLElement and read through
	 * getRuntime.
	 */
	private String name;

	/**
	 * Gets the element's tag name.
	 * 
	 * @return The element's tag name.
	 */
	@Override
	public String getTag() {
		return "<show-app>";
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
	 * Checks the syntax of this element and its sub-elements.
	 * 
	 * @param task
	 *            The <code>mfpadm</code> ANT task.
	 * @throws BuildException
	 *             If the syntax isn't valid.
	 */
	@Override
	public void syntaxCheck(MFPAdmTask task) throws BuildException {
		// The superclass checks run first, then name. An empty name counts as missing.
		super.syntaxCheck(task);
		if (name == null || name.equals("")) {
			throw new BuildException(MessageFormat.format(
					"Element {0} inside {1} lacks an attribute ''{2}''.", getTag(), "<mfpadm>", "name"));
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
	 * @return A <code>ShowApp</code> command.
	 */
	@Override
	protected GetXMLInterface createCommand() {
		// The runtime comes from the base class and the name from this element's attribute.
		return new ShowApp(getRuntime(), getName());
	}
}
