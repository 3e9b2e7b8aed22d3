package com.ibm.mfp.ui.launch;

import com.ibm.mfp.ui.Logger;
import com.ibm.mfp.ui.MFPUIPlugin;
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
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IAction;
import org.eclipse.osgi.util.NLS;

/**
 * The IWorkbenchWindowActionDelegate that opens the Android platform of the selected project in Android Studio.
 */
public class RunAndroidStudioActionDelegate extends AbstractMFPWorkbenchWindowActionDelegate {

	private IResource resource;
	
	/**
	 * For a location "/Applications" this gives "/Applications/Android
	 * Studio.app/Contents/MacOS/studio".
	 */
	private static final String MAC_STUDIO_PATH_IN_PACKAGE = "Android Studio.app" + File.separator +
			"Contents" + File.separator +
			"MacOS" + File.separator +
			"studio";
	
	/**
	 * For a location "/opt/android-studio" this gives "/opt/android-studio/bin/studio.sh".
	 */
	private static final String LINUX_STUDIO_RELATIVE_PATH = "bin" + File.separator + "studio.sh";	
	
	/**
	 * Resolves the executable from "androidStudioLocation", checks the project's platforms/android
	 * folder and starts Studio on it. Every failure is logged, never thrown to the caller.
	 */
	private void runAndroidStudioOnMacOS(IProgressMonitor monitor, IProject project) {

		try {
			String androidStudioExecutable = null;
			// Any failure here, including an unset preference, is rethrown as the message telling
			// the user where to set the location, with the original as cause.
			try {
				// check the preferences
				androidStudioExecutable = Platform.getPreferencesService().getString(MFPUIPlugin.PLUGIN_ID,"androidStudioLocation","",null);
				if ((androidStudioExecutable == null) || (androidStudioExecutable.isEmpty() == true)) {
					throw new Exception();
				}
				
				// A separator is added only when missing, so "/Applications" and "/Applications/"
				// give the same path.
				if (androidStudioExecutable.endsWith(File.separator) == false)
				{
					androidStudioExecutable += File.separator;
				}
				
				androidStudioExecutable += MAC_STUDIO_PATH_IN_PACKAGE;

				// check that the executable exists
				File androidStudioExecFile = new File(androidStudioExecutable);
				if (androidStudioExecFile.exists() == false) {
					throw new RuntimeException(NLS.bind(Messages.No_Android_Studio_Found, androidStudioExecutable));
				}
			} catch (Exception e) {
				// The user defines the location of Android Studio in the preferences
				throw new RuntimeException(NLS.bind(Messages.Set_Android_Studio_Location, "Eclipse->Preferences->MobileFirst Studio Plugins"), e);
			}
			// Reports one of the four units declared in run().
			monitor.worked(1);

			String projFileName = null;
			// locate the android platform folder in the project
			IPath platformPath = project.getFolder("/platforms/android").getLocation();
			projFileName = platformPath.toOSString();

			// check that the android project exists
			File projectFile = new File(projFileName);
			if (projectFile.exists() == false) {
				// No Android Application found
				throw new RuntimeException(NLS.bind(Messages.No_Android_Proj, projFileName));
			}

			// check that there is at least one sync with studio
			File gradleFile = new File(projFileName + "/" + "gradle" + "/" + "wrapper" + "/" + "gradle-wrapper.jar");
			// A missing gradle-wrapper.jar only warns; the launch still goes ahead.
			if (gradleFile.exists() == false) {
				Logger.log(Logger.WARNING, Messages.Import_Android_Studio_Warning);
			}
			
			monitor.subTask(Messages.App_Android_Studio_Launch_Running);

			// launch Android Studio with the android project
			ProcessBuilder pb = new ProcessBuilder(androidStudioExecutable, projFileName);
			// The started process is neither waited on nor tracked.
			pb.start();
			monitor.worked(1);
			
			// Wait a second before continuing
			Thread.sleep(1 * 1000);

		} catch (Exception e) {
			Logger.log(Logger.ERROR, Messages.App_Android_Studio_Launch_Error, e);
		}
	}

