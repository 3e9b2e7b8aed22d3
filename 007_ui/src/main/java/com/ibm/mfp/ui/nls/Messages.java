/*
 * Holds the plugin's localized UI strings. When the class loads, NLS fills each public static
 * String field from the messages bundle, matching the field name to a property key. Renaming a
 * field therefore requires renaming its key as well. The private constructor keeps the class from
 * being instantiated.
 */
package com.ibm.mfp.ui.nls;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * The bundle base name is the package-qualified name of the messages properties file.
	 */
	private static final String BUNDLE_NAME = "com.ibm.mfp.ui.nls.messages"; //$NON-NLS-1$

	public static String App_Preview_Running;
	public static String App_Preview_Error;
	public static String App_Pull_Running;
	public static String App_Pull_Error;
	public static String App_Push_Running;
	public static String App_Push_Error;
	public static String App_Register_Running;
	public static String App_Register_Error;
	public static String App_WebUpdate_Running;
	public static String App_WebUpdate_Error;
	public static String App_WebEncrypt_Running;
	public static String App_WebEncrypt_Error;
	public static String Server_Console_Running;
	public static String Server_Console_Error;
	public static String App_Xcode_Launch_Running;
	public static String App_Xcode_Launch_Error;
	public static String App_Android_Studio_Launch_Running;
	public static String App_Android_Studio_Launch_Error; 
	public static String Stop_Preview_Error;
	public static String Preference_Page_Checkbox;
	public static String Preference_Page_Description;
	public static String Preference_Page_Android_Studio_Location;
	public static String Unsupported_Launch;
	/**
	 * getXCodeProjName binds the searched directory as argument {0} of this message.
	 */
	public static String No_Xcode_Proj;
	public static String No_Android_Proj;
	public static String Import_Android_Studio_Warning;
	public static String Android_Studio_Supported_Platforms;
	public static String No_Android_Studio_Found;
	public static String Set_Android_Studio_Location;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
