/*
 * Runs commands and copies files as another local user through /bin/su, building su invocations
 * whose argument order differs between Linux and other Unix systems. The constructor calls
 * testDummy, so a failure there surfaces as an ExecException before the session is used. Each copy
 * goes through the parent class first, then chown hands the new file to the named user.
 */
package com.ibm.ralsalor.config.util.exec;

import com.ibm.ralsalor.config.util.osenv.OSEnvUtil;
import com.ibm.ralsalor.config.util.osenv.UnixUtil;

import java.io.File;
import java.io.InputStream;

class LocalSuSession extends LocalSession {
	
	private final String userName;
	private final String os;
	
	public LocalSuSession(String userName) throws ExecException {
		this.userName = userName;
		// Read once here; only an exact "Linux" selects the Linux argument order below.
		os = System.getProperty("os.name");
		testDummy();
	}

	@Override
	String[] computeRealInvocation(String[] invocation) {
		return computeShellInvocation(UnixUtil.computeShellCommand(invocation));
	}

	@Override
	String[] computeShellInvocation(String command) {
		if ("Linux".equals(os)) {
			// Unlike other Unix platforms, Su, on Linux, will place the identity that results from
			// its use in HOME
			return new String[] { "/bin/su", "-c", UnixUtil.shellSafeCommand(command), "-", userName };
		}
		else {
			// Here cd with no argument changes to $HOME before the command runs.
			return new String[] {"/bin/su", userName, "-c", UnixUtil.shellSafeCommand("cd && " + command) };
		}
	}
	
	@Override
	public void copyFileToHost(File sourceFile, String remoteFileName, boolean createDir) throws Exception {
		super.copyFileToHost(sourceFile, remoteFileName, createDir);
		File destinationFile = new File(remoteFileName);
		// The parent writes the file as the process's own user, so ownership is moved to userName
		// afterwards.
		OSEnvUtil.execInvocation(new String[] {"/bin/chown", userName, destinationFile.getPath()});
	}

	@Override
	public void copyFileToHost(InputStream source, String remoteFileName, boolean createDir) throws Exception {
		super.copyFileToHost(source, remoteFileName, createDir);
		File destinationFile = new File(remoteFileName);
		OSEnvUtil.execInvocation(new String[] {"/bin/chown", userName, destinationFile.getPath()});
	}

}
