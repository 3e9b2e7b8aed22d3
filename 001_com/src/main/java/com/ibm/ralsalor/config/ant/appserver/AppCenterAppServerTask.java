/*
 * Ant task logic for installing and uninstalling two web applications, a services WAR and a
 * console WAR, that share one data source, one admin role and a set of users. Pre-processing comes
 * first: syntaxCheckParameters enforces the legacy restrictions, including exactly one console and
 * no custom context roots, and collects passwords into userItem. Next, validateParameters checks
 * that the WAR files and aapt directory exist. Then buildAndProcessItems turns the parameters into
 * web application, feature and shortcut items and hands them to the base processItems. That call
 * reaches back into the install/uninstall and config-file hooks overridden here. Several later
 * methods call getConsoles().get(0), so they rely on the console check having run first.
 */
package com.ibm.ralsalor.config.ant.appserver;

import com.ibm.ralsalor.config.ant.appserver.internal.AppServerParams;
import com.ibm.worklight.config.ant.appserver.internal.JDBCDriversItem;
import com.ibm.ralsalor.config.ant.appserver.internal.Operation;
import com.ibm.ralsalor.config.ant.appserver.internal.ShortcutItem;
import com.ibm.ralsalor.config.ant.appserver.types.AppCenterConsoleParameter;
import com.ibm.ralsalor.config.ant.appserver.types.AppServerParameters;
import com.ibm.ralsalor.config.ant.appserver.types.DataSourceParameters;
import com.ibm.ralsalor.config.ant.appserver.types.JNDIPropertiesContainer;
import com.ibm.ralsalor.config.ant.appserver.types.JNDIProperty;
import com.ibm.ralsalor.config.ant.appserver.types.UserParameter;
import com.ibm.ralsalor.config.ant.appserver.types.WASDeploymentTarget;
import com.ibm.worklight.config.ant.appserver.types.WASParameters;
import com.ibm.ralsalor.config.helper.appserver.DataSourceItem;
import com.ibm.ralsalor.config.helper.appserver.JMXItem;
import com.ibm.ralsalor.config.helper.appserver.JNDIPropertyItem;
import com.ibm.ralsalor.config.helper.appserver.JVMPropertyItem;
import com.ibm.ralsalor.config.helper.appserver.LibertyCollectiveItem;
import com.ibm.ralsalor.config.helper.appserver.LibertyFeatureItem;
import com.ibm.ralsalor.config.helper.appserver.LibertyPasswordDecodeFeature;
import com.ibm.ralsalor.config.helper.appserver.LibraryItem;
import com.ibm.ralsalor.config.helper.appserver.SecurityRoleItem;
import com.ibm.ralsalor.config.helper.appserver.TAIItem;
import com.ibm.ralsalor.config.helper.appserver.ThreadPoolItem;
import com.ibm.ralsalor.config.helper.appserver.UserItem;
import com.ibm.ralsalor.config.helper.appserver.WebApplicationItem;
import com.ibm.ralsalor.config.util.appserver.Endpoint;
import com.ibm.ralsalor.config.util.appserver.TomcatUtil;
import com.ibm.ralsalor.config.util.appserver.WASLibertyUtil;
import com.ibm.ralsalor.config.util.osenv.FileProtector;
import com.ibm.ralsalor.config.util.osenv.OSEnvUtil;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

import org.apache.tools.ant.BuildException;

/**
 * Abstract, so only subclasses are instantiated. It fills in the base task's hooks for this pair
 * of web applications.
 */
public abstract class AppCenterAppServerTask extends AppServerTask {
    
    /**
     * Fixed names, paths, roles and JNDI texts shared by the syntax checks, validation, item
     * building and config-file rewriting; nothing here is configurable by the user.
     */
    public static class PackagingConstants {
        
        /**
         * Returned by getConfigureTaskName.
         */
        public static final String InstallTaskName = "installApplicationCenter";

        /**
         * Used whenever getContextRoot() is null, which the legacy check makes the only accepted
         * case.
         */
        public static final String DefaultServicesContextRoot = "/applicationcenter";
        /**
         * File name looked up next to the installed task jar by getDefaultServiceWarFile when no
         * serviceWar attribute is given.
         */
        public static final String InstalledServicesWARFile = "applicationcenter.war";

        /**
         * Default and only accepted console context root; getActualConsoleContextRoot falls back
         * to it.
         */
        public static final String DefaultConsoleContextRoot = "/appcenterconsole";
        public static final String InstalledConsoleWARFile = "appcenterconsole.war";

        /**
         * Application name given to the console WebApplicationItem.
         */
        public static final String ConsoleAppName = "IBM_Application_Center_Console";
        /**
         * getParamsRequiredToAugmentServerXML matches web applications by this exact text, so
         * changing it changes which item is read as the console.
         */
        public static final String ConsoleAppDescription = "IBM Application Center Console";

        /**
         * Application name given to the services WebApplicationItem.
         */
        public static final String ServicesAppName = "IBM_Application_Center_Services";
        /**
         * getParamsRequiredToAugmentServerXML matches the services item by this exact text to pick
         * up its WAR, data source and aapt property.
         */
        public static final String ServicesAppDescription = "IBM Application Center Services";
        public static final String ServiceKindDatabaseDescription = "IBM Application Center data-source";
        /**
         * JNDI name returned by getJNDIName for the single supported data-source kind.
         */
        public static final String DSJNDIName = "jdbc/AppCenterDS";
        /**
         * Table returned by getTestTables for that kind.
         */
        public static final String TestTable = "APPCNTR_VERSION";
        
        /**
         * The only role syntaxCheckUsers accepts and the only role declared by
         * makeSecurityRoleItem.
         */
        public static final String AppCenterAdminRole = "appcenteradmin";
        public static final String AppCenterUserRole = "appcenteruser";
        /**
         * Returned by getApplicationsGroup.
         */
        public static final String WASApplicationsGroup = "ApplicationCenter";
        /**
         * Group name placed next to the console role in the WAS-layout parameter array.
         */
        public static final String AppCenterGroup = "appcentergroup";

        /**
         * Prefixes passed to createDataSourceItem when the services data source is built.
         */
        public static final String ServiceKindWasPrefix = "Application Center";
        public static final String ServiceKindAuthWasPrefix = "ApplicationCenter";
        /**
         * First part of the WAS resources subdirectory built by makeWasResourceDir, for example
         * "/AppCenter_" followed by the application id.
         */
        public static final String DirPrefix = "AppCenter";

        /**
         * getParamsRequiredToAugmentServerXML looks the aapt value up by this name, and
         * makeServiceAppItem writes the same name as a literal, so both must hold the same text.
         */
        public static final String aaptDirJNDIProperty = "android.aapt.dir";
        public static final String aaptDirJNDIPropertyDescription = "The directory with binaries of the 'aapt' program, from the " +
        		        "Android SDK's platform-tools package.";
        /**
         * The endpoint and proxy entries below are passed to the config-file helpers as
         * description, name and default-value triples in a fixed order.
         */
        public static final String endPointJNDIProperty = "ibm.appcenter.services.endpoint";
        public static final String endPointJNDIPropertyDescription = "Define the AppCenter services endpoint in order for the AppCenter console to be able to invoke the REST service.\n" +
  			   "\t\t\tYou need to enable this property if the server is behind a reverse proxy\n" +
  			   "\t\t\tor if the context root of the Application Center Services application is different from '" + DefaultServicesContextRoot + "'.";
        /**
         * Placeholder default only; the helpers receive it as-is.
         */
        public static final String endPointJNDIPropertyDefaultValue = "http://proxyhost:proxyport/applicationcenter";
        public static final String proxyProtocolJNDIProperty = "ibm.appcenter.proxy.protocol";
        public static final String proxyProtocolJNDIPropertyDefaultValue = "http";
        public static final String proxyProtocolJNDIPropertyDescription = "The protocol of the application resources URI. This property is optional. " +
                                                                          "It is only needed if the protocol of the external and internal URI are different.";
        public static final String proxyHostJNDIProperty = "ibm.appcenter.proxy.host";
        public static final String proxyHostJNDIPropertyDefaultValue = "proxyhost";
        public static final String proxyHostJNDIPropertyDescription = "The hostname of the application resources URI.";
        public static final String proxyPortJNDIProperty = "ibm.appcenter.proxy.port";
        public static final String proxyPortJNDIPropertyDefaultValue = "proxyport";
        public static final String proxyPortJNDIPropertyDescription = "The port of the application resources URI. This property is optional.";
    }

    
    //////////////////////////////////////////////////////////////
    //
    // Variables and methods for the userItem
    //
    //////////////////////////////////////////////////////////////
    
