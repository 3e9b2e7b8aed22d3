package com.ibm.ralsalor.config.util.exec;

import java.io.Serializable;
import java.nio.charset.Charset;

/**
 * The outcome of running a command: its exit status and its decoded output, or the exception
 * that prevented it from running.
 */
public class ExecResult implements Serializable {

	private static final long serialVersionUID = 1L;

	/** the exit status of the command */
	public int exitStatus;

	/** what the command wrote to stdout */
	public String output = "";

	/** what the command wrote to stderr */
	public String error = "";

	/** non-null if the command could not be run */
	public ExecException exception;

	/**
	 * Decode the output and error bytes.
	 *
	 * @param encoding the encoding of the bytes, or null for the platform's default encoding
	 */
	protected void setOutputAndError(byte[] outputBytes, byte[] errorBytes, Charset encoding) {
		Charset cs = encoding != null ? encoding : Charset.defaultCharset();
		output = new String(outputBytes, cs);
		error = new String(errorBytes, cs);
	}
}
