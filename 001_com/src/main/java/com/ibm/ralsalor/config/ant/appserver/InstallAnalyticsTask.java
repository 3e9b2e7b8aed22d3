package com.ibm.ralsalor.config.ant.appserver;

import com.ibm.ralsalor.config.ant.appserver.internal.Operation;

import org.apache.tools.ant.BuildException;

/**
 * Installs the analytics service on an application server.
 */
public class InstallAnalyticsTask extends AnalyticsAppServerTask {

	@Override
	public void execute() throws BuildException {
		doExecute(Operation.INSTALL, "<installAnalytics>");
	}
}
