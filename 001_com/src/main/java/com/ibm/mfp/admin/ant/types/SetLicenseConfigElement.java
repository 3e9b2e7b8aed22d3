package com.ibm.mfp.admin.ant.types;

import com.ibm.mfp.admin.ant.MFPAdmTask;
import com.ibm.mfp.admin.commands.SetAppLicenseConfig;
import com.ibm.mfp.admin.restclient.ActionInterface;
import com.ibm.mfp.admin.restclient.ConnectionParams;

import java.text.MessageFormat;
import java.util.Locale;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.tools.ant.BuildException;

/**
 * A <code>set-license-config</code> element.
 */
public class SetLicenseConfigElement extends AbstractActionElement implements AppChild {

	/**
	 * Both attributes are required, and each must match its own fixed set of values, ignoring
	 * case.
	 */
	private String appType, licenseType;

	/**
	 * Gets the element's tag name.
	 * 
	 * @return The element's tag name.
	 */
	@Override
	public String getTag() {
		return "<set-license-config>";
	}

	/**
	 * Gets the <code>appType</code> attribute.
	 * 
	 * @return The <code>appType</code> attribute.
	 */
	public String getAppType() {
		return this.appType;
	}

	/**
	 * Sets the <code>appType</code> attribute.
	 * 
	 * @param appType
	 *            The new value to set.
	 */
	public void setAppType(String appType) {
		this.appType = appType;
	}

	/**
	 * Gets the <code>licenseType</code> attribute.
	 * 
	 * @return The <code>licenseType</code> attribute.
	 */
	public String getLicenseType() {
		return this.licenseType;
	}

	/**
	 * Sets the <code>licenseType</code> attribute.
	 * 
	 * @param licenseType
	 *            The new value to set.
	 */
	public void setLicenseType(String licenseType) {
		this.licenseType = licenseType;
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
		// The superclass checks run first. Then appType is checked in full before licenseType, so
		// only the first bad attribute is reported.
		super.syntaxCheck(task);
		// An empty attribute counts as missing.
		if (appType == null || appType.equals("")) {
			throw new BuildException(MessageFormat.format(
					"Element {0} inside {1} lacks an attribute ''{2}''.", getTag(), "<mfpadm>", "appType"));
		} else {
			// Locale.US keeps the uppercasing the same whatever the default locale is.
			String appTypeU = appType.toUpperCase(Locale.US);
			// "b2c" and "B2e" are accepted. The error message shows the uppercased value, not the
			// text as written.
			if (!appTypeU.equals("B2C") && !appTypeU.equals("B2E")) {
				throw new BuildException(MessageFormat.format(
						"Element {0} inside {1}, attribute ''{2}'' should be one of {3}, {4}: {5}",
						getTag(), "<mfpadm>", "appType", "B2C", "B2E", appTypeU));
			}
		}
		if (licenseType == null || licenseType.equals("")) {
			throw new BuildException(MessageFormat.format(
					"Element {0} inside {1} lacks an attribute ''{2}''.", getTag(), "<mfpadm>", "licenseType"));
		} else {
			String licenseTypeU = licenseType.toUpperCase(Locale.US);
			// For example, "non_production" passes as "NON_PRODUCTION".
			if (!licenseTypeU.equals("APPLICATION") && !licenseTypeU.equals("ADDITIONAL_BRAND_DEPLOYMENT")
					&& !licenseTypeU.equals("NON_PRODUCTION")) {
				throw new BuildException(MessageFormat.format(
						"Element {0} inside {1}, attribute ''{2}'' should be one of {3}, {4}, {5}: {6}",
						getTag(), "<mfpadm>", "licenseType", "APPLICATION", "ADDITIONAL_BRAND_DEPLOYMENT",
						"NON_PRODUCTION", licenseTypeU));
			}
		}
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
		// This relies on syntaxCheck having rejected null values. The command receives the
		// uppercased forms, so "b2e" is sent as "B2E".
		String appTypeU = appType.toUpperCase(Locale.US);
		String licenseTypeU = licenseType.toUpperCase(Locale.US);
		ActionInterface command = new SetAppLicenseConfig(rt, app, appTypeU, licenseTypeU);
		executeCommand(command, httpClient, cp, task);
	}
}
