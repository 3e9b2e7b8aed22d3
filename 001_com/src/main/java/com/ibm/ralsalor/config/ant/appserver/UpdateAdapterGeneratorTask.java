/*
 * Ant task that updates the adapter generator service by running the inherited adapter-generator
 * logic with the UPDATE operation.
 */
package com.ibm.ralsalor.config.ant.appserver;

import com.ibm.ralsalor.config.ant.appserver.internal.Operation;
import com.ibm.worklight.config.ant.appserver.AdapterGeneratorAppServerTask;

import org.apache.tools.ant.BuildException;

/**
 * Updates the adapter generator service on an application server.
 */
public class UpdateAdapterGeneratorTask extends AdapterGeneratorAppServerTask {

	@Override
	public void execute() throws BuildException {
		// Only the operation and the tag string differ between this task and its install or
		// uninstall siblings.
		doExecute(Operation.UPDATE, "<updateAdapterGenerator>");
	}
}
