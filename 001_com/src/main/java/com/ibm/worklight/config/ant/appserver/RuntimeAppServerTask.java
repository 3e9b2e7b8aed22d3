/*
 * Provides the abstract base for an Ant task that installs, updates or uninstalls a runtime web
 * application (a WAR) on Tomcat, a WebSphere full profile or deployment manager, or WebSphere
 * Liberty, including Liberty collectives. Control moves through three phases.
 * syntaxCheckParameters checks the attribute values, validateParameters checks files and URLs, and
 * buildAndProcessItems builds an AppServerParams, runs the late checks, assembles feature, user,
 * JMX, collective and web-application items, and hands them to processItems. The phases share the
 * fields that Ant fills through the setters. syntaxCheckAnalytics writes the decoded analytics
 * password back into the analytics element, and the later connectivity check and JNDI properties
 * read that value. They therefore depend on the syntax check having run first.
 */
package com.ibm.worklight.config.ant.appserver;

import com.ibm.ralsalor.config.ant.AntTaskConstants;
import com.ibm.worklight.config.ant.annotations.RuntimeField;
import com.ibm.ralsalor.config.ant.appserver.AppServerTask;
import com.ibm.ralsalor.config.ant.appserver.internal.AppServerParams;
import com.ibm.ralsalor.config.ant.appserver.internal.Operation;
import com.ibm.ralsalor.config.ant.appserver.internal.ShortcutItem;
import com.ibm.worklight.config.ant.appserver.types.AnalyticsParameters;
import com.ibm.ralsalor.config.ant.appserver.types.DataSourceParameters;
import com.ibm.ralsalor.config.ant.appserver.types.JNDIProperty;
import com.ibm.ralsalor.config.ant.appserver.types.LibertyCollectiveMember;
import com.ibm.ralsalor.config.ant.appserver.types.WASDeploymentTarget;
import com.ibm.worklight.config.ant.appserver.types.WASParameters;
import com.ibm.worklight.config.ant.internal.PasswordUtil;
import com.ibm.ralsalor.config.helper.appserver.DataSourceItem;
import com.ibm.ralsalor.config.helper.appserver.JMXItem;
import com.ibm.ralsalor.config.helper.appserver.JNDIPropertyItem;
import com.ibm.ralsalor.config.helper.appserver.JVMPropertyItem;
import com.ibm.ralsalor.config.helper.appserver.LibertyCollectiveItem;
import com.ibm.ralsalor.config.helper.appserver.LibertyCollectiveJMXItem;
import com.ibm.ralsalor.config.helper.appserver.LibertyFeatureItem;
import com.ibm.ralsalor.config.helper.appserver.LibertyPasswordDecodeFeature;
import com.ibm.ralsalor.config.helper.appserver.LibraryItem;
import com.ibm.ralsalor.config.helper.appserver.UserItem;
import com.ibm.ralsalor.config.helper.appserver.WebApplicationItem;
import com.ibm.ralsalor.config.util.Util;
import com.ibm.ralsalor.config.util.appserver.Endpoint;
import com.ibm.ralsalor.config.util.appserver.WASLibertyUtil;
import com.ibm.ralsalor.config.util.appserver.WASUtil;
import com.ibm.ralsalor.config.util.nosql.AnalyticsUtil;
import com.ibm.ralsalor.config.util.osenv.OSEnvUtil;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.apache.tools.ant.BuildException;

/**
 * "installmobilefirstruntime" task performs the installation/update/uninstallation to a given Application Server
 */
public abstract class RuntimeAppServerTask extends AppServerTask {
	
	/**
	 * Holds the names shared by the install steps. These are the default context root, the WAR
	 * file name looked up beside the task's classpath entry, the application name and description,
	 * the table used to test the database, and the prefixes for WAS resource names and resource
	 * directories.
	 */
	public static class PackagingConstants {
		public static final String DefaultRuntimeContextRoot = "/mfp";
		public static final String InstalledRuntimeWARFile = "mfp-server.war";
		public static final String RuntimeAppName = "MobileFirst_Runtime";
		public static final String RuntimeAppDescription = "MobileFirst Runtime";
		public static final String RuntimeTestTable = "SERVER_VERSION";
		public static final String RuntimeKindDatabaseDescription = "IBM MobileFirst Server Runtime database";
		public static final String RuntimeKindWasPrefix = "MobileFirst";
		public static final String RuntimeKindAuthWasPrefix = "MobileFirst";
		public static final String RuntimeDirPrefix = "MobileFirstRuntime";
	}
	
	/**
	 * Ant creates the task with this constructor and then fills its attributes through the setters
	 * below.
	 */
	protected RuntimeAppServerTask() {
	}
		
	/**
	 * Optional environment id. When set, it is passed to makeInstallationId and is also added as
	 * the JNDI default property mfp.admin.environmentid.
	 */
	private String environmentId = null;
	public String getEnvironmentId() { return environmentId; }
	public void setEnvironmentId(String id) { environmentId = id; }
	   
	/**
	 * Starting weight handed to the WebApplicationItem; it defaults to 2 when the attribute is not
	 * given.
	 */
	private int wasSartingWeight = 2;
        
    public int getWasStartingWeight() { return wasSartingWeight; }
    public void setWasStartingWeight(int w) { wasSartingWeight = w; }
    
    /**
     * Path of the WAR to deploy. Null means the default WAR next to the task's classpath entry is
     * used, in both validateWarFile and getActualRuntimeWarFile.
     */
    private String warFile = null;
    public String getWarFile() { return warFile; }
    public void setWarFile(String warFile) { this.warFile = warFile; }

	/**
	 * Raw text of the execute attribute. syntaxCheckExecute only accepts true or false in any
	 * letter case, and shouldExecuteTask treats a missing value as true.
	 */
	private String execute = null;
    public String getExecute() { return execute; }
    public void setExecute(String execute) { this.execute=execute; }

	/**
	 * Nested analytics elements, kept in the order Ant adds them. Only the first is ever read, and
	 * syntaxCheckAnalytics rejects a second one.
	 */
	private List<AnalyticsParameters> analyticsParameters = new ArrayList<AnalyticsParameters>();
	
