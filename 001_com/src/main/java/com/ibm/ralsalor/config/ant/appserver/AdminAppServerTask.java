/*
 * Base for the Ant tasks that install, update or uninstall the administration service web
 * application and, optionally, its console, artifacts and configuration web applications on a
 * Tomcat, Liberty or WAS full-profile server. Nested elements are collected through the add and
 * set methods. They then pass three stages of checks: syntaxCheckParameters, validateParameters,
 * and validateParametersLate, which buildAndProcessItems calls once AppServerParams describes the
 * target server. The later stages read the single console and configuration with get(0), so they
 * rely on the syntax checks having ensured that exactly one of each exists. buildAndProcessItems
 * then turns the parameters into JMX, JVM property, thread pool, feature, collective and web
 * application items and hands them all to processItems. The userItem field is state shared across
 * these stages.
 */
package com.ibm.ralsalor.config.ant.appserver;

import com.ibm.ralsalor.config.ant.AntTaskConstants;
import com.ibm.worklight.config.ant.annotations.AdminField;
import com.ibm.ralsalor.config.ant.appserver.internal.AppServerParams;
import com.ibm.ralsalor.config.ant.appserver.internal.Operation;
import com.ibm.ralsalor.config.ant.appserver.internal.ShortcutItem;
import com.ibm.ralsalor.config.ant.appserver.types.AdapterGeneratorParameters;
import com.ibm.ralsalor.config.ant.appserver.types.AppServerParameters;
import com.ibm.ralsalor.config.ant.appserver.types.ArtifactsParameter;
import com.ibm.ralsalor.config.ant.appserver.types.AuthorizationServerParameter;
import com.ibm.ralsalor.config.ant.appserver.types.ConfigurationParameters;
import com.ibm.ralsalor.config.ant.appserver.types.DataSourceParameters;
import com.ibm.ralsalor.config.ant.appserver.types.JMXParameter;
import com.ibm.ralsalor.config.ant.appserver.types.JNDIProperty;
import com.ibm.ralsalor.config.ant.appserver.types.LibertyCollectiveController;
import com.ibm.ralsalor.config.ant.appserver.types.PushParameters;
import com.ibm.ralsalor.config.ant.appserver.types.TomcatParameters;
import com.ibm.ralsalor.config.ant.appserver.types.UserParameter;
import com.ibm.ralsalor.config.ant.appserver.types.WASDeploymentTarget;
import com.ibm.worklight.config.ant.appserver.types.WASParameters;
import com.ibm.worklight.config.ant.appserver.types.RalsalorAdminConsoleParameter;
import com.ibm.ralsalor.config.helper.appserver.AnyAppServerJMXItem;
import com.ibm.ralsalor.config.helper.appserver.ConfigurationServiceHelper;
import com.ibm.ralsalor.config.helper.appserver.ConfigurationWriteException;
import com.ibm.ralsalor.config.helper.appserver.DataSourceItem;
import com.ibm.ralsalor.config.helper.appserver.JMXItem;
import com.ibm.ralsalor.config.helper.appserver.JNDIPropertyItem;
import com.ibm.ralsalor.config.helper.appserver.JVMPropertyItem;
import com.ibm.ralsalor.config.helper.appserver.LibertyCollectiveItem;
import com.ibm.ralsalor.config.helper.appserver.LibertyCollectiveJMXItem;
import com.ibm.ralsalor.config.helper.appserver.LibertyFeatureItem;
import com.ibm.ralsalor.config.helper.appserver.LibertyPasswordDecodeFeature;
import com.ibm.ralsalor.config.helper.appserver.LibraryItem;
import com.ibm.ralsalor.config.helper.appserver.SecurityRoleItem;
import com.ibm.ralsalor.config.helper.appserver.ThreadPoolItem;
import com.ibm.ralsalor.config.helper.appserver.TomcatAugmentJMXScript;
import com.ibm.ralsalor.config.helper.appserver.UserItem;
import com.ibm.ralsalor.config.helper.appserver.WebApplicationItem;
import com.ibm.ralsalor.config.util.appserver.Endpoint;
import com.ibm.ralsalor.config.util.appserver.TomcatUtil;
import com.ibm.ralsalor.config.util.appserver.WASLibertyUtil;
import com.ibm.ralsalor.config.util.appserver.WASUtil;
import com.ibm.ralsalor.config.util.osenv.FileProtector;
import com.ibm.ralsalor.config.util.osenv.OSEnvUtil;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.taskdefs.Copy;

/**
 * This abstract class provides common functionality for the MobileFirst administration ant tasks.
 */
public abstract class AdminAppServerTask extends AppServerTask {
	/**
	 * Fixed names used throughout the task: default WAR file names that are looked up next to this
	 * class's class path entry, default context roots, application names and descriptions, data
	 * source kinds and JNDI names, test table names and the four security roles. The directory
	 * prefixes AdminDirPrefix and ConfigDirPrefix also act as the data source "kind" keys that
	 * getTestTables and getJNDIName switch on.
	 */
	public static class PackagingConstants {
		public static final String RuntimeDefaultContextRoot = "/mfp";
		public static final String InstalledConsoleWARFile = "mfp-admin-ui.war";
		public static final String InstalledArtifactsWARFile = "mfp-dev-artifacts.war";
		public static final String InstalledServiceWARFile = "mfp-admin-service.war";
		public static final String InstalledConfigServiceWARFile = "mfp-live-update.war";
		public static final String ServiceKindDatabaseDescription = "IBM MobileFirst Administration database";
		public static final String ServiceKindWasPrefix = "MobileFirst administration";
		public static final String ServiceKindAuthWasPrefix = "MobileFirstAdministration";
		public static final String ConfigServiceKindDatabaseDescription = "IBM MobileFirst Configuration database";
		public static final String ConfigServiceKindWasPrefix = "MobileFirst configuration";
		public static final String ConfigServiceKindAuthWasPrefix = "MobileFirstConfiguration";
		public static final String AdminTestTable = "MFPADMIN_VERSION";
		public static final String ConfigTestTable = "CS_VERSION";
		public static final String DefaultAdminContextRoot = "/mfpadmin";
		public static final String DefaultAdminConsoleContextRoot = "/mfpconsole";
		public static final String DefaultAdapterGeneratorContextRoot= "/mfpadaptergenerator";
		public static final String DefaultArtifactsContextRoot = "/mfp-dev-artifacts";
		public static final String PushContextRoot = "/imfpush";
		public static final String AdminServiceAppName = "MobileFirst_Administration_Service";
		public static final String AdminServiceAppDescription = "MobileFirst Administration Service";
		public static final String AdminConsoleAppName = "MobileFirst_Administration_Console";
		public static final String AdminConsoleAppDescription = "MobileFirst Administration Console";
		public static final String AdminArtifactsAppName = "MobileFirst_Server_Artifacts";
		public static final String AdminArtifactsAppDescription = "MobileFirst Server Artifacts";
		public static final String InstallAdminTaskName = "installmobilefirstadmin";
		public static final String AdminDirPrefix = "MobileFirstAdmin";
		public static final String ConfigDirPrefix = "MobileFirstConfig";
		public static final String AdminDSJNDIName = "jdbc/mfpAdminDS";
		public static final String RalsalorAdminRole = "mfpadmin";
		public static final String RalsalorDeployerRole = "mfpdeployer";
		public static final String RalsalorMonitorRole = "mfpmonitor";
		public static final String RalsalorOperatorRole = "mfpoperator";
		public static final String ConfigAdminRole = "configadmin";
		public static final String adminEndPointJNDIProperty = "mfp.admin.endpoint";
		public static final String WASApplicationsGroup = "MobileFirstAdmin";
		public static final String ConfigServiceAppName = "MobileFirst_Live_Update";
		public static final String ConfigServiceAppDescription = "MobileFirst Live Update";
		public static final String ConfigDSJNDIName = "jdbc/ConfigDS";
		public static final String adapterGeneratorServiceEndPointJNDIProperty = "mfp.adapter-extension.endpoint";
	}

	/**
	 * Collects every user that has a password during syntaxCheckUsers. buildAndProcessItems
	 * disables it when a Liberty server declares an LDAP registry, and then passes the same
	 * instance to the JMX item, the configuration service helper and processItems.
	 */
	private UserItem userItem = new UserItem();

	/**
	 * Starting weight given to every WebApplicationItem this task builds. Service, console,
	 * artifacts and configuration applications all share this one value; the default is 1.
	 */
	private int wasSartingWeight = 1;
	public int getWasStartingWeight() {
		return wasSartingWeight;
	}
	public void setWasStartingWeight(int weight) {
		this.wasSartingWeight = weight;
	}

	/**
	 * Path of the service WAR given by the user. When it is null, getActualServiceWarFile and
	 * validateServiceWar fall back to the installed mfp-admin-service.war that sits beside this
	 * class's class path entry.
	 */
	private String serviceWar;
	public String getServiceWar() {
		return serviceWar;
	}
	public void setServiceWar(String serviceWar) {
		this.serviceWar = serviceWar;
	}

	/**
	 * Optional environment identifier. When it is set, makeAdminServiceAppItem adds it as the
	 * "mfp.admin.environmentid" JNDI default, and buildAndProcessItems passes it to
	 * makeInstallationId.
	 */
	private String environmentId = null;
	public String getEnvironmentId() {
		return environmentId;
	}
	/**
	 * Set the environment ID.
	 * @ant.not-required Environment ID to set
	 */
	public void setEnvironmentId(String id) {
		this.environmentId = id;
	}


	/**
	 * Kept as a raw string so that syntaxCheckExecute can reject values other than true or false
	 * in any letter case. shouldExecuteTask treats null as true.
	 */
	private String execute = null;
	public String getExecute() {
		return execute;
	}
	/**
	 * Specify whether to execute the specified operation.
	 * @ant.not-required
	 * @ant.type type="boolean"
	 * @param execute
	 *            Whether to execute the specified operation; default is true.
	 */
	public void setExecute(String execute) {
		this.execute = execute;
	}


	/**
	 * Exactly one entry is allowed; syntaxCheckConsole enforces this, and the later code reads it
	 * with get(0).
	 */
	private List<RalsalorAdminConsoleParameter> consoles = new ArrayList<RalsalorAdminConsoleParameter>();
	/**
	 * Supply an input <code>&lt;console&gt;</code> XML element parameter.
	 * @ant.list inxml-element="console" depth="1" type="com.ibm.ralsalor.config.ant.appserver.types.RalsalorAdminConsoleParameter"
	 */
	public List<RalsalorAdminConsoleParameter> getConsoles() {
		// Callers get a read-only view, so additions must go through addConsole, which mutates the
		// backing list.
		return Collections.unmodifiableList(consoles);
	}
	public void addConsole(RalsalorAdminConsoleParameter consoleParameter) {
		consoles.add(consoleParameter);
	}


	/**
	 * At most one entry is allowed. When the build file gives none, syntaxCheckConfiguration
	 * installs a default ConfigurationParameters, so every later configurations.get(0) finds an
	 * element.
	 */
	private List<ConfigurationParameters> configurations = new ArrayList<ConfigurationParameters>();
	/**
	 * Supply an input <code>&lt;configuration&gt;</code> XML element parameter.
	 * @ant.list inxml-element="configuration" depth="1" type="com.ibm.ralsalor.config.ant.appserver.types.ConfigurationParameters"
	 */
	public List<ConfigurationParameters> getConfigurations() {
		return Collections.unmodifiableList(configurations);
	}
	/**
	 * Replaces the backing list rather than copying into it. After syntaxCheckConfiguration uses
	 * this setter, later additions go to the new list.
	 */
	public void setConfigurations(List<ConfigurationParameters> configurations) {
		this.configurations = configurations;
	}
	public void addConfiguration(ConfigurationParameters configurationParameter) {
		configurations.add(configurationParameter);
	}

	/**
	 * Exactly one jmx element is required by syntaxCheckJMXParameters. validateJMX may still
	 * change the stored element, for example by setting its Tomcat RMI port.
	 */
	private List<JMXParameter> jmxParameters = new ArrayList<JMXParameter>();
    /**
     * Supply an input <code>&lt;jmx&gt;</code> XML element parameter.
     * @ant.optional-item inxml-element="jmx" type="com.ibm.ralsalor.config.ant.appserver.types.JMXParameter"
     */
	public List<JMXParameter> getJMXParameters() {
		return Collections.unmodifiableList(jmxParameters);
	}
	/**
	 * Add JMX object.
	 * @param jmxParameter
	 * 			JMX object
	 */
	public void addJMX(JMXParameter jmxParameter) {
		jmxParameters.add(jmxParameter);
	}

	/**
	 * After syntaxCheckUsers runs, this list holds one entry per distinct role and name pair, in
	 * first-seen order.
	 */
	private List<UserParameter> userParameters = new ArrayList<UserParameter>();
	/**
	 * Supply an input <code>&lt;user&gt;</code> XML element parameter.
	 * @ant.list inxml-element="user" depth="1" type="com.ibm.ralsalor.config.ant.appserver.types.UserParameter"
	 */
	public List<UserParameter> getUserParameters() {
		return Collections.unmodifiableList(userParameters);
	}
	public void addUser(UserParameter userParameter) {
		userParameters.add(userParameter);
	}
	/**
	 * Replaces the user list. syntaxCheckUsers calls it with the deduplicated users, so
	 * getUserParameters afterwards returns that list.
	 */
	public void setUsers(List<UserParameter> newUsers) {
		userParameters = newUsers;
	}

