package com.ibm.ralsalor.config.ant.appserver;

import com.ibm.ralsalor.config.ant.appserver.internal.Operation;

import org.apache.tools.ant.BuildException;

/**
 * Updates the Application Center on an application server.
 */
public class UpdateApplicationCenterTask extends AppCenterAppServerTask {

	@Override
	public void execute() throws BuildException {
		doExecute(Operation.UPDATE, "<updateApplicationCenter>");
	}
}
