/*
 * Ant task that updates a runtime by running the inherited runtime logic with the UPDATE
 * operation.
 */
package com.ibm.ralsalor.config.ant.appserver;

import com.ibm.ralsalor.config.ant.appserver.internal.Operation;
import com.ibm.worklight.config.ant.appserver.RuntimeAppServerTask;

import org.apache.tools.ant.BuildException;

/**
 * Updates a runtime on an application server.
 */
public class UpdateRuntimeTask extends RuntimeAppServerTask {

	@Override
	public void execute() throws BuildException {
		// The operation and this tag string, which names the task, both go to the inherited
		// doExecute.
		doExecute(Operation.UPDATE, "<updatemobilefirstruntime>");
	}
}