	/**
	 * Tries bin\studio.bat first. It then tries studio64.exe when ProgramFiles(x86) is set, else
	 * studio.exe.
	 */
	private void runAndroidStudioOnWindows(IProgressMonitor monitor, IProject project) {

		try {
			String androidStudioExecutable = null;
			String executable;
			try {
				// check the preferences
				androidStudioExecutable = Platform.getPreferencesService().getString(MFPUIPlugin.PLUGIN_ID,"androidStudioLocation","",null);
				if ((androidStudioExecutable == null) || (androidStudioExecutable.isEmpty() == true)) {
					throw new Exception();
				}
				
				if (androidStudioExecutable.endsWith(File.separator) == false)
				{
					androidStudioExecutable += File.separator;
				}

				// try the batch file first
				executable = androidStudioExecutable + "bin\\studio.bat";
				
				// check that the executable exists
				File androidStudioExecFile = new File(executable);
				if (androidStudioExecFile.exists() == false) {
					
					// no, try with a .exe however, if its a windows box
					if (System.getProperty("os.name").indexOf("Win") < 0){
						// The .exe fallback applies only when os.name contains "Win".
						throw new RuntimeException(NLS.bind(Messages.No_Android_Studio_Found, androidStudioExecutable));						
					}
					
					// check for 64-bit
					if (System.getenv("ProgramFiles(x86)") != null) {
						// ProgramFiles(x86) is defined only on 64-bit Windows.
						executable = androidStudioExecutable + "bin\\studio64.exe";
					} else {
						executable = androidStudioExecutable + "bin\\studio.exe";
					}
					
					// recheck that the executable exists now
					androidStudioExecFile = new File(executable);
					if (androidStudioExecFile.exists() == false) {
						throw new RuntimeException(NLS.bind(Messages.No_Android_Studio_Found, androidStudioExecutable));
					}
				}
				
			} catch (Exception e) {
				// The user defines the location of Android Studio in the preferences
				throw new RuntimeException(NLS.bind(Messages.Set_Android_Studio_Location, "Window->Preferences->MobileFirst Studio Plugins"), e);
			}
			// Every path through the block above either sets executable or throws, so it is
			// assigned here.
			androidStudioExecutable = executable;
			monitor.worked(1);

			String projFileName = null;
			// locate the android platform folder in the project
			IPath platformPath = project.getFolder("\\platforms\\android").getLocation();
			projFileName = platformPath.toOSString();

			// check that the android application exists
			File projectFile = new File(projFileName);
			if (projectFile.exists() == false) {
				throw new RuntimeException(NLS.bind(Messages.No_Android_Proj, projFileName));
			}

			// check that there is at least one sync with studio
			File gradleFile = new File(projFileName + "\\" + "gradle" + "\\" + "wrapper" + "\\" + "gradle-wrapper.jar");
			if (gradleFile.exists() == false) {
				Logger.log(Logger.WARNING, Messages.Import_Android_Studio_Warning);
			}
			
			monitor.subTask(Messages.App_Android_Studio_Launch_Running);

			// launch Android Studio with the android project
			ProcessBuilder pb = new ProcessBuilder("\"" +  androidStudioExecutable + "\"", "\"" + projFileName + "\"");
			// Unlike the macOS and Linux launches, both arguments are wrapped in double quotes
			// here.
			Process process =  pb.start();
			process.getInputStream();
			monitor.worked(1);
			
			// Wait a second before continuing
			Thread.sleep(1 * 1000);

		} catch (Exception e) {
			Logger.log(Logger.ERROR, Messages.App_Android_Studio_Launch_Error, e);
		}
	}
	
