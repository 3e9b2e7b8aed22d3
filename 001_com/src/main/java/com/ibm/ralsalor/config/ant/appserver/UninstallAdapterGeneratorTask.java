/*
 * Ant task that removes the adapter generator service by calling the doExecute method it inherits
 * from AdapterGeneratorAppServerTask.
 */
package com.ibm.ralsalor.config.ant.appserver;

import com.ibm.ralsalor.config.ant.appserver.internal.Operation;
import com.ibm.worklight.config.ant.appserver.AdapterGeneratorAppServerTask;

import org.apache.tools.ant.BuildException;

/**
 * Uninstalls the adapter generator service on an application server.
 */
public class UninstallAdapterGeneratorTask extends AdapterGeneratorAppServerTask {

	@Override
	public void execute() throws BuildException {
		// Same call as the install tasks, but it selects Operation.UNINSTALL, and any
		// BuildException reaches Ant unchanged.
		doExecute(Operation.UNINSTALL, "<uninstallAdapterGenerator>");
	}
}
