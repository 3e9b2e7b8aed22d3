/*
 * Holds localized CLI error strings in static fields, which Eclipse NLS fills from the messages
 * bundle when the class first loads.
 */
package com.ibm.mfp.core.nls;

import org.eclipse.osgi.util.NLS;

/**
 * Translation support file.
 *
 */
public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.ibm.mfp.core.nls.messages"; //$NON-NLS-1$

	/**
	 * NLS binds values by field name, so each field name must match a key in the bundle.
	 */
	public static String CLI_IOException;
	public static String CLI_InterruptedException;
	public static String CLI_NoLaunchConfigType;


	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}


}
