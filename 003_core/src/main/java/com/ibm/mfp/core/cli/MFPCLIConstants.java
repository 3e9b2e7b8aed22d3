/*
 * Shared string constants for building mfpdev command lines, naming the preview platforms, and
 * finding the debug preference.
 */
package com.ibm.mfp.core.cli;

public interface MFPCLIConstants {
	public static final String NOPROMPT_OPTION = "--noprompt";
	public static final String PID_OPTION = "--pid";
	public static final String DEBUG_OPTION = "--ddebug";
	public static final String TYPE_OPTION = "--type";
	public static final String MBS_OPTION = "mbs";

	public static final String MFP_COMMAND = "mfpdev";
	public static final String MFP_APP_COMMAND = "app";
	public static final String MFP_SERVER_COMMAND = "server";

	public static final String OS_ANDROID = "android";
	public static final String OS_IOS = "ios";
	public static final String OS_WINDOWS = "windows";

	/**
	 * Key of a boolean in the com.ibm.mfp.ui preferences. When it is true, MFPCLI appends --ddebug
	 * to every command.
	 */
	public static final String DEBUG_MODE_PREFERENCE = "mfp_debug_mode";
	public static final String MFP_UI_PLUGIN_ID = "com.ibm.mfp.ui";
	public static final String ANDROID_STUDIO_PATH = "androidStudioLocation";

}
