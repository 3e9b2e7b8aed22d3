/*
 * Runs commands on a remote host through one JSch session, which the constructor opens and
 * disconnect closes. Program invocations become one command line quoted for the host's shell, so
 * they depend on whether that shell is cmd.exe. The host kind is probed with "uname -s" on the
 * first call that needs it and cached; a null windowsOS means no probe has run yet.
 */
package com.ibm.ralsalor.config.util.exec;

import com.ibm.ralsalor.config.util.osenv.OSEnvUtil;
import com.jcraft.jsch.JSchException;

import java.io.File;
import java.io.InputStream;

/**
 * A session that runs commands on a host through SSH.
 */
class SSHSession extends Session {

	private final com.jcraft.jsch.Session session;
	private Boolean windowsOS;
	private boolean windowsCmdExe;

	SSHSession(String userName, String userPassword, String hostName, String connectExceptionMessage) throws ExecException {
		try {
			session = SSHUtil.createSSHSession(userName, userPassword, hostName);
		} catch (JSchException e) {
			// An empty connectExceptionMessage falls back to the JSch message, and the JSch
			// exception stays as the cause.
			throw new ExecException(connectExceptionMessage.isEmpty() ? e.getMessage() : connectExceptionMessage, e);
		}
	}

	/** A Unix shell answers "uname -s"; under Cygwin it names CYGWIN; cmd.exe does not know it. */
	private void detectOS() {
		if (windowsOS == null) {
			ExecResult result = execCommand("uname -s", null);
			boolean unixShell = result.exception == null && result.exitStatus == 0;
			// For example, output "CYGWIN_NT-10.0" sets windowsOS true and windowsCmdExe false,
			// while a failed uname sets both true.
			windowsOS = !unixShell || result.output.startsWith("CYGWIN");
			windowsCmdExe = !unixShell;
		}
	}

	@Override
	public boolean isWindowsOS() {
		detectOS();
		return windowsOS;
	}

	@Override
	public boolean isWindowsCmdExe() {
		detectOS();
		return windowsCmdExe;
	}

	@Override
	public ExecResult execCommand(String command, InputStream input) {
		return SSHUtil.SSHExec(command, input, null, null, session);
	}

	@Override
	public ExecResult execInvocation(String[] invocation, InputStream input) {
		return execCommand(OSEnvUtil.computeInvocationCommand(invocation, isWindowsCmdExe()), input);
	}

	@Override
	public void copyFileToHost(File sourceFile, String remoteFileName, boolean createDir) throws Exception {
		SSHUtil.copyFileToHost(sourceFile, remoteFileName, createDir, session);
	}

	@Override
	public void copyFileToHost(InputStream source, String remoteFileName, boolean createDir) throws Exception {
		SSHUtil.copyFileToHost(source, remoteFileName, createDir, session);
	}

	@Override
	public void disconnect() {
		session.disconnect();
	}
}