    private UserItem userItem = new UserItem();

    /**
     * Same starting weight for both applications; it is passed unchanged to each
     * WebApplicationItem.
     */
    private int wasStartingWeight = 2;
    
    //////////////////////////////////////////////////////////////
    //
    // Variables and methods for the Service War parameter:
    //
    //////////////////////////////////////////////////////////////

    private String getActualContextRoot() {
        // The legacy check rejects any contextRoot attribute, so in practice this returns the
        // default. The result feeds the installation id, the application id used for resource
        // directories and the Tomcat context-root check.
        String result = getContextRoot();
        if (result == null)
            result = PackagingConstants.DefaultServicesContextRoot;
        return result;
    }

    /**
     * Null means use the WAR shipped with the installed product (see getDefaultServiceWarFile).
     */
    private String serviceWar;

    /**
     * Returns the value of the serviceWar attribute.
     * 
     * @return the value of the serviceWar attribute.
     */
    public String getServiceWar() {
        return serviceWar;
    }

    /**
     * Ant setter for the serviceWar attribute; no check happens until validateServiceWar.
     */
    public void setServiceWar(String serviceWar) {
        this.serviceWar = serviceWar;
    }

    /* The default location of the war is its location in the installed product,
     * unless a location was provided by the user. */
    private static File getDefaultServiceWarFile() {
        // The path is resolved from the directory holding the class path entry of the given class.
        // For an entry /opt/p/lib/t.jar it yields
        // /opt/p/lib/../ApplicationCenter/console/applicationcenter.war. A null return means the
        // entry is unknown, and callers treat that as a missing file.
        String thisClassPathEntry = OSEnvUtil.getClassPathEntry(AdminAppServerTask.class);
        if (thisClassPathEntry == null)
            return null;
        return new File( new File(thisClassPathEntry).getParentFile(), "../ApplicationCenter/console/" + PackagingConstants.InstalledServicesWARFile);
    }
    
    private File getActualServiceWarFile() {
        // A user-given path wins and is not checked here; validateServiceWar reports a missing
        // file.
        String fileName = getServiceWar();
        if (fileName != null)
            return new File(fileName);
        else 
            return getDefaultServiceWarFile();
    }

    //////////////////////////////////////////////////////////////
    //
    // Variables and methods for the aaptDir parameter:
    //
    //////////////////////////////////////////////////////////////

    private String aaptDir;

    /**
     * Returns the value of the aaptDir attribute.
     * 
     * @return the value of the aaptDir attribute.
     */
    public String getAaptDir() {
        return aaptDir;
    }

    /**
     * Optional: when null, validateAaptDir only warns and no aapt JNDI property or SDK copy is
     * made.
     */
    public void setAaptDir(String aaptDir) {
        this.aaptDir = aaptDir;
    }

    /**
     * Only takes effect on a full WAS profile, where both applications' admin role is opened to
     * all authenticated users.
     */
    private boolean allowAllAuthenticatedUsersOnWAS = false;

    public void setAllowAllAuthenticatedUsersOnWAS(boolean allowAllAuthenticatedUsersOnWAS) {
        this.allowAllAuthenticatedUsersOnWAS = allowAllAuthenticatedUsersOnWAS;
    }

    //////////////////////////////////////////////////////////////
    //
    // Variables and methods for the console parameter:
    //
    //////////////////////////////////////////////////////////////

    private List<AppCenterConsoleParameter> consoles = new ArrayList<AppCenterConsoleParameter>();

    /**
     * Read-only view. Later callers take element 0, which is valid only after
     * syntaxCheckLegacyConsole has confirmed exactly one console.
     */
    public List<AppCenterConsoleParameter> getConsoles() {
        return Collections.unmodifiableList(consoles);
    }
    
    /**
     * Ant calls this once per nested console element; the count is checked later, not here.
     */
    public void addConsole(AppCenterConsoleParameter console){
    	consoles.add(console);                                            
    }

    private String getActualConsoleContextRoot(AppCenterConsoleParameter console) {
        // Null falls back to "/appcenterconsole"; the legacy check rejects any other value, so
        // that is what results.
        String result = console.getContextRoot();
        if (result == null)
            result = PackagingConstants.DefaultConsoleContextRoot;
        return result;
    }

    /* The default location of the war is its location in the installed product,
     * unless a location was provided by the user. */
    private static File getDefaultConsoleWarFile() {
        // Same lookup scheme as the services WAR, but anchored on this class's class path entry
        // and the console file name.
        String thisClassPathEntry = OSEnvUtil.getClassPathEntry(AppCenterAppServerTask.class);
        if (thisClassPathEntry == null)
            return null;
        return new File( new File(thisClassPathEntry).getParentFile(), "../ApplicationCenter/console/" + PackagingConstants.InstalledConsoleWARFile);
    }

    /** Find out what is the location of the console, if not specified, then find the default one. */
    private File getActualConsoleWarFile(AppCenterConsoleParameter console){
    	
    	// Null selects the installed default, which may itself be null if the class path entry is
    	// unknown.
    	String consoleWar = console.getWarFile();
    	
    	if (consoleWar == null)
    		return getDefaultConsoleWarFile();
    	else
    		return new File(consoleWar);
    }
    
    //////////////////////////////////////////////////////////////
    //
    // Variables and methods for the user parameters:
    //
    //////////////////////////////////////////////////////////////

    private List<UserParameter> userParameters = new ArrayList<UserParameter>();

    /**
     * Read-only view; after syntaxCheckUsers it holds the de-duplicated list.
     */
    public List<UserParameter> getUserParameters() {
        return Collections.unmodifiableList(userParameters);
    }

    /**
     * Ant calls this once per nested user; validation and de-duplication happen in
     * syntaxCheckUsers.
     */
    public void addUser(UserParameter userParameter){
    	userParameters.add(userParameter);
    }
    
    /**
     * Replaces the list reference outright; syntaxCheckUsers uses it to store the de-duplicated
     * result.
     */
    public void setUsers(List<UserParameter> newUsers) {
        userParameters = newUsers;
    }

    //////////////////////////////////////////////////////////////
    //
    // Methods used in the pre-processing step:
    //
    //////////////////////////////////////////////////////////////    

    @Override
    protected void syntaxCheckParameters(Operation operation, String element) throws BuildException {
        
        // Base attribute checks run before the legacy restrictions; either one stops the build at
        // the first BuildException.
        syntaxCheckTaskAttributes(operation, element);
        syntaxCheckLegacyRestrictions(operation, element);
    }
    
    /** Syntax check the restrictions of the legacy task. */
    private void syntaxCheckLegacyRestrictions(Operation operation, String element) {

        // The console check runs before anything that reads getConsoles().get(0), including the
        // WAR name check and every later step.
        syntaxCheckLegacyContextRoot(operation, element);
        syntaxCheckLegacyConsole(operation, element);
        syntaxCheckLegacyProperties(operation, element, this);
        syntaxCheckApplicationServer(operation, element);
        syntaxCheckUsers(operation, element);
        syntaxCheckDataSources(operation, element);
    }

    protected void syntaxCheckLegacyContextRoot(Operation operation, String element) throws BuildException {

        // Any value is rejected, even one equal to the default, because the context root is fixed.
        String contextRoot = getContextRoot();
        
        if (contextRoot != null) 
            throw new BuildException(MessageFormat.format(
            		"Element {0}, attribute ''{1}'' is not supported. The default value is ''{2}'' and it cannot be modified.",
            		element, "contextRoot", PackagingConstants.DefaultServicesContextRoot));
    }
    