	/**
	 * @return An immutable list of {@link AnalyticsParameters} that were added to the task.
	 */
	public List<AnalyticsParameters> getAnalyticsParameters() {
		// The list view is read-only, but the elements inside it are the task's own objects. This
		// is why setting the decoded password on the first element is seen by later readers.
		return Collections.unmodifiableList(analyticsParameters);
	}

	/**
	 * Adds an {@link AnalyticsParameters} to the task
	 * 
	 * @param analyticsParameter
	 *            An {@link AnalyticsParameters} to add to the task.
	 */
	public void addAnalytics(AnalyticsParameters analyticsParameter) {
		analyticsParameters.add(analyticsParameter);
	}
	
	
	/**
	 * Falls back to "/mfp" only when the attribute is null; an empty string is returned as it is.
	 */
	private String getActualContextRoot() {
		String result = getContextRoot();
		if (result == null) {
			result = PackagingConstants.DefaultRuntimeContextRoot;
		}
		return result;
	}
		
	@Override
	protected String getConfigureTaskName() { return "installmobilefirstruntime"; }
	
	/**
	 * Runs the checks in this fixed order. A BuildException from any step ends the sequence, so
	 * the checks after it are skipped.
	 */
	@Override
	protected void syntaxCheckParameters(Operation operation, String element1) throws BuildException {
		syntaxCheckTaskAttributes(operation, element1);
		syntaxCheckExecute(operation, element1);
		syntaxCheckContextRoot(operation, element1);
		syntaxCheckAnalytics(operation, element1);
		syntaxCheckProperties(operation, element1, this);
		syntaxCheckApplicationServer(operation, element1);
		syntaxCheckDataSources(operation, element1);
		syntaxCheckFarm(operation, element1);
	}	
	
	/**
	 * A missing value passes. Otherwise the comparison ignores case, so "TRUE" passes while "yes"
	 * fails, with a message listing false and true.
	 */
	protected void syntaxCheckExecute(Operation operation, String element1) throws BuildException {
		String taskExecute = getExecute();
		if (taskExecute != null) {
			if (!taskExecute.equalsIgnoreCase(Boolean.FALSE.toString()) && !taskExecute.equalsIgnoreCase(Boolean.TRUE.toString())) {
				throw new BuildException(MessageFormat.format("Element {0}, attribute ''{1}'' should be one of {2}, {3}: {4}", element1,
						"execute", Boolean.FALSE.toString(), Boolean.TRUE.toString(), taskExecute));
			}
		}
	}
	
	/**
	 * Does nothing unless exactly one analytics element is present. For INSTALL with the element's
	 * install flag set, it requires analyticsURL, consoleURL, username and password in that order,
	 * then decodes and checks the password. With two or more elements, the size test at the end
	 * throws regardless of the operation.
	 */
	private void syntaxCheckAnalytics(Operation operation, String element1) throws BuildException {
		String element2 = "<analytics>";
		List<AnalyticsParameters> analytics = getAnalyticsParameters();
		if (analytics.size() == 1) {
			AnalyticsParameters analyticsParams = getAnalyticsParameters().get(0);
			if (operation == Operation.INSTALL && analyticsParams.isInstall()) {
				String analyticsURL = analyticsParams.getAnalyticsURL();
				if (analyticsURL == null) {
					throw new BuildException(MessageFormat.format("Element {0} inside {1} lacks an attribute ''{2}''.",
							element2, element1, "analyticsURL"));
				}
				String consoleURL = analyticsParams.getConsoleURL();
				if (consoleURL == null) {
					throw new BuildException(MessageFormat.format("Element {0} inside {1} lacks an attribute ''{2}''.",
							element2, element1, "consoleURL"));
				}
				String username = analyticsParams.getUsername();
				if (username == null) {
					throw new BuildException(MessageFormat.format("Element {0} inside {1} lacks an attribute ''{2}''.",
							element2, element1, "username"));
				}
				String password = analyticsParams.getPassword();
				if (password == null) {
					throw new BuildException(MessageFormat.format("Element {0} inside {1} lacks an attribute ''{2}''.",
							element2, element1, "password"));
				}
				
				//decode the password and check it
				AntTaskConstants.PasswordRole role = AntTaskConstants.AnalyticsPassword;
				// The prompt is built from the role's format with the product name. PasswordUtil
				// receives the attribute text, the role's JVM property name and this prompt, and
				// its char result is turned into a String.
				String prompt = MessageFormat.format(role.promptFMT, "IBM MobileFirst Operational Analytics");
				String decodedPassword = new String(PasswordUtil.getPassword(password, role.jvmPropertyName, prompt));
				// A decoded value of twelve asterisks is reported as a wrong password, and an
				// empty decoded value as an empty one.
				if ("************".equals(decodedPassword)) {
					throw new BuildException(MessageFormat.format(
							"Element {0} inside {1}, attribute ''{2}'' is wrong.", element2, element1,
							"password"));
				}
				else if (decodedPassword.length() == 0) {
					throw new BuildException(MessageFormat.format(
							"Element {0} inside {1}, attribute ''{2}'' is empty.", element2, element1, "password"));
				}
				// Stores the decoded password back into the element. validateAnalyticsConnectivity
				// and appendJNDIPropertiesForAnalytics then work with the decoded value, not the
				// attribute text.
				analyticsParams.setPassword(new String(decodedPassword));
			}
		}
		if (analytics.size() > 1) {
			throw new BuildException(MessageFormat.format("Too many {0} elements inside {1}.",
					element2, element1));
		}
	}
	
	@Override
	protected void syntaxCheckWARFileNamesForWebSphere(String element1, String element2, String element3) {
		String suffix = ".war";
		
		String warFile = getWarFile();
        if (warFile != null && !warFile.endsWith(suffix)) {
        	throw new BuildException(MessageFormat.format("The attribute ''{0}'' inside {1} is invalid for use with {2} because it does not end with ''{3}'': {4}.",
        			"warFile", element1, element3, suffix, warFile));
        }
	}
	
	@Override
	protected void syntaxCheckDataSourceKind(DataSourceParameters dataSource, String element1) {
		String kind = dataSource.getKind();
		if (!kind.equals("MobileFirstRuntime")) {
			throw new BuildException(MessageFormat.format("Element {0} inside {1}, attribute ''{2}'' should be {3} : {4}",
			"<database>", element1, "kind", "MobileFirstRuntime", kind));
		}
	}

