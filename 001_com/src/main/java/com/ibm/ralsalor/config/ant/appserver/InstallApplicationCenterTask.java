package com.ibm.ralsalor.config.ant.appserver;

import com.ibm.ralsalor.config.ant.appserver.internal.Operation;

import org.apache.tools.ant.BuildException;

/**
 * Installs the Application Center on an application server.
 */
public class InstallApplicationCenterTask extends AppCenterAppServerTask {

	@Override
	public void execute() throws BuildException {
		doExecute(Operation.INSTALL, "<installApplicationCenter>");
	}
}