    /** Check that there is exactly one <console>, and that it is well formed. */
    private void syntaxCheckLegacyConsole(Operation operation, String element) {

        // Only used to name the element in error messages.
        String element2 = "<console>";
        List<AppCenterConsoleParameter> consoles = getConsoles();
        
        // Zero consoles and more than one are both errors, so after this method the list has
        // exactly one entry.
        if (consoles.size() == 0)
            throw new BuildException(MessageFormat.format("The element {0} is missing an element {1}.",
            		element, element2));

        if (consoles.size() > 1)
            throw new BuildException(MessageFormat.format("There are too many {0} elements inside {1}.",
            		element2, element));
        
        // Runs exactly once, since the size checks above leave a single console.
        for (AppCenterConsoleParameter console : consoles) {
            
            String contextRoot = console.getContextRoot();            
            if (contextRoot != null) 
                throw new BuildException(MessageFormat.format(
                		"Element {0} inside {1}, attribute ''{2}'' is not supported. The default value is ''{3}'' and it cannot be modified.",
                		element2, element, "contextRoot", PackagingConstants.DefaultConsoleContextRoot));
            
            // The console must also carry no nested property; its element name is what appears in
            // the error.
            syntaxCheckLegacyProperties(operation, element2, console);
        }
    }

    /** Nested properties are not supported. */
    protected void syntaxCheckLegacyProperties(Operation operation, String element, JNDIPropertiesContainer propertiesContainer) throws BuildException {

        // Used only in the error message.
        String element2 = "<property>";
        
        // The first non-null property fails the build; null entries are passed over.
        for (JNDIProperty property : propertiesContainer.getProperties())
            if (property != null)
                throw new BuildException(MessageFormat.format(
                		"{0} doesn''t support the nested ''{1}'' element.",
                		element, element2));
    }
    
    /** Check that all roles of users are valid, merge the duplicates. */
    private void syntaxCheckUsers(Operation operation, String element) throws BuildException {

        // Read before the list is replaced at the end of this method.
        List<UserParameter>  parameters = getUserParameters();
        
        // Only the admin role is allowed; any other role, including the user role constant, is
        // rejected below.
        List<String> supportedRoles = new ArrayList<String>();
        supportedRoles.add(PackagingConstants.AppCenterAdminRole);
        
        /* Eliminate duplicates with the same role and name */
        HashMap<String,UserParameter> parsed = new LinkedHashMap<String,UserParameter>();
        
        // Every user needs a role and a name, and the role must be supported. The first failing
        // user stops the build.
        for (UserParameter user : parameters) {

            if (user.getRole() == null)
                throw new BuildException(MessageFormat.format(
                		"The element {0} is missing an attribute ''{1}''.",
                		"user", 
                		"role"));

            if (user.getName() == null)
                throw new BuildException(MessageFormat.format(
                		"The element {0} is missing an attribute ''{1}''.",
                		"user", 
                		"name"));
            
            if (!supportedRoles.contains(user.getRole()))
                throw new BuildException(MessageFormat.format(
                		"The element {0} inside {1}, the attribute ''{2}'' should be {3}: {4}.",
                		"user", element, 
                		"role",
                		PackagingConstants.AppCenterAdminRole,
                		user.getRole()));

            // Role and name joined by a separator form the duplicate key. For example, role
            // appcenteradmin with name u1 gives "appcenteradmin/&&$$%%/u1", and a second u1 with
            // the same role maps to the same key.
            String key = user.getRole() + "/&&$$%%/" + user.getName();
            
            // The first occurrence is kept. LinkedHashMap keeps first-seen order, so the final
            // list keeps the order of the build file.
            if(!parsed.containsKey(key))
            	parsed.put(user.getRole() + "/&&$$%%/" + user.getName(), user);
            
            // This runs for every occurrence that has a password, duplicates included. A
            // UserItemException is rethrown as a BuildException carrying its message.
            if(user.getPassword() != null) {
            	
            	try {
                    userItem.addUser(user.getName(),user.getPassword());
                } catch (UserItem.UserItemException uie) {
                    throw new BuildException(uie.getMessage());
                }
            }
            
        }
        
        // From here on getUserParameters() returns one entry per role and name, which
        // makeSecurityRoleItem relies on.
        setUsers(new ArrayList<UserParameter>(parsed.values()));
    }

    /**
     * Both WAR paths, when given, must end in ".war"; value names the application server in the
     * message. It reads console 0, so it must run after the console check.
     */
    @Override
    protected void syntaxCheckWARFileNamesForWebSphere(String element, String attribute, String value) {
        String warFile = getServiceWar();
        if ((warFile != null) && !warFile.endsWith(".war"))
            throw new BuildException(MessageFormat.format(
            		"The attribute ''{0}'' inside {1} is invalid for use with {2} because it does not end with ''{3}'': {4}.",
            		"serviceWar", element, value, ".war", warFile));
        
        warFile = getConsoles().get(0).getWarFile();
        if ((warFile != null) && !warFile.endsWith(".war"))
            throw new BuildException(MessageFormat.format(
            		"The attribute ''{0}'' inside {1} is invalid for use with {2} because it does not end with ''{3}'': {4}.",
            		"warFile", "<console>", value, ".war", warFile));
    }

    /**
     * Empty on purpose; hasLibertyCollectiveSupport returns false, so targets are not checked.
     */
    @Override
    protected void syntaxCheckLibertyCollectiveTargets(
            String element, String attribute, String value,
            List<WASDeploymentTarget> targets) throws BuildException {
        // No target verification.
    }
    
    /** kind : must be "ApplicationCenter". */ 
    @Override
    protected void syntaxCheckDataSourceKind(DataSourceParameters dataSource, String element) {
    	// Check the kind of the current datasource with the only supported possibility
    	String kind = dataSource.getKind();
    	// Exact, case-sensitive comparison with the only kind that getTestTables and getJNDIName
    	// accept.
    	if (!kind.equals("ApplicationCenter"))
    			throw new BuildException(MessageFormat.format(
    					"The element {0} inside {1}, the attribute ''{2}'' should be {3}: {4}.",
    					"<database>", 
    					element, 
    					"kind",
    					"ApplicationCenter",
    					kind));
    }
    
    /** Don't perform the password non-empty test for Application Center. */
    @Override
    protected void syntaxCheckDatabasePassword(char []password, DataSourceParameters parameters, 
            String element, String element2, String attribute) throws BuildException {
        // Override to not ask for password.
    }
    
    /**
     * Intentionally empty, so no JAR file name is checked for Liberty.
     */
    @Override
    protected void syntaxCheckJARFileNamesForLiberty(String element, String attribute, String value) {
    	// Override to not check JAR file
    }
    
    //////////////////////////////////////////////////////////////
    //
    // Methods used in the post-processing step:
    //
    //////////////////////////////////////////////////////////////    

    @Override
    protected void validateParameters(Operation operation, String element) throws BuildException {

        // These checks run in order: aapt directory, console WAR, services WAR (skipped on
        // uninstall since nothing is deployed), then the base server and data-source checks.
        validateAaptDir(operation, element);
        validateConsole(operation, element);
        if (operation != Operation.UNINSTALL)
            validateServiceWar(operation, element);

        validateApplicationServer(operation, element);
        validateDataSources(operation, element);
    }
    
    private void validateAaptDir(Operation operation, String element) {

        // A missing attribute is only a warning; a given path that does not exist fails the build.
        String aaptDir = getAaptDir();
        if (aaptDir == null)
            System.err.println("WARNING: " + MessageFormat.format(
            		"The attribute {0} inside {1} was not provided. In that case, during the upload of an apk application, Application Center will parse it using its own code that has some limitations.",
            		"aaptDir", element));
        else if (!new File(aaptDir).exists())
            throw new BuildException(MessageFormat.format(
            		"The attribute {1} inside {0}: File ''{2}'' does not exist.",
            		element, "aaptDir", aaptDir));
    }

