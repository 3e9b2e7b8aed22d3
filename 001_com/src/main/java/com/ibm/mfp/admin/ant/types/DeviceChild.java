package com.ibm.mfp.admin.ant.types;

import com.ibm.mfp.admin.ant.MFPAdmTask;
import com.ibm.mfp.admin.restclient.ConnectionParams;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.tools.ant.BuildException;

/**
 * Element nested in a device element. Each call receives the device id, and executeCommands also
 * receives the enclosing runtime.
 */
public interface DeviceChild {

	/** Get the tag of the element */
	public String getTag();

	/** Syntax-check the element */
	public void syntaxCheck(String device, MFPAdmTask task) throws BuildException;

	/** Validate the content of the element: invalid values */
	public void validate(String device, MFPAdmTask task) throws BuildException;

	/** Execute the corresponding command(s) */
	public void executeCommands(String runtime, String device, CloseableHttpClient client,
			ConnectionParams cp, MFPAdmTask task) throws BuildException;

}