	/**
	 * Zero or one push element. When the element is present and configured, it must hold exactly
	 * one authorization element, which the private push accessors below read with get(0).
	 */
	private List<PushParameters> pushParameters = new ArrayList<PushParameters>();
    /**
     * Supply an input <code>&lt;push&gt;</code> XML element parameter.
     * @ant.optional-item inxml-element="push" type="com.ibm.ralsalor.config.ant.appserver.types.PushParameters"
     */
	public List<PushParameters> getPushParameters() {
		return Collections.unmodifiableList(pushParameters);
	}

	/**
	 * Add PushParameters object.
	 * @param pushParameter
	 * 			PushParameters object
	 */
	public void addPush(PushParameters pushParameter) {
		pushParameters.add(pushParameter);
	}

	/**
	 * Zero or one adapter generator element. When it is present and marked for install, the admin
	 * service receives an adapter-generation JNDI default and the console receives the adapter
	 * generator endpoint.
	 */
	private List<AdapterGeneratorParameters> adapterGenParameters = new ArrayList<AdapterGeneratorParameters>();
	/**
	 * Private read-only view used by the syntax check and by the service and console item
	 * builders.
	 */
	private List<AdapterGeneratorParameters> getAdapterGeneratorParameter() {
		return Collections.unmodifiableList(adapterGenParameters);
	}

	public void addAdapterGenerator(AdapterGeneratorParameters adapterGenParameter) {
		adapterGenParameters.add(adapterGenParameter);
	}

    /**
     * Chooses the console WAR. The warFile attribute wins; otherwise the installed default is
     * used. The default can be null when the class path entry cannot be determined.
     */
    @SuppressWarnings("unused")
	private File getActualConsoleWarFile(RalsalorAdminConsoleParameter console) {
    	String consoleWar = console.getWarFile();
    	if (consoleWar == null) return getDefaultConsoleWar();
    	else return new File(consoleWar);
    }

	/**
	 * Same choice for the artifacts WAR: the attribute path if given, else the installed
	 * mfp-dev-artifacts.war next to this class's class path entry.
	 */
	@SuppressWarnings("unused")
	 private File getActualArtifactsWarFile(ArtifactsParameter artifacts) {
     	String artifactsWar = artifacts.getWarFile();
     	if (artifactsWar == null) return getDefaultArtifactsWar();
     	else return new File(artifactsWar);
    }
    
    /**
     * Resolves the admin service WAR from the serviceWar attribute, or else from the installed
     * default found through getDefaultServiceWarFile.
     */
    @SuppressWarnings("unused")
	private File getActualServiceWarFile() {
    	String filename = getServiceWar();
    	if (filename != null) return new File(filename);
    	else return getDefaultServiceWarFile();
    }

    /**
     * Resolves the configuration service WAR from the configuration element's warFile attribute,
     * or else from the installed mfp-live-update.war.
     */
    @SuppressWarnings("unused")
	private File getActualConfigurationWarFile(ConfigurationParameters configuration) {
    	String configServiceWar = configuration.getWarFile();
    	if (configServiceWar == null) return getDefaultConfigServiceWar();
    	else return new File(configServiceWar);
    }
    /**
     * Returns the single jmx element, or a fresh JMXParameter with its own defaults when the list
     * is empty, so the JMX item builders never receive null.
     */
    @SuppressWarnings("unused")
	private JMXParameter getActualJMXParameter(){
    	return (getJMXParameters().size() == 0? new JMXParameter(): getJMXParameters().get(0));
    }
	
	/**
	 * Uses the contextRoot attribute inherited from the base task and falls back to "/mfpadmin".
	 * The service app, the shortcuts, the console endpoint property, the installation id and the
	 * configuration context root all derive from this value.
	 */
	private String getActualContextRoot() {
		String result = getContextRoot();
		if (result == null) result = PackagingConstants.DefaultAdminContextRoot;
		return result;
	}
	
	/**
	 * Console context root, defaulting to "/mfpconsole". syntaxCheckConsole has already rejected
	 * any explicit value that does not start with a slash.
	 */
	private String getActualConsoleContextRoot(RalsalorAdminConsoleParameter console) {
		String result = console.getContextRoot();
		if (result == null) result = PackagingConstants.DefaultAdminConsoleContextRoot;
		return result;
	}
	
	/**
	 * The artifacts application always uses "/mfp-dev-artifacts"; no attribute overrides it.
	 */
	private String getActualArtifactsContextRoot() {
		
        return PackagingConstants.DefaultArtifactsContextRoot;
       
    }
	 

	/**
	 * Derives the configuration app context root by appending "config" to the admin context root.
	 * With the default "/mfpadmin" this gives "/mfpadminconfig"; with contextRoot "/admin2" it
	 * gives "/admin2config".
	 */
	@SuppressWarnings("unused")
	private String getActualConfigurationContextRoot(ConfigurationParameters configuration) {
		return getActualContextRoot() + "config";
	}



	/*
	 * Syntax checks of the task parameters. Problems are reported as a BuildException.
	 */
	@Override
	protected void syntaxCheckParameters(Operation operation, String element1) throws BuildException {
		// Order matters here. syntaxCheckConfiguration must run before anything reads
		// configurations.get(0), because it may create the default element. syntaxCheckConsole
		// must run before syntaxCheckArtifacts, which reads getConsoles().get(0).
		// syntaxCheckApplicationServer runs before syntaxCheckJMXParameters, which reads the first
		// application server.
		syntaxCheckTaskAttributes(operation, element1);
		
		syntaxCheckExecute(operation, element1);
		syntaxCheckContextRoot(operation, element1);
		syntaxCheckConfiguration(operation, element1);
		syntaxCheckUsers(operation, element1);
		syntaxCheckConsole(operation, element1);
		syntaxCheckArtifacts(operation, element1);
		syntaxCheckProperties(operation, element1, this);
		syntaxCheckApplicationServer(operation, element1);
		syntaxCheckDataSources(operation, element1);
		syntaxCheckJMXParameters(operation, element1);
		syntaxCheckFarm(operation, element1);
		syntaxCheckPush(operation, element1);
		syntaxCheckAdapterGenerator(operation, element1);
	}

	/**
	 * Requires exactly one artifacts element inside the single console. Both a missing element and
	 * a second one fail the build.
	 */
	private void syntaxCheckArtifacts(Operation operation, String element1) {
		String element2 = "<console>";
		String element3 = "<artifacts>";
		// Relies on syntaxCheckConsole having already confirmed that exactly one console exists.
		List<ArtifactsParameter> artifacts = getConsoles().get(0).getArtifacts();
		if (artifacts.size() == 0) {
			throw new BuildException(MessageFormat.format("The element {0} inside {1} is missing an element {2}.",
					element2,
					element1,
					element3));
		} else if (artifacts.size() > 1) {
			throw new BuildException(MessageFormat.format("There are too many {0} elements inside {1} inside {2}.",
					element3,
					element2,
					element1));
		}
		// Properties are syntax-checked only for artifacts that will be installed, and errors are
		// reported against the console element name.
		for (ArtifactsParameter artifact : artifacts) if (artifact.isInstall()) syntaxCheckProperties(operation, element2, artifact);
	}


	/**
	 * Accepts null, "true" or "false" in any letter case. For example "TRUE" passes, while "yes"
	 * throws with a message listing the two allowed values.
	 */
	protected void syntaxCheckExecute(@SuppressWarnings("unused") Operation operation, String element1) throws BuildException {
		String taskExecute = getExecute();
		if ((taskExecute != null) && !(taskExecute.equalsIgnoreCase(Boolean.FALSE.toString())) && !(taskExecute.equalsIgnoreCase(Boolean.TRUE.toString()))) {
			throw new BuildException(MessageFormat.format("Element {0}, attribute ''{1}'' should be one of {2}, {3}: {4}",
					element1,
					"execute",
					Boolean.FALSE.toString(),
					Boolean.TRUE.toString(),
					taskExecute));
		}
	}
	
	/**
	 * Validates every user element, drops duplicates and registers users with passwords in
	 * userItem. A user must have both role and name, and the role must be one of the four
	 * supported administration roles.
	 */
	private void syntaxCheckUsers(Operation operation, String element1) throws BuildException{
		List<UserParameter> parameters = getUserParameters();
		List<String> supportedRoles = new ArrayList<String>();
		supportedRoles.add(PackagingConstants.RalsalorAdminRole);
		supportedRoles.add(PackagingConstants.RalsalorDeployerRole);
		supportedRoles.add(PackagingConstants.RalsalorMonitorRole);
		supportedRoles.add(PackagingConstants.RalsalorOperatorRole);
		// The LinkedHashMap keeps the order in which users first appear, so the deduplicated list
		// written back by setUsers preserves the build file order.
		HashMap<String, UserParameter> parsed = new LinkedHashMap<String, UserParameter>();
		for (UserParameter user : parameters) {
			if (user.getRole() == null) {
				throw new BuildException(MessageFormat.format("The element {0} is missing an attribute ''{1}''.",
						"user",
						"role"));
			}
			if (user.getName() == null) {
				throw new BuildException(MessageFormat.format("The element {0} is missing an attribute ''{1}''.",
						"user",
						"name"));
			}
			if (!supportedRoles.contains(user.getRole())) {
				throw new BuildException(MessageFormat.format("The element {0} inside {1}, the attribute ''{2}'' should be {3}, {4}, {5}, or {6}: {7}.",
						"user",
						element1,
						"role",
						PackagingConstants.RalsalorAdminRole,
						PackagingConstants.RalsalorDeployerRole,
						PackagingConstants.RalsalorMonitorRole,
						PackagingConstants.RalsalorOperatorRole,
						user.getRole()));
			}
			// Joins role and name with a fixed separator into one key. A user named "alice" listed
			// twice with role mfpadmin is kept once, while "alice" with mfpadmin and with
			// mfpmonitor gives two entries.
			String key = user.getRole() + "/&&$$%%/" + user.getName();
			if (!parsed.containsKey(key)) {
				parsed.put(key, user);
			}
			// This runs for every user element with a password, including duplicates removed from
			// the list. A UserItemException raised by userItem is rethrown as a BuildException
			// with the same message.
			if (user.getPassword() != null) {
				try {
					this.userItem.addUser(user.getName(), user.getPassword());
				} catch (UserItem.UserItemException uie) {
					throw new BuildException(uie.getMessage());
				}
			}
		}
		// Replaces the task's user list with the deduplicated one. makeSecurityRoleItem later
		// reads this list.
		setUsers(new ArrayList<UserParameter>(parsed.values()));
	}

	/**
	 * Checks the configuration admin credentials. This applies only to install, and only when
	 * syntaxCheckConfiguration has found that the configuration will be installed.
	 */
	private void syntaxCheckConfigUsers(Operation operation, String element1) throws BuildException {
		String element2 = "<configuration>";
		ConfigurationParameters configuration = this.configurations.get(0);
		// On install, configAdminUser and configAdminPassword must come as a pair; one without the
		// other fails the build.
		if (operation == Operation.INSTALL) {
			if (((configuration.getConfigAdminUser() != null) && (configuration.getConfigAdminPassword() == null)) ||
					((configuration.getConfigAdminUser() == null) && (configuration.getConfigAdminPassword() != null))) {
				throw new BuildException(
						MessageFormat.format(
								"The user attributes ''{0}'' or ''{1}'' are missing. If one attribute is defined, the other must also be defined.",
								"configAdminUser",
								"configAdminPassword"));
			}
			if ((configuration.getConfigAdminUser() != null) && (configuration.getConfigAdminPassword() != null)) {
				// Both attributes are present here, yet the password is also fetched and decoded
				// through the base task. A null result fails the build as a missing
				// configAdminPassword.
				char[] password = getFetchDecodeConfigUserPassword(configuration, AntTaskConstants.ConfigurationUserPassword,
						"MobileFirst");
				if (password == null) {
					throw new BuildException(MessageFormat.format("Element {0} inside {1} lacks an attribute ''{2}''.",
							element2,
							element1,
							"configAdminPassword"));
				}
			}

		}
	}
	
