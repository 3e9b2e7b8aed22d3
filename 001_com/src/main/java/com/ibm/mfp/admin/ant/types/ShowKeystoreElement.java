package com.ibm.mfp.admin.ant.types;

import com.ibm.mfp.admin.ant.MFPAdmTask;
import com.ibm.mfp.admin.commands.ShowKeystore;
import com.ibm.mfp.admin.restclient.GetXMLInterface;

import org.apache.tools.ant.BuildException;

/**
 * A <code>show-keystore</code> element.
 */
public class ShowKeystoreElement extends RuntimeGetXMLElement implements MFPAdmChild {

	/**
	 * Gets the element's tag name.
	 * 
	 * @return The element's tag name.
	 */
	@Override
	public String getTag() {
		// There are no attributes of its own. The only input is the runtime held by
		// RuntimeGetXMLElement.
		return "<show-keystore>";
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
	 * @return A <code>ShowKeystore</code> command.
	 */
	@Override
	protected GetXMLInterface createCommand() {
		// The runtime is read from the base class through getRuntime.
		return new ShowKeystore(getRuntime());
	}
}
