package com.ibm.ralsalor.config.util.exec;

import com.ibm.ralsalor.config.util.Messages;
import com.ibm.ralsalor.config.util.osenv.OSEnvUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;

/**
 * A session that runs commands on this host, through a wrapper that subclasses compute.
 */
abstract class LocalSession extends Session {

	/** the invocation that really runs the given program with arguments */
	abstract String[] computeRealInvocation(String[] invocation);

	/** the invocation that really runs the given shell command line */
	abstract String[] computeShellInvocation(String command);

	/**
	 * run a command that does nothing, to check that commands can be run in this session
	 * @throws ExecException if they cannot
	 */
	void testDummy() throws ExecException {
		ExecResult result = execCommand("echo", null);
		if (result.exception != null)
			throw result.exception;
		if (result.exitStatus != 0)
			throw new ExecException(result.error);
	}

	@Override
	public boolean isWindowsOS() {
		return File.separatorChar == '\\';
	}

	@Override
	public boolean isWindowsCmdExe() {
		return File.separatorChar == '\\';
	}

	@Override
	public ExecResult execCommand(String command, InputStream input) {
		return OSEnvUtil.getInvocationResult(OSEnvUtil.protectInvocation(computeShellInvocation(command)), input);
	}

	@Override
	public ExecResult execInvocation(String[] invocation, InputStream input) {
		return OSEnvUtil.getInvocationResult(OSEnvUtil.protectInvocation(computeRealInvocation(invocation)), input);
	}

	@Override
	public void copyFileToHost(File sourceFile, String remoteFileName, boolean createDir) throws Exception {
		OSEnvUtil.copyFile(sourceFile, new File(remoteFileName), createDir);
	}

	@Override
	public void copyFileToHost(InputStream source, String remoteFileName, boolean createDir) throws Exception {
		File destinationFile = new File(remoteFileName);
		File destinationDir = destinationFile.getAbsoluteFile().getParentFile();
		if (createDir && !destinationDir.exists() && !destinationDir.mkdirs())
			throw new IOException(MessageFormat.format(Messages.Directory_cannot_create_directory_FMT, destinationDir));
		try (OutputStream out = new FileOutputStream(destinationFile)) {
			source.transferTo(out);
		}
	}

	@Override
	public void disconnect() {
		// nothing to release
	}
}