	/**
	 * Requires exactly one jmx element. It restricts the Liberty admin credentials to a Liberty
	 * target and, on install, requires them as a pair.
	 */
	private void syntaxCheckJMXParameters(Operation operation, String element1) throws BuildException {
		String element2 = "<jmx>";
		List<JMXParameter> jmxParameters =  getJMXParameters();
		if (jmxParameters.size() > 1) {
			throw new BuildException(MessageFormat.format("There are too many {0} elements inside {1}.",
					element2,
					element1));
		}
		else if (jmxParameters.size() == 0) {
			throw new BuildException(MessageFormat.format("The element {0} is missing an element {1}.",
					element1,
					element2));
		}
		for (JMXParameter jmxParameter : jmxParameters) {
		
			// Setting either Liberty admin attribute requires that the first application server is
			// a WASParameters whose profile is exactly "Liberty"; Tomcat or full-profile WAS both
			// fail.
			if ((jmxParameter.getLibertyAdminUser() != null) || (jmxParameter.getLibertyAdminPassword() != null)) {
				AppServerParameters appServer = this.getApplicationServers().get(0).getAppServers().get(0);
				if (!(appServer instanceof WASParameters )) {
					throw new BuildException(MessageFormat.format("The JMX Parameter ''{0}'' is only valid for the application server ''{1}''.",
							"libertyAdminUser",
							"Liberty"));
				}
				WASParameters wasParam = (WASParameters) appServer;
				if (!("Liberty".equals(wasParam.getProfile()))) {
					throw new BuildException(MessageFormat.format("The JMX Parameter ''{0}'' is only valid for the application server ''{1}''.",
							"libertyAdminUser",
							"Liberty"));
				}
			}
			// The pairing rule only applies on install. Update and uninstall accept a lone
			// libertyAdminUser or libertyAdminPassword.
			if (operation == Operation.INSTALL) {
				if (((jmxParameter.getLibertyAdminUser() != null) && (jmxParameter.getLibertyAdminPassword() == null)) ||
						((jmxParameter.getLibertyAdminUser() == null) && (jmxParameter.getLibertyAdminPassword() != null))) {
					throw new BuildException(MessageFormat.format("The user attributes ''{0}'' or ''{1}'' are missing. If one attribute is defined, the other must also be defined.",
							"libertyAdminUser", "libertyAdminPassword"));
				}
			}
		}
	}
	/**
	 * Allows at most one push element. When installing a push element with configure set, it must
	 * contain exactly one authorization element.
	 */
	private void syntaxCheckPush(Operation operation, String element1) throws BuildException {
		String element2 = "<push>";
		String element3 = "<authorization>";
		List<PushParameters> push = getPushParameters();
		if (push.size() == 1 ) {
			PushParameters pushParams = push.get(0);
			// Authorization elements are only counted on install with configure. Other operations
			// and non-configured push elements pass with any count.
			if (operation == Operation.INSTALL && pushParams.isConfigure())
			{
				List<AuthorizationServerParameter> authorization = pushParams.getAuthorizations();
				if (authorization.size() == 0) {					
					throw new BuildException(MessageFormat.format("Element {0} lacks an element {1}.",
						element2,
						element3));
				}
				else if (authorization.size() > 1) {
					throw new BuildException(MessageFormat.format("Too many {0} elements inside {1}.",
					element3,
					element2));
				}
			}
		}
		// A second push element fails regardless of operation. This check runs after the
		// single-element branch, which does not apply when there are two or more.
		if (push.size() > 1) {
			throw new BuildException(MessageFormat.format("Too many {0} elements inside {1}.",
					element2,
					element1));
		}
	}
	/**
	 * Enforces at most one adaptergenerator element inside the task element.
	 */
	private void syntaxCheckAdapterGenerator(Operation operation, String element1) throws BuildException {
		String element2 = "<adaptergenerator>";
		List<AdapterGeneratorParameters> adaptergen = getAdapterGeneratorParameter();
		if (adaptergen.size() == 1 ) {
			AdapterGeneratorParameters adapterGenParams = adaptergen.get(0);
			if (operation == Operation.INSTALL && adapterGenParams.isInstall())
			{
			}
		}
		if (adaptergen.size() > 1) {
			throw new BuildException(MessageFormat.format("Too many {0} elements inside {1}.",
					element2,
					element1));
		}
	}

	/**
	 * Requires exactly one console element, checks that any explicit context root starts with a
	 * slash, and checks the console's properties.
	 */
	private void syntaxCheckConsole(@SuppressWarnings("unused") Operation operation, String element1) throws BuildException {
		String element2 = "<console>";
		List<RalsalorAdminConsoleParameter> consoles = getConsoles();
		if (consoles.size() == 0) {
			throw new BuildException(MessageFormat.format("The element {0} is missing an element {1}.",
					element1,
					element2));
		} else if (consoles.size() > 1) {
			throw new BuildException(MessageFormat.format("There are too many {0} elements inside {1}.",
					element2,
					element1));
		}
		for (RalsalorAdminConsoleParameter console : consoles) {
			String contextRoot = console.getContextRoot();
			// A contextRoot of "mfpconsole" is rejected, "/mfpconsole" passes, and an absent
			// attribute is allowed because getActualConsoleContextRoot supplies the default.
			if ((contextRoot != null) && (! contextRoot.startsWith("/"))) {
				throw new BuildException(
						MessageFormat.format(
								"The attribute ''{0}'' of element {1} is invalid because it does not start with a slash: {2}.",
								"contextRoot",
								element2,
								contextRoot));
			}
			// Console properties are checked even when the console itself is not installed.
			this.syntaxCheckProperties(operation, element2, console);
		}
	}

	/**
	 * Ensures exactly one configuration element exists, creating a default one when none is given,
	 * then checks credentials and properties if it will be installed.
	 */
	private void syntaxCheckConfiguration(Operation operation, String element1) throws BuildException {
		String element2 = "<configuration>";
		List<ConfigurationParameters> configurations = this.getConfigurations();
		// With no configuration element, a default ConfigurationParameters is stored through
		// setConfigurations. The list is swapped rather than mutated because getConfigurations
		// returns a read-only view.
		if (configurations.size() == 0) {
			ConfigurationParameters defaultConfig = new ConfigurationParameters();
			List<ConfigurationParameters> defaultConfigurations = new ArrayList<ConfigurationParameters>();
			defaultConfigurations.add(defaultConfig);
			this.setConfigurations(defaultConfigurations);
			configurations = defaultConfigurations;
		}
		if (configurations.size() > 1) {
			throw new BuildException(MessageFormat.format("There are too many {0} elements inside {1}.",
					element2,
					element1));
		}
		// At this point the list holds exactly one element, so syntaxCheckConfigUsers, which reads
		// configurations.get(0), inspects this same element.
		for (ConfigurationParameters configuration : configurations) if (configuration.isInstall()) {
			this.syntaxCheckConfigUsers(operation, element1);
			this.syntaxCheckProperties(operation, element2, configuration);
		}
	}
	
	/**
	 * For WAS deployments, an explicit serviceWar and an explicit console warFile must both end in
	 * ".war". For example "admin.zip" fails, and an unset attribute is not checked.
	 */
	@Override
	protected void syntaxCheckWARFileNamesForWebSphere(String element1, @SuppressWarnings("unused") String element2, String element3) {
		// Check WAR file name for MobileFirstAdmin service app
		String warFile = this.getServiceWar();
		if (warFile != null) {
			if (! (warFile.endsWith(".war"))) {
				throw new BuildException(MessageFormat.format("The attribute ''{0}'' inside {1} is invalid for use with {2} because it does not end with ''{3}'': {4}.",
						"serviceWar",
						element1,
						element3,
						".war",
						warFile));
			}
		}
		
		// Check WAR file name for MobileFirstAdmin console app
		warFile = this.getConsoles().get(0).getWarFile();
		if (warFile != null) {
			if (! (warFile.endsWith(".war"))) {
				throw new BuildException(MessageFormat.format("The attribute ''{0}'' inside {1} is invalid for use with {2} because it does not end with ''{3}'': {4}.",
						"warFile",
						"<console>",
						element3,
						".war",
						warFile));
			}
		}
	}

	/**
	 * Liberty JAR file names are not checked for this task.
	 */
	@Override
	protected void syntaxCheckJARFileNamesForLiberty(@SuppressWarnings("unused") String element1, @SuppressWarnings("unused") String element2, @SuppressWarnings("unused") String element3) {
	}

	/**
	 * The only data source kind this task accepts is the exact string "MobileFirstAdmin". Case
	 * matters, so "mobilefirstadmin" fails.
	 */
	@Override
	protected void syntaxCheckDataSourceKind(DataSourceParameters dataSource, String element1) {
		String kind = dataSource.getKind();
		if (!kind.equals("MobileFirstAdmin")) {
			throw new BuildException(MessageFormat.format("The element {0} inside {1}, the attribute ''{2}'' should be {3}: {4}.",
					 "<database>", element1, "kind", "MobileFirstAdmin", kind));
		}
		
	}

	/**
	 * The admin task requires exactly one data source kind; the configuration app reuses the same
	 * data source in makeConfigurationAppItem.
	 */
	@Override
	protected String[] getRequiredDataSourceKinds() {
		return new String[] {"MobileFirstAdmin"};
	}

	@Override
	protected void syntaxCheckDatabasePassword(@SuppressWarnings("unused") char[] password, @SuppressWarnings("unused") DataSourceParameters parameters, @SuppressWarnings("unused") String element1, @SuppressWarnings("unused") String element2, @SuppressWarnings("unused") String element3) throws BuildException {
		
	}

	/**
	 * Only the collective Controller target type is accepted for the collective deployment targets
	 * of this task.
	 */
	@Override
	protected void syntaxCheckLibertyCollectiveTargets(String element1, String element2, String element3, List<WASDeploymentTarget> targets) throws BuildException {
		syntaxCheckLibertyCollectiveTargetType(AppServerParams.LibertyCollectiveTarget.Controller, AdminField.class, targets, element1,
				element2, element3);
	}
	
	/*
	 * Checks of the parameters that depend on the operation being executed, for example
	 * that the referenced WAR files exist.
	 */
	@Override
	protected void validateParameters(Operation operation, String element1) throws BuildException {
		// Console, configuration and artifacts are validated first because they only inspect
		// files. Service WAR existence is skipped for uninstall, so uninstall works without the
		// WAR present.
		validateConsole(operation, element1);
		validateConfiguration(operation, element1);
		validateArtifacts(operation, element1);
		if (operation != Operation.UNINSTALL) validateServiceWar(operation, element1);
		validateApplicationServer(operation, element1);
		validateDataSources(operation, element1);
	}
	
	/**
	 * The service WAR must exist. It is either the explicit serviceWar path or the installed
	 * default, and a null default counts as missing.
	 */
	protected void validateServiceWar(@SuppressWarnings("unused") Operation operation, String element1) {
		String serviceWar = getServiceWar();
    	if (serviceWar != null) {
    		if (!new File(serviceWar).exists()) {
    				throw new BuildException(MessageFormat.format(
    						"The attribute {1} inside {0}: File ''{2}'' does not exist.",
    						element1,
    						"serviceWar",
    						serviceWar));
    		}
    	} else {
    		File installedServiceWar = getDefaultServiceWarFile();
    		if ((installedServiceWar == null) || !installedServiceWar.exists()) {
				throw new BuildException(MessageFormat.format(
						"Could not find {0}. The element {1} is missing an attribute ''{2}''.",
						PackagingConstants.InstalledServiceWARFile,
						element1,
						"serviceWar"));
    		}
    	}		
	}
	
	/**
	 * Checks that the artifacts WAR exists. The check is skipped when the artifacts application is
	 * not installed or when the operation is uninstall.
	 */
	protected void validateArtifacts(@SuppressWarnings("unused") Operation operation, String element1) {
		String element2 = "<console>";
		String element3 = "<artifacts>";
		ArtifactsParameter artifact = getConsoles().get(0).getArtifacts().get(0);
		if (!artifact.isInstall()) return;
		String warFile = artifact.getWarFile();
		// The else branch belongs to the inner warFile test, so on uninstall neither the explicit
		// path nor the default WAR is looked up.
		if (operation != Operation.UNINSTALL)
			if (warFile != null) {
	    		if (!new File(warFile).exists()) {
	    				throw new BuildException(MessageFormat.format(
	    						"The attribute {3} inside {0} inside {1} inside {2}: File ''{4}'' does not exist.",
	    						element3,	
	    						element2,
	    						element1,
	    						"warFile",
	    						warFile));
	    		}
	    	} else {
	    		File installedArtifactsWar = getDefaultArtifactsWar();
	    		if ((installedArtifactsWar == null) || !installedArtifactsWar.exists()) {
					throw new BuildException(MessageFormat.format(
						"Could not find {0}. The element {1} inside {2} inside {3} is missing an attribute ''{4}''.",
						PackagingConstants.InstalledArtifactsWARFile,
						element3,
						element2,
						element1,
						"warFile"));
	    		}
	    	}		
		}
	

