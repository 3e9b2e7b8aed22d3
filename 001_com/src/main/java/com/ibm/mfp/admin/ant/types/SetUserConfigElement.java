package com.ibm.mfp.admin.ant.types;

import com.ibm.mfp.admin.ant.MFPAdmTask;
import com.ibm.mfp.admin.commands.SetAdapterUserConfig;
import com.ibm.mfp.admin.commands.SetAdapterUserConfigProperty;
import com.ibm.mfp.admin.commands.SetAppVersionUserConfig;
import com.ibm.mfp.admin.commands.SetAppVersionUserConfigProperty;
import com.ibm.mfp.admin.commands.SetUserConfig;
import com.ibm.mfp.admin.commands.SetUserConfigProperty;
import com.ibm.mfp.admin.restclient.ActionInterface;
import com.ibm.mfp.admin.restclient.ConnectionParams;

import java.io.File;
import java.text.MessageFormat;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.tools.ant.BuildException;

/**
 * A <code>set-user-config</code> element.
 */
public class SetUserConfigElement extends AbstractActionElement implements MFPAdmChild, AdapterChild, AppVersionChild {

	/**
	 * The element may sit directly in mfpadm, in adapter or in app-version. Only the first
	 * placement allows runtime; the other two get the runtime as a method parameter. The config
	 * comes either from file or from the property and value pair, never both.
	 */
	private String runtime, file, property, value;

