/*
 * Answers the isCordovaProject property for expressions. It is true only when the receiver's
 * project has a www folder and a config.xml, either inside www or at the project root.
 */
package com.ibm.mfp.ui.internal.util;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class CordovaPropertyTester extends PropertyTester {
	public static final String WWW_DIR = "www";
	public static final String CONFIG_XML = "config.xml";
	/**
	 * The paths are tried in order, www/config.xml first, and the first one that exists ends the
	 * search.
	 */
	public static final IPath[] CONFIG_XML_PATHS = { new Path(WWW_DIR).append(CONFIG_XML), new Path(CONFIG_XML)};
	private static final String IS_CORDOVA_PROPERTY = "isCordovaProject";

	@Override
	public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
		if (IS_CORDOVA_PROPERTY.equals(property)) {
			// Assumes the receiver is an IResource; any other type throws ClassCastException.
			IResource resource = (IResource) receiver;
			IProject project = resource.getProject();

			boolean foundConfig = false;
			for (IPath path: CONFIG_XML_PATHS){
				IFile configXML = project.getFile(path);
				if (configXML.exists()){
					foundConfig = true;
					break;
				}
			}
			IFolder wwwDir = project.getFolder(WWW_DIR);
			// www must exist even when config.xml was found at the project root.
			if (foundConfig && wwwDir.exists()) {
				return true;
			} else {
				return false;
			}
		}
		// Any other property name tests false.
		return false;
	}
}
