package com.ibm.mfp.admin.ant.types;

import com.ibm.mfp.admin.ant.MFPAdmTask;
import com.ibm.mfp.admin.commands.ShowConfidentialClients;
import com.ibm.mfp.admin.restclient.ConnectionParams;
import com.ibm.mfp.admin.restclient.GetJSONOrXMLInterface;

import java.text.MessageFormat;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.tools.ant.BuildException;

/**
 * A <code>show-confidential-clients</code> element.
 */
public class ShowConfidentialClientsElement extends AbstractGetJSONOrXMLElement implements MFPAdmChild {

	/**
	 * This class declares its own runtime attribute. Its base is AbstractGetJSONOrXMLElement, not
	 * RuntimeGetXMLElement, so getRuntime is defined here.
	 */
	private String runtime;

	/**
	 * Gets the element's tag name.
	 * 
	 * @return The element's tag name.
	 */
	@Override
	public String getTag() {
		return "<show-confidential-clients>";
	}

	/**
	 * Gets the <code>runtime</code> attribute.
	 * 
	 * @return The <code>runtime</code> attribute.
	 */
	public String getRuntime() {
		return this.runtime;
	}

	/**
	 * Sets the <code>runtime</code> attribute.
	 *
	 * @param runtime
	 *            The new value to set.
	 */
	public void setRuntime(String runtime) {
		this.runtime = runtime;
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
		// The superclass errors are reported before a missing runtime. An empty runtime counts as
		// missing.
		super.syntaxCheck(task);
		if (this.runtime == null || this.runtime.equals("")) {
			throw new BuildException(MessageFormat.format(
					"Element {0} inside {1} lacks an attribute ''{2}''.", getTag(), "<mfpadm>", "runtime"));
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
	 * Executes the commands of this element and its sub-elements.
	 * 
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
	public void executeCommands(CloseableHttpClient httpClient, ConnectionParams cp, MFPAdmTask task)
			throws BuildException {
		// This relies on syntaxCheck having rejected a missing or empty runtime.
		GetJSONOrXMLInterface command = new ShowConfidentialClients(getRuntime());
		executeCommand(command, httpClient, cp, task);
	}
}