	/**
	 * Install-only checks against the live server configuration that must pass before any item is
	 * processed. They catch context roots that are already taken.
	 */
	private void checkAppServerConfigBeforeProcessItems(AppServerParams appserver, Operation operation, String element1) {
		if (operation == Operation.INSTALL) {
			RalsalorAdminConsoleParameter console = getConsoles().get(0);
			
			String consoleContextRoot = getActualConsoleContextRoot(console);
			String adminContextRoot = getActualContextRoot();
			// On Tomcat, the build fails when the console context root is already defined in the
			// server configuration together with this admin context root and endpoint property, as
			// reported by TomcatUtil.
			if (appserver.isTomcat())
			if (TomcatUtil.isConsoleContextRootDefined(appserver.tomcat_installDir.getAbsolutePath(), consoleContextRoot, adminContextRoot, PackagingConstants.adminEndPointJNDIProperty)) {
				throw new BuildException(
						MessageFormat.format(
								"The attribute ''{0}'' of element {1} in element {2} is invalid, because it is already defined in {3}: {4}.",
								"contextroot",
								"<console>",
								element1,
								"server.xml",
								consoleContextRoot));
			}
			// Only when artifacts will be installed: the admin and artifacts context roots are
			// looked up in Liberty's server.xml or in Tomcat's configuration. For other servers
			// both flags stay false, so this check never fails there.
			if (console.getArtifacts().get(0).isInstall()){
				String artifactContextRoot = getActualArtifactsContextRoot();
				boolean adminDeclared = false;
				boolean artefactsDeclared = false;
				if (appserver.isWasLiberty()) {
					File serverDir = WASLibertyUtil.getLibertyServerPathFile(appserver.wasLiberty_rootDir, appserver.wasLiberty_serverInstance);
					File configFile = new File(serverDir, "server.xml");
					adminDeclared = WASLibertyUtil.isWebAppDeclared(configFile, adminContextRoot);
					artefactsDeclared = WASLibertyUtil.isWebAppDeclared(configFile, artifactContextRoot);
				} else if (appserver.isTomcat()) {
					adminDeclared = TomcatUtil.isWebAppDeclared(appserver.tomcat_installDir, adminContextRoot);
					artefactsDeclared = TomcatUtil.isWebAppDeclared(appserver.tomcat_installDir, artifactContextRoot);
				}
				// Fails when the artifacts context root is already declared but the admin context
				// root is not. Both declared, or neither, passes.
				if (!adminDeclared && artefactsDeclared) {
					 throw new BuildException( MessageFormat.format("The {0} is already installed with context root {1}. It cannot be installed multiple times.",
								PackagingConstants.AdminArtifactsAppDescription,
								artifactContextRoot));
				}
			}
		}	
	}
	
	/**
	 * Checks the single authorization element of a configured push element. URL attributes may be
	 * omitted only in auto mode, all four client credentials are always mandatory, and every URL
	 * given must parse.
	 */
	protected void validatePush(@SuppressWarnings("unused") Operation operation, AppServerParams appserver, String element1) {
		String element2 = "<authorization>";
		String element3 = "<push>";
		List<PushParameters> push = getPushParameters();
		// Nothing is checked unless there is exactly one push element with configure set and
		// exactly one authorization element. syntaxCheckPush reports the other counts on install.
		if (push .size() == 1 ) {		
			PushParameters pushParams = getPushParameters().get(0);			
		    if (pushParams.isConfigure()) {			
		    	List<AuthorizationServerParameter> authorizations = pushParams.getAuthorizations();
		    	if (authorizations.size() == 1) {
		    		AuthorizationServerParameter authorization = authorizations.get(0);
		    		String pushURLString        = authorization.getPushURL();
		    		String authorizationURLString = authorization.getAuthorizationURL();
		    		String pushClientID = authorization.getPushClientID();
		    		String pushClientSecret = authorization.getPushClientSecret();
		    		String adminClientID = authorization.getAdminClientID();
		    		String adminClientSecret = authorization.getAdminClientSecret();
		    		boolean auto = authorization.getAuto();		    			    		     
		    		// Null and the empty string both count as missing. With auto set, pushURL and
		    		// authorizationURL may be absent because appendJNDIPropertiesForPush derives
		    		// them from the server endpoint.
		    		if (((pushURLString == null) || "".equals(pushURLString)) && !auto) {
						throw new BuildException(
								MessageFormat.format(
									"Mandatory Attribute ''{0}'' of element {1} inside {2} inside {3} is missing. ",
									"pushURL",
									element2,
									element3,
									element1));
		    		} 
		    		if (((authorizationURLString == null) || ("".equals(authorizationURLString))) && !auto) {
						throw new BuildException(
								MessageFormat.format(
									"Mandatory Attribute ''{0}'' of element {1} inside {2} inside {3} is missing. ",
									"authorizationURL",
									element2,
									element3,
									element1));
		    		}		    			    		     
		    		// The client IDs and secrets are required even in auto mode, because
		    		// appendJNDIPropertiesForPush always copies them into JNDI properties.
		    		if ((pushClientID == null) || ("".equals(pushClientID))) {
						throw new BuildException(
								MessageFormat.format(
									"Mandatory Attribute ''{0}'' of element {1} inside {2} inside {3} is missing. ",
									"pushClientID",
									element2,
									element3,
									element1));
		    		}		    			    		     
		    		if ((pushClientSecret == null) || ("".equals(pushClientSecret))) {
						throw new BuildException(
								MessageFormat.format(
									"Mandatory Attribute ''{0}'' of element {1} inside {2} inside {3} is missing. ",
									"pushClientSecret",
									element2,
									element3,
									element1));
		    		}		    			    		     
		    		if ((adminClientID == null) || ("".equals(adminClientID))) {
						throw new BuildException(
								MessageFormat.format(
									"Mandatory Attribute ''{0}'' of element {1} inside {2} inside {3} is missing. ",
									"adminClientID",
									element2,
									element3,
									element1));
		    		}	    			    		     
		    		if ((adminClientSecret == null) || ("".equals(adminClientSecret))) {
						throw new BuildException(
								MessageFormat.format(
									"Mandatory Attribute ''{0}'' of element {1} inside {2} inside {3} is missing. ",
									"adminClientSecret",
									element2,
									element3,
									element1));
		    		}	   
		    		
		    		// Auto mode is refused on a WAS full profile whose scope is "nd-cluster" or
		    		// "nd-node". Other scopes and other servers allow it.
		    		if (auto &&  appserver.isWasFullProfile() && (appserver.was_scope.equals("nd-cluster") || appserver.was_scope.equals("nd-node"))){
		    			throw new BuildException(
		    					MessageFormat.format(
		    							"Attribute ''{0}'' of element {1} inside {2} inside {3} must be set to false. ",
		    							"auto",
		    							element2,
		    							element3,
		    							element1));		    			
		    		}
		    		// The URLs are only syntax-checked by constructing java.net.URL, so
		    		// "https//host" fails while an unreachable but well-formed URL passes.
		    		if (authorizationURLString != null && !("".equals(authorizationURLString))) {
		    			try {
		    				new URL(authorizationURLString);
		    			} catch (MalformedURLException mue) {
		    				throw new BuildException(
		    						MessageFormat.format(
		    								"Attribute ''{0}'' of element {1} inside {2} inside {3} refers to an invalid URL : ''{4}''. ",
		    								"authorizationURL",
		    								element2,
		    								element3,
		    								element1,
		    								authorizationURLString));	    			
		    			}

		    		}
		    		if (pushURLString != null && !("".equals(pushURLString))) {		        		
		    			try {
		    				new URL(pushURLString);
		    			} catch (MalformedURLException mue) {
		    				throw new BuildException(
		    						MessageFormat.format(
		    								"Attribute ''{0}'' of element {1} inside {2} inside {3} refers to an invalid URL : ''{4}''. ",
		    								"pushURL",
		    								element2,
		    								element3,
		    								element1,
		    								pushURLString));	    			
		    			}
		    		}
		    	}
		    } 
		}	 
	}
	
	/**
	 * Checks that the console WAR exists, either at the explicit path or as the installed default.
	 * The check is skipped when the console is not installed or when uninstalling.
	 */
	protected void validateConsole(@SuppressWarnings("unused") Operation operation, String element1) throws BuildException {
		String element2 = "<console>";
		RalsalorAdminConsoleParameter console = getConsoles().get(0);
		if (!console.isInstall()) return;
		String warFile = console.getWarFile();
		// As in validateArtifacts, the else binds to the warFile test, so uninstall performs no
		// file lookups.
		if (operation != Operation.UNINSTALL)
			if (warFile != null) {
	    		if (!new File(warFile).exists()) {
	    				throw new BuildException(MessageFormat.format(
	    						"The attribute {1} inside {0}: File ''{2}'' does not exist.",
	    						element2,
	    						"warFile",
	    						warFile));
	    		}
	    	} else {
	    		File installedConsoleWar = getDefaultConsoleWar();
	    		if ((installedConsoleWar == null) || !installedConsoleWar.exists()) {
					throw new BuildException(MessageFormat.format(
						"Could not find {0}. The element {1} inside {2} is missing an attribute ''{3}''.",
						PackagingConstants.InstalledConsoleWARFile,
						element2,
						element1,
						"warFile"));
	    		}
	    	}		
		}
	
	/**
	 * Checks the configuration WAR only on install and only when the configuration app is
	 * installed. Update and uninstall skip it entirely.
	 */
	protected void validateConfiguration(Operation operation, String element1) throws BuildException {
		String element2 = "<configuration>";
		ConfigurationParameters configuration = this.getConfigurations().get(0);
		if ((operation == Operation.INSTALL) && (configuration.isInstall())) {
			String warFile = configuration.getWarFile();
			if (warFile != null) {
				if (! new File(warFile).exists()) {
					throw new BuildException(
							MessageFormat.format(
									"The attribute {1} inside {0}: File ''{2}'' does not exist.",
									element2,
									"warFile",
									warFile));
				}
			} else {
				File installedConfigServiceWar = getDefaultConfigServiceWar();
				if ((installedConfigServiceWar == null) || (! installedConfigServiceWar.exists())) {
					throw new BuildException(
							MessageFormat.format(
									"Could not find {0}. The element {1} inside {2} is missing an attribute ''{3}''.",
									PackagingConstants.InstalledConfigServiceWARFile,
									element2,
									element1,
									"warFile"));
				}
			}
		}
	}

	/**
	 * Checks the Liberty collective controller targets: the attributes serverName,
	 * controllerAdminName and controllerAdminPassword must be present and non-empty,
	 * and createControllerAdmin must be true or false (it defaults to true).
	 */
	@Override
	protected void validateLibertyCollectiveTargets(WASParameters was,
			String element0,
			String element1,
			String element2)
			throws BuildException {

		// Only LibertyCollectiveController targets are examined; other target types pass through
		// unchecked here.
		for (WASDeploymentTarget target : was.getDeploymentTargets()) {
			if (target instanceof LibertyCollectiveController) {
				LibertyCollectiveController collectiveControllerElt = (LibertyCollectiveController)target;

				String serverName = collectiveControllerElt.getServerName();
				if (serverName == null) {
					throw new BuildException(
							MessageFormat.format("The element {0} inside {1} inside {2} is missing an attribute ''{3}''.",
									element2,
									element1,
									element0,
									"serverName"));
				}
				// Each of the three attributes is checked twice: a null value is reported as
				// missing, and an empty string is reported separately as empty.
				if (serverName.isEmpty()) {
					throw new BuildException(
							MessageFormat.format("The element {0} inside {1} inside {2}, attribute ''{3}'' cannot be empty.",
									element2,
									element1,
									element0,
									"serverName"));
				}

				String controllerAdminName = collectiveControllerElt.getControllerAdminName();
				if (controllerAdminName == null) {
					throw new BuildException(
							MessageFormat.format("The element {0} inside {1} inside {2} is missing an attribute ''{3}''.",
									element2,
									element1,
									element0,
									"controllerAdminName"));
				}
				if (controllerAdminName.isEmpty()) {
					throw new BuildException(
							MessageFormat.format("The element {0} inside {1} inside {2}, attribute ''{3}'' cannot be empty.",
									element2,
									element1,
									element0,
									"controllerAdminName"));
				}

				String controllerAdminPassword = collectiveControllerElt.getControllerAdminPassword();
				if (controllerAdminPassword == null) {
					throw new BuildException(
							MessageFormat.format("The element {0} inside {1} inside {2} is missing an attribute ''{3}''.",
									element2,
									element1,
									element0,
									"controllerAdminPassword"));
				}
				if (controllerAdminPassword.isEmpty()) {
					throw new BuildException(
							MessageFormat.format("The element {0} inside {1} inside {2}, attribute ''{3}'' cannot be empty.",
									element2,
									element1,
									element0,
									"controllerAdminPassword"));
				}

				String createControllerAdmin = collectiveControllerElt.getCreateControllerAdmin();
				if (createControllerAdmin == null) {
					// An absent createControllerAdmin is written back as "true", so later steps
					// reading the element see an explicit value.
					collectiveControllerElt.setCreateControllerAdmin(Boolean.TRUE.toString());
				} else {
					// The comparison is case-sensitive, so "True" or "TRUE" are rejected even
					// though syntaxCheckExecute accepts any case for its attribute.
					if (!(Boolean.TRUE.toString().equals(createControllerAdmin) || Boolean.FALSE.toString().equals(createControllerAdmin))) {
						throw new BuildException(
								MessageFormat.format("The element {0} inside {1} inside {2}, attribute ''{3}'' is invalid. It must be true or false: {4}",
										element2,
										element1,
										element0,
										"createControllerAdmin",
										createControllerAdmin));
					}
				}
			}
		}
	}

	/**
	 * Looks for the bundled console WAR in the directory containing this class's class path entry.
	 * For an entry "/opt/tools/lib/tasks.jar" the result is "/opt/tools/lib/mfp-admin-ui.war". It
	 * returns null when the entry is unknown, and callers treat null as not found.
	 */
	private static File getDefaultConsoleWar() {
		String thisClassPathEntry = OSEnvUtil.getClassPathEntry(AdminAppServerTask.class);
		if (thisClassPathEntry == null) return null;
		return new File(new File(thisClassPathEntry).getParentFile(), PackagingConstants.InstalledConsoleWARFile);
	}
	
