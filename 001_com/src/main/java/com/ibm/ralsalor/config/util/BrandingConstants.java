/*
 * Holds fixed display texts as public static final String fields, grouped by component, plus a
 * nested class of folder names, so callers read one field instead of repeating a literal. There
 * are no methods and no mutable state. Each field is a compile-time constant, so Java copies its
 * value into every class that reads it at compile time. After a value is changed, those classes
 * show the new text only once they are recompiled as well.
 */
package com.ibm.ralsalor.config.util;

/**
 * Only static constants are declared here. The implicit public constructor still exists, but an
 * instance carries no state of its own.
 */
public class BrandingConstants {

    // Server and runtime

    public static final String ServerProductName = "IBM MobileFirst Platform Server";
    /**
     * Paired with ServerProductName. Each long name and its short form are separate literals, so a
     * change of wording has to be made in both.
     */
    public static final String ServerProductShortName = "MobileFirst Server";

    public static final String PlatformName = "IBM MobileFirst Platform Foundation";
    public static final String PlatformShortName = "IBM MobileFirst Platform";
    public static final String PlatformNameIOS = "IBM MobileFirst Platform Foundation for iOS";

    public static final String AppCenterProductName = "IBM MobileFirst Platform Application Center";
    public static final String AppCenterProductShortName = "Application Center";
    public static final String AppCntrServicesWAR = "Application Center Services WAR file";
    public static final String RuntimeComponent = "MobileFirst Runtime environment";
    /**
     * Holds the same text as PlatformRuntimeComponentShortName below, but as its own literal, so
     * editing one leaves the other unchanged.
     */
    public static final String RuntimeComponentShortName = "MobileFirst Runtime";
    public static final String RuntimeProjectWAR = "MobileFirst Project WAR file";

    public static final String PlatformRuntime = "IBM MobileFirst Platform Runtime";
    public static final String PlatformRuntimeComponent = "MobileFirst Runtime component";
    public static final String PlatformRuntimeComponentShortName = "MobileFirst Runtime";
    public static final String PlatformRuntimeWAR = "MobileFirst Runtime WAR file";

    // Push Services

    public static final String PushServicesComponent = "IBM MobileFirst Push Services component";
    public static final String PushServicesComponentShortName = "MobileFirst Push Services component";
    public static final String ServerPushServices = "IBM MobileFirst Platform Push Services";
    public static final String ServerPushServicesShortName = "MobileFirst Push Services";
    public static final String PushWAR = "MobileFirst Push WAR file";

    // Applications and projects

    public static final String ProjectName = "MobileFirst project";
    /**
     * Same text as ProjectName above. The two stay equal only as long as both literals are edited
     * together.
     */
    public static final String PlatformProjectName = "MobileFirst project";
    // Admin services (product)
    public static final String AdminServicesComponent = "IBM MobileFirst Administration Services component";
    public static final String AdminServicesComponentShortName = "MobileFirst Administration Services component";
    public static final String ServerAdminServices = "IBM MobileFirst Platform Administration Services";
    public static final String ServerAdminServicesShortName = "MobileFirst Administration Services";
    public static final String ServerAdminServicesWAR = "MobileFirst Server Administration Services WAR file";

    // Config services (product)
    public static final String ServerConfigServices = "IBM MobileFirst Platform Live Update Services";
    public static final String ServerConfigServicesShortName = "MobileFirst Live Update Services";
    public static final String ServerConfigServicesWAR = "MobileFirst Server Live Update Services WAR file";

    // Platform Applications and projects
    public static final String ApplicationName = "IBM MobileFirst application";
    public static final String ApplicationShortName = "MobileFirst application";

    public static final String ProductWARName = "IBM MobileFirst web application";
    public static final String ProductWARNameShortName = "MobileFirst web application";
    /**
     * PlatformProductWARName and its short form repeat the two values above character for
     * character; they are separate literals that can drift apart if only one pair is edited.
     */
    public static final String PlatformProductWARName = "IBM MobileFirst web application";
    public static final String PlatformProductWARNameShortName = "MobileFirst web application";

    // Operations Console
    public static final String OperationsConsole = "IBM MobileFirst Platform Operations Console";
    public static final String OperationsConsoleShortName = "MobileFirst Operations Console";

    // Operational Analytics
    public static final String OperationalAnalyticsServices = "IBM MobileFirst Operational Analytics";
    public static final String OperationalAnalyticsServicesShortName = "MobileFirst Operational Analytics";
    public static final String OperationalAnalyticsServicesWAR = "MobileFirst Operational Analytics Services WAR file";

    // Operational Analytics Console
    public static final String OperationalAnalyticsConsole = "IBM MobileFirst Operational Analytics Console";
    public static final String OperationalAnalyticsConsoleShortName = "MobileFirst Operational Analytics Console";

    // Operational AdapterGenerator Services
    public static final String OperationalAdapterGeneratorServices = "IBM MobileFirst Operational AdapterGenerator";
    public static final String OperationalAdapterGeneratorServicesShortName = "MobileFirst Operational AdapterGenerator";
    public static final String OperationalAdapterGeneratorServicesWAR = "MobileFirst Operational AdapterGenerator Services WAR file";

    // Operational AdapterGenerator Console
    public static final String OperationalAdapterGeneratorConsole = "IBM MobileFirst Operational AdapterGenerator Console";
    public static final String OperationalAdapterGeneratorConsoleShortName = "MobileFirst Operational AdapterGenerator Console";

    // Data Proxy
    public static final String DataProxy = "IBM MobileFirst Data Proxy";
    public static final String DataProxyShortName = "MobileFirst Data Proxy";
    public static final String DataProxyWAR = "MobileFirst Data Proxy WAR file";

    // Studio
    public static final String Studio = "IBM MobileFirst Platform Studio";

    /**
     * The bare brand word that many names above also contain. Those names spell it out themselves
     * rather than being built from it, so changing this value does not change them.
     */
    public static final String BrandPrefixShort = "MobileFirst";

    /**
     * A static nested class, reached as BrandingConstants.DirectoryConstants without any outer
     * instance, which keeps folder names apart from the display texts.
     */
    public static class DirectoryConstants {

        public static final String SCTWindowsRootFolderName = "IBM MobileFirst Platform Server Data";
        /**
         * Starts with a dot, which on Unix-like systems hides the folder from default directory
         * listings. Unlike the Windows name above, it has no spaces.
         */
        public static final String SCTUnixRootFolderName = ".mobilefirst_platform_server";
        /**
         * Uses underscores where the display names use spaces.
         */
        public static final String RootFolder = "MobileFirst_Platform_Server";
        public static final String ContinuousDevopsServer = "MobileFirstServer";

    }

}
