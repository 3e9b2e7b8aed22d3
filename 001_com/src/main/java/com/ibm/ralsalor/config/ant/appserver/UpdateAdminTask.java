package com.ibm.ralsalor.config.ant.appserver;

import com.ibm.ralsalor.config.ant.appserver.internal.Operation;

import org.apache.tools.ant.BuildException;

/**
 * Updates the server administration services on an application server.
 */
public class UpdateAdminTask extends AdminAppServerTask {

	@Override
	public void execute() throws BuildException {
		doExecute(Operation.UPDATE, "<updatemobilefirstadmin>");
	}
}