	/**
	 * Same steps as macOS, using bin/studio.sh under the configured location.
	 */
	private void runAndroidStudioOnLinux(IProgressMonitor monitor, IProject project) {

		try {
			String androidStudioExecutable = null;
			try {
				// preference lookup
				androidStudioExecutable = Platform.getPreferencesService().getString(MFPUIPlugin.PLUGIN_ID,"androidStudioLocation","",null);
				
				// the preference must be set
				if ((androidStudioExecutable == null) || (androidStudioExecutable.isEmpty() == true)) {
					throw new Exception();
				}
								
				if (androidStudioExecutable.endsWith(File.separator) == false)
				{
					androidStudioExecutable += File.separator;
				}
				
				androidStudioExecutable += LINUX_STUDIO_RELATIVE_PATH;

				// check that the executable exists
				File androidStudioExecFile = new File(androidStudioExecutable);
				if (androidStudioExecFile.exists() == false) {
					throw new RuntimeException(NLS.bind(Messages.No_Android_Studio_Found, androidStudioExecutable));
				}
			} catch (Exception e) {
				// The user defines the location of Android Studio in the preferences
				throw new RuntimeException(NLS.bind(Messages.Set_Android_Studio_Location, "Window->Preferences->MobileFirst Studio Plugins"), e);
			}
			monitor.worked(1);

			String projFileName = null;
			// locate the android platform folder in the project
			IPath platformPath = project.getFolder("/platforms/android").getLocation();
			projFileName = platformPath.toOSString();

			// check that there is an android application
			File projectFile = new File(projFileName);
			if (projectFile.exists() == false) {
				throw new RuntimeException(NLS.bind(Messages.No_Android_Proj, projFileName));
			}

			// check that there is at least one sync with studio
			File gradleFile = new File(projFileName + "/" + "gradle" + "/" + "wrapper" + "/" + "gradle-wrapper.jar");
			if (gradleFile.exists() == false) {
				Logger.log(Logger.WARNING, Messages.Import_Android_Studio_Warning);
			}

			monitor.subTask(Messages.App_Android_Studio_Launch_Running);

			// launch Android Studio with the android project
			ProcessBuilder pb = new ProcessBuilder(androidStudioExecutable, projFileName);
			pb.start();
			
			// Wait a second before continuing
			Thread.sleep(1 * 1000);
			
			// Here the second unit is reported after the one-second wait, not before it.
			monitor.worked(1);		
			

		} catch (Exception e) {
			Logger.log(Logger.ERROR, Messages.App_Android_Studio_Launch_Error, e);
		}
	}
	
	@Override
	public void run(IAction action) {
		
		
		// Runs as a background job so the launch and its wait do not block the UI thread.
		WorkspaceJob job = new WorkspaceJob(Messages.App_Android_Studio_Launch_Running) {
			@Override
			public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
				// Four units are declared. Each platform method reports at most two.
				monitor.beginTask(Messages.App_Android_Studio_Launch_Running, 4);

				try {
					monitor.subTask(Messages.App_Android_Studio_Launch_Running);
					IProject project = getProject();
					
					// os.name is lowercased and matched in the order Windows, macOS, Linux. Any
					// other OS logs an unsupported-platform error.
					String os = System.getProperty("os.name").toLowerCase();
					if (os.indexOf("windows") != -1) {
						runAndroidStudioOnWindows(monitor, project);
					}
					else if (os.indexOf("mac os") != -1) {
						runAndroidStudioOnMacOS(monitor, project);
					}
					else if (os.indexOf("linux") != -1) {
						runAndroidStudioOnLinux(monitor, project);
					}
					else {
						// don't know anything about the OS so error out
						throw new RuntimeException(Messages.Android_Studio_Supported_Platforms);
					}
					
				} catch (Exception e) {
					// Failures only reach the log. The job always returns OK_STATUS.
					Logger.log(Logger.ERROR, Messages.App_Android_Studio_Launch_Error, e);
				}
				
				monitor.done();
				return Status.OK_STATUS;
				
				
			}
		};
		// The workspace root rule keeps this job from running at the same time as other jobs that
		// hold workspace rules.
		job.setRule(ResourcesPlugin.getWorkspace().getRoot()); 
		job.schedule();
		 
	}

	@Override
	protected IProject getProject() {
		// selection must be an IResource. It is kept in resource as well.
		resource = (IResource) selection;
		return resource.getProject();
	}
}
