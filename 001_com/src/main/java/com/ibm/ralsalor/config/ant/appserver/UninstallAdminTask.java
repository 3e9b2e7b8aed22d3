package com.ibm.ralsalor.config.ant.appserver;

import com.ibm.ralsalor.config.ant.appserver.internal.Operation;

import org.apache.tools.ant.BuildException;

/**
 * Uninstalls the server administration services on an application server.
 */
public class UninstallAdminTask extends AdminAppServerTask {

	@Override
	public void execute() throws BuildException {
		doExecute(Operation.UNINSTALL, "<uninstallmobilefirstadmin>");
	}
}
