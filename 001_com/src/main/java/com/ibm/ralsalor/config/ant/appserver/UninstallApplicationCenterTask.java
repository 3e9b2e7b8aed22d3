package com.ibm.ralsalor.config.ant.appserver;

import com.ibm.ralsalor.config.ant.appserver.internal.Operation;

import org.apache.tools.ant.BuildException;

/**
 * Uninstalls the Application Center on an application server.
 */
public class UninstallApplicationCenterTask extends AppCenterAppServerTask {

	@Override
	public void execute() throws BuildException {
		doExecute(Operation.UNINSTALL, "<uninstallApplicationCenter>");
	}
}
