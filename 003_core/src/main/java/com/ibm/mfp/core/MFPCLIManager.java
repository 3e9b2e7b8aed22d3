/*
 * Runs mfpdev app and server subcommands for a workspace resource and holds the state of the
 * preview process. Each static action returns at once if the monitor is already canceled, builds
 * an MFPCLI for the resource and monitor, and runs one subcommand. Register, pull, webupdate and
 * webencrypt then refresh the whole project so that files written by the CLI appear in the
 * workspace. The singleton stores the pid and IProcess that MFPCLI records after a preview, and
 * the plugin's stop method reads that pid to kill the preview.
 */
package com.ibm.mfp.core;

import com.ibm.mfp.core.cli.MFPCLI;
import com.ibm.mfp.core.cli.MFPCLIConstants;
import com.ibm.mfp.core.cli.MFPSubCmd;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.model.IProcess;

public class MFPCLIManager implements MFPCLIConstants {

	public String pid;

	private IProcess process;

	private static MFPCLIManager instance = null;

	/**
	 * The instance is created on the first call; synchronized so that concurrent first callers
	 * still share one instance.
	 */
	public static synchronized MFPCLIManager getInstance() {
		if (instance == null) {
			instance = new MFPCLIManager();
		}

		return instance;
	}

	public static void appRegister(IResource mfpResource, IProgressMonitor monitor) throws CoreException {
		if (monitor.isCanceled()) {
			return;
		}
		MFPCLI mfpCLI = new MFPCLI(mfpResource, monitor);
		mfpCLI.runAppCommand(MFPSubCmd.REGISTER, NOPROMPT_OPTION);

		// refresh the project
		IResource dir = mfpResource.getProject();
		dir.refreshLocal(IResource.DEPTH_INFINITE, monitor);
	}

	public static void appPull(IResource mfpResource, IProgressMonitor monitor) throws CoreException {
		if (monitor.isCanceled()) {
			return;
		}

		MFPCLI mfpCLI = new MFPCLI(mfpResource, monitor);
		mfpCLI.runAppCommand(MFPSubCmd.PULL, NOPROMPT_OPTION);

		// refresh the project
		IResource dir = mfpResource.getProject();
		dir.refreshLocal(IResource.DEPTH_INFINITE, monitor);
	}

	public static void appPush(IResource mfpResource, IProgressMonitor monitor) throws CoreException {
		if (monitor.isCanceled()) {
			return;
		}

		MFPCLI mfpCLI = new MFPCLI(mfpResource, monitor);
		mfpCLI.runAppCommand(MFPSubCmd.PUSH, NOPROMPT_OPTION);
	}

	public static void appWebUpdate(IResource mfpResource, IProgressMonitor monitor) throws CoreException {
		if (monitor.isCanceled()) {
			return;
		}

		MFPCLI mfpCLI = new MFPCLI(mfpResource, monitor);
		mfpCLI.runAppCommand(MFPSubCmd.WEBUPDATE, NOPROMPT_OPTION);

		// refresh the project
		IResource dir = mfpResource.getProject();
		dir.refreshLocal(IResource.DEPTH_INFINITE, monitor);
	}

	public static void appPreview(IResource mfpResource, IProgressMonitor monitor) throws CoreException {

		if (monitor.isCanceled()) {
			return;
		}

		MFPCLI mfpCLI = new MFPCLI(mfpResource, monitor);

		// default is to try all OS's
		String os = MFPCLIConstants.OS_ANDROID + "," + MFPCLIConstants.OS_IOS + "," + MFPCLIConstants.OS_WINDOWS;

		IProject project = mfpResource.getProject();
		IFolder folder = project.getFolder("/platforms");
		IPath platformsDir = folder.getProjectRelativePath();
		IPath resAbsPath = mfpResource.getProjectRelativePath();

		// was the preview selected under platforms/<os>?
		if (platformsDir.isPrefixOf(resAbsPath) && resAbsPath.segmentCount() > 1) {

			// The check segmentCount() > 1 guarantees that segment(1) exists. For example,
			// platforms/ios/www has the segments platforms, ios and www: platforms is a prefix and
			// segment(1) is ios, so only ios is previewed. A resource outside platforms, or under
			// a folder with another name, keeps the three-OS list.
			String osDir = resAbsPath.segment(1);
			if (osDir.equals(MFPCLIConstants.OS_ANDROID)) {
				os = MFPCLIConstants.OS_ANDROID;
			} else if (osDir.equals(MFPCLIConstants.OS_IOS)) {
				os = MFPCLIConstants.OS_IOS;
			} else if (osDir.equals(MFPCLIConstants.OS_WINDOWS)) {
				os = MFPCLIConstants.OS_WINDOWS;
			}
		}
		// This produces the line mfpdev app preview <os> --type mbs --noprompt --pid. The PREVIEW
		// terminator ends the wait once the browser launch is reported.
		mfpCLI.runAppCommand(MFPSubCmd.PREVIEW, os, MFPCLIConstants.TYPE_OPTION, "mbs", NOPROMPT_OPTION,
				PID_OPTION);
	}

	public static void appWebEncrypt(IResource mfpResource, IProgressMonitor monitor) throws CoreException {
		if (monitor.isCanceled()) {
			return;
		}
		MFPCLI mfpCLI = new MFPCLI(mfpResource, monitor);
		mfpCLI.runAppCommand(MFPSubCmd.WEBENCRYPT);

		// refresh the project
		IResource dir = mfpResource.getProject();
		dir.refreshLocal(IResource.DEPTH_INFINITE, monitor);
	}

	public static void serverConsole(IResource mfpResource, IProgressMonitor monitor) throws CoreException {
		if (monitor.isCanceled()) {
			return;
		}

		MFPCLI mfpCLI = new MFPCLI(mfpResource, monitor);
		mfpCLI.runServerCommand(MFPSubCmd.CONSOLE);
	}

	/**
	 * MFPCLI calls this after every preview with the parsed pid, or with null when the output
	 * showed no pid.
	 */
	public void setPid(String id) {
		pid = id;
	}

	public String getPid() {
		return pid;
	}

	public void setProcess(IProcess p) {
		process = p;
	}

	public IProcess getProcess() {
		return process;
	}
}
