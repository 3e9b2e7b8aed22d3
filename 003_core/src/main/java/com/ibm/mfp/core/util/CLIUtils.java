package com.ibm.mfp.core.util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.Launch;
import org.eclipse.debug.core.model.IProcess;

/**
 * A utility for MobileFirst CLI commands.
 * 
 */
public class CLIUtils {

	/**
	 * Executes MFP command-line interface (CLI) commands internally, without popping up a terminal.
	 * 
	 * @param mfpCmd the MFP CLI command to execute as an array of String arguments
	 * @param dir the working [CLI tool] directory of the command or <code>null</code> if inherits the platform settings
	 * @param launchConfig The {@link ILaunchConfiguration} object
	 * @param monitor The {@link IProgressMonitor} object
	 * @return An {@link IProcess} object or null if the monitor was canceled
	 */
	public IProcess mfpCLIExec(String[] mfpCmd, File dir, ILaunchConfiguration launchConfig, IProgressMonitor monitor) throws CoreException {
		// Cancellation is checked only here, before the process starts; a started process is not
		// stopped by this method.
		if (monitor.isCanceled()) {
			return null;
		}

		Process process = DebugPlugin.exec(mfpCmd, dir, null);

		Map<String,String> processAttributes = new HashMap<String, String>();
		// mfpCmd needs at least one element; the first serves as process type, process name and
		// default label.
		processAttributes.put(IProcess.ATTR_PROCESS_TYPE, mfpCmd[0]);
		processAttributes.put(IProcess.ATTR_CMDLINE, convertCmdToString(mfpCmd));
		processAttributes.put(IProcess.ATTR_PROCESS_LABEL, launchConfig.getAttribute(IProcess.ATTR_PROCESS_LABEL, mfpCmd[0]));

		@SuppressWarnings("deprecation")
		Launch launch = new Launch(launchConfig, "run", null);

		IProcess newProcess = DebugPlugin.newProcess(launch, process, mfpCmd[0], processAttributes);
		DebugPlugin.getDefault().getLaunchManager().addLaunch(launch);

		return newProcess;
	}

	private static String convertCmdToString(String[] mfpCmd) {
		StringBuffer buf = new StringBuffer();

		for (int i = 0; i < mfpCmd.length; i++) {
			// Every argument gets a leading separator, so the result starts with a space: {"mfp",
			// "a b"} gives ` mfp "a b"`.
			buf.append(' ');
			char[] mfpChars = mfpCmd[i].toCharArray();
			StringBuffer cmdString = new StringBuffer();
			boolean foundSpace = false;
			for (int j = 0; j < mfpChars.length; j++) {
				char mfpChar = mfpChars[j];

				// Embedded quotes become \" and any argument containing a space is wrapped in
				// quotes.
				if (mfpChar == '\"') {
					cmdString.append('\\');
				} else if (mfpChar == ' ') {
					foundSpace = true;
				}
				cmdString.append(mfpChar);

			}
			if (foundSpace) {
				buf.append('\"');
				buf.append(cmdString);
				buf.append('\"');
			} else
				buf.append(cmdString);
		}

		return buf.toString();
	}

	/**
	 * Method to determine if the OS running is Windows or not.
	 */
	public static boolean isWindows() {
		// The "unknown" default keeps toLowerCase from running on null when the property is
		// absent.
		String OS = System.getProperty("os.name", "unknown"); //$NON-NLS-1$ //$NON-NLS-2$
		if (OS.toLowerCase().indexOf("win") > -1) //$NON-NLS-1$
			return true;
		return false;

	}
}