	/**
	 * Gets the element's tag name.
	 * 
	 * @return The element's tag name.
	 */
	@Override
	public String getTag() {
		return "<set-user-config>";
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
	 * Gets the <code>property</code> attribute.
	 * 
	 * @return The <code>property</code> attribute.
	 */
	public String getProperty() {
		return this.property;
	}

	/**
	 * Sets the <code>property</code> attribute.
	 * 
	 * @param property
	 *            The new value to set.
	 */
	public void setProperty(String property) {
		this.property = property;
	}

	/**
	 * Gets the <code>value</code> attribute.
	 * 
	 * @return The <code>value</code> attribute.
	 */
	public String getValue() {
		return this.value;
	}

	/**
	 * Sets the <code>value</code> attribute.
	 * 
	 * @param value
	 *            The new value to set.
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Checks the <code>file</code>, <code>property</code> and <code>value</code> attributes.
	 *
	 * @throws BuildException
	 *             If the attributes are invalid.
	 */
	private void syntaxCheckFilePropertyValue() throws BuildException {
		// Without file, both property and value are required. The first two checks name the
		// specific missing attribute, and the last check catches the remaining cases.
		if (file == null || file.equals("")) {
			if (property == null || property.equals("")) {
				// Value given but property missing, so property is the attribute to report.
				if (value != null && !value.equals("")) {
					throw new BuildException(MessageFormat.format(
							"Element {0} inside {1} lacks an attribute ''{2}''.", getTag(), "<mfpadm>", "property"));
				}
			} else {
				// Only null is rejected here. Value="" passes and is handed on as an empty string.
				if (value == null) {
					throw new BuildException(MessageFormat.format(
							"Element {0} inside {1} lacks an attribute ''{2}''.", getTag(), "<mfpadm>", "value"));
				}
			}
			// Reached when property is missing, for example when none of the three attributes is
			// given, or when property is absent and value is "".
			if (property == null || property.equals("") || value == null) {
				throw new BuildException(
						MessageFormat.format(
								"Element {0} inside {1} lacks an attribute ''{2}'' or the attributes ''{3}'' and ''{4}''.",
								getTag(), "<mfpadm>", "file", "property", "value"));
			}
		} else {
			// With file, property and value must be absent or empty. A value of "" alongside file
			// is accepted.
			if (property != null && !property.equals("")) {
				throw new BuildException(
						MessageFormat.format("Element {0} inside {1}: The attribute ''{2}'' cannot be specified with the attribute ''{3}''.",
								getTag(), "<mfpadm>", "file", "property"));
			}
			if (value != null && !value.equals("")) {
				throw new BuildException(
						MessageFormat.format("Element {0} inside {1}: The attribute ''{2}'' cannot be specified with the attribute ''{3}''.",
								getTag(), "<mfpadm>", "file", "value"));
			}
		}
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
		// Here the attribute checks run before the superclass check, unlike most elements, so a
		// missing runtime is reported first.
		if (runtime == null || runtime.equals("")) {
			throw new BuildException(MessageFormat.format(
					"Element {0} inside {1} lacks an attribute ''{2}''.", getTag(), "<mfpadm>", "runtime"));
		}
		syntaxCheckFilePropertyValue();
		super.syntaxCheck(task);
	}

	/**
	 * Verifies that the file exists.
	 * 
	 * @throws BuildException
	 *             If the file doesn't exist.
	 */
	private void validateFile() throws BuildException {
		// Only existence is checked, so a directory also passes. An empty file means the property
		// form is in use and there is nothing to check.
		if (file != null && !file.equals("")) {
			File f = new File(file);
			if (!f.exists()) {
				throw new BuildException(MessageFormat.format(
						"Element {0} inside {1}, attribute ''{2}'' is invalid: file {3} does not exist.", getTag(),
						"<mfpadm>", "file", file));
			}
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
		validateFile();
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
		ActionInterface command;
		// This uses the same empty test as the syntax check, so the property form is chosen
		// exactly when file was not given. In that case syntaxCheck has required property and a
		// non-null value.
		if (file == null || file.equals("")) {
			command = new SetUserConfigProperty(runtime, property, value);
		} else {
			command = new SetUserConfig(runtime, new File(file));
		}
		executeCommand(command, httpClient, cp, task);
	}

	/**
	 * Checks the syntax of this element and its sub-elements.
	 * 
	 * @param adapter
	 *            The adapter's name.
	 * @param task
	 *            The <code>mfpadm</code> ANT task.
	 * @throws BuildException
	 *             If the syntax isn't valid.
	 */
	@Override
	public void syntaxCheck(String adapter, MFPAdmTask task) throws BuildException {
		// Any runtime attribute is rejected, even an empty one, because the runtime arrives as the
		// rt parameter of executeCommands.
		if (runtime != null) {
			throw new BuildException(MessageFormat.format(
					"Element {0} inside {1} inside {2} does not support the attribute ''{3}''.", getTag(),
					"<adapter>", "<mfpadm>", "runtime"));
		}
		syntaxCheckFilePropertyValue();
		super.syntaxCheck(task);
	}

	/**
	 * Validates this element and its sub-elements.
	 * 
	 * @param adapter
	 *            The adapter's name.
	 * @param task
	 *            The <code>mfpadm</code> ANT task.
	 * @throws BuildException
	 *             If this element has invalid semantics.
	 */
	@Override
	public void validate(String adapter, MFPAdmTask task) throws BuildException {
		validateFile();
	}

	/**
	 * Executes the commands of this element and its sub-elements.
	 * 
	 * @param rt
	 *            Runtime name.
	 * @param adapter
	 *            The adapter's name.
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
	public void executeCommands(String rt, String adapter, CloseableHttpClient httpClient, ConnectionParams cp,
			MFPAdmTask task) throws BuildException {
		ActionInterface command;
		// rt and adapter come from the enclosing adapter element, not from attributes.
		if (file == null || file.equals("")) {
			command = new SetAdapterUserConfigProperty(rt, adapter, property, value);
		} else {
			command = new SetAdapterUserConfig(rt, adapter, new File(file));
		}
		executeCommand(command, httpClient, cp, task);
	}

	/**
	 * Checks the syntax of this element and its sub-elements.
	 * 
	 * @param app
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
	public void syntaxCheck(String app, String env, String ver, MFPAdmTask task) throws BuildException {
		// Same rule as inside adapter: runtime must not be given at all, because rt is passed in.
		if (runtime != null) {
			throw new BuildException(MessageFormat.format(
					"Element {0} inside {1} inside {2} does not support the attribute ''{3}''.", getTag(),
					"<app-version>", "<mfpadm>", "runtime"));
		}
		syntaxCheckFilePropertyValue();
		super.syntaxCheck(task);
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
		validateFile();
	}

	/**
	 * Executes the commands of this element and its sub-elements.
	 * 
	 * @param rt
	 *            Runtime name.
	 * @param name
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
	public void executeCommands(String rt, String name, String env, String ver, CloseableHttpClient httpClient,
			ConnectionParams cp, MFPAdmTask task) throws BuildException {
		ActionInterface command;
		// rt, name, env and ver come from the enclosing app-version element. Only the config
		// source depends on this element's attributes.
		if (file == null || file.equals("")) {
			command = new SetAppVersionUserConfigProperty(rt, name, env, ver, property, value);
		} else {
			command = new SetAppVersionUserConfig(rt, name, env, ver, new File(file));
		}
		executeCommand(command, httpClient, cp, task);
	}
}
