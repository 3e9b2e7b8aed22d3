/*
 * Lists the mfpdev subcommands, each with its command-line name and an optional terminator text.
 */
package com.ibm.mfp.core.cli;

public enum MFPSubCmd {
	/**
	 * A null terminator means MFPCLI waits until the process itself ends.
	 */
	PULL("pull", null),
	PUSH("push", null),
	REGISTER("register", null),
	WEBUPDATE("webupdate", null),
	WEBENCRYPT("webencrypt",null),
	PREVIEW("preview", "Launching browser"),
	CONSOLE("console", "Opening console");

	private String cmdName;
	private String terminator; // When this is found, the command is complete.

	private MFPSubCmd(String cmd, String term) {
		cmdName = cmd;
		terminator = term;
	}

	public String getName() {
		return cmdName;
	}

	public String getTerminator() {
		return terminator;
	}
}