    /** console check : check that the console WAR file exists */
    protected void validateConsole(Operation operation, String element) throws BuildException {

        String element2 = "<console>";
        // Safe to index because the syntax check guaranteed exactly one console.
        AppCenterConsoleParameter console = getConsoles().get(0);

        String warFile = console.getWarFile();
        // On uninstall no WAR is needed, so nothing is checked.
        if (operation != Operation.UNINSTALL) {

            // A user-given path must exist.
            if (warFile != null) {
                if (!new File(warFile).exists())
                    throw new BuildException(MessageFormat.format(
                    		"The attribute {1} inside {0}: File ''{2}'' does not exist.",
                    		element2, "warFile", warFile));
            }
            else {
                // Without a path the installed default must be found and exist; a null from the
                // class path lookup counts as not found.
                File installedConsoleWar = getDefaultConsoleWarFile();
                if (installedConsoleWar == null || !installedConsoleWar.exists())
                    throw new BuildException(MessageFormat.format(
                    		"Could not find {0}. The element {1} inside {2} is missing an attribute ''{3}''.",
                    		PackagingConstants.InstalledConsoleWARFile, element2, element, "warFile"));
            }
        }
    }

    protected void validateServiceWar(Operation operation, String element) {

        // Same rule as the console: a given path must exist, otherwise the installed default must.
        String serviceWar = getServiceWar();
        if (serviceWar != null) {
            if (!new File (serviceWar).exists())
                throw new BuildException(MessageFormat.format(
                		"The attribute {1} inside {0}: File ''{2}'' does not exist.",
                		element, "serviceWar", serviceWar));
        }
        else {
            File installedServiceWar = getDefaultServiceWarFile();
            if (installedServiceWar == null || !installedServiceWar.exists())
                throw new BuildException(MessageFormat.format(
                		"Could not find {0}. The element {1} is missing an attribute ''{2}''.",
                		PackagingConstants.InstalledServicesWARFile, element, "serviceWar"));
        }
    }

    /**
     * Rewrites the Liberty server.xml for install. It returns what the helper reports about
     * removing the Derby library.
     */
    @Override
    protected boolean wasLibertyAugmentConfigFiles(AppServerParams appserver, String installation_id,
            JMXItem jmxInstallItem, UserItem userItem, JVMPropertyItem[] jvmPropertyItems,
            ThreadPoolItem threadsItem, LibertyFeatureItem featureItem,
            TAIItem taiItem, LibertyCollectiveItem collectiveItem,
            WebApplicationItem[] webapps, JDBCDriversItem jdbcDrivers, File tmpdir,
            FileProtector protector) {

        // For userDir /u and server instance s1 this is /u/servers/s1/server.xml.
        final String configFileString = appserver.wasLiberty_userDir + "/servers/" + appserver.wasLiberty_serverInstance + "/server.xml";
        final File configFile =new File(configFileString);
        // The backup is taken before any change. A write failure restores it, while any other
        // failure deletes it and leaves the file as it was.
        final File configBackup = makeBackupFile(configFile,tmpdir,protector);

        // Positional arguments; see getParamsRequiredToAugmentServerXML for the WAS layout.
        String[] params = getParamsRequiredToAugmentServerXML(appserver, webapps, configFileString);

	    java.lang.System.out.println(MessageFormat.format("Modifying {0}.",configFile));
		boolean removedDerbyLibrary;
		try {
			// The helper also receives the collected users and the Liberty features to declare.
			removedDerbyLibrary = com.ibm.ralsalor.config.helper.appserver.WASLibertyAugmentServerXML.mainInstallApplicationCenter(params, userItem, featureItem);
		} catch (com.ibm.ralsalor.config.helper.appserver.ConfigurationWriteException e) {
			// try to recover
			restoreBackup(configBackup,configFile);
			// Write errors come after the file may have been changed, which is why the backup is
			// restored before rethrowing.
			throw new BuildException(MessageFormat.format("An error occured while updating file {0}. Error: {1}.", configFile,e.getMessage()), e);
		} catch (Exception e) {
			// Other exceptions are reported as read errors; the backup is removed without being
			// restored.
			deleteFileVerbosely(configBackup);
			throw new BuildException(MessageFormat.format("An error occured while reading file {0}. Error: {1}.", configFile,e.getMessage()), e);
		}
		
		return removedDerbyLibrary;
    }
	/**
	 * Uninstall counterpart for Liberty: it passes only the path and the "uninstall"/"appcenter"
	 * markers plus the users, and returns the helper's result directly.
	 */
	@Override
    protected boolean wasLibertyDiminishConfigFiles(AppServerParams appserver, String installation_id, JMXItem jmxInstallItem, 
    		UserItem userItem,
    		JVMPropertyItem[] jvmPropertyItems, ThreadPoolItem threadsItem,
    		TAIItem taiItem, LibertyCollectiveItem collectiveItem,
    		WebApplicationItem[] webapps,
    		JDBCDriversItem jdbcDrivers,
    		String was_resourcesDir,
    		File tmpdir, FileProtector protector) {

        // The child path begins with "/", which File joins under userDir, giving the same
        // server.xml as the install path.
        final File configFile = new File(appserver.wasLiberty_userDir,"/servers/" 
        		+ appserver.wasLiberty_serverInstance + "/server.xml");
        final File configBackup = makeBackupFile(configFile, tmpdir, protector);

		System.out.println(MessageFormat.format("Modifying {0}.", configFile));

		try {
			return com.ibm.ralsalor.config.helper.appserver.WASLibertyAugmentServerXML.mainUninstallApplicationCenter(
					new String[] {configFile.getPath(), "uninstall", "appcenter"},
					userItem);
		} catch (com.ibm.ralsalor.config.helper.appserver.ConfigurationWriteException e) {
			// try to recover
			restoreBackup(configBackup,configFile);
			throw new BuildException(MessageFormat.format("An error occured while updating file {0}. Error: {1}.", configFile,e.getMessage()), e);
		} catch (Exception e) {
			deleteFileVerbosely(configBackup);
			throw new BuildException(MessageFormat.format("An error occured while reading file {0}. Error: {1}.", configFile,e.getMessage()), e);
		}        
    }
	/**
	 * Two Tomcat files are changed in sequence, tomcat-users.xml first and then server.xml, each
	 * with its own backup. A failure on the first throws before the second is touched.
	 */
	@Override
    protected void tomcatAugmentConfigFiles(AppServerParams appserver, String installation_id,
            JVMPropertyItem[] jvmPropertyItems, ThreadPoolItem threadsItem, UserItem userItem,
            WebApplicationItem[] webapps,
            File tmpdir, FileProtector protector) {

        final String configFileString = appserver.tomcat_installDir + "/conf/tomcat-users.xml";
        final File configFile =new File( configFileString);
        final File configBackup = makeBackupFile(configFile,tmpdir,protector);

        java.lang.System.out.println(MessageFormat.format("Modifying {0}.",configFile));

        // Takes the first web application that has a role item. Both items get one from
        // makeSecurityRoleItem and the services item comes first in the array, so its roles are
        // used. If none had a role item, role would stay null.
        SecurityRoleItem role = null;
        for(WebApplicationItem webapp : webapps){

        	if(webapp.getSecurityRoleItem() != null){
        		role = webapp.getSecurityRoleItem();
        		break;
        	}
        }
        
		try {
			// Receives the users and that role so tomcat-users.xml gets the matching entries.
			com.ibm.ralsalor.config.helper.appserver.TomcatAugmentTomcatUsersXML.mainInstallApplicationCenter(
			        new String[] {configFileString, "install"},
			        userItem,
			        role
			        );
			
		} catch (com.ibm.ralsalor.config.helper.appserver.ConfigurationWriteException e) {
			// try to recover
			restoreBackup(configBackup,configFile);
			throw new BuildException(MessageFormat.format("An error occured while updating file {0}. Error: {1}.", configFile,e.getMessage()), e);
		} catch (Exception e) {
			deleteFileVerbosely(configBackup);
			throw new BuildException(MessageFormat.format("An error occured while reading file {0}. Error: {1}.", configFile,e.getMessage()), e);
		}

        // server.xml is backed up only after tomcat-users.xml succeeded; its errors restore or
        // delete only this second backup.
        final String configFileString1 = appserver.tomcat_installDir + "/conf/server.xml";
        final File configFile1 =new File(configFileString1);
        final File configBackup1 = makeBackupFile(configFile1,tmpdir,protector);
		java.lang.System.out.println(MessageFormat.format("Modifying {0}.",configFile1));
		// Tomcat layout of the positional parameters, with the Tomcat install directory last.
		String[] allParams = getParamsRequiredToAugmentServerXML(appserver, webapps, configFileString1);

		try {
			com.ibm.ralsalor.config.helper.appserver.TomcatAugmentServerXML.mainInstallApplicationCenter(allParams);
		} catch (com.ibm.ralsalor.config.helper.appserver.ConfigurationWriteException e) {
			// try to recover
			restoreBackup(configBackup1,configFile1);
			throw new BuildException(MessageFormat.format("An error occured while updating file {0}. Error: {1}.", configFile1,e.getMessage()), e);
		} catch (Exception e) {
			deleteFileVerbosely(configBackup1);
			throw new BuildException(MessageFormat.format("An error occured while reading file {0}. Error: {1}.", configFile1,e.getMessage()), e);
		}
    }
	/**
	 * Uninstall for Tomcat reverses the install order: server.xml is restored first, then
	 * tomcat-users.xml, each with its own backup and recovery.
	 */
	@Override
    protected void tomcatDiminishConfigFiles(AppServerParams appserver, String installation_id, UserItem userItem,
            JVMPropertyItem[] jvmPropertyItems, ThreadPoolItem threadsItem,
            File tmpdir, FileProtector protector) {

        final String configFileString = appserver.tomcat_installDir + "/conf/server.xml";
        final File configFile = new File(configFileString);
        final File configBackup = makeBackupFile(configFile, tmpdir,protector);

        System.out.println(MessageFormat.format("Modifying {0}.",configFileString));

		try {
			// Only the path and the "uninstall"/"appcenter" markers are needed; the helper finds
			// the entries on its own.
			com.ibm.ralsalor.config.helper.appserver.TomcatAugmentServerXML.mainUninstallApplicationCenter(
					new String[] {configFileString, "uninstall", "appcenter"});
		} catch (com.ibm.ralsalor.config.helper.appserver.ConfigurationWriteException e) {
			// try to recover
			restoreBackup(configBackup,configFile);
			throw new BuildException(MessageFormat.format("An error occured while updating file {0}. Error: {1}.", configFileString,e.getMessage()), e);
		} catch (Exception e) {
			deleteFileVerbosely(configBackup);
			throw new BuildException(MessageFormat.format("An error occured while reading file {0}. Error: {1}.", configFileString,e.getMessage()), e);
		}
		
        final String configFileString1 = appserver.tomcat_installDir + "/conf/tomcat-users.xml";
        final File configFile1 = new File(configFileString1);
        final File configBackup1 = makeBackupFile(configFile1,tmpdir,protector);

        java.lang.System.out.println(MessageFormat.format("Modifying {0}.",configFileString1));

		try {
			// No users are passed for removal, only the file path and the "uninstall" marker.
			com.ibm.ralsalor.config.helper.appserver.TomcatAugmentTomcatUsersXML.mainUninstallApplicationCenter(
					new String[] {configFileString1, "uninstall"});
		} catch (com.ibm.ralsalor.config.helper.appserver.ConfigurationWriteException e) {
			// try to recover
			restoreBackup(configBackup1,configFile1);
			throw new BuildException(MessageFormat.format("An error occured while updating file {0}. Error: {1}.", configFileString1,e.getMessage()), e);
		} catch (Exception e) {
			deleteFileVerbosely(configBackup1);
			throw new BuildException(MessageFormat.format("An error occured while reading file {0}. Error: {1}.", configFileString1,e.getMessage()), e);
		}
    }

