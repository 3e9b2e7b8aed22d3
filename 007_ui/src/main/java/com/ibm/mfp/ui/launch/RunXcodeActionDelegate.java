/*
 * Opens the iOS native project of the selected workspace resource with an external "open" command.
 * run schedules a workspace job that resolves the project from the inherited selection, finds the
 * .xcodeproj folder under platforms/ios and starts the command on it. selectionChanged must have
 * stored a selection before run, or getProject has nothing to cast.
 */
package com.ibm.mfp.ui.launch;

import com.ibm.mfp.ui.Logger;
import com.ibm.mfp.ui.nls.Messages;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IAction;
import org.eclipse.osgi.util.NLS;

public class RunXcodeActionDelegate extends AbstractMFPWorkbenchWindowActionDelegate {

	private IResource resource;

	/**
	 * Returns the first subfolder whose name contains ".xcodeproj" in any case, cut where that
	 * extension starts, so "MyApp.xcodeproj" gives "MyApp". It throws if the folder does not exist or no
	 * subfolder matches.
	 */
	private String getXCodeProjName(String nativeProjectDir) {
		File projDir = new File(nativeProjectDir);
		if (projDir.exists()){
			for (File file : projDir.listFiles()) {
				if (file.isDirectory() && file.getName().toLowerCase().contains(".xcodeproj".toLowerCase())) {
					// project name is the folder name up to its ".xcodeproj" extension
					return file.getName().substring(0, file.getName().toLowerCase().indexOf(".xcodeproj"));
				}
			}
		}
		throw new RuntimeException(NLS.bind(Messages.No_Xcode_Proj, nativeProjectDir));
	}
	
	@Override
	public void run(IAction action) {
		WorkspaceJob job = new WorkspaceJob(Messages.App_Xcode_Launch_Running){
			public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
				// The job declares four units of work but reports one on success, and then done
				// closes the task.
				monitor.beginTask(Messages.App_Xcode_Launch_Running, 4);
				try {
					monitor.subTask(Messages.App_Xcode_Launch_Running);
					IProject project = getProject();
					IPath platformPath = project.getFolder("/platforms/ios").getLocation();
					// A missing folder or a missing .xcodeproj throws here, which the catch below
					// turns into a log entry.
					String projectName = getXCodeProjName(platformPath.toOSString());
					ProcessBuilder pb = new ProcessBuilder("open", platformPath.toOSString()+"/"+projectName + ".xcodeproj");
					// The process is started and not waited on, so the job ends as soon as it is
					// spawned.
					pb.start();
					monitor.worked(1);
				} catch (Exception e) {
					Logger.log(IStatus.ERROR, Messages.App_Xcode_Launch_Error, e);

				}
				monitor.done();
				// OK is returned even after an error, so a failed launch shows only in the log.
				return Status.OK_STATUS;
			}
		};
		// The workspace root rule keeps other jobs that use the workspace from running at the same
		// time as this one.
		job.setRule(ResourcesPlugin.getWorkspace().getRoot());
		job.schedule();
	}
	
	@Override 
	protected IProject getProject() {
		// The stored selection is cast straight to IResource, so any other kind of selection
		// throws ClassCastException.
		resource = (IResource) selection;
		return resource.getProject();
	}
}
