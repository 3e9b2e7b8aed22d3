package com.ibm.ralsalor.config.ant.appserver;

import com.ibm.ralsalor.config.ant.appserver.internal.Operation;

import org.apache.tools.ant.BuildException;

/**
 * Uninstalls the analytics service on an application server.
 */
public class UninstallAnalyticsTask extends AnalyticsAppServerTask {

	@Override
	public void execute() throws BuildException {
		doExecute(Operation.UNINSTALL, "<uninstallAnalytics>");
	}
}
