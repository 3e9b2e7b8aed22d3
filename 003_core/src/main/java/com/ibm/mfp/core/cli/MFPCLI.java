/*
 * Runs one mfpdev command by starting an interactive shell in the resource's directory and writing
 * the command to the shell's input. runAppCommand and runServerCommand follow the same path. They
 * create a listener for the subcommand's terminator and a saved external-tools launch
 * configuration labelled with the command. They then start the shell with the listener on its
 * output and error streams, build the command line, and write it to the shell and wait. The
 * monitor given to the constructor is used both to start the process and to cancel the wait. After
 * a preview, the printed pid and the process are stored in the MFPCLIManager singleton.
 */
package com.ibm.mfp.core.cli;

import com.ibm.mfp.core.Logger;
import com.ibm.mfp.core.MFPCLIManager;
import com.ibm.mfp.core.MFPCorePlugin;
import com.ibm.mfp.core.nls.Messages;
import com.ibm.mfp.core.util.CLIUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.IStreamListener;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IStreamsProxy;
import org.eclipse.osgi.util.NLS;

public class MFPCLI implements MFPCLIConstants {

	private IResource resource;
	private IProgressMonitor monitor;

	public MFPCLI(IResource resource, IProgressMonitor m) {
		this.resource = resource;
		monitor = m;
	}

	public void runAppCommand(MFPSubCmd subCmd, String... options) throws CoreException {
		MFPCLIStreamListener listener = new MFPCLIStreamListener(subCmd.getTerminator());
		ILaunchConfiguration config = createLaunchConfig(MFP_COMMAND + " " + MFP_APP_COMMAND + " " + subCmd.getName());
		IProcess process = createCLIProcess(config, listener);
		String mfpCmdLine = createMFPCommand(MFP_APP_COMMAND, subCmd, options);
		runMFPCommand(mfpCmdLine, subCmd, process, listener);
	}

	public void runServerCommand(MFPSubCmd subCmd, String... options) throws CoreException {
		MFPCLIStreamListener listener = new MFPCLIStreamListener(subCmd.getTerminator());
		ILaunchConfiguration config = createLaunchConfig(MFP_COMMAND + " " + MFP_SERVER_COMMAND + " " + subCmd.getName());
		IProcess process = createCLIProcess(config, listener);
		String mfpConsoleCmdLine = createMFPCommand(MFP_SERVER_COMMAND, subCmd, options);
		runMFPCommand(mfpConsoleCmdLine, subCmd, process, listener);
	}

	private ILaunchConfiguration createLaunchConfig(String processLabel) throws CoreException {
		ILaunchConfiguration launchConfig = null;

		ILaunchManager lm = DebugPlugin.getDefault().getLaunchManager();
		final String launchConfigTypeId = "org.eclipse.ui.externaltools.ProgramLaunchConfigurationType";
		ILaunchConfigurationType launchConfigType = lm.getLaunchConfigurationType(launchConfigTypeId);
		// Launching needs the external tools program configuration type. If that type is not
		// registered, the method fails with a message that names the type id.
		if (launchConfigType == null) {
			throw new CoreException(new Status(IStatus.ERROR, MFPCorePlugin.PLUGIN_ID,
					NLS.bind(Messages.CLI_NoLaunchConfigType, launchConfigTypeId)));
		}

		try {
			// Passing null as the container creates a local configuration. On failure the error is
			// logged and rethrown, or the unsaved instance is returned if only the save failed.
			launchConfig = launchConfigType.newInstance(null, MFP_COMMAND);
			ILaunchConfigurationWorkingCopy workingCopy = launchConfig.getWorkingCopy();

			workingCopy.setAttribute(IProcess.ATTR_PROCESS_LABEL, processLabel);

			launchConfig = workingCopy.doSave();
		} catch (CoreException ce) {
			// just print something to the log
			Logger.logException(ce);
			if (launchConfig == null) {
				throw ce;
			}
		}
		return launchConfig;
	}

