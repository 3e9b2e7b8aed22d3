/*
 * Runs commands on this host as the current user: programs run unchanged, command lines go to
 * cmd.exe when the file separator is a backslash, else to a Unix shell.
 */
package com.ibm.ralsalor.config.util.exec;

import com.ibm.ralsalor.config.util.osenv.UnixUtil;
import com.ibm.ralsalor.config.util.osenv.WindowsUtil;

import java.io.File;

/**
 * A session that runs commands on this host as the current user.
 */
public class LocalSameUserSession extends LocalSession {

	public LocalSameUserSession() throws ExecException {
		// Runs echo through the shell, so construction fails with ExecException if commands cannot
		// run.
		testDummy();
	}

	@Override
	String[] computeRealInvocation(String[] invocation) {
		return invocation;
	}

	@Override
	String[] computeShellInvocation(String command) {
		if (File.separatorChar == '\\')
			return WindowsUtil.computeCmdExeInvocation(command);
		return UnixUtil.computeShellInvocation(command);
	}
}
