/*
 * Without the org.eclipse.core.externaltools bundle, App Register must report the missing program
 * launch configuration type in a CoreException message rather than fail in some other way.
 */
package com.ibm.mfp.core.cli;

import static org.junit.Assert.assertTrue;

import com.ibm.mfp.core.osgi.EclipseRuntime;

import org.junit.Test;

public class MFPCLITest {

	@Test
	public void missingProgramLaunchTypeIsReportedAsCoreException() throws Exception {
		EclipseRuntime eclipse = new EclipseRuntime("org.eclipse.core.externaltools");
		try {
			String message = (String) eclipse.call("com.ibm.mfp.core.osgi.CoreProbe", "register");
			assertTrue(message, message.contains("org.eclipse.ui.externaltools.ProgramLaunchConfigurationType"));
		} finally {
			eclipse.stop();
		}
	}
}
