package com.ibm.mfp.core.osgi;

import com.ibm.mfp.core.MFPCLIManager;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.preferences.InstanceScope;

/**
 * Runs inside the framework of {@link EclipseRuntime}: the plug-in's jobs on a Cordova project of
 * the workspace.
 */
public class CoreProbe {

	static IProject project() throws CoreException {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("demo");
		if (!project.exists()) {
			project.create(null);
			project.open(null);
			file(project.getFile("config.xml"), "<widget id=\"com.example.demo\" version=\"1.0.0\"/>");
			project.getFolder("www").create(true, true, null);
			file(project.getFile("www/index.html"), "<html/>");
			project.getFolder("platforms").create(true, true, null);
			for (String os : new String[] { "android", "ios" }) {
				project.getFolder("platforms/" + os).create(true, true, null);
			}
		}
		return project;
	}

	private static void file(IFile file, String text) throws CoreException {
		file.create(new ByteArrayInputStream(text.getBytes()), true, null);
	}

	/** App Preview on a folder of the project ("" for the project), returning the kept PID and the output. */
	public static Map<String, String> preview(String folder, boolean debugMode) throws Exception {
		InstanceScope.INSTANCE.getNode("com.ibm.mfp.ui").putBoolean("mfp_debug_mode", debugMode);
		IProject project = project();
		IResource resource = folder.isEmpty() ? project : project.getFolder(folder);
		MFPCLIManager.appPreview(resource, new NullProgressMonitor());
		Map<String, String> result = new HashMap<>();
		result.put("pid", MFPCLIManager.getInstance().getPid());
		result.put("output", MFPCLIManager.getInstance().getProcess().getStreamsProxy().getOutputStreamMonitor()
				.getContents());
		return result;
	}

	/** App Register on the project: "registered" or the message of the CoreException it throws. */
	public static String register() throws Exception {
		IFolder folder = project().getFolder("www");
		try {
			MFPCLIManager.appRegister(folder, new NullProgressMonitor());
			return "registered";
		} catch (CoreException e) {
			return e.getStatus().getMessage();
		}
	}
}