	@Override
	protected String[] getRequiredDataSourceKinds() {
		return new String[] { "MobileFirstRuntime" };
	}
	
	@Override
	protected void syntaxCheckDatabasePassword(char[] password, DataSourceParameters dsParameters, String element1, String kind,
			String element) throws BuildException {
	}
	
    /**
     * Delegates the check with the collective Member target type and the RuntimeField annotation
     * class, so in a collective every deployment target has to be a collective member.
     */
    @Override
    protected void syntaxCheckLibertyCollectiveTargets(String element1, String element2, String automation, List<WASDeploymentTarget> wasTargets) throws BuildException {
		/* 
		 * In a collective, the deployment targets are expected to be collective members
		 */
    	syntaxCheckLibertyCollectiveTargetType(com.ibm.ralsalor.config.ant.appserver.internal.AppServerParams.LibertyCollectiveTarget.Member, RuntimeField.class, wasTargets, element1, element2, automation);
    }
    
	@Override
	protected void validateParameters(Operation operation, String element1) throws BuildException {
		/* first, the non type-specific parameters */
		if (operation != Operation.UNINSTALL) {
			validateWarFile(operation, element1);
		}
		validateApplicationServer(operation, element1);
		validateDataSources(operation, element1);
		if (operation == Operation.INSTALL) {
			validateAnalytics(operation, element1);
		}
	}
	
	/**
	 * Needs an AppServerParams, which exists only once buildAndProcessItems has built it. This is
	 * why these checks run there and not in validateParameters.
	 */
	protected void validateParametersLate(Operation operation, AppServerParams appserver, String element1) throws BuildException {
		validateFarm(operation, appserver, element1);
		validateLibertyCollectiveConfig(operation, appserver, element1);
	}
	
	/**
	 * Only acts when exactly one analytics element exists and its install flag is set. The
	 * analytics URL is parsed only to test its syntax, while the parsed console URL is kept for
	 * the connectivity test. A null URL string also throws MalformedURLException, so a missing URL
	 * is reported as an invalid URL.
	 */
	protected void validateAnalytics(Operation operation, String element1) throws BuildException {
		String element2 = "<analytics>";
		if (getAnalyticsParameters().size() == 1) {
			AnalyticsParameters analytics = getAnalyticsParameters().get(0);
			if (!analytics.isInstall()) {
				return;
			}
			String analyticsURLString = analytics.getAnalyticsURL();
			try {
				@SuppressWarnings("unused")
				URL url = new URL(analyticsURLString);
			}
			catch (MalformedURLException mue) {
				throw new BuildException(MessageFormat.format("Attribute ''{0}'' of element {1} inside {2} refers to an invalid URL : ''{3}''. ",
						"analyticsURL", element2, element1, analyticsURLString));
			}
			URL consoleURL = null;
			String consoleURLString = analytics.getConsoleURL();
			try {
				consoleURL = new URL(consoleURLString);
			}
			catch (MalformedURLException mue) {
				throw new BuildException(MessageFormat.format("Attribute ''{0}'' of element {1} inside {2} refers to an invalid URL : ''{3}''. ",
						"consoleURL", element2, element1, consoleURLString));
			}
			
			String username = analytics.getUsername();
			if (username == null) {
				throw new BuildException(MessageFormat.format("Attribute ''{0}'' of element {1} inside {2} is invalid, because no username is provided. ",
						"username", element2, element1));
			}
			//validation against the console endpoint if asked
			if ("true".equals(analytics.getValidate())) {
				validateAnalyticsConnectivity(consoleURL, username, analytics.getPassword());
			}
		}
	}
	
	/**
	 * @param consoleURL an {@link URL} to the Analytics server console API
	 * @param username the username to Analytics
	 * @param password the password to Analytics
	 * @throws BuildException
	 */
	private void validateAnalyticsConnectivity(URL consoleURL, String username, String password) throws BuildException {
		// Host and port are taken from the console URL, not the analytics URL. The port is kept as
		// a string for Util.isConnectableHostAndPort.
		Endpoint analyticsEndpoint = AnalyticsUtil.getURLParts(consoleURL);
		String host = analyticsEndpoint.getHost();
		String port = analyticsEndpoint.getPort();
		
		log(MessageFormat.format("Checking connectivity to {0} with user ''{1}''...",
				"IBM MobileFirst Operational Analytics", username));
		
		// An unreachable host only prints a warning to standard error and the build goes on. Only
		// a reachable server that rejects the credentials throws BuildException, and an
		// IOException during that check is also downgraded to a warning.
		if (! Util.isConnectableHostAndPort(host, port)) {
			System.err.println("WARNING: " +
					MessageFormat.format("Cannot connect to {0}.", "IBM MobileFirst Operational Analytics"));
		}
		
		else {
			/* try to access analytics over HTTP(S) */
			try {
				if (! AnalyticsUtil.isAuthenticationValid(consoleURL, username, password)) {
					throw new BuildException(MessageFormat.format("Connection attempt to {0} failed: invalid user or password.",
							"IBM MobileFirst Operational Analytics"));
				}
			}
			
			catch (IOException ioe) {
				System.err.println("WARNING: " +
						MessageFormat.format("Cannot connect to {0} to validate user ''{1}''.",
								"IBM MobileFirst Operational Analytics Console", username));
			}
		}
	}
	
	/**
	 * With an explicit path, that file must exist. Without one, the default WAR beside the
	 * classpath entry must exist, and the message names the expected file name and the missing
	 * warFile attribute.
	 */
	protected void validateWarFile(Operation operation, String element1) throws BuildException {
		if (Operation.UNINSTALL == operation) {
			/* nothing to validate */
			return;
		}
		
		String warFile = getWarFile();
        if (warFile != null) {
        	if (!new File(warFile).exists()) {
    			// MessageFormat placeholders are indexed, so {1} (the attribute name) correctly
    			// appears before {0} (the element).
    			throw new BuildException(MessageFormat.format("The attribute {1} inside {0}: File ''{2}'' does not exist.", element1,
    					"warFile", warFile));
    		}
        } else {
            File installedServiceWar = getDefaultRuntimeWarFile();
            if (installedServiceWar == null || !installedServiceWar.exists()) {
    			throw new BuildException(MessageFormat.format("Could not find {0}. The element {1} is missing an attribute ''{2}''.",
        				PackagingConstants.InstalledRuntimeWARFile, element1, "warFile"));
    		} 
        }
	}
	