	/**
	 * Same lookup for the admin service WAR. validateServiceWar reports a null result or a missing
	 * file as an error that asks for serviceWar.
	 */
	private File getDefaultServiceWarFile() {
		String thisClassPathEntry = OSEnvUtil.getClassPathEntry(AdminAppServerTask.class);
		if (thisClassPathEntry == null) return null;
		return new File(new File(thisClassPathEntry).getParentFile(), PackagingConstants.InstalledServiceWARFile);
	}

	/**
	 * Same lookup for the bundled artifacts WAR, used when the artifacts element has no warFile.
	 */
	private static File getDefaultArtifactsWar() {
		String thisClassPathEntry = OSEnvUtil.getClassPathEntry(AdminAppServerTask.class);
		if (thisClassPathEntry == null) return null;
		return new File(new File(thisClassPathEntry).getParentFile(), PackagingConstants.InstalledArtifactsWARFile);
	}
	
	/**
	 * Same lookup for the bundled configuration service WAR, used when the configuration element
	 * has no warFile.
	 */
	private static File getDefaultConfigServiceWar() {
		String thisClassPathEntry = OSEnvUtil.getClassPathEntry(AdminAppServerTask.class);
		if (thisClassPathEntry == null) return null;
		return new File(new File(thisClassPathEntry).getParentFile(), PackagingConstants.InstalledConfigServiceWARFile);
	}

	/**
	 * Returns the configured pushURL, or the URL derived from the server endpoint when it is null
	 * or empty. It needs one push element with one authorization.
	 */
	private String getActualPushURL(AppServerParams appserver) {
		PushParameters pushParams = getPushParameters().get(0);
		AuthorizationServerParameter authorization = pushParams.getAuthorizations().get(0);
		String pushURL = authorization.getPushURL();
		if (pushURL == null || "".equals(pushURL)) {
			pushURL = getDefaultPushURL(appserver);
		}
		return pushURL;
	}
	
	private String getDefaultPushURL(AppServerParams appserver) {
		Endpoint appserver_endpoint = findAppServerEndpoint(appserver);
		String endpoint = null;
		if (appserver_endpoint != null) {
	        String serverEndpoint = appserver_endpoint.getURL();
	        // The length test guards charAt against an empty endpoint string, which simply gets
	        // the context root appended.
	        if (serverEndpoint.length() > 0 && serverEndpoint.charAt(serverEndpoint.length()-1) == '/'){
	        	endpoint = serverEndpoint.substring(0, serverEndpoint.length()-1) + PackagingConstants.PushContextRoot;
	        }
	        else{
	        	endpoint = appserver_endpoint.getURL() + PackagingConstants.PushContextRoot;
	        }
		}
        return endpoint;
	}
	
	private String getDefaultAuthorizationURL(AppServerParams appserver) {
		Endpoint appserver_endpoint = findAppServerEndpoint(appserver);
		String endpoint = null;
		if (appserver_endpoint != null) {
	        String serverEndpoint = appserver_endpoint.getURL();
	        String runtimeContextRoot = getRuntimeContextRoot();	        
	        if (serverEndpoint.length() > 0 && serverEndpoint.charAt(serverEndpoint.length()-1) == '/'){
	        	endpoint = serverEndpoint.substring(0, serverEndpoint.length()-1) + runtimeContextRoot;
	        }
	        else{
	        	endpoint = appserver_endpoint.getURL() + runtimeContextRoot;
	        }
		}
        return endpoint;
	}
	
	/**
	 * Reads the authorization's runtimeContextRoot and normalizes it. Null or empty becomes
	 * "/mfp", and a missing leading slash is added, so "myruntime" becomes "/myruntime".
	 */
	private String getRuntimeContextRoot() {
		PushParameters pushParams = getPushParameters().get(0);
		AuthorizationServerParameter authorization = pushParams.getAuthorizations().get(0);
		String runtimeContextRoot = authorization.getRuntimeContextRoot();
		if (runtimeContextRoot == null || "".equals(runtimeContextRoot)) runtimeContextRoot = PackagingConstants.RuntimeDefaultContextRoot;
		if (!runtimeContextRoot.startsWith("/")) runtimeContextRoot = "/" + runtimeContextRoot;
		return runtimeContextRoot;
	}
	
	/**
	 * This accessor and the five below each read the first authorization of the first push
	 * element. They are only called after validatePush has confirmed that exactly one of each
	 * exists and is configured.
	 */
	private String getAuthorizationURL() {
		PushParameters pushParams =  getPushParameters().get(0);
		AuthorizationServerParameter authorization = pushParams.getAuthorizations().get(0);
		return authorization.getAuthorizationURL();
	}
	
	private boolean getAuto() {
		PushParameters pushParams =  getPushParameters().get(0);
		AuthorizationServerParameter authorization = pushParams.getAuthorizations().get(0);
		return authorization.getAuto();
	}
	
	private String getPushURL() {
		PushParameters pushParams = getPushParameters().get(0);
		AuthorizationServerParameter authorization = pushParams.getAuthorizations().get(0);
		return authorization.getPushURL();
	}
		
	private String getPushClientID() {
		PushParameters pushParams =  getPushParameters().get(0);
		AuthorizationServerParameter authorization = pushParams.getAuthorizations().get(0);
		return authorization.getPushClientID();
	}
	
	private String getPushClientSecret() {
		PushParameters pushParams =  getPushParameters().get(0);
		AuthorizationServerParameter authorization = pushParams.getAuthorizations().get(0);
		return authorization.getPushClientSecret();
	}
	
	private String getAdminClientID() {
		PushParameters pushParams =  getPushParameters().get(0);
		AuthorizationServerParameter authorization = pushParams.getAuthorizations().get(0);
		return authorization.getAdminClientID();
	}
	private String getAdminClientSecret() {
		PushParameters pushParams =  getPushParameters().get(0);
		AuthorizationServerParameter authorization = pushParams.getAuthorizations().get(0);
		return authorization.getAdminClientSecret();
	}	
	
	/**
	 * Lists the tables used to test the database for a data source kind. For the admin kind,
	 * CS_VERSION is added when the configuration app will also be installed, giving both tables;
	 * otherwise only MFPADMIN_VERSION.
	 */
	@Override
	protected String[] getTestTables(String kind) {
		if (PackagingConstants.AdminDirPrefix.equals(kind)) {
			if (this.configurations.get(0).isInstall()) {
				return (new String[] {PackagingConstants.AdminTestTable, PackagingConstants.ConfigTestTable});
			} else {
				return (new String[] {PackagingConstants.AdminTestTable});
			}
		} else if (PackagingConstants.ConfigDirPrefix.equals(kind)) {
			return (new String[] {PackagingConstants.ConfigTestTable});
		}
		// Only the admin and configuration directory prefixes are valid kinds; any other value is
		// a programming error, not a user error.
		throw new AssertionError("The attribute ''kind'' is not valid.");
	}
	
	/**
	 * Validation that needs the resolved server parameters, called from buildAndProcessItems. JMX
	 * runs first, because it may set the default Tomcat RMI port before later steps read it.
	 */
	protected void validateParametersLate(Operation operation, AppServerParams appserver, String element1) throws BuildException {
		validateJMX(operation, appserver, element1);
		validateFarm(operation, appserver, element1);
		validateConfigUser(operation, appserver, element1);
		validatePush(operation, appserver, element1);
		validateLibertyCollectiveConfig(operation, appserver, element1);
	}

	/**
	 * On install to a farm topology, or to a Liberty server that declares an LDAP registry, the
	 * configuration element must name both configAdminUser and configAdminPassword.
	 */
	private void validateConfigUser(Operation operation, AppServerParams appserver, String element1) {
		if (operation == Operation.INSTALL) {
			boolean useLibertyLDAP;
			// The server.xml lookup only happens on Liberty, because of the short-circuit on
			// isWasLiberty.
			useLibertyLDAP = appserver.isWasLiberty() && WASLibertyUtil.isLDAPRegistryDeclared(appserver.getLibertyServerDir());
			if (appserver.isFarmTopology() || useLibertyLDAP) {
				boolean error = false;
				if (this.getConfigurations().size() == 0) {
					error = true;
				} else {
					ConfigurationParameters p = this.getConfigurations().get(0);
					if ((p.getConfigAdminUser() == null) || (p.getConfigAdminPassword() == null)) {
						error = true;
					}
				}
				if (error) {
					throw new BuildException(MessageFormat.format("The element {0}, <configuration configAdminUser=\"..\" configAdminPassword=\"...\"/> is missing. A default user cannot be created for this server.", element1));
				}
			}
		}
		
	}
	/**
	 * Install checks Liberty admin credentials when LDAP is declared, and on Tomcat it defaults
	 * and checks the RMI port. Every operation except update validates the Tomcat setenv
	 * configuration mode.
	 */
	private void validateJMX(Operation operation, AppServerParams appserver, String element1) {
		if (operation == Operation.INSTALL) {
			if (appserver.isWasLiberty()) {
				if (WASLibertyUtil.isLDAPRegistryDeclared(appserver.getLibertyServerDir())) {
					boolean error = false;
					if (this.getJMXParameters().size() == 0) {
						error = true;
					} else {
						JMXParameter p = this.getJMXParameters().get(0);
						if ((p.getLibertyAdminUser() == null) || (p.getLibertyAdminPassword() == null)) {
							error = true;
						}
					}
					if (error) {
						throw new BuildException(MessageFormat.format("The element {0}, <jmx libertyAdminUser=\"..\" libertyAdminPassword=\"...\"/> is missing. A default user cannot be created for this server.", element1));
					}
				}
			} else if (appserver.isTomcat()) {
				List<JMXParameter> jmxParameters =  getJMXParameters();
				// The Tomcat branch reads the first jmx element without a size check, relying on
				// syntaxCheckJMXParameters having required exactly one.
				int tomcatRMIPort = jmxParameters.get(0).getTomcatRMIPort();
				if (tomcatRMIPort == 0){
					// An RMI port of 0 means unset and is replaced by 8686 on the stored element,
					// so makeTomcatJMXRMIEnvScript later uses this same port.
					jmxParameters.get(0).setTomcatRMIPort(8686);
					tomcatRMIPort = jmxParameters.get(0).getTomcatRMIPort();
				}
				// An invalid port fails the build, while a valid port that is already in use only
				// prints a warning and the install continues.
				if( !TomcatUtil.isPortValid(tomcatRMIPort) ) {
					throw new BuildException(MessageFormat.format("Element <jmx tomcatRMIPort=\"..\"/> inside {0} refers to an incorrect port value or the port is already in use: {1}", 
													element1, String.valueOf(tomcatRMIPort)));
				}
				else if (! TomcatUtil.isPortFree(tomcatRMIPort) ){
					// The warning wording depends on whether the busy port is the default 8686 or
					// a user-supplied value.
					if(tomcatRMIPort ==  8686) {
						System.err.println("WARNING: " + MessageFormat.format("Element <jmx /> inside {0}, default port for tomcatRMIPort ({1}) is already in use.", 
								element1, String.valueOf(tomcatRMIPort)));
					}
					else{
						System.err.println("WARNING: " + MessageFormat.format("Element <jmx /> inside {0}, port specified with tomcatRMIPort ({1}) is already in use.", 
													element1, String.valueOf(tomcatRMIPort)));
					}
				}	
			}
		}
		// Runs for install and uninstall on Tomcat. The setenv mode must be "manual" or "auto",
		// compared after trimming and ignoring case, so " Auto " passes.
		if (operation != Operation.UPDATE) {
			//test value for elt "jmx" and attribute "tomcatSetEnvScript"
			if( appserver.isTomcat() ) {
				List<JMXParameter> jmxParameters =  getJMXParameters();
				String tomcatSetEnvConfig = jmxParameters.get(0).getTomcatSetEnvConfig();
				boolean error = false;
				if( !JMXParameter.Tomcat_setenv_config_types.manual.toString().equalsIgnoreCase(tomcatSetEnvConfig.trim())
					&& !JMXParameter.Tomcat_setenv_config_types.auto.toString().equalsIgnoreCase(tomcatSetEnvConfig.trim()) ){
					error = true;
				}
				if (error) {
					throw new BuildException(MessageFormat.format("Element <jmx tomcatSetEnvScript=\"...\"/> inside {0} has an incorrect value : ''{1}''. Expected values are {2}", 
									element1, tomcatSetEnvConfig, EnumSet.allOf(JMXParameter.Tomcat_setenv_config_types.class) ));
				}
			}
		}
		
	}
	

