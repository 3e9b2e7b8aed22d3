package com.ibm.mfp.core;

import com.ibm.mfp.core.util.CLIUtils;

import java.util.ArrayList;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plugin life cycle
 */
public class MFPCorePlugin implements BundleActivator {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.ibm.mfp.core"; //$NON-NLS-1$

	// The shared instance
	private static MFPCorePlugin plugin;
	
	/**
	 * Null before start and after stop.
	 */
	private static BundleContext context;

	

	public static BundleContext getContext() {
		return context;
	}


	@Override
	public void start(BundleContext context) throws Exception {
		plugin = this;
		MFPCorePlugin.context = context;
		
	}

	/**
	 * Force-kills a recorded preview process so it does not outlive the plugin. A failed kill is
	 * only logged, so shutdown continues.
	 */
	@Override
	public void stop(BundleContext context) throws Exception {

		// if a preview process is running...stop it
		if (MFPCLIManager.getInstance().getPid() != null && !MFPCLIManager.getInstance().getPid().isEmpty()) {
			
			// create kill command for either windows or non-windows
			try {
				ArrayList<String> killCmds = new ArrayList<>();
				// Windows uses "taskkill /F /PID <pid>". Elsewhere it uses "kill -9 <pid>".
				if (CLIUtils.isWindows()) {
					killCmds.add("taskkill");
					killCmds.add("/F");
					killCmds.add("/PID");
					killCmds.add(MFPCLIManager.getInstance().getPid());
				} else {
					killCmds.add("kill");
					killCmds.add("-9");
					killCmds.add(MFPCLIManager.getInstance().getPid());
				}
				
				// Launch the kill process
				DebugPlugin.exec(killCmds.toArray(new String[killCmds.size()]), null);
			} catch (CoreException ce) {
				Logger.logException(ce);
			}
		}
		
		// Cleared so getContext and getDefault return null once the bundle is stopped.
		MFPCorePlugin.context = null;
		plugin = null;
	}
	
	/**
	 * Get the plugin instance
	 * 
	 * @return the plugin
	 */
	public static MFPCorePlugin getDefault() {
		return plugin;
	}

}