	@Override
	protected void validateLibertyCollectiveTargets(WASParameters was, String element1, String element2, String automation) throws BuildException {
		for (WASDeploymentTarget target : was.getDeploymentTargets()) {
			if (target instanceof LibertyCollectiveMember) {
				LibertyCollectiveMember collectiveMemberElt = (LibertyCollectiveMember) target;
				
				/* serverName */
				String serverName = collectiveMemberElt.getServerName();
				if (serverName == null) {
					throw new BuildException(
							MessageFormat.format("The element {0} inside {1} inside {2} is missing an attribute ''{3}''.",
									automation, element2, element1, "serverName"));
				}
				else if (serverName.isEmpty()) {
					throw new BuildException(MessageFormat.format(
							"The element {0} inside {1} inside {2}, attribute ''{3}'' cannot be empty.",
							automation, element2, element1, "serverName"));
				}
				
				/* clusterName */
				String clusterName = collectiveMemberElt.getClusterName();
				if (clusterName == null) {
					throw new BuildException(
							MessageFormat.format("The element {0} inside {1} inside {2} is missing an attribute ''{3}''.",
									automation, element2, element1, "clusterName"));
				}
				else if (clusterName.isEmpty()) {
					throw new BuildException(MessageFormat.format(
							"The element {0} inside {1} inside {2}, attribute ''{3}'' cannot be empty.",
							automation, element2, element1, "clusterName"));
				}
				
				/* controllerAdminName */
				String controllerAdminName = collectiveMemberElt.getControllerAdminName();
				if (controllerAdminName == null) {
					throw new BuildException(
							MessageFormat.format("The element {0} inside {1} inside {2} is missing an attribute ''{3}''.",
									automation, element2, element1, "controllerAdminName"));
				}
				else if (controllerAdminName.isEmpty()) {
					throw new BuildException(MessageFormat.format(
							"The element {0} inside {1} inside {2}, attribute ''{3}'' cannot be empty.",
							automation, element2, element1, "controllerAdminName"));
				}
				
				/* controllerAdminPassword */
				String controllerAdminPassword = collectiveMemberElt.getControllerAdminPassword();
				if (controllerAdminPassword == null) {
					throw new BuildException(
							MessageFormat.format("The element {0} inside {1} inside {2} is missing an attribute ''{3}''.",
									automation, element2, element1, "controllerAdminPassword"));
				}
				else if (controllerAdminPassword.isEmpty()) {
					throw new BuildException(MessageFormat.format(
							"The element {0} inside {1} inside {2}, attribute ''{3}'' cannot be empty.",
							automation, element2, element1, "controllerAdminPassword"));
				}
				
				/* createControllerAdmin */
				String createControllerAdmin = collectiveMemberElt.getCreateControllerAdmin();
				// A missing createControllerAdmin is written back as "true" on the target, so
				// later steps see an explicit value. A given value must be exactly "true" or
				// "false" in lowercase, so "True" is rejected.
				if (createControllerAdmin == null) {
					/* default is true */
					collectiveMemberElt.setCreateControllerAdmin(Boolean.TRUE.toString());
				}
				else if (!Boolean.TRUE.toString().equals(createControllerAdmin) && !Boolean.FALSE.toString().equals(createControllerAdmin)) {
					throw new BuildException(MessageFormat.format(
							"The element {0} inside {1} inside {2}, attribute ''{3}'' is invalid. It must be true or false: {4}",
							automation, element2, element1, "createControllerAdmin", createControllerAdmin));						
				}

				/* controller attributes */
				String controllerHost = collectiveMemberElt.getControllerHost();
				if (controllerHost == null) {
					throw new BuildException(
							MessageFormat.format("The element {0} inside {1} inside {2} is missing an attribute ''{3}''.",
									automation, element2, element1, "controllerHost"));
				}
				else if (controllerHost.isEmpty()) {
					throw new BuildException(MessageFormat.format(
							"The element {0} inside {1} inside {2}, attribute ''{3}'' cannot be empty.",
							automation, element2, element1, "controllerHost"));
				}
				
				// The value comes from the controller HTTPS port getter, but the error messages
				// call the attribute controllerPort.
				String controllerPort = collectiveMemberElt.getControllerHttpsPort();
				if (controllerPort == null) {
					throw new BuildException(
							MessageFormat.format("The element {0} inside {1} inside {2} is missing an attribute ''{3}''.",
									automation, element2, element1, "controllerPort"));
				}
				else if (controllerPort.isEmpty()) {
					throw new BuildException(MessageFormat.format(
							"The element {0} inside {1} inside {2}, attribute ''{3}'' cannot be empty.",
							automation, element2, element1, "controllerPort"));
				}
				// Runs only after the null and empty checks. The error text states the accepted
				// range, 1 to 65535, so a value such as "0" or "abc" is meant to fail here.
				if (!Util.isValidPort(controllerPort)) {
					throw new BuildException(MessageFormat.format(
							"The element {0} inside {1} inside {2}, attribute ''{3}'' is invalid because it is not a number between 1 and 65535: {4}.",
							automation, element2, element1, "controllerPort", controllerPort));
				}
				
				/* serverId */
				String serverId = collectiveMemberElt.getServerId();
				if (serverId == null) {
					throw new BuildException(
							MessageFormat.format("The element {0} inside {1} inside {2} is missing an attribute ''{3}''.",
									automation, element2, element1, "serverId"));
				}
				else if (serverId.isEmpty()) {
					throw new BuildException(MessageFormat.format(
							"The element {0} inside {1} inside {2}, attribute ''{3}'' cannot be empty.",
							automation, element2, element1, "serverId"));
				}
			}
		}
	}

	/**
	 * Resolves the WAR in the directory that contains this class's classpath entry. For example,
	 * an entry /opt/tools/lib/task.jar gives /opt/tools/lib/mfp-server.war. Returns null when no
	 * classpath entry is found.
	 */
	private File getDefaultRuntimeWarFile() {
		String thisClassPathEntry = OSEnvUtil.getClassPathEntry(RuntimeAppServerTask.class);
		if (thisClassPathEntry == null) {
			return null;
		}
		return new File(new File(thisClassPathEntry).getParentFile(), PackagingConstants.InstalledRuntimeWARFile);
	}
		
