package com.ibm.mfp.ui;

import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class MFPUIPlugin extends AbstractUIPlugin {
	public static final String PLUGIN_ID = "com.ibm.mfp.ui";

	private static MFPUIPlugin plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Set only after super.start completes, so getDefault() returns null before start and
		// after stop.
		plugin = this;

		// Initialize the process console manager
		DebugUIPlugin.getDefault().getProcessConsoleManager();
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// Cleared before super.stop, so callers stop getting the instance while it shuts down.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the plugin instance
	 * 
	 * @return the plugin instance
	 */
	public static MFPUIPlugin getDefault() {
		return plugin;
	}

	/**
	 * Returns an image descriptor for an image in this plugin
	 * 
	 * @param path the path to the image
	 * @return the image descriptor for the given image
	 * @see AbstractUIPlugin#imageDescriptorFromPlugin(String, String)
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		// path is resolved against this plugin's bundle.
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}
	

}
