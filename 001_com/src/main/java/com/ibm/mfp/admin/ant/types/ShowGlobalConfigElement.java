package com.ibm.mfp.admin.ant.types;

import com.ibm.mfp.admin.ant.MFPAdmTask;
import com.ibm.mfp.admin.commands.ShowGlobalConfig;
import com.ibm.mfp.admin.restclient.GetXMLInterface;

import org.apache.tools.ant.BuildException;

/**
 * A <code>show-global-config</code> element.
 */
public class ShowGlobalConfigElement extends GetXMLElement implements MFPAdmChild {

	/**
	 * Gets the element's tag name.
	 * 
	 * @return The element's tag name.
	 */
	@Override
	public String getTag() {
		// There are no attributes of its own. The command takes no arguments, unlike the
		// runtime-based show elements.
		return "<show-global-config>";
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
		// Only the superclass checks apply.
		super.syntaxCheck(task);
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
	 * @return A <code>ShowGlobalConfig</code> command.
	 */
	@Override
	protected GetXMLInterface createCommand() {
		// No value from this element is passed to the command.
		return new ShowGlobalConfig();
	}
}