    /**
     * For a WAS server that is not Liberty, returns the resources directory plus
     * "/MobileFirstAdmin", or plus "/MobileFirstAdmin_" and the id. For example id "abc" gives
     * "<resourcesDir>/MobileFirstAdmin_abc". The suffix always uses AdminDirPrefix; for other
     * servers the result is null.
     */
    private String makeWasResourceDir (AppServerParams appServer, String applicationId, @SuppressWarnings("unused") String applicationTypePrefix) {
        if (appServer. selection.equals ("was")
        &&  ! appServer.was_profile.equals ("Liberty")) {
        	String was_resourcesDir_suffix;
        	if (applicationId.equals ("")) {
        		was_resourcesDir_suffix = "/" + PackagingConstants.AdminDirPrefix;
        	} else {
        		was_resourcesDir_suffix = "/" + PackagingConstants.AdminDirPrefix + "_" + applicationId;
        	}
            return appServer.was_resourcesDir + was_resourcesDir_suffix;
        }
        return null;
    }    
    
    /**
     * For Liberty, returns the shared resources directory itself when the id is empty, or a
     * subdirectory named after the id; for other servers it returns null.
     */
    private File makeLibertyResourceDir (AppServerParams appServer, String applicationId) {
        if (appServer. selection.equals ("was")
        &&  appServer.was_profile.equals ("Liberty")) {
            if ("".equals (applicationId)) return appServer.wasLiberty_sharedResourcesDir;
            else return new File (appServer.wasLiberty_sharedResourcesDir, applicationId);
        }
        return null;
    }
    
    protected LibertyFeatureItem makeLibertyFeatureItem(AppServerParams appserver, Operation operation) {
     	Vector<String> libertyFeatures = new Vector<String>();
     	String libertyVersion = WASLibertyUtil.getWASLibertyVersion(appserver.was_installDir);
     	if (libertyVersion == null || libertyVersion.matches("8.5.0.[0-9]")) {
    		  
     		libertyFeatures.add("ssl-1.0");   		
    		libertyFeatures.add("servlet");
    		libertyFeatures.add("usr:MFPDecoderFeature-1.0");
    		// The jdbc feature is omitted when the data source is Cloudant, since no relational
    		// data source is created for it.
    		if (!isCloudantDataSource()) libertyFeatures.add("jdbc");
    		libertyFeatures.add("jndi-1.0");
    		libertyFeatures.add("restConnector-1.0");
    		libertyFeatures.add("appSecurity-1.0");
    	
    	} else if (libertyVersion != null && WASLibertyUtil.isVersionGreaterThanOrEqual(libertyVersion, "8.5.5.0")) {
    		// On newer versions Cloudant gets jndi-1.0 in place of jdbc, and restConnector-1.0 is
    		// left out for a Liberty collective topology.
    		libertyFeatures.add(isCloudantDataSource() ? "jndi-1.0" : "jdbc");
    		libertyFeatures.add("appSecurity-2.0");
    		if (!appserver.isLibertyCollectiveTopology()) libertyFeatures.add("restConnector-1.0");
    		libertyFeatures.add("usr:MFPDecoderFeature-1.0");
    	} else {
    		// An unrecognized version gets a warning on standard error and the same feature choice
    		// as 8.5.5 or later, rather than failing the build.
    		System.err.println("WARNING: " + MessageFormat.format("Unknown Liberty version: {0} - Considering it supports the features of version 8.5.5.",
    				(libertyVersion != null ? libertyVersion : "unknown")));
    		libertyFeatures.add(isCloudantDataSource() ? "jndi-1.0" : "jdbc");
    		libertyFeatures.add("appSecurity-2.0");
    		if (!appserver.isLibertyCollectiveTopology()) libertyFeatures.add("restConnector-1.0");
    		libertyFeatures.add("usr:MFPDecoderFeature-1.0");
    	}
     	return new LibertyFeatureItem(libertyFeatures, operation, appserver);
     }
   

    /**
     * Declares the four administration roles and maps each deduplicated user to its role. A JNDI
     * property named "mfp.config.service.user" also gets its value mapped to the deployer role, so
     * that user can deploy through the admin service.
     */
    private SecurityRoleItem makeSecurityRoleItem(JNDIPropertyItem[] jndiItems) {
    	SecurityRoleItem roles = new SecurityRoleItem(new String[] {PackagingConstants.RalsalorAdminRole, PackagingConstants.RalsalorDeployerRole,
    			PackagingConstants.RalsalorMonitorRole, PackagingConstants.RalsalorOperatorRole});
        for (UserParameter user : getUserParameters()) roles.addUserToRole (user.getName(), user.getRole());
        // The JNDI items come from the caller, so the console and the admin service each map the
        // config service user only if their own merged properties contain that name.
        for (JNDIPropertyItem property : jndiItems) if (property.getName().equals("mfp.config.service.user")) {
        	roles.addUserToRole(property.getValue(), PackagingConstants.RalsalorDeployerRole);
        }
        return roles;
    }
    

    /**
     * Appends Cloudant connection JNDI properties. URL, user name and password are always added;
     * which database names and tuning values follow depends on the kind.
     */
    private Vector<JNDIPropertyItem> appendJNDIPropertiesForCloudant(Vector<JNDIPropertyItem> defaultProperties, DataSourceParams datasource, String kind) {
    	defaultProperties.add(new JNDIPropertyItem ("mfp.db.cloudant.url", "java.lang.String", datasource.cloudant_url));
        defaultProperties.add(new JNDIPropertyItem ("mfp.db.cloudant.username", "java.lang.String", datasource.cloudant_user_name));
        defaultProperties.add(new JNDIPropertyItem ("mfp.db.cloudant.password", "java.lang.String", datasource.cloudant_user_password));
        // The configuration database name is added for the configuration kind, and also for the
        // admin kind when the configuration app will be installed alongside it.
        if ((PackagingConstants.ConfigDirPrefix.equals (kind)) ||
        		(PackagingConstants.AdminDirPrefix.equals (kind) && configurations.get(0).isInstall())) {
        	defaultProperties.add(new JNDIPropertyItem ("mfp.db.cloudant.db", "java.lang.String", datasource.cloudant_config_db_name_full));
        	// For the configuration kind, connectTimeout is added only here. For the admin kind,
        	// it is added only in the block below, so neither kind gets it twice.
        	if (datasource.cloudant_connect_timeout != null && PackagingConstants.ConfigDirPrefix.equals (kind)) {
        		defaultProperties.add(new JNDIPropertyItem("mfp.db.cloudant.connectTimeout", "java.lang.String", datasource.cloudant_connect_timeout));
        	}
        }
        // The admin kind also gets its own database name and any connect timeout, socket timeout,
        // maximum connections and proxy settings that are non-null.
        if (PackagingConstants.AdminDirPrefix.equals (kind)) {
        	defaultProperties.add(new JNDIPropertyItem ("mfp.db.cloudant.adminDbName", "java.lang.String", datasource.cloudant_db_name_full));
        	if (datasource.cloudant_connect_timeout != null) {
        		defaultProperties.add(new JNDIPropertyItem("mfp.db.cloudant.connectTimeout", "java.lang.String", datasource.cloudant_connect_timeout));
        	}
        	if (datasource.cloudant_socket_timeout != null) {
        		defaultProperties.add(new JNDIPropertyItem("mfp.db.cloudant.socketTimeout", "java.lang.String", datasource.cloudant_socket_timeout));
        	}
        	if (datasource.cloudant_max_connections != null) {
        		defaultProperties.add(new JNDIPropertyItem("mfp.db.cloudant.maxConnections", "java.lang.String", datasource.cloudant_max_connections));
        	}
        	if (datasource.cloudant_proxy_host != null) {
        		defaultProperties.add(new JNDIPropertyItem("mfp.db.cloudant.proxyHost", "java.lang.String", datasource.cloudant_proxy_host));
        	}
        	if (datasource.cloudant_proxy_port != null) {
        		defaultProperties.add(new JNDIPropertyItem("mfp.db.cloudant.proxyPort", "java.lang.String", datasource.cloudant_proxy_port));
        	}        	
        }
        return defaultProperties;
    }
    
    /**
     * Adds the six push and authorization JNDI properties. In auto mode the URLs are derived from
     * the server endpoint, and either URL may then be null when no endpoint is found. Otherwise
     * the configured URLs are used as given.
     */
    public Vector<JNDIPropertyItem> appendJNDIPropertiesForPush(Vector<JNDIPropertyItem> defaultProperties, AppServerParams appserver) {
    	String pushURL = "";
    	String authorizationURL = "";
    	// Requires exactly one push element with one authorization, as makeAdminServiceAppItem
    	// only calls this on install with a configured push element.
    	if (getAuto()) {
    		pushURL = getDefaultPushURL(appserver);
    		authorizationURL = getDefaultAuthorizationURL(appserver);
    	} else {
    		pushURL = getPushURL();
    		authorizationURL = getAuthorizationURL();
    	}
		String pushClientID = getPushClientID();
		String pushClientSecret = getPushClientSecret(); 
		String adminClientID = getAdminClientID();
		String adminClientSecret = getAdminClientSecret();
    	defaultProperties.add(new JNDIPropertyItem ("mfp.admin.push.url", "java.lang.String", pushURL));	    	
    	defaultProperties.add(new JNDIPropertyItem ("mfp.admin.authorization.server.url", "java.lang.String", authorizationURL));
    	defaultProperties.add(new JNDIPropertyItem ("mfp.push.authorization.client.id", "java.lang.String", pushClientID));
    	defaultProperties.add(new JNDIPropertyItem ("mfp.push.authorization.client.secret", "java.lang.String", pushClientSecret));
    	defaultProperties.add(new JNDIPropertyItem ("mfp.admin.authorization.client.id", "java.lang.String", adminClientID));
    	defaultProperties.add(new JNDIPropertyItem ("mfp.admin.authorization.client.secret", "java.lang.String", adminClientSecret));
        return defaultProperties;
    }

    /**
     * Builds the admin service application item. It gathers default JNDI properties, merges user
     * properties with the JMX and configuration helper additions, sets up the data source unless
     * Cloudant is used, and attaches the security roles.
     */
    private WebApplicationItem makeAdminServiceAppItem (String element1, File tmpdir, AppServerParams appserver, Operation operation, JMXItem jmxInstallItem,
    		ConfigurationServiceHelper configServiceHelper) throws IOException {
        File serviceWar = getActualServiceWarFile ();
        // The data source parameters come from the first data source element, combined with the
        // operation and server selection; the configuration app builds its own from the same
        // element.
        DataSourceParams datasource = new DataSourceParams (getDataSources ().get (0),
        		operation, appserver.selection, appserver.was_profile, tmpdir);
        Vector<JNDIPropertyItem> defaultProperties = new Vector<JNDIPropertyItem>();
        // Defaults are assembled in a fixed order: Cloudant settings, then push properties on
        // install, then the environment id, then adapter generation.
        if (datasource.selection.equals ("cloudant")) {
         	defaultProperties = appendJNDIPropertiesForCloudant(defaultProperties, datasource, PackagingConstants.AdminDirPrefix);
        }   
        // Push JNDI defaults are only added on install with a configured push element, so update
        // and uninstall never read the authorization element.
        if (operation == Operation.INSTALL && getPushParameters ().size() == 1) {
        	PushParameters pushParams = getPushParameters().get(0);
        	if (pushParams.isConfigure()) {
        		defaultProperties = appendJNDIPropertiesForPush(defaultProperties, appserver);
        	}
        }
        if (getEnvironmentId() != null) {
        	defaultProperties.add(new JNDIPropertyItem ("mfp.admin.environmentid", "java.lang.String", getEnvironmentId()));
        }      
        // Adapter generation is flagged as "true" only when the single adaptergenerator element is
        // marked for install.
        if(getAdapterGeneratorParameter ().size()  == 1) {	
			AdapterGeneratorParameters adapterGen = getAdapterGeneratorParameter().get(0);
			if (adapterGen.isInstall()) {
				defaultProperties.add(new JNDIPropertyItem ("mfp.admin.enable.adapter.generation", "java.lang.String", "true"));
			}
        }
        JNDIPropertyItem[] jndiPropertiesDefaults = defaultProperties.toArray(new JNDIPropertyItem[0]);
        // The Jython default-properties file is only written for a WAS full profile, but the File
        // object is always passed on to the WebApplicationItem.
        File jndiPropertiesDefaultsJythonFile = new File (tmpdir, "admin-jndi-defaults.py");
        if (appserver. isWasFullProfile ()) {
            writeJNDIPropertiesForJython (jndiPropertiesDefaults, jndiPropertiesDefaultsJythonFile, element1);
        }

        // The JMX item first adds its own JNDI properties to the user properties. The
        // configuration helper's additions are then merged in through a map keyed by property
        // name, so a later duplicate name replaces an earlier one.
        List<JNDIProperty> properties = jmxInstallItem.augmentJNDIProperties (getProperties ());
        List<JNDIProperty> configProperties = configServiceHelper.augmentAdminAppJNDIProperties(getProperties(), appserver);
        HashMap<String, String> toMerge = new HashMap<String, String>();
        for (JNDIProperty property : configProperties) toMerge.put(property.getName(), property.getValue());
        JNDIPropertyItem[] jndiProperties = collectJNDIProperties (JNDIProperty.merge (properties, toMerge, true));
        File jndiPropertiesJythonFile = new File (tmpdir, "admin-jndi.py");
        if (appserver. isWasFullProfile ()) {
            writeJNDIPropertiesForJython (jndiProperties, jndiPropertiesJythonFile, element1);
        }
        // The id is derived from the admin context root and used to name the resource directories
        // where the JDBC driver is placed.
        String applicationId = WebApplicationItem.makeIDFromContextRoot (getActualContextRoot ());

        LibraryItem library = null;
        // Liberty references the JDBC library from within the application only for an Oracle data
        // source.
        boolean libertyReferenceJDBCLibInApp = datasource.isForOracle ();
        unpackDerbyIfRequired (datasource, tmpdir);
        DataSourceItem[] dataSources;
        
        // Cloudant needs no relational data source, so the application gets an empty data source
        // array.
        if (datasource.selection.equals ("cloudant")) {
        	dataSources = new DataSourceItem [0];
        } else {
            DataSourceItem serviceDataSourceItem = createDataSourceItem (PackagingConstants.AdminDirPrefix, PackagingConstants.ServiceKindDatabaseDescription,
                    PackagingConstants.ServiceKindWasPrefix, PackagingConstants.ServiceKindAuthWasPrefix, libertyReferenceJDBCLibInApp, datasource,
                    chooseDriverDirInAppServer (datasource, appserver, makeLibertyResourceDir (appserver, applicationId), makeWasResourceDir (appserver, applicationId, PackagingConstants.AdminDirPrefix)),
                    appserver);
            dataSources = new DataSourceItem [] {serviceDataSourceItem};
        }
        
        // The WAR's own file name is used as the deployed name. The roles are built from the
        // merged JNDI properties, so a "mfp.config.service.user" set there becomes a deployer.
        return new WebApplicationItem (serviceWar, serviceWar.getName(), getActualContextRoot(),
                PackagingConstants.AdminServiceAppName, PackagingConstants.AdminServiceAppDescription,
                new String [0],  getWasStartingWeight(),
                jndiPropertiesDefaults, jndiPropertiesDefaultsJythonFile, jndiProperties, jndiPropertiesJythonFile, null, library, dataSources,
                makeSecurityRoleItem (jndiProperties),
                WebApplicationItem.ClassLoaderMode.PARENT_LAST);
    }

