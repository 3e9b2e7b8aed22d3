package com.ibm.ralsalor.config.util.exec;

/**
 * The SSH session was found to be down while opening a channel in it.
 */
public class JschSessionDownException extends ExecException {

	private static final long serialVersionUID = 1L;

	public JschSessionDownException(String message, Throwable cause) {
		super(message, cause);
	}
}
