/*
 * Holds the display names for the server, its components and their WAR files, as plain string
 * constants with no behaviour. Most names come as a long form and a ShortName form, where the
 * short form drops the leading vendor word and sometimes more wording. Several constants hold
 * identical text under different names, so changing one display name may need the same change in
 * its twin to keep output consistent. The nested DirectoryConstants class keeps folder names apart
 * from display names.
 */
package com.ralsalor.common.constants;

/**
 * IBM MobileFirst Platform Server constants
 * 
 */

public class BrandingConstants {

	
	/**
	 * The long form carries the full vendor and platform wording; ServerProductShortName is the
	 * compact form of the same name.
	 */
	public static final String ServerProductName = "IBM MobileFirst Platform Server";
	public static final String ServerProductShortName = "MobileFirst Server";

	public static final String PlatformName = "IBM MobileFirst Platform Foundation";
	public static final String PlatformShortName = "IBM MobileFirst Platform";
	public static final String PlatformNameIOS = "IBM MobileFirst Platform Foundation for iOS";
	public static final String AppCenterProductName = "IBM MobileFirst Platform Application Center";
	public static final String AppCenterProductShortName = "Application Center";

	public static final String AppCntrServicesWAR = "Application Center Services WAR file";

	public static final String RuntimeComponent = "MobileFirst Runtime environment";
	public static final String RuntimeComponentShortName = "MobileFirst Runtime";
	public static final String RuntimeProjectWAR = "MobileFirst Project WAR file";

	/**
	 * Note that platform project name rather map to {@link #ProjectName}
	 */
	public static final String PlatformRuntime = "IBM MobileFirst Platform runtime";
	/**
	 * Same text as RuntimeComponent, RuntimeComponentShortName and RuntimeProjectWAR above; these
	 * are separate constants, so editing one set leaves the other unchanged.
	 */
	public static final String PlatformRuntimeComponent = "MobileFirst Runtime environment";
	public static final String PlatformRuntimeComponentShortName = "MobileFirst Runtime";
	public static final String PlatformRuntimeProjectWAR = "MobileFirst Project WAR file";
	public static final String ProjectName = "MobileFirst project";
	/**
	 * Equal to ProjectName, which the Javadoc on PlatformRuntime names as the one to map to.
	 */
	public static final String PlatformProjectName = "MobileFirst project";

	public static final String AdminServicesComponent = "IBM MobileFirst Administration Services component";
	public static final String AdminServicesComponentShortName =  "MobileFirst Administration Services component";
	public static final String ServerAdminServices = "IBM MobileFirst Platform Administration Services";
	public static final String ServerAdminServicesShortName = "MobileFirst Administration Services";
	public static final String ServerAdminServicesWAR = "MobileFirst Server Administration Services WAR file";

	/**
	 * The Live Update names sit under the ServerConfigServices prefix, so the constant names and
	 * their text do not match word for word.
	 */
	public static final String ServerConfigServices = "IBM MobileFirst Platform Live Update Services";
	public static final String ServerConfigServicesShortName = "MobileFirst Live Update Services";
	public static final String ServerConfigServicesWAR = "MobileFirst Server Live Update Services WAR file";

	/**
	 * Note that platform application rather map to {@link #PlatformProductWARName}
	 */
	public static final String ApplicationName = "IBM MobileFirst application";
	public static final String ApplicationShortName = "MobileFirst application";
	public static final String ProductWARName = "IBM MobileFirst web application";
	public static final String ProductWARNameShortName = "MobileFirst web application";
	/**
	 * PlatformProductWARName and its short form repeat ProductWARName and ProductWARNameShortName
	 * word for word.
	 */
	public static final String PlatformProductWARName = "IBM MobileFirst web application";
	public static final String PlatformProductWARNameShortName = "MobileFirst web application";
	
	/**
	 * The bare brand word on its own, without a product or vendor prefix.
	 */
	public static final String BrandPrefixShort = "MobileFirst";

	public static final String OperationsConsole = "IBM MobileFirst Platform Operations Console";
	public static final String OperationsConsoleShortName = "MobileFirst Operations Console";
	public static final String OperationalAnalyticsServices = "IBM MobileFirst Operational Analytics";
	public static final String OperationalAnalyticsServicesShortName = "MobileFirst Operational Analytics";
	public static final String OperationalAnalyticsServicesWAR = "MobileFirst Operational Analytics Services WAR file";
	public static final String OperationalAnalyticsConsole = "IBM MobileFirst Operational Analytics Console";
	public static final String OperationalAnalyticsConsoleShortName = "MobileFirst Operational Analytics Console";
	public static final String DataProxy = "IBM MobileFirst Data Proxy";
	public static final String DataProxyShortName = "MobileFirst Data Proxy";
	public static final String DataProxyWAR = "MobileFirst Data Proxy WAR file";

	public static final String Studio = "IBM MobileFirst Platform Studio";

	public static class DirectoryConstants {
		/**
		 * Windows and Unix use different root folder names; the Unix one starts with a dot, which
		 * hides it by default in Unix directory listings.
		 */
		public final static String SCTWindowsRootFolderName = "IBM MobileFirst Platform Server Data";
		public final static String SCTUnixRootFolderName = ".mobilefirst_platform_server";

		/**
		 * Unlike the two names above, this one uses underscores instead of spaces and has no
		 * leading dot.
		 */
		public final static String RootFolder = "MobileFirst_Platform_Server";
	}
}