	private IProcess createCLIProcess(ILaunchConfiguration launchConfig, IStreamListener myListener) throws CoreException {
		ArrayList<String> commands = new ArrayList<>();
		// On Windows the shell is cmd. Elsewhere bash -l starts as a login shell, so the user's
		// login profile is read before the command is written.
		if (CLIUtils.isWindows()) {
			commands.add("cmd");
		} else {
			commands.add("/bin/bash");
			commands.add("-l");
		}
		CLIUtils cliUtil = new CLIUtils();
		IProcess process = cliUtil.mfpCLIExec(commands.toArray(new String[commands.size()]), getLocation(), launchConfig,
				monitor);
		// A null process is reported as a cancellation.
		if (process == null) {
			throw new CoreException(Status.CANCEL_STATUS);
		}

		// add the listener if passed in
		if (myListener != null) {
			process.getStreamsProxy().getOutputStreamMonitor().addListener(myListener);
			process.getStreamsProxy().getErrorStreamMonitor().addListener(myListener);
		}

		return process;
	}

	private File getLocation() {
		IPath p = resource.getLocation();
		if (p == null) {
			return null;
		}
		return p.toFile();
	}

	private String createMFPCommand(String mfpCmd, MFPSubCmd subCommand, String... options) {
		StringBuilder sb = new StringBuilder();
		sb.append(MFP_COMMAND);
		if (mfpCmd != null) {
			sb.append(" ");
			sb.append(mfpCmd);
		}
		if (subCommand != null) {
			sb.append(" ");
			sb.append(subCommand.getName());
		}

		// append each non-empty option
		for (String option : options) {
			// Empty options are skipped so they add no extra spaces. Each option must be non-null,
			// because isEmpty is called on it.
			if (!option.isEmpty()) {
				sb.append(" ");
				sb.append(option);
			}
		}

		// if debug mode is enabled, set --ddebug otherwise don't include it
		boolean isDebugging = Platform.getPreferencesService().getBoolean(MFP_UI_PLUGIN_ID, DEBUG_MODE_PREFERENCE, false,
		null);
		// The debug flag comes from the com.ibm.mfp.ui preferences and defaults to false. For
		// example, createMFPCommand("app", PUSH, "--noprompt") with debug on gives "mfpdev app
		// push --noprompt --ddebug\n".
		if (isDebugging) {
			sb.append(" ");
			sb.append(DEBUG_OPTION);
		}

		// The trailing newline submits the line to the shell, which reads it from its standard
		// input.
		sb.append("\n");
		return sb.toString();
	}

	private void runMFPCommand(String mfpCommand, MFPSubCmd subCmd, IProcess process, MFPCLIStreamListener listener)
			throws CoreException {
		try {

			// open the process input stream to accept input, telling the MFPDev CLI what to do.
			IStreamsProxy inputStreamProxy = process.getStreamsProxy();

			// write the MFP CLI command
			inputStreamProxy.write(mfpCommand.toString());

			// while the process is not terminated, exit the command
			while (!process.isTerminated()) {
				// exit is written after the mfpdev line, so the shell reads it once the command
				// returns and then ends, which makes isTerminated true.
				inputStreamProxy.write("exit\n");
				if (monitor.isCanceled()) {
					// If the command has been canceled, make sure the process is terminated
					process.terminate();
					break;
				}
				// For a command with a terminator, the wait stops as soon as that text appears.
				// The process is left running, except for console, which is terminated here.
				if (listener.foundTerminator()) {

					// the console keeps running, so terminate it once it has opened
					if (subCmd.getName().equals(MFPSubCmd.CONSOLE.getName())) {
						process.terminate();
					}
					break;
				}
				Thread.sleep(100); // wait 1 tenth of a second between exit attempts.
			}
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, MFPCorePlugin.PLUGIN_ID, Messages.CLI_IOException, e));
		} catch (InterruptedException e) {
			// An interrupt ends the wait without failing the command; it is only logged at INFO.
			Logger.log(IStatus.INFO, Messages.CLI_InterruptedException, e);
		} finally {
			// This runs in finally, so the pid is stored even after an IO error or an interrupt.
			// For example, output containing "PID: 4821" stores "4821"; with no match the stored
			// pid is reset to null.
			if (subCmd.getName().equals(MFPSubCmd.PREVIEW.getName())) {
				Pattern pattern = Pattern.compile("PID:\\s*([\\d]+)");
				Matcher matcher = pattern.matcher(listener.getOutput());
				String pid = null;
				if (matcher.find()) {
					pid = matcher.group(1);
				}
				MFPCLIManager.getInstance().setPid(pid);
				MFPCLIManager.getInstance().setProcess(process);
			}

		}
	}

}
