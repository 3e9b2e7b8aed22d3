package com.ibm.ralsalor.config.util.exec;

/**
 * A command could not be run, or a session could not be established.
 */
public class ExecException extends Exception {

	private static final long serialVersionUID = 1L;

	public ExecException(String message) {
		super(message);
	}

	public ExecException(String message, Throwable cause) {
		super(message, cause);
	}
}
