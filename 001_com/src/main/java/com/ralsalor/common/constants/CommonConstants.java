package com.ralsalor.common.constants;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CommonConstants {
	
	// Should never be instantiated as only static public fields and methods
	// exist.
	private CommonConstants() {}
	public static final String UTF8 = "UTF-8";
	/**
	 * U+FEFF, the byte order mark, which UTF-8 encodes as three bytes at the start of a file.
	 */
	public static final String BOM = "\uFEFF";
	// Files that can/should contain the BOM mark at the start.
	public static final List<String> BOM_FILES = Collections.unmodifiableList(Arrays
			.asList(new String[] {".js", ".html", ".css"}));
	public static final String SYNC_START = "wlSyncStart";
	public static final String BUILD_RESOURCES_FOLDER_NAME = "wlBuildResources";
	public static final String JMX_REST_USER = "mfp.admin.jmx.user";
	public static final String JMX_REST_PWD = "mfp.admin.jmx.pwd";

	/**
	 * Only the presence of the wlDevEnv system property is checked; any value counts as
	 * development.
	 */
	public static boolean isRunningFromDevelopment() {
		return System.getProperty("wlDevEnv") != null;
	}
	
	public static final String RHINO_DEBUGGER = "ibm.ralsalor.rhino.debug";
	
}