    /**
     * Builds the positional string array the XML helpers read, so element order is a contract with
     * them. Values are taken from the two web application items and default to "" when an item or
     * value is absent.
     */
    private String[] getParamsRequiredToAugmentServerXML(AppServerParams appserver, WebApplicationItem[] webapps, String configFileString){

        String consoleWarFile = "";
        String consoleContextRoot = "";
        String consoleDescription = "";
        String servicesWarFile = "";
        String servicesContextRoot = "";
        String servicesDescription = "";
        String role = "";
        String dbmsSelection ="";
        String dbmsDriverClass = "";
        String dbmsHost = "";
        String dbmsPort = "";
        String dbJdbcURL = "";        
        String dbmsUserName = "";
        String dbmsUserPassword = "";
        String dbName = "";
        String dbSchema = "";
        String dbJNDIName = "";
        String aaptDirValue = "";
        for(WebApplicationItem webapp : webapps){
        	
        	// Identified by description, not by array position.
        	if (webapp.getDescription().equals(PackagingConstants.ConsoleAppDescription)) {
        		consoleWarFile = webapp.getWarFile().getName();
        		consoleContextRoot = webapp.getContextRoot();
        		consoleDescription = webapp.getDescription();
        		// Only the first role of the console's role item is passed on; an item without a
        		// role item leaves role as "".
        		if (webapp.getSecurityRoleItem() != null)
            		role = webapp.getSecurityRoleItem().getRoles()[0];
        	}
        	
    		if (webapp.getDescription().equals(PackagingConstants.ServicesAppDescription)) {
    			// Only the file name is passed, not the full path.
    			servicesWarFile = webapp.getWarFile().getName();
    			servicesContextRoot = webapp.getContextRoot();
    			servicesDescription = webapp.getDescription();
    			// If several data sources were present, the last one's values would win;
    			// makeServiceAppItem builds exactly one.
    			for(DataSourceItem ds : webapp.getDataSources()){
    	   			dbmsSelection = ds.getDBMS(); 
    	   			dbmsDriverClass = ds.getDriverClass();
    	   			dbmsHost = ds.getHost();
    	   			dbmsPort = ds.getPort();
    	   			dbmsUserName = ds.getUserName();
    	   			dbmsUserPassword = ds.getUserPassword();
    	   			dbJdbcURL = ds.getJDBCURL();
    	   			dbName = ds.getDBName();
    	   			dbSchema = ds.getSchema();
    	   			dbJNDIName = ds.getJNDIName();
    			}	
    			
    			for(JNDIPropertyItem property : webapp.getJNDIProperties()){
    				// Only the aapt property is read; when aaptDir was not given the services item
    				// has no JNDI properties and the value stays "".
    				if(property.getName().equals(PackagingConstants.aaptDirJNDIProperty))
                        aaptDirValue = property.getValue();
    			}
    		}	
        }

        final String[] allParams;
        // WAS (Liberty) layout with 41 entries. It alone carries both WAR names, a fixed
        // "derby.jar" entry followed by a null entry, host, port, database name, role and group,
        // and it ends with the Liberty root directory.
        if (appserver.selection.equals("was")) {
			allParams = new String[] {
		            configFileString, "install", "appcenter", "",
		            "IBM Application Center", consoleWarFile, consoleContextRoot, consoleDescription, servicesWarFile, servicesContextRoot, servicesDescription,
		            "derby.jar", null, dbmsSelection, dbmsDriverClass, dbmsHost, dbmsPort, dbJdbcURL, 
		            dbmsUserName, dbmsUserPassword, dbName, dbSchema, dbJNDIName, role, PackagingConstants.AppCenterGroup,
		            PackagingConstants.endPointJNDIPropertyDescription, PackagingConstants.endPointJNDIProperty, PackagingConstants.endPointJNDIPropertyDefaultValue,
		            PackagingConstants.aaptDirJNDIPropertyDescription,PackagingConstants.aaptDirJNDIProperty, aaptDirValue,
		            PackagingConstants.proxyProtocolJNDIPropertyDescription,PackagingConstants.proxyProtocolJNDIProperty, PackagingConstants.proxyProtocolJNDIPropertyDefaultValue, 
		            PackagingConstants.proxyHostJNDIPropertyDescription,PackagingConstants.proxyHostJNDIProperty, PackagingConstants.proxyHostJNDIPropertyDefaultValue,
		            PackagingConstants.proxyPortJNDIPropertyDescription,PackagingConstants.proxyPortJNDIProperty, PackagingConstants.proxyPortJNDIPropertyDefaultValue,
		            appserver.wasLiberty_rootDir.getPath()
			};
		}
		else if (appserver.selection.equals("tomcat")) {
				// Tomcat layout with 31 entries. It drops the WAR names, host, port, database
				// name, role and group, and ends with the Tomcat install directory.
				allParams = new String[] {
						configFileString, "install", "appcenter", "IBM Application Center", consoleContextRoot, consoleDescription,
				            servicesContextRoot, servicesDescription,
				            dbmsSelection, dbmsDriverClass, dbmsUserName, dbmsUserPassword, dbJdbcURL, dbSchema, dbJNDIName,           
				            PackagingConstants.endPointJNDIPropertyDescription, PackagingConstants.endPointJNDIProperty, PackagingConstants.endPointJNDIPropertyDefaultValue,
				            PackagingConstants.aaptDirJNDIPropertyDescription,PackagingConstants.aaptDirJNDIProperty, aaptDirValue,
				            PackagingConstants.proxyProtocolJNDIPropertyDescription,PackagingConstants.proxyProtocolJNDIProperty, PackagingConstants.proxyProtocolJNDIPropertyDefaultValue, 
				            PackagingConstants.proxyHostJNDIPropertyDescription,PackagingConstants.proxyHostJNDIProperty, PackagingConstants.proxyHostJNDIPropertyDefaultValue,
				            PackagingConstants.proxyPortJNDIPropertyDescription,PackagingConstants.proxyPortJNDIProperty, PackagingConstants.proxyPortJNDIPropertyDefaultValue,
				            appserver.tomcat_installDir.getPath()
				};
		}
		else {
			// Fallback layout of 30 entries: the Tomcat layout without the trailing install
			// directory.
			allParams = new String[] {
					configFileString, "install", "appcenter", "IBM Application Center",
			            consoleContextRoot, consoleDescription, servicesContextRoot, servicesDescription,
			            dbmsSelection, dbmsDriverClass, dbmsUserName, dbmsUserPassword, dbJdbcURL, dbSchema, dbJNDIName,
			            PackagingConstants.endPointJNDIPropertyDescription, PackagingConstants.endPointJNDIProperty, PackagingConstants.endPointJNDIPropertyDefaultValue,
			            PackagingConstants.aaptDirJNDIPropertyDescription, PackagingConstants.aaptDirJNDIProperty, aaptDirValue,
			            PackagingConstants.proxyProtocolJNDIPropertyDescription, PackagingConstants.proxyProtocolJNDIProperty, PackagingConstants.proxyProtocolJNDIPropertyDefaultValue, 
			            PackagingConstants.proxyHostJNDIPropertyDescription,PackagingConstants.proxyHostJNDIProperty, PackagingConstants.proxyHostJNDIPropertyDefaultValue,
			            PackagingConstants.proxyPortJNDIPropertyDescription,PackagingConstants.proxyPortJNDIProperty, PackagingConstants.proxyPortJNDIPropertyDefaultValue
			};
		}
        return allParams;
        
    }  

	
    //////////////////////////////////////////////////////////////
    //
    // Methods implementing current requirements for processing:
    //
    //////////////////////////////////////////////////////////////    