	/**
	 * Makes the same choice as validateWarFile, so the file deployed is the file that was
	 * validated.
	 */
	private File getActualRuntimeWarFile() {
		String fileName = getWarFile();
		if (fileName == null) {
			return getDefaultRuntimeWarFile();
		} else {
			return new File(fileName);
		}
	}
	
	@Override
	protected String[] getTestTables(String kind) {
		String[] tableNames = new String[1];
		if (kind.equals("MobileFirstRuntime")) {
			tableNames[0] = PackagingConstants.RuntimeTestTable;
			return tableNames;
		}
		throw new AssertionError("invalid kind");
	}
	
	protected LibertyFeatureItem makeLibertyFeatureItem(AppServerParams appserver, Operation operation) {
		Vector<String> libertyFeatures = new Vector<String>();
		String libertyVersion = WASLibertyUtil.getWASLibertyVersion(appserver.was_installDir);
		if (libertyVersion != null && !libertyVersion.matches("8.5.0.[0-9]")) {
			if (libertyVersion != null && WASLibertyUtil.isVersionGreaterThanOrEqual(libertyVersion, "8.5.5.0")) {
				libertyFeatures.add(isCloudantDataSource() ? "jndi-1.0" : "jdbc");
				libertyFeatures.add("servlet");
	 
				if (!appserver.isLibertyCollectiveTopology()) {
					libertyFeatures.add("ssl-1.0");
				}
				libertyFeatures.add("usr:MFPDecoderFeature-1.0");
				
				if (appserver.isLibertyCollectiveTopology() && appserver.isLibertyCollectiveMember()) {
					libertyFeatures.add("clusterMember-1.0");				
				}
			}
			else {
				System.err.println("WARNING: " + MessageFormat.format("Unknown Liberty version: {0} - Considering it supports the features of version 8.5.5.", (libertyVersion != null ? libertyVersion : "unknown")));
				libertyFeatures.add(isCloudantDataSource() ? "jndi-1.0" : "jdbc");
				libertyFeatures.add("servlet");
	 
				if (!appserver.isLibertyCollectiveTopology()) {
					libertyFeatures.add("ssl-1.0");
				}
				libertyFeatures.add("usr:MFPDecoderFeature-1.0");

				if (appserver.isLibertyCollectiveTopology() && appserver.isLibertyCollectiveMember()) {
					libertyFeatures.add("clusterMember-1.0");				
				}
			}
		} 
		else {
			/* Liberty 8.5.0.x, or version unknown */
			libertyFeatures.add("ssl-1.0");
			libertyFeatures.add("servlet");
			libertyFeatures.add("usr:MFPDecoderFeature-1.0");
			if (!isCloudantDataSource()) {
				libertyFeatures.add("jdbc");
			}
			libertyFeatures.add("jndi-1.0");
		}
		return new LibertyFeatureItem(libertyFeatures, operation, appserver);
	}
	
	@Override
	protected void buildAndProcessItems(Operation operation, String element1, File tmpdir) throws IOException {
		AppServerParams appserver = new AppServerParams(getApplicationServers(),element1,tmpdir);

		checkAppServerCompatibility(operation, appserver, element1);
		
		validateParametersLate(operation, appserver, element1);
		if (operation == Operation.INSTALL) {
			checkAppServerUserAuthMechanism(appserver);
		}
		
		String runtimeContextRoot = getActualContextRoot();
		// The installation id also names the WAS and Liberty resource directories and is passed to
		// the Cloudant property step, so the same id must be used for all of them.
		String installationId = makeInstallationId(appserver, runtimeContextRoot, getEnvironmentId());
		
		LibertyFeatureItem featureItem = appserver.isWasLiberty() ? makeLibertyFeatureItem(appserver, operation) : null;
		
		UserItem userItem = appserver.isLibertyCollectiveTopology() ? new UserItem() : null;
		
		// Built only for a collective and given the user item created just above.
		// augmentJNDIProperties is called with the task's property list before makeRuntimeAppItem
		// reads that list.
		JMXItem jmxInstallItem = appserver.isLibertyCollectiveTopology() ? new LibertyCollectiveJMXItem(appserver, userItem, operation) : null;
		if (jmxInstallItem != null) {
			jmxInstallItem.augmentJNDIProperties(getProperties());
		}
		
		Endpoint appserver_endpoint = findAppServerEndpoint(appserver);
		
		LibertyCollectiveItem libertyCollectiveItem = appserver.isLibertyCollectiveTopology() ? new LibertyCollectiveItem(appserver) : null;

		WebApplicationItem ralsalorWebapp = makeRuntimeAppItem(
				element1, tmpdir, appserver, operation, appserver_endpoint,
				installationId, runtimeContextRoot);

		WebApplicationItem[] webapps = new WebApplicationItem[] { ralsalorWebapp };

		ShortcutItem[] shortcuts = makeShortcutItems();

		// Exactly one web application and the shortcut list are passed, along with an empty
		// JVMPropertyItem array. The WAS resource directory is null unless the server is a WAS
		// full profile.
		processItems(operation, appserver, appserver_endpoint, installationId,
				jmxInstallItem, userItem, new JVMPropertyItem[0], null, featureItem, null, 
				new LibertyPasswordDecodeFeature(), libertyCollectiveItem,
				webapps, getWasResourceDir(appserver, installationId), shortcuts, tmpdir);
	} 