    /**
     * Builds the configuration service application item. It follows the admin service pattern, but
     * only the configuration element's properties are used, and the security roles come from the
     * configuration service helper.
     */
    private WebApplicationItem makeConfigurationAppItem(String element1, File tmpdir, AppServerParams appserver, Operation operation,
    		ConfigurationServiceHelper configServiceHelper) throws IOException {
    	ConfigurationParameters configuration = configurations.get(0);
        File configServiceWar = getActualConfigurationWarFile(configuration);
        DataSourceParams datasource = new DataSourceParams (getDataSources().get (0),
        		operation, appserver.selection, appserver.was_profile, tmpdir);
        Vector<JNDIPropertyItem> defaultProperties = new Vector<JNDIPropertyItem>();
        if (datasource.selection.equals ("cloudant")) {
         	defaultProperties = appendJNDIPropertiesForCloudant(defaultProperties, datasource, PackagingConstants.ConfigDirPrefix);
        }
        JNDIPropertyItem[] jndiPropertiesDefaults = defaultProperties.toArray(new JNDIPropertyItem[0]);
        File jndiPropertiesDefaultsJythonFile = new File (tmpdir, "config-jndi-defaults.py");
        if (appserver. isWasFullProfile ()) {
            writeJNDIPropertiesForJython (jndiPropertiesDefaults, jndiPropertiesDefaultsJythonFile, element1);
        }
        
        HashMap<String, String> toMerge = new HashMap<String, String>();
        // The map is empty, so the merge adds nothing beyond the configuration element's own
        // properties.
        JNDIPropertyItem[] jndiProperties = collectJNDIProperties (JNDIProperty.merge (configuration.getProperties(), toMerge, true));
        File jndiPropertiesJythonFile = new File (tmpdir, "config-jndi.py");
        if (appserver. isWasFullProfile ()) {
            writeJNDIPropertiesForJython (jndiProperties, jndiPropertiesJythonFile, element1);
        }
        // The id derives from the configuration context root, for example "/mfpadminconfig", so
        // its driver directories differ from those of the admin service.
        String applicationId = WebApplicationItem.makeIDFromContextRoot (getActualConfigurationContextRoot(configuration));

        LibraryItem library = null;
        boolean libertyReferenceJDBCLibInApp = datasource.isForOracle ();
        unpackDerbyIfRequired (datasource, tmpdir);
        DataSourceItem[] dataSources;
        if (datasource.selection.equals ("cloudant")) {
        	dataSources = new DataSourceItem [0];
        } else {
            DataSourceItem configDataSourceItem = createDataSourceItem (PackagingConstants.ConfigDirPrefix,
                    PackagingConstants.ConfigServiceKindDatabaseDescription, PackagingConstants.ConfigServiceKindWasPrefix, PackagingConstants.ConfigServiceKindAuthWasPrefix,
                    libertyReferenceJDBCLibInApp, datasource,
                    chooseDriverDirInAppServer (datasource, appserver, makeLibertyResourceDir (appserver, applicationId), makeWasResourceDir (appserver, applicationId, PackagingConstants.ConfigDirPrefix)),
                    appserver);
             dataSources = new DataSourceItem [] {configDataSourceItem};
        }
                
        return new WebApplicationItem (configServiceWar, configServiceWar.getName(), getActualConfigurationContextRoot(configuration),
                PackagingConstants.ConfigServiceAppName, PackagingConstants.ConfigServiceAppDescription,
                new String [0], getWasStartingWeight(),
                jndiPropertiesDefaults, jndiPropertiesDefaultsJythonFile, jndiProperties, jndiPropertiesJythonFile, null, library, dataSources,
                configServiceHelper.makeConfigSecurityRoleItem(),
                WebApplicationItem.ClassLoaderMode.PARENT_LAST);
    }
    
    /**
     * Builds the console application item. It has no data source, and its JNDI properties point it
     * at the admin service endpoint and, optionally, at the adapter generator.
     */
    private WebApplicationItem makeConsoleAppItem(String element1, File tmpdir, AppServerParams appserver) throws IOException {
        RalsalorAdminConsoleParameter console = getConsoles().get(0);
        File consoleWar = getActualConsoleWarFile (console);
        JNDIPropertyItem[] jndiPropertiesDefaults = new JNDIPropertyItem [0];
        File jndiPropertiesDefaultsJythonFile = new File (tmpdir, "mgconsole-jndi-defaults.py");
        // Jython files are written only when selection is "was" and the profile is not "Liberty".
        if (appserver.selection.equals ("was")
        &&  ! appserver.was_profile.equals ("Liberty")) {
            writeJNDIPropertiesForJython (jndiPropertiesDefaults, jndiPropertiesDefaultsJythonFile, element1);
        }

        HashMap<String, String> toMerge = new HashMap<String, String>();
        String serviceEndPoint = "*://*:*" + getActualContextRoot();
        toMerge.put (PackagingConstants.adminEndPointJNDIProperty,  serviceEndPoint);
        if(getAdapterGeneratorParameter ().size()  == 1){	
			AdapterGeneratorParameters adapterGen = getAdapterGeneratorParameter().get(0);
			if (adapterGen.isInstall()) {
				// The adapter generator endpoint always uses "/mfpadaptergenerator", not a
				// configurable context root.
				String adapterGeneratorEndPoint = "*://*:*" + "/mfpadaptergenerator";
				toMerge.put(PackagingConstants.adapterGeneratorServiceEndPointJNDIProperty, adapterGeneratorEndPoint);
			}
        }        	
       
        // Values from toMerge are merged with the console element's own properties before being
        // converted to JNDI items.
        JNDIPropertyItem[] jndiProperties = collectJNDIProperties (JNDIProperty.merge (console.getProperties (), toMerge, true));
        File jndiPropertiesJythonFile = new File (tmpdir, "mgconsole-jndi.py");
        if (appserver.selection.equals ("was")
        &&  ! appserver.was_profile.equals ("Liberty")) {
            writeJNDIPropertiesForJython (jndiProperties, jndiPropertiesJythonFile, element1);
        }

        return new WebApplicationItem (consoleWar, consoleWar.getName(), getActualConsoleContextRoot(console),
                PackagingConstants.AdminConsoleAppName, PackagingConstants.AdminConsoleAppDescription, new String [0], getWasStartingWeight(),
                jndiPropertiesDefaults, jndiPropertiesDefaultsJythonFile, jndiProperties, jndiPropertiesJythonFile, null, null,
                new DataSourceItem [0], makeSecurityRoleItem (jndiProperties),
                WebApplicationItem.ClassLoaderMode.PARENT_LAST);
    }
    
    /**
     * Builds the artifacts application item from the console's single artifacts element, with only
     * that element's properties, no data source and no security roles.
     */
    private WebApplicationItem makeArtifactsAppItem(String element1, File tmpdir, AppServerParams appserver) throws IOException {
        RalsalorAdminConsoleParameter console = getConsoles().get(0);
        ArtifactsParameter artifact = console.getArtifacts().get(0);
        File artifactWar = getActualArtifactsWarFile(artifact);
        JNDIPropertyItem[] jndiPropertiesDefaults = new JNDIPropertyItem [0];
        File jndiPropertiesDefaultsJythonFile = new File (tmpdir, "mgartifact-jndi-defaults.py");
        if (appserver.selection.equals ("was")
        &&  ! appserver.was_profile.equals ("Liberty")) {
            writeJNDIPropertiesForJython (jndiPropertiesDefaults, jndiPropertiesDefaultsJythonFile, element1);
        }
        
        HashMap<String, String> toMerge = new HashMap<String, String>();
        JNDIPropertyItem[] jndiProperties = collectJNDIProperties (JNDIProperty.merge (artifact.getProperties (), toMerge, true));
        File jndiPropertiesJythonFile = new File (tmpdir, "mgartifact-jndi.py");
        if (appserver.selection.equals ("was")
        &&  ! appserver.was_profile.equals ("Liberty")) {
            writeJNDIPropertiesForJython (jndiProperties, jndiPropertiesJythonFile, element1);
        }
        
        // Passing null as the role item leaves role mapping out of the artifacts application,
        // unlike the service and console applications.
        return new WebApplicationItem (artifactWar, artifactWar.getName(), getActualArtifactsContextRoot(),
                PackagingConstants.AdminArtifactsAppName, PackagingConstants.AdminArtifactsAppDescription, new String [0], getWasStartingWeight(),
                jndiPropertiesDefaults, jndiPropertiesDefaultsJythonFile, jndiProperties, jndiPropertiesJythonFile, null, null,
                new DataSourceItem [0], null,
                WebApplicationItem.ClassLoaderMode.PARENT_LAST);
    }    
    
    /**
     * Creates shortcuts only when a non-empty shortcuts directory is set: one to the console if it
     * is installed, and one to the admin service's runtime API.
     */
    private ShortcutItem[] makeShortcutItems() {
    	Vector<ShortcutItem> result = new Vector<ShortcutItem>();
    	if (getShortcutsDir() != null && !"".equals(getShortcutsDir())){ 
    		if (getConsoles().get(0).isInstall()) {
    			RalsalorAdminConsoleParameter console = getConsoles().get(0);
    			result.add(new ShortcutItem(getActualConsoleContextRoot (console), new File(getShortcutsDir()) ,"mobilefirst-console", true));
    		}
    		// The service shortcut targets the admin context root plus
    		// "/management-apis/1.0/runtimes", for example
    		// "/mfpadmin/management-apis/1.0/runtimes".
    		result.add(new ShortcutItem(getActualContextRoot() + "/management-apis/1.0/runtimes", new File(getShortcutsDir()), "mobilefirst-admin-service", true));
    	}
    	return result.toArray(new ShortcutItem [0]);
    }
    
