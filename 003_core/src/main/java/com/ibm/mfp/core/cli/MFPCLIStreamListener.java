/*
 * Collects all text a CLI process prints and records when the terminator text appears.
 */
package com.ibm.mfp.core.cli;

import org.eclipse.debug.core.IStreamListener;
import org.eclipse.debug.core.model.IStreamMonitor;

public class MFPCLIStreamListener implements IStreamListener {

	/**
	 * StringBuffer is synchronized, so appends from the output and error monitors do not
	 * interleave within one call.
	 */
	private StringBuffer output = new StringBuffer();
	private String terminator;
	private boolean foundTerminator;

	public MFPCLIStreamListener(String terminator) {
		this.terminator = terminator;
	}

	@Override
	public void streamAppended(String text, IStreamMonitor monitor) {
		output.append(text);

		// The flag only goes from false to true; a null terminator never sets it.
		if (terminator != null && text.contains(terminator)) {
			// Once last command line is found, the command is complete.
			foundTerminator = true;
		}
	}

	public String getOutput() {
		return output.toString();
	}

	public boolean foundTerminator() {
		return foundTerminator;
	}
}
