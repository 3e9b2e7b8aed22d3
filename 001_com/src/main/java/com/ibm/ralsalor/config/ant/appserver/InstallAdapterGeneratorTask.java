/*
 * Ant task whose execute passes the INSTALL operation and the tag text <installAdapterGenerator>
 * to the inherited doExecute, which does all the work.
 */
package com.ibm.ralsalor.config.ant.appserver;

import com.ibm.ralsalor.config.ant.appserver.internal.Operation;
import com.ibm.worklight.config.ant.appserver.AdapterGeneratorAppServerTask;

import org.apache.tools.ant.BuildException;

public class InstallAdapterGeneratorTask extends AdapterGeneratorAppServerTask {
	
	@Override
	public void execute() throws BuildException {
		doExecute(Operation.INSTALL, "<installAdapterGenerator>");
	}
}
