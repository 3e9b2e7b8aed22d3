/*
 * Ant task that installs a runtime by leaving all of the work to the doExecute method it inherits
 * from RuntimeAppServerTask.
 */
package com.ibm.ralsalor.config.ant.appserver;

import com.ibm.ralsalor.config.ant.appserver.internal.Operation;
import com.ibm.worklight.config.ant.appserver.RuntimeAppServerTask;

import org.apache.tools.ant.BuildException;

/**
 * Installs a runtime on an application server.
 */
public class InstallRuntimeTask extends RuntimeAppServerTask {

	@Override
	public void execute() throws BuildException {
		// Any BuildException thrown by doExecute reaches Ant unchanged, since nothing here catches
		// it.
		doExecute(Operation.INSTALL, "<installmobilefirstruntime>");
	}
}
