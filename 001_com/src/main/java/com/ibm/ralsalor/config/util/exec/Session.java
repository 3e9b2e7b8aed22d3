package com.ibm.ralsalor.config.util.exec;

import java.io.File;
import java.io.InputStream;

/**
 * A session in which commands run as some user on some host, locally or remotely.
 * Create one through {@link ExecUtil}.
 */
public abstract class Session {

	/** whether the host runs Windows (with cmd.exe or Cygwin) */
	public abstract boolean isWindowsOS();

	/** whether commands are interpreted by Windows cmd.exe (rather than a Unix shell) */
	public abstract boolean isWindowsCmdExe();

	/**
	 * run a shell command line
	 * @param command the command line, quoted for the session's shell
	 * @param input the command's stdin, or null
	 */
	public abstract ExecResult execCommand(String command, InputStream input);

	/**
	 * run a program with arguments
	 * @param invocation the program and its unquoted arguments
	 * @param input the command's stdin, or null
	 */
	public abstract ExecResult execInvocation(String[] invocation, InputStream input);

	/** copy a local file to a file on the host */
	public abstract void copyFileToHost(File sourceFile, String remoteFileName, boolean createDir) throws Exception;

	/** copy the contents of a stream to a file on the host */
	public abstract void copyFileToHost(InputStream source, String remoteFileName, boolean createDir) throws Exception;

	/** end the session */
	public abstract void disconnect();
}