	/**
	 * Assembles the runtime application. It picks the data source (except on UPDATE), builds user
	 * and default JNDI properties, and writes the Jython property files for a WAS full profile. It
	 * adds a data source item unless the selection is Cloudant.
	 */
	private WebApplicationItem makeRuntimeAppItem(String element1, File tmpdir, AppServerParams appserver, Operation operation,
			Endpoint appserver_endpoint,
			String installationId, String runtimeContextRoot)
			throws IOException {
		
		File ralsalor_war = getActualRuntimeWarFile();		
		
		/* data source */
		DataSourceParameters ralsalorDataSource = null;
		// Every configured data source must have the runtime kind, or AssertionError is thrown.
		// When several match, the last one wins, and having none raises IllegalStateException.
		if (operation != Operation.UPDATE) {
			for (DataSourceParameters dataSource :  getDataSources()) {
				String kind = dataSource.getKind();
				if (kind.equals("MobileFirstRuntime")) {
					ralsalorDataSource = dataSource;
					continue;
				}
				throw new AssertionError("invalid kind");
			}
			if (ralsalorDataSource == null) {
				throw new IllegalStateException();
			}
		}

		/* data source params */
		DataSourceParams ralsalor_datasource;

		// On UPDATE a default-constructed DataSourceParams stands in; its selection field is still
		// read below to decide Cloudant handling.
		if (operation != Operation.UPDATE) {
			ralsalor_datasource = new DataSourceParams(ralsalorDataSource, operation,
					appserver.selection, appserver.was_profile, tmpdir);
			
			unpackDerbyIfRequired(ralsalor_datasource, tmpdir);
		}
		else {
			/* no datasource information is used at update */
			ralsalor_datasource = new DataSourceParams();
		}
		
		/* process Ralsalor properties */
		List<JNDIProperty> properties = getProperties();
		HashMap<String,String> toMerge = new HashMap<String,String>();
		// The user-supplied properties become their own JNDI item array and Jython file, separate
		// from the defaults built below.
		JNDIPropertyItem[] ralsalor_war_jndi = collectJNDIProperties(JNDIProperty.merge(properties,toMerge,true));
	
		// The File object is always created and passed to WebApplicationItem, but the Jython
		// script is written only for a WAS full profile.
		File ralsalor_war_jndi_py = new File(tmpdir, "mfp-runtime-jndi.py");
		if (appserver.isWasFullProfile()) {
			writeJNDIPropertiesForJython(ralsalor_war_jndi, ralsalor_war_jndi_py,element1);
		}
		
		// Defaults are appended in this order: environment id, topology, analytics (INSTALL only),
		// authorization server, then Cloudant connection settings.
		Vector<JNDIPropertyItem> defaultProperties = new Vector<JNDIPropertyItem>();
		
		//add environment id
		if ( getEnvironmentId() != null ){
			defaultProperties.add(new JNDIPropertyItem("mfp.admin.environmentid", "java.lang.String", getEnvironmentId()));
		}
		
		//compute JNDI properties for the app server topology
		defaultProperties = appendJNDIPropertiesForAppServerTopology(defaultProperties, appserver);
		
		
		// Analytics settings are added only on INSTALL with the first element's install flag set,
		// so an update does not write them.
		if (!getAnalyticsParameters().isEmpty() && getAnalyticsParameters().get(0).isInstall()  && operation == Operation.INSTALL) {
			System.out.println(MessageFormat.format("Adding configuration for {0}", "MobileFirst Operational Analytics"));
			defaultProperties = appendJNDIPropertiesForAnalytics(defaultProperties, runtimeContextRoot);
		}
		
		defaultProperties = appendJNDIPropertiesForAZ(defaultProperties);
		
		// For Cloudant, the connection goes through JNDI properties rather than a data source
		// item, and the item creation below is skipped for the same selection.
		if (ralsalor_datasource.selection.equals("cloudant")) {
			defaultProperties = appendJNDIPropertiesForCloudant(defaultProperties, ralsalor_datasource, installationId);
		}
		
		JNDIPropertyItem[] ralsalor_war_jndi_defaults = defaultProperties.toArray(new JNDIPropertyItem[0]);
		File ralsalor_war_jndi_defaults_py = new File(tmpdir, "mfp-runtime-jndi-defaults.py");
		if(appserver.isWasFullProfile()){
		writeJNDIPropertiesForJython(ralsalor_war_jndi_defaults,ralsalor_war_jndi_defaults_py,element1);
		}
		
		LibraryItem library = null;
		List<DataSourceItem> dataSourcesList=new ArrayList<DataSourceItem>();
		
		if( !ralsalor_datasource.selection.equals("cloudant") ){
			// The driver directory is chosen from the Liberty shared resources directory, which is
			// set only for the Liberty profile, and the WAS resources directory, which is set only
			// for a full profile. Either can be null on other servers.
			DataSourceItem ralsalorDataSourceItem = createDataSourceItem(
					"MobileFirstRuntime",
					PackagingConstants.RuntimeKindDatabaseDescription,
					PackagingConstants.RuntimeKindAuthWasPrefix,
					PackagingConstants.RuntimeKindWasPrefix,
					false, ralsalor_datasource,
					chooseDriverDirInAppServer(ralsalor_datasource, appserver, makeLibertyResourceDir(appserver,installationId),getWasResourceDir(appserver, installationId)), appserver);
			dataSourcesList.add(ralsalorDataSourceItem);
		}
		DataSourceItem[] dataSources=dataSourcesList.toArray(new DataSourceItem[0]);	
		// The library is always null, the virtual host is left to the server, and classes load
		// parent-last. On UPDATE the data source list is built from the default DataSourceParams.
		return new WebApplicationItem(
				ralsalor_war, 
				ralsalor_war.getName(), 
				runtimeContextRoot,
				PackagingConstants.RuntimeAppName, 
				PackagingConstants.RuntimeAppDescription,
				null, // virtual host name, let the server pick up the default
				getWasStartingWeight(),		
				ralsalor_war_jndi_defaults,
				ralsalor_war_jndi_defaults_py,
				ralsalor_war_jndi,		
				ralsalor_war_jndi_py,
				null,
				library,
				dataSources, null,
				WebApplicationItem.ClassLoaderMode.PARENT_LAST);
	}
	
	/**
	 * Only for selection "was" with the Liberty profile. An empty installation id returns the
	 * shared resources directory itself, and an id "x1" returns its subdirectory x1. Returns null
	 * otherwise.
	 */
	private File makeLibertyResourceDir(AppServerParams appServer, String installationId) {
		if (appServer.selection.equals("was") && appServer.was_profile.equals("Liberty"))
		{
			return "".equals(installationId) ? appServer.wasLiberty_sharedResourcesDir : new File(appServer.wasLiberty_sharedResourcesDir, installationId);
		}
		return null;
	}
	/**
	 * Turns an empty id into "" and an id "abc" into "/abc".
	 */
	public String makeRuntimeResourceDir(String installationId) {
		String ralsalor_lib_subdir;
		if (installationId.equals("")) {
			ralsalor_lib_subdir = "";
		}
		else {
			ralsalor_lib_subdir = "/" + installationId;
		}
		return ralsalor_lib_subdir;
	}
	