    @Override
    protected String getConfigureTaskName() {
        // Task name used by the base class for the configure step.
        return PackagingConstants.InstallTaskName; }   
    
    @Override
    protected String[] getRequiredDataSourceKinds() {
        // Exactly one data source of this kind is required, so getDataSources().get(0) in
        // makeServiceAppItem is its entry.
        return new String[]{ "ApplicationCenter" };
    }
    
    @Override
    protected String[] getTestTables(String kind) throws AssertionError {
        // Any other kind is a programming error rather than a user error, hence AssertionError;
        // syntaxCheckDataSourceKind already rejects it for user input.
        if ("ApplicationCenter".equals(kind))
            return new String[] { PackagingConstants.TestTable };
        else
            throw new AssertionError("The attribute ''kind'' is not valid.");
    }
 
    
    //////////////////////////////////////////////////////////////
    //
    // Methods used in the actual processing step:
    //
    //////////////////////////////////////////////////////////////    

    @Override
    protected void buildAndProcessItems(Operation operation, String element, File tmpdir) throws IOException {
        
        // Read possibly custom parameters specified in the user's project for the application servers.
        AppServerParams appserver = new AppServerParams(getApplicationServers(),element,tmpdir);
        // Compatibility is checked before any item is built or any file touched.
        checkAppServerCompatibility(operation, appserver, element);
        
        // If we're on Tomcat, check early if the console context root already exists.
        if (appserver.isTomcat() && operation == Operation.INSTALL) {
            // Both context roots come from the fixed defaults. TomcatUtil compares them with what
            // the Tomcat config already declares, so a second install fails here before any file
            // changes.
            AppCenterConsoleParameter console = getConsoles().get(0); 
            String consoleContextRoot = getActualConsoleContextRoot(console);
            String serviceContextRoot = getActualContextRoot();
            if (TomcatUtil.isConsoleContextRootDefined(
                    appserver.tomcat_installDir.getAbsolutePath(), 
                    consoleContextRoot, 
                    serviceContextRoot,
                    PackagingConstants.endPointJNDIProperty))
                throw new BuildException(MessageFormat.format(
                		"The attribute ''{0}'' of element {1} in element {2} is invalid, because it is already defined in {3}: {4}.",
                		"contextroot","<console>",element,"server.xml",consoleContextRoot));
        }
        
        // When the Liberty server already declares an LDAP registry, the users collected in
        // syntaxCheckUsers are switched off via disable().
        if (appserver.isWasLiberty()) {
            if (WASLibertyUtil.isLDAPRegistryDeclared(appserver.getLibertyServerDir()))
            	userItem.disable();
        
            // Only the first application server entry is inspected. For WAS parameters, JDBC
            // driver sharing is forced to "false" before any data-source item is built.
            AppServerParameters appServerParams = getApplicationServers().get(0).getAppServers().get(0);
            if(appServerParams instanceof WASParameters){
            	((WASParameters)appServerParams).setLibertyShareJDBCDrivers("false");
            }
        }
        
        // The installation id derives from the services context root.
        String installationId = makeInstallationId(appserver, getActualContextRoot(), null);
        
        // No JVM properties are added for these applications.
        JVMPropertyItem[] jvmPropertyItems = new JVMPropertyItem[0];
        // Features are only computed for Liberty; other servers get null.
        LibertyFeatureItem featureItem = appserver.isWasLiberty() ? makeLibertyFeatureItem(appserver, operation) : null;
        
        WebApplicationItem serviceApp = makeServiceAppItem(element,tmpdir,appserver,operation);
        WebApplicationItem consoleApp = makeConsoleAppItem(element,tmpdir,appserver);
        // Services first, then console. tomcatAugmentConfigFiles picks the first item with a role
        // item, so this order decides which roles reach tomcat-users.xml.
        WebApplicationItem[] webapps = new WebApplicationItem[] { serviceApp, consoleApp };
        
        // Empty unless a shortcuts directory is set.
        ShortcutItem[] shortcuts = makeShortcutItems();
        
        // All items go to the base processItems together with the WAS resources directory built
        // from the installation id and DirPrefix, which is null outside a full WAS profile.
        processItems(operation, appserver, 
                findAppServerEndpoint(appserver), 
                installationId, null,
                userItem, 
                jvmPropertyItems, 
                null, 
                featureItem, 
                null /* no TAI */, 
                new LibertyPasswordDecodeFeature(),
                null,
                webapps, 
                makeWasResourceDir(appserver,installationId,PackagingConstants.DirPrefix),
                shortcuts,
                tmpdir);
    }

	
	/**
	 * On a full WAS profile with aaptDir set, the SDK directory is copied into the profile before
	 * the base install. A copy failure therefore stops the install before the applications are
	 * deployed.
	 */
	@Override
	void installItems(AppServerParams appserver, Endpoint appserverEndpoint, String installation_id,
			JMXItem jmxInstallItem, UserItem userItem, JVMPropertyItem[] jvmPropertyItems, ThreadPoolItem threadsItem,
            LibertyFeatureItem featureItem, TAIItem taiItem, LibertyPasswordDecodeFeature pwdDecoder,
            LibertyCollectiveItem collectiveItem, WebApplicationItem[] webapps, JDBCDriversItem jdbcDrivers, ShortcutItem[] shortcuts,
            File tmpdir, FileProtector protector) {
		
		if(appserver.selection.equals("was") 
				&& !appserver.was_profile.equals("Liberty")
				&& getAaptDir() != null){
			// Copy the android-sdk directory for use by aapt
			final File sourceDir = new File(getAaptDir());
			// Same application id and path scheme as makeServiceAppItem, whose JNDI property
			// points the services application at this copy.
			String applicationId = WebApplicationItem.makeIDFromContextRoot(getActualContextRoot());
			// Resolved under the profile directory. For resource dir /r and id x it is the profile
			// dir plus /r/AppCenter_x/android-sdk.
			final File destinationDir = new File(appserver.was_profileDir, makeWasResourceDir(appserver, applicationId, "AppCenter")+"/android-sdk");

		    try {
		        copyDirectory(sourceDir,destinationDir);
		        // aapt must be executable in the copied tree for the services application to run
		        // it.
		        makeProgramExecutableForAll(destinationDir,"aapt");
		    } catch (IOException e) {
	    		// Both failure kinds are rewrapped as BuildException with the directories named.
	    		throw new BuildException(MessageFormat.format("Could not create directory {0}. Error: {1}.\n Java stack trace: {2}", destinationDir, e.getMessage()), e);
		    } catch (BuildException e) {
	    		throw new BuildException(MessageFormat.format("An error occurred during the copy of directory {0} to {1}. Error: {2}.\n Java stack trace: {3}", sourceDir, destinationDir, e.getMessage()), e);
		    }
		}
		
		super.installItems(appserver, appserverEndpoint, installation_id, jmxInstallItem, 
				userItem, jvmPropertyItems, threadsItem, featureItem, taiItem, pwdDecoder, collectiveItem,
				webapps, jdbcDrivers, shortcuts, tmpdir, protector);
	}
	