    /**
     * On Tomcat in "auto" setenv mode, adds this installation's RMI settings to the JMX
     * environment scripts on install and removes them on uninstall. Each script is backed up first
     * and restored from that backup if the write fails.
     */
    private void makeTomcatJMXRMIEnvScript(FileProtector protector, String installation_id, Operation operation, File tmpdir) {
    	AppServerParameters appServer = this.getApplicationServers().get(0).getAppServers().get(0);
    	if (appServer instanceof TomcatParameters) {
			//test the value return for attribute "tomcatSetEnvScript"
			String tomcatSetEnvConfig = this.jmxParameters.get(0).getTomcatSetEnvConfig();
			// This comparison is exact, while validateJMX compared ignoring case after trimming.
			if( tomcatSetEnvConfig.equals( JMXParameter.Tomcat_setenv_config_types.auto.toString() ) ) {
				List<JMXParameter> jmxParameters  = getJMXParameters();
				if (jmxParameters != null && !jmxParameters.isEmpty()) {
					// create scripts for windows and unix
					for (boolean platformType : new boolean[] { true, !true } ) {
						// The loop runs once for each platform flag, true and then false,
						// generating the script for each platform.
						int tomcatRMIPort = jmxParameters.get(0).getTomcatRMIPort();
						TomcatAugmentJMXScript tomcatJMXUtilities = new TomcatAugmentJMXScript(platformType);
						String appServerInstallDir = ((TomcatParameters)appServer).getInstallDir();
						if (operation == Operation.INSTALL) {
							// The script lives in the Tomcat installation's bin directory, under
							// the name given by TomcatAugmentJMXScript for that platform.
							File jmxEnvScriptFile = new File(new File(appServerInstallDir, "bin"), tomcatJMXUtilities.getJMXEnvScriptName());
							//set the backup file names with any id
							String uniqueId = getBackupFileNextId(jmxEnvScriptFile.getParent(), jmxEnvScriptFile, ".bak");
							File jmxEnvScriptFileBackup = new File (jmxEnvScriptFile.getPath() + ".bak" + uniqueId);
							// The backup is only made when the script already exists. A missing
							// script is created fresh, and the restore below then has nothing to
							// copy.
							if (jmxEnvScriptFile.exists()) {
								copyConfidentialFile(jmxEnvScriptFile, jmxEnvScriptFileBackup, protector, tmpdir);
							} 
							// Adds this installation's JMX settings, tagged with the task name and
							// installation id, using the RMI port set or defaulted in validateJMX.
							try {
								tomcatJMXUtilities.augmentJMXConfig(appServerInstallDir, getConfigureTaskName(), installation_id, tomcatRMIPort);
							} catch (ConfigurationWriteException e) {								
									e.printStackTrace();									
									//in case of error and backupfile exist, copy backup file to keep it to the prior state.
									if (jmxEnvScriptFile.exists() && jmxEnvScriptFileBackup.exists()) {									
										// After a failed write, the backup is copied back over the
										// script with overwrite and preserved timestamp, returning
										// the script to its prior content before the build fails.
										Copy copyInvocation = new CopyLessVerbose ();
										copyInvocation = new CopyLessVerbose ();
										copyInvocation.bindToOwner(this);
										copyInvocation.setFile (jmxEnvScriptFileBackup);
										copyInvocation.setTofile (jmxEnvScriptFile);
										copyInvocation.setPreserveLastModified (true);
										copyInvocation.setOverwrite (true);
										copyInvocation.execute ();
									}									
									throw new BuildException(
											MessageFormat.format(
													"Unable to generate file {0}. Check that path and permissions are correct and that there is enough space in this location.",
												tomcatJMXUtilities.getJMXEnvScriptName()));
							} catch (Exception e) {
									// Any other failure also ends the build, with the script's
									// path in the message.
									e.printStackTrace();
									throw new BuildException("Could not read file "
											+ jmxEnvScriptFile);
							}
						}
						// Uninstall takes the same backup and restore path, but removes the
						// settings tagged with this task name and installation id.
						if (operation == Operation.UNINSTALL) {
							File jmxEnvScriptFile = new File(new File(appServerInstallDir, "bin"), tomcatJMXUtilities.getJMXEnvScriptName());
							//set the backup file names with any id
							String uniqueId = getBackupFileNextId(jmxEnvScriptFile.getParent(), jmxEnvScriptFile, ".bak");
							File jmxEnvScriptFileBackup = new File (jmxEnvScriptFile.getPath() + ".bak" + uniqueId);
							if (jmxEnvScriptFile.exists()) {
								copyConfidentialFile(jmxEnvScriptFile, jmxEnvScriptFileBackup, protector, tmpdir);
							} 
							try {
								// This removes only the entries added under this installation id,
								// so other installations' settings in the same script are kept.
								tomcatJMXUtilities.reduceJMXConfig(appServerInstallDir, getConfigureTaskName(), installation_id);
							} catch (ConfigurationWriteException e) {							
								e.printStackTrace();									
								//in case of error and backupfile exist, copy backup file to keep it to the prior state.
								if (jmxEnvScriptFile.exists() && jmxEnvScriptFileBackup.exists()) {									
									Copy copyInvocation = new CopyLessVerbose ();
									copyInvocation = new CopyLessVerbose ();
									copyInvocation.bindToOwner(this);
									copyInvocation.setFile (jmxEnvScriptFileBackup);
									copyInvocation.setTofile (jmxEnvScriptFile);
									copyInvocation.setPreserveLastModified (true);
									copyInvocation.setOverwrite (true);
									copyInvocation.execute ();
								}									
								throw new BuildException(
										MessageFormat.format(
												"Unable to generate file {0}. Check that path and permissions are correct and that there is enough space in this location.",
											tomcatJMXUtilities.getJMXEnvScriptName()));
							} catch (Exception e) {
										e.printStackTrace();
										throw new BuildException("Could not read file "
											+ jmxEnvScriptFile);
							} 
						}
					}
				}
			}
		  }		
    }
 
    /**
     * Runs the operation end to end. It resolves the server, runs the late checks, prepares the
     * shared items, builds the list of web applications and hands everything to processItems.
     */
    @Override
    protected void buildAndProcessItems(Operation operation, String element1, File tmpdir) throws IOException {
    	AppServerParams appserver = new AppServerParams (getApplicationServers (), element1, tmpdir);
    	// Compatibility and late validation come before anything writes to the server, so errors
    	// stop the build early.
    	checkAppServerCompatibility(operation, appserver, element1);
        validateParametersLate(operation, appserver, element1);
        // The user authentication mechanism of the server is only checked on install.
        if (operation ==  Operation.INSTALL) checkAppServerUserAuthMechanism(appserver);
        checkAppServerConfigBeforeProcessItems(appserver, operation, element1);
    	// With an LDAP registry declared on Liberty, the users collected in userItem are disabled,
    	// since a Liberty install with LDAP relies on the jmx and configuration admin credentials
    	// instead.
    	if (appserver.isWasLiberty() && WASLibertyUtil.isLDAPRegistryDeclared(appserver.getLibertyServerDir())) {
    		this.userItem.disable();
    	}
    	// The installation id combines the server, the admin context root and the environment id.
    	// It tags the Tomcat JMX script entries and names the WAS resource directory passed to
    	// processItems.
    	String installationId = makeInstallationId(appserver, getActualContextRoot(), this.getEnvironmentId());
    	// The Tomcat JMX environment scripts are touched for install and uninstall but never for
    	// update.
    	if(appserver.isTomcat() && (operation != Operation.UPDATE)) {
    		this.makeTomcatJMXRMIEnvScript(new FileProtector (tmpdir), installationId, operation, tmpdir);
    	}
        // A Liberty collective topology gets the collective JMX item; every other server gets the
        // general one. Both share the single jmx element and userItem.
        JMXItem jmxInstallItem =
        		(appserver.isLibertyCollectiveTopology()?
        				new LibertyCollectiveJMXItem (getActualJMXParameter(), appserver, this.userItem, operation):
        					new AnyAppServerJMXItem (getActualJMXParameter(), appserver, this.userItem, operation));
        
        JVMPropertyItem[] jvmPropertyItems =  makeJVMPropertyItem(appserver);
        
        ThreadPoolItem threadsItem = makeThreadPoolItem(appserver);
        // Only Liberty gets a feature item; for other servers null is passed on to processItems.
        LibertyFeatureItem featureItem = appserver.isWasLiberty()? makeLibertyFeatureItem(appserver, operation): null;
 

        // One configuration service helper is shared by the admin service item, which adds its
        // JNDI properties, and the configuration app item, which takes its roles.
        ConfigurationServiceHelper configurationServiceHelper = new ConfigurationServiceHelper(this.configurations.get(0), appserver, this.userItem, installationId, operation);
        LibertyCollectiveItem libertyCollectiveItem =
			(appserver.isLibertyCollectiveTopology()? new LibertyCollectiveItem (appserver): null);
        // The service app is always included. The console is added if it is installed, the
        // artifacts app only when the console is also installed, and the configuration app when
        // its element is installed.
        List<WebApplicationItem> webappsList = new ArrayList<WebApplicationItem> ();
        WebApplicationItem serviceApp = makeAdminServiceAppItem (element1, tmpdir, appserver, operation, jmxInstallItem, configurationServiceHelper);
        webappsList.add(serviceApp);
        if (this.getConsoles().get(0).isInstall()) {
        	WebApplicationItem consoleApp = makeConsoleAppItem (element1, tmpdir, appserver);
        	webappsList.add(consoleApp);
        	if (this.getConsoles().get(0).getArtifacts().get(0).isInstall()) {
        		WebApplicationItem artifactsApp = makeArtifactsAppItem(element1, tmpdir, appserver);
        		webappsList.add(artifactsApp);
        	}
        }
        if (this.getConfigurations().get(0).isInstall()) {
        	WebApplicationItem configurationApp = makeConfigurationAppItem(element1, tmpdir, appserver, operation, configurationServiceHelper);
        	webappsList.add(configurationApp);
        }
        
        WebApplicationItem[] webapps = webappsList.toArray(new WebApplicationItem [0]);
        
		ShortcutItem[] shortcuts = makeShortcutItems();
        // All items are handed to processItems together with the server endpoint and the WAS
        // resource directory derived from the installation id.
        processItems (operation, appserver, findAppServerEndpoint(appserver), installationId, jmxInstallItem,
        		this.userItem, jvmPropertyItems, threadsItem, featureItem, null, new LibertyPasswordDecodeFeature(),
        		libertyCollectiveItem, webapps, makeWasResourceDir (appserver, installationId, PackagingConstants.AdminDirPrefix), shortcuts, tmpdir);
    }
	

	/**
	 * Task name used when tagging the Tomcat JMX script entries written by this task.
	 */
	@Override
	protected String getConfigureTaskName() {
		return PackagingConstants.InstallAdminTaskName;
	}
	/**
	 * Liberty gets one JVM property item for the JMX REST connector read timeout; other servers
	 * get an empty array.
	 */
	private JVMPropertyItem[] makeJVMPropertyItem(AppServerParams appserver) {
		if(appserver == null) {
			throw new IllegalArgumentException("appserver = " + appserver);
		}

		 JVMPropertyItem[] jvmPropertyItems;

		 if(appserver.isWasLiberty()) {
			 // Keeps the larger of the existing and the default read timeout.
			 JVMPropertyItem setJmxTimeout = new JVMPropertyItem("com.ibm.ws.jmx.connector.client.rest.readTimeout", "180000") {
				 @Override
				 public String getValue(String oldValue) {
					 try {
						 int old = Integer.parseInt(oldValue);
						 int our = Integer.parseInt(getValue());
						 return Integer.toString(Math.max(old, our));
					 }
					 catch(Exception e) {
						 return getValue();
					 }
				 }
			 };

			 jvmPropertyItems = new JVMPropertyItem[]{setJmxTimeout};
		 }
		 else {
			 jvmPropertyItems = new JVMPropertyItem[0];
		 }

		 return jvmPropertyItems;
	}
	private ThreadPoolItem makeThreadPoolItem(AppServerParams appserver) {
		if(appserver == null) {
			throw new IllegalArgumentException("appserver = " + appserver);
		}

		 ThreadPoolItem threadsItem;

		 // Only Liberty gets a thread pool item; it is required for versions before 8.5.5.6.
		 if(appserver.isWasLiberty()) {
			 threadsItem = new ThreadPoolItem();
			 String libertyVersion = WASLibertyUtil.getWASLibertyVersion(appserver.was_installDir);
			 if (WASUtil.isWASFullVersionValid(libertyVersion)) threadsItem.setRequired(!WASLibertyUtil.isVersionGreaterThanOrEqual(libertyVersion, "8.5.5.6"));
		 }
		 else {
			 threadsItem = null;
		 }

		 return threadsItem;
	}
	
	/**
	 * Maps the data source kind to its JNDI name: the admin prefix gives "jdbc/mfpAdminDS" and the
	 * configuration prefix gives "jdbc/ConfigDS". Any other kind raises an AssertionError.
	 */
	@Override
	protected String getJNDIName(String kind) {
		if (kind.equals(PackagingConstants.AdminDirPrefix)) {
			return PackagingConstants.AdminDSJNDIName;
		} else if (kind.equals(PackagingConstants.ConfigDirPrefix)) {
				return PackagingConstants.ConfigDSJNDIName;
		}
		throw new AssertionError("The attribute ''kind'' is not valid.");
	}
	
	@Override
	protected String getApplicationsGroup() { return PackagingConstants.WASApplicationsGroup; }
	
	@Override
	protected String getMainWARFileDescription() { return "MobileFirst Server Administration Services WAR file"; }

	@Override
	protected boolean supportsCloudantAsRelationalSubstitute (@SuppressWarnings("unused") String kind) {
		return false;
	}

	@Override
	protected boolean requestCloudantDBName(@SuppressWarnings("unused") String kind) {
		return true;
	}

	/**
	 * A null execute attribute means run. Otherwise "true" in any letter case runs, and any other
	 * value skips the task; syntaxCheckExecute limits that other value to "false".
	 */
	@Override
	protected boolean shouldExecuteTask() {
		String taskExecute = getExecute();
		return (taskExecute == null)? Boolean.TRUE.booleanValue(): Boolean.TRUE.toString().equalsIgnoreCase(taskExecute);
	}

	/**
	 * Declares that this task accepts Liberty collective deployment targets, which
	 * syntaxCheckLibertyCollectiveTargets and validateLibertyCollectiveTargets then check.
	 */
	@Override
	protected boolean hasLibertyCollectiveSupport() {
		return true;
	}
	
	
}
