package com.ibm.ralsalor.config.ant.appserver;

import com.ibm.ralsalor.config.ant.appserver.internal.Operation;

import org.apache.tools.ant.BuildException;

/**
 * Installs the server administration services on an application server.
 */
public class InstallAdminTask extends AdminAppServerTask {

	@Override
	public void execute() throws BuildException {
		doExecute(Operation.INSTALL, "<installmobilefirstadmin>");
	}
}