	/**
	 * The base uninstall runs first, then the SDK copy made by installItems is deleted. The path
	 * is built exactly as in installItems, so the two must change together.
	 */
	@Override
	void uninstallItems(AppServerParams appserver, String installation_id, JMXItem jmxInstallItem,
			UserItem userItem, JVMPropertyItem[] jvmPropertyItems, ThreadPoolItem threadsItem,
			TAIItem taiItem, LibertyCollectiveItem collectiveItem, WebApplicationItem[] webapps,
			JDBCDriversItem jdbcDrivers, String was_resourcesDir, ShortcutItem[] shortcuts, File tmpdir, FileProtector protector) {

		super.uninstallItems(appserver, installation_id, jmxInstallItem, userItem, 
				jvmPropertyItems, threadsItem, taiItem, collectiveItem, 
				webapps, jdbcDrivers, was_resourcesDir, shortcuts, tmpdir, protector);
		
		if(appserver.selection.equals("was") 
				&& !appserver.was_profile.equals("Liberty")
				&& getAaptDir() != null){
			// Delete the android-sdk directory used by aapt
			
			String applicationId = WebApplicationItem.makeIDFromContextRoot(getActualContextRoot());
			final File dirToDelete = new File(appserver.was_profileDir, makeWasResourceDir(appserver, applicationId, "AppCenter")+"/android-sdk");

		    try {
		        // Only BuildException is caught and rewrapped here.
		        recursivelyDeleteDir(dirToDelete);
		    } catch (BuildException e) {
	    		throw new BuildException(MessageFormat.format("An error occurred during the deletion of directory {0}. Error: {1}.", dirToDelete, e.getMessage()), e);
		    }
		}
	}
	
    protected LibertyFeatureItem makeLibertyFeatureItem(AppServerParams appserver, Operation operation) {

    	Vector<String> libertyFeatures = new Vector<String>();
    	
        String libertyVersion = WASLibertyUtil.getWASLibertyVersion(appserver.was_installDir);
        
        // The older set names versioned ssl, jndi and appSecurity-1.0 features; both sets include
        // the decoder user feature.
        if (libertyVersion == null || libertyVersion.matches("8.5.0.[0-9]")) {
        	libertyFeatures.add("ssl-1.0");
        	libertyFeatures.add("servlet");
    		libertyFeatures.add("jdbc");
    		libertyFeatures.add("jndi-1.0");
    		libertyFeatures.add("appSecurity-1.0");
      		libertyFeatures.add("usr:MFPDecoderFeature-1.0");
        }
        else if (libertyVersion != null && WASLibertyUtil.isVersionGreaterThanOrEqual(libertyVersion, "8.5.5.0")) {
        	libertyFeatures.add("jdbc");
        	libertyFeatures.add("servlet");
        	libertyFeatures.add("appSecurity-2.0");
    		libertyFeatures.add("usr:MFPDecoderFeature-1.0");
        }
        else {
            System.err.println("WARNING: " + MessageFormat.format(
            		"Unknown Liberty version: {0} - Considering it supports the features of version 8.5.5.",
            		libertyVersion != null ? libertyVersion : "unknown"));
        	libertyFeatures.add("jdbc");
        	libertyFeatures.add("servlet");
        	libertyFeatures.add("appSecurity-2.0");
    		libertyFeatures.add("usr:MFPDecoderFeature-1.0");
        }

        // The operation is passed along with the features, and the item uses it on install or
        // uninstall.
        return new LibertyFeatureItem(libertyFeatures, operation, appserver);
    }

    /**
     * Builds the services application item: WAR file, optional aapt JNDI property, Jython files
     * for full WAS, the single data source and the admin role with its users.
     */
    private WebApplicationItem makeServiceAppItem(String element, File tmpdir, AppServerParams appserver, Operation operation) throws IOException {
        
        File serviceWar = getActualServiceWarFile ();

        // No default JNDI values, but the Jython file is still written on full WAS so the base
        // scripts have one to read.
        JNDIPropertyItem[] jndiPropertiesDefaults = new JNDIPropertyItem[0]; 
        File jndiPropertiesDefaultsJythonFile = new File(tmpdir, "appcntr-services" + "-jndi-defaults.py");
        if (appserver.isWasFullProfile())
            writeJNDIPropertiesForJython(jndiPropertiesDefaults, jndiPropertiesDefaultsJythonFile, element);
        
		// Also used to name the WAS resources directory for drivers and the SDK copy.
		String applicationId = WebApplicationItem.makeIDFromContextRoot(getActualContextRoot());
        
        JNDIPropertyItem[] jndiProperties = new JNDIPropertyItem[0];
        // The aapt property is added only when aaptDir was given; otherwise the services item has
        // no JNDI properties.
        if(getAaptDir() != null){
            String aaptDir = null;
        	
        	if(appserver.selection.equals("was") 
        			&& !appserver.was_profile.equals("Liberty")){
        		
        		// On a full WAS profile the property points at the copy installItems makes under
        		// the profile, expressed through the ${USER_INSTALL_ROOT} variable rather than the
        		// build machine path.
        		aaptDir = "${USER_INSTALL_ROOT}/" + makeWasResourceDir(appserver, applicationId, "AppCenter") + "/android-sdk";
        	}
        	else{
        		// Liberty and Tomcat use the user's directory directly.
        		aaptDir = getAaptDir();
        	}
        	
            // On Windows, backslashes become forward slashes, so C:\sdk\platform-tools becomes
            // C:/sdk/platform-tools.
            if (File.separatorChar == '\\') {
                // Transform the path to be unix-like.
            	aaptDir = aaptDir.replace('\\', '/');
            }
            
            jndiProperties = new JNDIPropertyItem[] {
                new JNDIPropertyItem("android.aapt.dir", "java.lang.String", aaptDir),
            };
        }
        // Written on full WAS only, even when the array is empty.
        File jndiPropertiesJythonFile = new File(tmpdir, "appcntr-services" + "-jndi.py");
        if (appserver.isWasFullProfile())
            writeJNDIPropertiesForJython(jndiProperties, jndiPropertiesJythonFile, element);

        LibraryItem library = null;

        // Built from the single required data source for the current operation and server.
        AppServerTask.DataSourceParams datasource = new AppServerTask.DataSourceParams(
                getDataSources().get(0), 
                operation, 
                appserver.selection,
                appserver.was_profile,
                tmpdir);
        
        // For Oracle, the JDBC library is referenced from the application instead of the
        // server-wide library.
        boolean libertyReferenceJDBCLibInApp = datasource.isForOracle(); // Declare the JDBC library in the application for Oracle.
        // Called before the driver directory is chosen, so an unpacked Derby driver is in tmpdir
        // when the data-source item is created.
        unpackDerbyIfRequired(datasource,tmpdir);
        
        /* An empty id selects the Liberty shared resources directory itself. */
        String libertyApplicationId ="";
        
        // The driver directory is chosen among the Liberty shared resources directory (empty id)
        // and the WAS per-application resources directory. Each helper returns null for other
        // servers.
        DataSourceItem serviceDataSourceItem = createDataSourceItem(
        		"ApplicationCenter",
                PackagingConstants.ServiceKindDatabaseDescription,
                PackagingConstants.ServiceKindWasPrefix, 
                PackagingConstants.ServiceKindAuthWasPrefix, 
                libertyReferenceJDBCLibInApp, 
                datasource,
                chooseDriverDirInAppServer(
                		datasource, 
                		appserver, 
                        makeLibertyResourceDir(appserver,libertyApplicationId),
                        makeWasResourceDir(appserver,applicationId,PackagingConstants.DirPrefix)
                ),
                appserver
        		);

        DataSourceItem[] dataSources = new DataSourceItem[] { serviceDataSourceItem };

        // A fresh role item per application, so opening the role to all authenticated users below
        // does not leak into the console's item.
        SecurityRoleItem roleItems = makeSecurityRoleItem();
        
        if (appserver.isWasFullProfile() && allowAllAuthenticatedUsersOnWAS)
            roleItems.allowAllAuthenticatedUsers(PackagingConstants.AppCenterAdminRole);

        // No aliases and parent-last class loading. The JNDI values and Jython files prepared
        // above travel with the item to the install step.
        return new WebApplicationItem(
                serviceWar, 
                serviceWar.getName(), 
                getActualContextRoot(),
                PackagingConstants.ServicesAppName,
                PackagingConstants.ServicesAppDescription,
                new String[0], // aliases,  
                wasStartingWeight,
                jndiPropertiesDefaults,
                jndiPropertiesDefaultsJythonFile, 
                jndiProperties, 
                jndiPropertiesJythonFile, 
                null,
                library,
                dataSources,
                roleItems,
                WebApplicationItem.ClassLoaderMode.PARENT_LAST);
    }
    