	/**
	 * Only a WAS full profile gets a directory. An empty id gives
	 * <was_resourcesDir>/MobileFirstRuntime, and id "prod" gives
	 * <was_resourcesDir>/MobileFirstRuntime_prod; any other server gets null.
	 */
	private String getWasResourceDir(AppServerParams appserver,String installationId){
		String was_resourcesDir = null;
		if (appserver.isWasFullProfile()){
			String was_resourcesDir_suffix;
			if (installationId.equals("")) {
				was_resourcesDir_suffix = "/" + PackagingConstants.RuntimeDirPrefix;
			}
			else {
				was_resourcesDir_suffix = "/" + PackagingConstants.RuntimeDirPrefix + "_" + installationId;
			}
			was_resourcesDir = appserver.was_resourcesDir + was_resourcesDir_suffix;
		}
		
		return was_resourcesDir;
	}
	
	/**
	 * At most one shortcut is created: to the analytics console, when a non-empty shortcuts
	 * directory is set and the first analytics element has its install flag. Only the path part of
	 * the console URL is used, without host or port, and a malformed URL silently produces no
	 * shortcut.
	 */
	private ShortcutItem[] makeShortcutItems() {
		/* make shortcuts objects if necessary */
		Vector<ShortcutItem> result = new Vector <ShortcutItem>();

		/* add a shortcut to the analytics console */
		if (getShortcutsDir() != null && !"".equals(getShortcutsDir()) && !getAnalyticsParameters().isEmpty()
				&& getAnalyticsParameters().get(0).isInstall()) {
			try {
				String analyticsConsoleURL = getAnalyticsParameters().get(0).getConsoleURL();
				result.add(new ShortcutItem(new URL(analyticsConsoleURL).getPath(), new File(getShortcutsDir()), "analytics-console", true));
			}
			catch (MalformedURLException e) {
				/* invalid console URL: no shortcut */
			}
		}

		return result.toArray(new ShortcutItem[0]);
	}


	/**
	 * Compute JNDI properties of the app server topology: platform, cluster
	 * mode and JMX settings. Nothing is added for WAS Liberty.
	 * 
	 * @param defaultProperties
	 * @param appserver
	 * @return defaultProperties
	 */
	public Vector<JNDIPropertyItem> appendJNDIPropertiesForAppServerTopology(Vector<JNDIPropertyItem> defaultProperties,
			AppServerParams appserver) {
		
		// Liberty gets no topology properties, and neither does a server type that matches none of
		// the branches. The deployment manager test comes before the full-profile test, so a
		// deployment manager is given cluster mode and the SOAP host and port.
		if (!appserver.isWasLiberty()) {

			if (appserver.isTomcat()) {
				defaultProperties.add(new JNDIPropertyItem("mfp.topology.platform", "java.lang.String",
						String.valueOf(AppServerParams.topology_platform.Tomcat)));
				// Farm mode also records the farm server id; otherwise the mode is standalone and
				// no server id is added.
				if (appserver.isFarmTopology()) {
					defaultProperties.add(new JNDIPropertyItem("mfp.topology.clustermode", "java.lang.String",
							String.valueOf(AppServerParams.topology_clusterMode.Farm)));
					
					defaultProperties.add(new JNDIPropertyItem("mfp.admin.serverid", "java.lang.String", appserver.getFarmServerId()));
				} else {
					defaultProperties.add(new JNDIPropertyItem("mfp.topology.clustermode", "java.lang.String",
							String.valueOf(AppServerParams.topology_clusterMode.Standalone)));
				}
			}
	
			else if (appserver.isWasDeploymentManager()) {
				defaultProperties.add(new JNDIPropertyItem("mfp.topology.platform", "java.lang.String",
						String.valueOf(AppServerParams.topology_platform.WAS)));
				defaultProperties.add(new JNDIPropertyItem("mfp.topology.clustermode", "java.lang.String",
						String.valueOf(AppServerParams.topology_clusterMode.Cluster)));
				
				/* JMX through the deployment manager SOAP endpoint */
				defaultProperties.add(new JNDIPropertyItem("mfp.admin.jmx.connector", "java.lang.String", "SOAP"));
				// Without a SOAP endpoint the JMX host and port cannot be set, so the build stops
				// here.
				Endpoint soapEndPoint = WASUtil.getDeploymentManagerSoapEndPoint(appserver.was_installDir, appserver.was_profile);
				if (soapEndPoint == null) {
					throw new BuildException("The SOAP port could not be found. Open the SOAP port on the deployment manager to enable JMX.");
				}
				defaultProperties.add(new JNDIPropertyItem("mfp.admin.jmx.dmgr.host", "java.lang.String", soapEndPoint.getHost()));			
				defaultProperties.add(new JNDIPropertyItem("mfp.admin.jmx.dmgr.port", "java.lang.String", soapEndPoint.getPort()));
			}
		
			else if (appserver.isWasFullProfile()) {
				defaultProperties.add(new JNDIPropertyItem("mfp.topology.platform", "java.lang.String",
						String.valueOf(AppServerParams.topology_platform.WAS)));
				if (appserver.isFarmTopology()) {
					defaultProperties.add(new JNDIPropertyItem("mfp.topology.clustermode", "java.lang.String",
							String.valueOf(AppServerParams.topology_clusterMode.Farm)));
					
					defaultProperties.add(new JNDIPropertyItem("mfp.admin.serverid", "java.lang.String",
							appserver.getFarmServerId()));
				} else {
					defaultProperties.add(new JNDIPropertyItem("mfp.topology.clustermode", "java.lang.String",
							String.valueOf(AppServerParams.topology_clusterMode.Standalone)));
				}
				defaultProperties.add(new JNDIPropertyItem("mfp.admin.jmx.connector", "java.lang.String", "SOAP"));
			}
		}
		
		return defaultProperties;
	}

