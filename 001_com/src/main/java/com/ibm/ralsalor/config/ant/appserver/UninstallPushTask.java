/*
 * Ant task that removes the push service by running the inherited push-service logic with the
 * UNINSTALL operation.
 */
package com.ibm.ralsalor.config.ant.appserver;

import com.ibm.ralsalor.config.ant.appserver.internal.Operation;
import com.ibm.worklight.config.ant.appserver.PushAppServerTask;

import org.apache.tools.ant.BuildException;

/**
 * Uninstalls the push service on an application server.
 */
public class UninstallPushTask extends PushAppServerTask {

	@Override
	public void execute() throws BuildException {
		// The operation and this tag string both go to the inherited doExecute.
		doExecute(Operation.UNINSTALL, "<uninstallPush>");
	}
}