    /**
     * Liberty only. An empty id returns the shared resources directory itself, any other id a
     * subdirectory of it, and other servers get null.
     */
    private File makeLibertyResourceDir(AppServerParams appServer, String applicationId) {
    	
        if (appServer.selection.equals("was") 
            && appServer.was_profile.equals("Liberty"))
        	// Shared resources dir. for any application with empty string id.
        	if("".equals(applicationId)){
        		return appServer.wasLiberty_sharedResourcesDir;
        	}
        	else{
        		// Shared resources dir. for applications with id.
        		return new File(appServer.wasLiberty_sharedResourcesDir, applicationId);
        	}
        else
            return null;
    }
    
    /**
     * Full WAS profile only; it returns a string, not a File. For resource dir "/r" and prefix
     * "AppCenter", id "" gives "/r/AppCenter" and id "x" gives "/r/AppCenter_x". Liberty and
     * Tomcat get null.
     */
    private String makeWasResourceDir(AppServerParams appServer, String applicationId, String applicationTypePrefix) {
    	
        if (appServer.selection.equals("was") 
            && !appServer.was_profile.equals("Liberty")) {
        	String was_resourcesDir_suffix;
        	if(applicationId.equals("")){
        		was_resourcesDir_suffix = '/'+applicationTypePrefix;
        	}
        	else{
        		was_resourcesDir_suffix = '/'+applicationTypePrefix+'_'+applicationId; 
        	}
            return appServer.was_resourcesDir + was_resourcesDir_suffix;
        }
        else
            return null;
    }
    
    /**
     * Declares only the admin role and adds every de-duplicated user to the role they named;
     * syntaxCheckUsers allows no other role.
     */
    private SecurityRoleItem makeSecurityRoleItem() {
        
        SecurityRoleItem roles = new SecurityRoleItem(new String[] { PackagingConstants.AppCenterAdminRole }); 
        
        for (UserParameter user : getUserParameters())
            roles.addUserToRole(user.getName(), user.getRole());
        
        return roles;
    }
    
    /**
     * Builds the console item. It has no JNDI properties and no data source, but carries the same
     * role item content as the services item.
     */
    private WebApplicationItem makeConsoleAppItem(String element, File tmpdir, AppServerParams appserver) throws IOException {
        
        // Index 0 is valid because syntaxCheckLegacyConsole required exactly one console.
        AppCenterConsoleParameter console = getConsoles().get(0);

        File consoleWar = getActualConsoleWarFile(console);

        JNDIPropertyItem[] jndiPropertiesDefaults = new JNDIPropertyItem[0]; 
        File jndiPropertiesDefaultsJythonFile = new File(tmpdir, "appcntr-console" + "-jndi-defaults.py");
        // Jython files are written only on a full WAS profile, here tested by server selection and
        // profile name.
        if (appserver.selection.equals("was") 
                && !appserver.was_profile.equals("Liberty"))
            writeJNDIPropertiesForJython(jndiPropertiesDefaults, jndiPropertiesDefaultsJythonFile, element);
        
        JNDIPropertyItem[] jndiProperties = new JNDIPropertyItem[0]; 
        File jndiPropertiesJythonFile = new File(tmpdir, "appcntr-console" + "-jndi-defaults.py");
        if (appserver.selection.equals("was") 
                && !appserver.was_profile.equals("Liberty"))
            writeJNDIPropertiesForJython(jndiProperties, jndiPropertiesJythonFile, element);
        
        LibraryItem library = null;

        SecurityRoleItem roleItems = makeSecurityRoleItem();

        // Same rule as for the services application: only a full WAS profile with the flag set
        // opens the admin role.
        if(appserver.isWasFullProfile() && allowAllAuthenticatedUsersOnWAS)
        	roleItems.allowAllAuthenticatedUsers(PackagingConstants.AppCenterAdminRole);
        
        WebApplicationItem consoleAppItem = new WebApplicationItem(
                consoleWar, 
                consoleWar.getName(), 
                getActualConsoleContextRoot(console),
                PackagingConstants.ConsoleAppName,
                PackagingConstants.ConsoleAppDescription,
                new String[0], // aliases,  
                wasStartingWeight,
                jndiPropertiesDefaults,
                jndiPropertiesDefaultsJythonFile, 
                jndiProperties, 
                jndiPropertiesJythonFile, 
                null,
                library,
                new DataSourceItem[0],
                roleItems, 
                WebApplicationItem.ClassLoaderMode.PARENT_LAST);
        
        return consoleAppItem;
    }

    /**
     * At most one shortcut, pointing at the console context root, and only when a non-empty
     * shortcuts directory is set; otherwise an empty array is returned.
     */
    private ShortcutItem[] makeShortcutItems() {

        Vector<ShortcutItem> result = new Vector<ShortcutItem>();

        if (getShortcutsDir() != null && !"".equals(getShortcutsDir()))
        {
            AppCenterConsoleParameter console = getConsoles().get(0);
            result.add(new ShortcutItem(getActualConsoleContextRoot(console), new File(getShortcutsDir()), "appcenter-console", true));
        }
        return result.toArray(new ShortcutItem[0]);
    }

    @Override
    protected String getJNDIName(String kind) {
        // Same single kind as getTestTables; anything else raises AssertionError.
        if (kind.equals("ApplicationCenter"))
            return PackagingConstants.DSJNDIName;
        else
            throw new AssertionError("The attribute ''kind'' is not valid.");
    }

    @Override
    protected String getApplicationsGroup() {
        // Group under which the base task places the applications.
        return PackagingConstants.WASApplicationsGroup; }

	@Override
	protected String getMainWARFileDescription() {
		// Wording the base task uses to describe the main WAR in its messages.
		return "Application Center Services WAR file";
	}
    
	// No Liberty collective support.
    @Override
    protected boolean hasLibertyCollectiveSupport(){ return false; }  
}