	/**
	 * append to the JNDI properties the Analytics endpoints and credentials
	 * 
	 * @param defaultProperties
	 * @param runtimeContextRoot
	 * @return defaultProperties
	 */
	public Vector<JNDIPropertyItem> appendJNDIPropertiesForAnalytics(Vector<JNDIPropertyItem> defaultProperties,
			String runtimeContextRoot) {
		if (runtimeContextRoot.startsWith("/")) {
			runtimeContextRoot = runtimeContextRoot.substring(1);
		}
		AnalyticsParameters analyticsParameters = getAnalyticsParameters().get(0);
		String analyticsURL = analyticsParameters.getAnalyticsURL();
		String consoleURL = analyticsParameters.getConsoleURL();
		String tenant = analyticsParameters.getTenant();
		// The tenant is appended as a query to both URLs. For example, tenant "t1" turns the
		// console URL into <consoleURL>?tenant=t1, and the "?" is added even if the URL already
		// has a query.
		if(tenant != null){
			analyticsURL = analyticsURL.concat("?tenant="+tenant);
			consoleURL = consoleURL.concat("?tenant="+tenant);
		}
		String username = analyticsParameters.getUsername();
		// This is the value syncheckAnalytics stored back, so the decoded password is written into
		// the JNDI property.
		String password = analyticsParameters.getPassword();
		
		defaultProperties.add(new JNDIPropertyItem("mfp.analytics.url", "java.lang.String", analyticsURL));
		defaultProperties.add(new JNDIPropertyItem("mfp.analytics.console.url", "java.lang.String", consoleURL));
		defaultProperties.add(new JNDIPropertyItem("mfp.analytics.username", "java.lang.String", username));
		defaultProperties.add(new JNDIPropertyItem("mfp.analytics.password", "java.lang.String", password));

		return defaultProperties;
	}
	
	public  Vector<JNDIPropertyItem> appendJNDIPropertiesForAZ(Vector<JNDIPropertyItem> defaultProperties){
		// Added on every install and update, with the fixed value "embedded".
		defaultProperties.add(new JNDIPropertyItem("mfp.authorization.server", "java.lang.String", "embedded"));
		return defaultProperties;
	}
	
	/**
	 * Append to the JNDI properties of the Runtime cloudant connection properties
	 * 
	 * @param defaultProperties
	 * @param ralsalor_datasource
	 * @param ralsalor_id
	 * @return defaultProperties
	 */
	public static Vector<JNDIPropertyItem> appendJNDIPropertiesForCloudant(Vector<JNDIPropertyItem> defaultProperties,
			DataSourceParams ralsalor_datasource, String ralsalor_id) {

		// URL, username and password are always added, even when null. Each of the optional
		// settings below is added only when it is non-null.
		defaultProperties.add(new JNDIPropertyItem("mfp.db.cloudant.url", "java.lang.String",
				ralsalor_datasource.cloudant_url));
		defaultProperties.add(new JNDIPropertyItem("mfp.db.cloudant.username", "java.lang.String",
				ralsalor_datasource.cloudant_user_name));
		defaultProperties.add(new JNDIPropertyItem("mfp.db.cloudant.password", "java.lang.String",
				ralsalor_datasource.cloudant_user_password));
		String cloudant_dbNamePrefix = ralsalor_datasource.cloudant_db_name_prefix;
		if(cloudant_dbNamePrefix != null ){
			defaultProperties.add(new JNDIPropertyItem("mfp.db.cloudant.dbNamePrefix", "java.lang.String",
					cloudant_dbNamePrefix));
		}
		if(ralsalor_datasource.cloudant_connect_timeout != null ){
			defaultProperties.add(new JNDIPropertyItem("mfp.db.cloudant.connectTimeout", "java.lang.String",
					ralsalor_datasource.cloudant_connect_timeout));
		}
		if(ralsalor_datasource.cloudant_socket_timeout != null ){
			defaultProperties.add(new JNDIPropertyItem("mfp.db.cloudant.socketTimeout", "java.lang.String",
					ralsalor_datasource.cloudant_socket_timeout));
		}
		if(ralsalor_datasource.cloudant_max_connections != null ){
			defaultProperties.add(new JNDIPropertyItem("mfp.db.cloudant.maxConnections", "java.lang.String",
					ralsalor_datasource.cloudant_max_connections));
		}
		if(ralsalor_datasource.cloudant_proxy_host != null ){
			defaultProperties.add(new JNDIPropertyItem("mfp.db.cloudant.proxyHost", "java.lang.String",
					ralsalor_datasource.cloudant_proxy_host));
		}if(ralsalor_datasource.cloudant_proxy_port != null ){
			defaultProperties.add(new JNDIPropertyItem("mfp.db.cloudant.proxyPort", "java.lang.String",
					ralsalor_datasource.cloudant_proxy_port));
		}
		return defaultProperties;
	}
	
	@Override
	protected String getJNDIName(String kind) {
		// Maps the single runtime kind to jdbc/mfpDS; any other kind raises AssertionError.
		if (kind.equals("MobileFirstRuntime")) {
			return "jdbc/mfpDS";
		}
		throw new AssertionError("invalid kind");
	}
	
	@Override
	protected void syntaxCheckJARFileNamesForLiberty(String element1, String element2, String automation) {
	}
	
	@Override
	protected String getMainWARFileDescription() {
		return "MobileFirst Runtime WAR file";
	}
	
    @Override
    protected String getApplicationsGroup() {
        return "runtime";
    }
    
    /**
     * Returns false for every kind.
     */
    @Override 
    protected boolean supportsCloudantAsRelationalSubstitute(String kind) {
    	return false;
    }
    
	/**
	 * Returns false for every kind.
	 */
	@Override
	protected boolean requestCloudantDBName(String kind) {
		return false;
	}
	
	/**
	 * A missing value means run. Otherwise the comparison ignores case, so "TRUE" runs and any
	 * other text, such as "false", skips the task.
	 */
	@Override
	protected boolean shouldExecuteTask() {
		String taskExecute = getExecute();
		return taskExecute == null ? true : Boolean.TRUE.toString().equalsIgnoreCase(taskExecute);
	}
	
	@Override
	protected boolean hasLibertyCollectiveSupport() {
		return true;
	}
	
}
