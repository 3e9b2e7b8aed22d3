/*
 * Installs the analytics service and console web applications on an application server as an Ant
 * task, by filling in the hooks of AppServerTask. syntaxCheckParameters rejects malformed nested
 * elements, and syntaxCheckUsers also removes duplicate users and loads passwords into the shared
 * userItem. validateParameters then checks that the WAR files exist and that the storage values
 * are sound. buildAndProcessItems turns everything into feature, collective, user, web application
 * and shortcut items and hands them to processItems. Both app builders call getConsoles().get(0)
 * or getStorages().get(0), so they depend on the one-element rules that the syntax checks enforce.
 */
package com.ibm.ralsalor.config.ant.appserver;

import com.ibm.worklight.config.ant.annotations.AnalyticsField;
import com.ibm.ralsalor.config.ant.appserver.internal.AppServerParams;
import com.ibm.ralsalor.config.ant.appserver.internal.Operation;
import com.ibm.ralsalor.config.ant.appserver.internal.ShortcutItem;
import com.ibm.ralsalor.config.ant.appserver.internal.WASActionUtil;
import com.ibm.ralsalor.config.ant.appserver.types.AnalyticsAllStorageParameters;
import com.ibm.ralsalor.config.ant.appserver.types.AnalyticsConsoleParameters;
import com.ibm.ralsalor.config.ant.appserver.types.AnalyticsStorageParameters;
import com.ibm.ralsalor.config.ant.appserver.types.DataSourceParameters;
import com.ibm.ralsalor.config.ant.appserver.types.ElasticSearchParameters;
import com.ibm.ralsalor.config.ant.appserver.types.JNDIProperty;
import com.ibm.ralsalor.config.ant.appserver.types.LibertyCollectiveMember;
import com.ibm.ralsalor.config.ant.appserver.types.UserParameter;
import com.ibm.ralsalor.config.ant.appserver.types.WASDeploymentTarget;
import com.ibm.worklight.config.ant.appserver.types.WASParameters;
import com.ibm.ralsalor.config.helper.appserver.DataSourceItem;
import com.ibm.ralsalor.config.helper.appserver.JNDIPropertyItem;
import com.ibm.ralsalor.config.helper.appserver.JVMPropertyItem;
import com.ibm.ralsalor.config.helper.appserver.LibertyCollectiveItem;
import com.ibm.ralsalor.config.helper.appserver.LibertyFeatureItem;
import com.ibm.ralsalor.config.helper.appserver.LibraryItem;
import com.ibm.ralsalor.config.helper.appserver.SecurityRoleItem;
import com.ibm.ralsalor.config.helper.appserver.TAIItem;
import com.ibm.ralsalor.config.helper.appserver.UserItem;
import com.ibm.ralsalor.config.helper.appserver.WebApplicationItem;
import com.ibm.ralsalor.config.util.appserver.Endpoint;
import com.ibm.ralsalor.config.util.appserver.WASLibertyUtil;
import com.ibm.ralsalor.config.util.appserver.WASUtil;
import com.ibm.ralsalor.config.util.osenv.OSEnvUtil;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

import org.apache.tools.ant.BuildException;

public class AnalyticsAppServerTask extends AppServerTask {

	/**
	 * Fixed names shared by the checks and item builders; the three package-private fields are
	 * visible only inside this package.
	 */
	public static class PackagingConstants {
		final static String InstallAnalyticsTaskName = "installAnalytics";
		/**
		 * File names looked up under AnalyticsDirName when the task gives no WAR path; see
		 * getDefaultConsoleWarFile and getDefaultServiceWarFile.
		 */
		final static String InstalledConsoleWARFile = "analytics-ui.war";
		final static String InstalledServiceWARFile = "analytics-service.war";
		
		/**
		 * Used when no context root is set, which syntaxCheckServiceContextRoot and
		 * getActualConsoleContextRoot turn into the normal case.
		 */
		public final static String DefaultServiceContextRoot = "/analytics-service";
		public final static String DefaultConsoleContextRoot = "/analytics";
		/**
		 * Appended to the console context root to build the shortcut target, for example
		 * "/analytics" + "/console" gives "/analytics/console".
		 */
		public final static String ConsoleURLPath = "/console";
		/**
		 * Sibling directory of the parent of the task's class path entry that holds the bundled
		 * WAR files.
		 */
		public static final String AnalyticsDirName = "Analytics";

		public static final String ServiceAppName = "MobileFirst_Operational_Analytics_Service";
		public static final String ServiceAppDescription = "MobileFirst Operational Analytics Service";
		public static final String ConsoleAppName = "MobileFirst_Operational_Analytics_Console";
		public static final String ConsoleAppDescription = "MobileFirst Operational Analytics Console";

		/**
		 * syntaxCheckUsers accepts only the first four roles on a user, while makeSecurityRoleItem
		 * declares all five.
		 */
		public static final String Analytics_AdminRole = "analytics_administrator";
		public static final String Analytics_InfrastructureRole = "analytics_infrastructure";
		public static final String Analytics_SupportRole = "analytics_support";
		public static final String Analytics_DeveloperRole = "analytics_developer";
		public static final String Analytics_BusinessRole = "analytics_business";
	}
	
	// Analytics specific JNDI names
	final static String JNDI_ServiceProxyURL = "mfp.analytics.url";
	/**
	 * Used only to compute the masters list when the storage element sets no transport port; it is
	 * not written as the transportport property itself.
	 */
	final static String ElasticSearch_DefaultTransportPort = "9600";
	
	/**
	 * JNDI names that makeAnalyticsServiceAppItem writes as default service properties on INSTALL,
	 * taken from the storage element.
	 */
	final static String JNDI_ClusterName = "clustername";
	final static String JNDI_NodeName = "nodename";
	final static String JNDI_MastersList = "masternodes";
	final static String JNDI_DataPath = "datapath";
	final static String JNDI_Shards = "shards";
	final static String JNDI_ReplicasPerShard = "replicas_per_shard";
	final static String JNDI_TransportPort = "transportport";
	
	/**
	 * Filled by syntaxCheckUsers with each user that has a password, then passed unchanged to
	 * processItems in buildAndProcessItems.
	 */
	private UserItem userItem = new UserItem();

	/**
	 * Path of the service WAR; when null, validateServiceWar and getActualServiceWarFile fall back
	 * to the bundled file.
	 */
	private String serviceWar;
	public String getServiceWar() { return serviceWar; }
	public void setServiceWar(String serviceWar) { this.serviceWar = serviceWar; }
	
	private String environmentId = null;
	public String getEnvironmentId() { return environmentId; }
	public void setEnvironmentId(String id) { environmentId = id; }
	
	// The <console> element
	private List<AnalyticsConsoleParameters> consoles = new ArrayList<AnalyticsConsoleParameters>();
	/**
	 * Returns a read-only view, so additions must go through addConsole.
	 */
	public List<AnalyticsConsoleParameters> getConsoles() { return Collections.unmodifiableList(consoles); }
	public void addConsole(AnalyticsConsoleParameters console) { consoles.add(console); }

	// The <user> elements
	private List<UserParameter> userParameters = new ArrayList<UserParameter>();
	public List<UserParameter> getUsers(){ return Collections.unmodifiableList(userParameters); }
	/**
	 * Users are for MobileFirst Operational Analytics Console about access rights
	 */
	public void setUsers(List<UserParameter> newUsers) { userParameters = newUsers; }
	/**
	 * Adds to whatever list is current; after syntaxCheckUsers this is the de-duplicated list it
	 * stored through setUsers.
	 */
	public void addUser(UserParameter user) {
		userParameters.add(user);
	}
	
	// The <storage> element
	private List<AnalyticsAllStorageParameters> storages = new ArrayList<AnalyticsAllStorageParameters>();
	public List<AnalyticsAllStorageParameters> getStorages() { return Collections.unmodifiableList(storages); }
	public void addStorage(AnalyticsAllStorageParameters storage) {
		storages.add(storage);
	}

	/**
	 * Static network checks; validateStorage uses isPortValid and isPortInUse on the transport
	 * port.
	 */
	public static class ConnectivityHelper {
		
		/**
		 * Accepts 1 through 65535; 0, -1 and 65536 all return false.
		 */
		public static boolean isPortValid(int port) {
			boolean ret = true;
			if(port <= 0 || port > 65535) {
				ret = false;
			}
			return ret;
		}
		
		/**
		 * Null returns false; otherwise the result comes from NetworkInterface.getByInetAddress
		 * finding an interface, and any exception from that lookup gives false.
		 */
		public static boolean isNetworkInterfaceOnCurrentMachine(InetAddress ipAddress) {
			boolean local = false;

			if (null != ipAddress) {
				// Wildcard and loopback addresses are local
				if (ipAddress.isAnyLocalAddress() || ipAddress.isLoopbackAddress()) {
					local = true;
				}

				try {
					NetworkInterface networkInterface =  NetworkInterface.getByInetAddress(ipAddress);
					local = (null != networkInterface);
				} catch (Exception e) {
					// The InetAddress doesn't seem to belong to any local network interface
					local = false;
				}
			}

			return local;
		}
		
		/**
		 * Returns true only when a TCP connect to this port completes within 5000 ms, meaning
		 * something is listening; refusal, timeout or any other Throwable gives false.
		 */
		public static boolean isPortInUse(int port) {
			boolean ret = false;
			Socket s = new Socket();
			// Built from a port alone, so it carries the wildcard address rather than a named
			// host.
			InetSocketAddress endpoint = new InetSocketAddress(port);
			int timeout = 5000; // in milliseconds
			try {
				s.connect(endpoint, timeout);
				ret = true;
				if (s.isClosed()) {
					ret = false;
				} else {
					s.close();
				}
			}
			catch (Throwable t) {
				ret = false;
			}
			return ret;
		}
	}
	
	@Override
	protected String getConfigureTaskName() {
		return PackagingConstants.InstallAnalyticsTaskName;
	}
	
	/**
	 * Checks run in this order, and any one of them can stop the build with a BuildException;
	 * syntaxCheckUsers also rewrites the user list and fills userItem, so it must run before
	 * buildAndProcessItems.
	 */
	@Override
	protected void syntaxCheckParameters(Operation operation, String element)
			throws BuildException {
		syntaxCheckTaskAttributes(operation, element);
		syntaxCheckServiceContextRoot(operation, element);
		syntaxCheckConsole(operation, element);
		syntaxCheckStorage(operation, element);
		syntaxCheckUsers(operation, element);
		syntaxCheckApplicationServer(operation, element);
		syntaxCheckProperties(operation, element, this);
	}
	
	/**
	 * Requires exactly one console element, because later code always reads getConsoles().get(0).
	 */
	private void syntaxCheckConsole(Operation operation, String element) throws BuildException {
		String element2 = "<console>";
		List<AnalyticsConsoleParameters> consoles = getConsoles();
		if(consoles.size() == 0) {
			throw new BuildException(MessageFormat.format("The element {0} is missing an element {1}.", element, element2));
		} else if(consoles.size() > 1) {
			throw new BuildException(MessageFormat.format("There are too many {0} elements inside {1}.", element2, element));
		}
		
		for(AnalyticsConsoleParameters console : consoles){
			String contextRoot = console.getContextRoot();
			// A null context root means the default; "analytics" is rejected, while "/analytics"
			// passes.
			if (contextRoot != null && !contextRoot.startsWith("/")) {
				throw new BuildException(MessageFormat.format("The attribute ''{0}'' of element {1} is invalid because it does not start with a slash: {2}.", "contextRoot", element2, contextRoot));
			}
			syntaxCheckProperties(operation, element2, console);
		}
	}

	/**
	 * Requires exactly one storage element holding exactly one storage type; the final size check
	 * is always true once the first two have failed.
	 */
	private void syntaxCheckStorage(Operation operation, String element) throws BuildException {
		String element2 = "<storage>";
		List<AnalyticsAllStorageParameters> storages = getStorages();
		if(storages.size() == 0) {
			throw new BuildException(MessageFormat.format("The element {0} is missing an element {1}.", element, element2));
		} else if(storages.size() > 1) {
			throw new BuildException(MessageFormat.format("There are too many {0} elements inside {1}.", element2, element));
		} else if(storages.size() == 1) {
			AnalyticsAllStorageParameters storage = storages.get(0);
			// The storage type list is what validateStorage and the app builders index at 0.
			List<AnalyticsStorageParameters> storageTypes = storage.getActualStorages();
			if(storageTypes.size() == 0) {
				throw new BuildException(MessageFormat.format("The element {0} inside {1} is missing an element {2}.", element2, element, "<elasticsearch>"));
			} else if(storageTypes.size() > 1) {
				throw new BuildException(MessageFormat.format("The element {0} inside {1} only supports one storage type {2}.", element2, element, "<elasticsearch>"));
			}
		}
	}	
	
	/**
	 * Any contextRoot attribute on the task fails the build, so the service is deployed only at
	 * DefaultServiceContextRoot; the base check still runs when the attribute is absent.
	 */
	private void syntaxCheckServiceContextRoot(Operation operation, String element) 
			throws BuildException {
		
		String contextRoot = getContextRoot();
		if (contextRoot != null) {
			throw new BuildException(MessageFormat.format("Attribute ''{0}'' of element {1} is invalid, because context root cannot be changed.", "contextRoot", element));
		} else {
			super.syntaxCheckContextRoot(operation, element);
		}
	}

	/**
	 * Checks each user's role and name, keeps one entry per role and name pair, and registers
	 * password users in userItem.
	 */
	private void syntaxCheckUsers(Operation operation, String element)
			throws BuildException {

		List<UserParameter> userParameters = getUsers();
		// On INSTALL with no users this only prints a notice and returns early, so neither the
		// role checks nor setUsers run; for other operations an empty list ends up stored as an
		// empty list.
		if(operation == Operation.INSTALL && userParameters.size() == 0) {
			warnNoAnalyticsUers();
			return;
		}
		
		// The business role is not in this list, so a user carrying it fails the check below.
		List<String> supportedRoles = new ArrayList<String>();
		supportedRoles.add(PackagingConstants.Analytics_AdminRole);
		supportedRoles.add(PackagingConstants.Analytics_InfrastructureRole);
		supportedRoles.add(PackagingConstants.Analytics_SupportRole);
		supportedRoles.add(PackagingConstants.Analytics_DeveloperRole);

		/** List of "analytics roles" and users associated */
		HashMap<String, UserParameter> parsed = new LinkedHashMap<String, UserParameter>(); 
		
		for (UserParameter user: userParameters){
			if (user.getRole() == null) {
				throw new BuildException(MessageFormat.format("The element {0} is missing an attribute ''{1}''.", "user", "role"));
			}
			if (user.getName() == null) {
				throw new BuildException(MessageFormat.format("The element {0} is missing an attribute ''{1}''.", "user", "name"));
			}
			if (!supportedRoles.contains(user.getRole())) {
				throw new BuildException(MessageFormat.format("The element {0} inside {1}, the attribute ''{2}'' should be {3}, {4}, {5}, or {6}: {7}.", "user", element, "role", PackagingConstants.Analytics_AdminRole, PackagingConstants.Analytics_InfrastructureRole, PackagingConstants.Analytics_SupportRole, PackagingConstants.Analytics_DeveloperRole, user.getRole()));
			} 

			// Key for a Map=role+name
			String key = user.getRole() + "/&&$$%%/" + user.getName();
			// LinkedHashMap keeps the first user seen for each role and name pair, in input order;
			// later duplicates are dropped from the stored list.
			if (!parsed.containsKey(key)) {
				parsed.put(key, user);
			}
			
			// This runs for every user with a password, including duplicates that the map skipped;
			// UserItemException is rethrown as a BuildException with the same message.
			if (null != user.getPassword()) {
				try {
					userItem.addUser(user.getName(), user.getPassword());
				} catch (UserItem.UserItemException uie) {
					throw new BuildException(uie.getMessage());
				}
			}
		}
		
		// Store the list without duplicates
		setUsers(new ArrayList<UserParameter>(parsed.values()));
	}

	/**
	 * If set, both the service WAR and the console WAR must end in ".war", so for example
	 * "svc.zip" is rejected.
	 */
	@Override
	protected void syntaxCheckWARFileNamesForWebSphere(String prefix, String context, String type) {
		String warFile = getServiceWar();
		if (null != warFile) {
			if (!warFile.endsWith(".war")) {
				throw new BuildException(MessageFormat.format("The attribute ''{0}'' inside {1} is invalid for use with {2} because it does not end with ''{3}'': {4}.", "serviceWar", prefix, type, ".war", warFile));
			}
		}

		// Reads the single console that syntaxCheckConsole requires.
		warFile = getConsoles().get(0).getWarFile();
		if (null != warFile) {
			if (!warFile.endsWith(".war")) {
				throw new BuildException(MessageFormat.format("The attribute ''{0}'' inside {1} is invalid for use with {2} because it does not end with ''{3}'': {4}.", "warFile", "<console>", type, ".war", warFile));
			}
		}
	}

	@Override
	protected void syntaxCheckJARFileNamesForLiberty(String prefix, String context, String type) {
		// Currently Analytics has no JAR file
	}

	/**
	 * Always throws, so any nested database element stops the build.
	 */
	@Override
	protected void syntaxCheckDataSourceKind(DataSourceParameters kind, String prefix) {
		// There isn't any DataSource for MobileFirst Operational Analytics
		throw new BuildException(MessageFormat.format("{0} doesn''t support the nested ''{1}'' element.", getTaskName(), "database"));
	}

	/**
	 * Returns false to the base class for this task.
	 */
	@Override
	protected boolean hasLibertyCollectiveSupport() {
		return false;
	}

	/**
	 * Passes Member as the only allowed collective target kind, together with
	 * AnalyticsField.class, to the shared type check.
	 */
	@Override
	protected void syntaxCheckLibertyCollectiveTargets(String element, String prefix, String context, List<WASDeploymentTarget> targets) throws BuildException {
		syntaxCheckLibertyCollectiveTargetType(AppServerParams.LibertyCollectiveTarget.Member,
				AnalyticsField.class, targets, element, prefix, context);
	}
	
	/**
	 * Each LibertyCollectiveMember target must give a non-empty serverName and clusterName; a
	 * missing attribute and an empty one get different messages, and other target kinds are not
	 * checked here.
	 */
	@Override
	protected void validateLibertyCollectiveTargets(WASParameters was, String element, String prefix, String context) throws BuildException {
		for (WASDeploymentTarget target: was.getDeploymentTargets()) {
			if (target instanceof LibertyCollectiveMember) {
				LibertyCollectiveMember collectiveMemberElt = (LibertyCollectiveMember)target;
				String serverName = collectiveMemberElt.getServerName();
				if (serverName == null) {
					throw new BuildException(MessageFormat.format("The element {0} inside {1} inside {2} is missing an attribute ''{3}''.", context, prefix, element, "serverName"));
				} else if (serverName.isEmpty()) {
					throw new BuildException(MessageFormat.format("The element {0} inside {1} inside {2}, attribute ''{3}'' cannot be empty.", context, prefix, element, "serverName"));
				}
				String clusterName = collectiveMemberElt.getClusterName();
				if (clusterName == null) {
					throw new BuildException(MessageFormat.format("The element {0} inside {1} inside {2} is missing an attribute ''{3}''.", context, prefix, element, "clusterName"));
				} else if (clusterName.isEmpty()) {
					throw new BuildException(MessageFormat.format("The element {0} inside {1} inside {2}, attribute ''{3}'' cannot be empty.", context, prefix, element, "clusterName"));
				}
			}
		}
	}

	/**
	 * Validation that touches the file system and the network, run after the syntax checks.
	 */
	@Override
	protected void validateParameters(Operation operation, String element)
			throws BuildException {
		
		// serviceWar
		validateServiceWar(operation, element);

		// console
		validateConsole(operation, element);
		
		// storage
		if (operation == Operation.INSTALL || operation == Operation.UPDATE) {
			// Storage values are checked only for INSTALL and UPDATE, so other operations skip the
			// port probe.
			validateStorage(operation, element);
		}

		// applicationServer
		validateApplicationServer(operation, element);
	}

	/**
	 * An explicit serviceWar must exist on disk; without one, the bundled file must be found and
	 * exist, and a null class path entry also counts as not found.
	 */
	protected void validateServiceWar(Operation operation, String element)
			throws BuildException {
		String serviceWar = getServiceWar();
		if (serviceWar != null) {
			if (!new File(serviceWar).exists()) {
				throw new BuildException(MessageFormat.format("The attribute {1} inside {0}: File ''{2}'' does not exist.", element, "serviceWar", serviceWar));
			}
		} else {
			File installedServiceWar = getDefaultServiceWarFile();
			if (installedServiceWar == null || !installedServiceWar.exists()) {
				throw new BuildException(MessageFormat.format("Could not find {0}. The element {1} is missing an attribute ''{2}''.", PackagingConstants.InstalledServiceWARFile, element, "serviceWar"));
			}
		}
	}

	/**
	 * Split from validateParameters because it needs the AppServerParams that only
	 * buildAndProcessItems creates.
	 */
	protected void validateParametersLate(Operation operation, AppServerParams appserver, String element) throws BuildException {
		// applicationServer
		validateLibertyCollectiveConfig(operation, appserver, element);
	}

	/**
	 * Same rule as validateServiceWar, applied to the console WAR.
	 */
	protected void validateConsole(Operation operation, String element)
			throws BuildException {
		String element2 = "<console>";
		// Throws IndexOutOfBoundsException on an empty console list; syntaxCheckConsole is what
		// rejects zero or several consoles.
		AnalyticsConsoleParameters console = getConsoles().get(0);
		String warFile = console.getWarFile();
		if (null != warFile) {
			if (!new File(warFile).exists()) {
				throw new BuildException(MessageFormat.format("The attribute {1} inside {0}: File ''{2}'' does not exist.", element, "warFile", warFile));
			}
		} else {
			File installedWarFile = getDefaultConsoleWarFile();
			if (installedWarFile == null || !installedWarFile.exists()) {
				throw new BuildException(MessageFormat.format("Could not find {0}. The element {1} inside {2} is missing an attribute ''{3}''.", PackagingConstants.InstalledConsoleWARFile, element2, element, "warFile"));
			}
		}
	}
	
	/**
	 * Null means the attribute was left out and passes; only an empty string fails.
	 */
	private void validateNotEmptyAttribute(Operation operation, String prefix, String elementName, String attributeName, String attributeValue)
			throws BuildException {

		if (null == attributeName || null == attributeValue) {
			// Nothing to do
			return;
		}
		
		if (attributeValue.isEmpty()) {
			throw new BuildException(MessageFormat.format("Attribute ''{0}'' of element {1} inside {2} is invalid because the value is empty.", attributeName, elementName, prefix));
		}
	}

	/**
	 * Only ElasticSearchParameters values are checked; any other storage type passes without
	 * checks.
	 */
	private void validateStorage(Operation operation, String element) throws BuildException {
		String element2 = "<storage>";
		AnalyticsAllStorageParameters genericStorageTypes = getStorages().get(0);
		// Relies on syntaxCheckStorage having ensured exactly one storage type.
		AnalyticsStorageParameters storageType = genericStorageTypes.getActualStorages().get(0);
		
		if (storageType instanceof ElasticSearchParameters) {
			ElasticSearchParameters esParams = (ElasticSearchParameters) storageType;

			String clusterName = esParams.getClusterName(); // Optional
			validateNotEmptyAttribute(operation, element, element2, "clusterName", clusterName);

			String nodeName = esParams.getNodeName(); // Optional
			validateNotEmptyAttribute(operation, element, element2, "nodeName", nodeName);

			String dataPath = esParams.getDataPath();
			validateNotEmptyAttribute(operation, element, element2, "dataPath", dataPath);

			String transportPortString = esParams.getTransportPort();
			int transportPort = -1;
			// The checks go in order: empty, then number, then range, then live port probe. For
			// example "" fails as empty, "abc" as not a number, "70000" as out of range, and a
			// port with a listener as in use.
			if(transportPortString != null) {
				validateNotEmptyAttribute(operation, element, element2, "transportPort", transportPortString);

				try {
					transportPort = Integer.parseInt(transportPortString);
				} catch(NumberFormatException nfe) {
					// Not a valid port number
					throw new BuildException(MessageFormat.format("Attribute ''{0}'' of element {1} inside {2} is invalid because it is not a number : {3}", "transportPort", element2, element, transportPortString));
				}

				if(!ConnectivityHelper.isPortValid(transportPort)) {
					throw new BuildException(MessageFormat.format("Attribute ''{0}'' of element {1} inside {2} is invalid, because it is not a number between 1 and 65535 : {3}", "transportPort", element2, element, transportPortString));
				}

				// Probes the local machine at validation time, so a service already bound to the
				// port stops the install.
				if (ConnectivityHelper.isPortInUse(transportPort)) {
					throw new BuildException(MessageFormat.format("Attribute ''{0}'' of element {1} inside {2}, port is already in use : {3}", "transportPort", element2, element, transportPortString));
				}
			}

			// Shards must be a whole number of at least 1, so "0" and "-2" are rejected.
			String shards = esParams.getShards(); // Optional
			if (null != shards) {
				validateNotEmptyAttribute(operation, element, element2, "shards", shards);

				int shardsNumber = -1;
				try {
					shardsNumber = Integer.parseInt(shards);
				} catch (NumberFormatException nfe) {
					// Not a valid number

					throw new BuildException(MessageFormat.format("Attribute ''{0}'' of element {1} inside {2} is invalid because it is not a number : {3}", "shards", element2, element, shards));
				}

				if (shardsNumber <= 0) {
					throw new BuildException(MessageFormat.format("Attribute ''{0}'' of element {1} inside {2} is invalid because it is not strictly positive : {3}", "shards", element2, element, shardsNumber));
				}
			}

			// Replicas may be zero, so "0" passes while "-1" fails.
			String replicasPerShard = esParams.getReplicasPerShard(); // Optional
			if (null != replicasPerShard) {
				validateNotEmptyAttribute(operation, element, element2, "replicasPerShard", replicasPerShard);

				int replicasNumber = -1;
				try {
					replicasNumber = Integer.parseInt(replicasPerShard);
				} catch (NumberFormatException nfe) {
					// Probably not a valid number

					throw new BuildException(MessageFormat.format("Attribute ''{0}'' of element {1} inside {2} is invalid because it is not a number : {3}", "replicasPerShard", element2, element, replicasPerShard));
				}

				if (replicasNumber < 0) {
					throw new BuildException(MessageFormat.format("Attribute ''{0}'' of element {1} inside {2} is invalid because it is not greater or equal to zero : {3}", "replicasPerShard", element2, element, replicasNumber));
				}
			}
		}
		
	}
	
	/**
	 * Builds the default masters list from the WAS deployment manager's configuration; standalone
	 * servers and unknown scopes return null, and the caller then sets no masters property.
	 */
	private String computeMastersList(AppServerParams appServer, String transportPort){
		String mastersList = null;
		
		if(appServer.isWasDeploymentManager()){
			// A cell uses the servers of every configured node except the one WASUtil reports as
			// the default node of the dmgr profile; servers without an endpoint are skipped.
			if(appServer.was_scope.equals("nd-cell")){// For "nd-cell", the master servers are the servers of all nodes other than the default (dmgr) node
				List<Endpoint> serverEndpoints = new ArrayList<Endpoint>();
				String dmgrProfile = appServer.was_profile;
				String[] nodes = WASUtil.getConfiguredNodes(appServer.was_installDir, dmgrProfile, appServer.was_cell);
				if(nodes != null){
					String dmgrNode = WASUtil.getDefaultNode(appServer.was_installDir, dmgrProfile);
					for(String node : nodes){
						if(!node.equals(dmgrNode)){
							String[] servers = WASUtil.getConfiguredServers(appServer.was_installDir, dmgrProfile, appServer.was_cell, node);
							if(servers != null){
								for(String server : servers){
									Endpoint serverEndpoint = WASUtil.getEndpoint(appServer.was_installDir, dmgrProfile, appServer.was_cell, node, server);
									if(serverEndpoint != null){
										serverEndpoints.add(serverEndpoint);
									}
								}
							}
						}
					}
				}
				mastersList = formatMastersList(serverEndpoints, transportPort);
			}else if(appServer.was_scope.equals("nd-node")){
				// A node scope uses every configured server on was_nd_node.
				List<Endpoint> serverEndpoints = new ArrayList<Endpoint>();
				String dmgrProfile = appServer.was_profile;
				String[] servers = WASUtil.getConfiguredServers(appServer.was_installDir, dmgrProfile, appServer.was_cell, appServer.was_nd_node);
				if(servers != null){
					for(String server : servers){
						Endpoint serverEndpoint = WASUtil.getEndpoint(appServer.was_installDir, dmgrProfile, appServer.was_cell, appServer.was_nd_node, server);
						if(serverEndpoint != null){
							serverEndpoints.add(serverEndpoint);
						}
					}
				}
				mastersList = formatMastersList(serverEndpoints, transportPort);
			}else if(appServer.was_scope.equals("nd-cluster")){
				// A cluster scope uses the members of the cluster whose name equals
				// was_nd_cluster, looking up each member's endpoint by its node and server names.
				WASUtil.ClusterMember[] clusterMembers = null;
				List<Endpoint> memberEndpoints = new ArrayList<Endpoint>();
				String dmgrProfile = appServer.was_profile;
				String[] clusters = WASUtil.getConfiguredClusters(appServer.was_installDir, dmgrProfile, appServer.was_cell);
				if(clusters != null){
					for(String cluster : clusters){
						if(cluster.equals(appServer.was_nd_cluster)){
							clusterMembers = WASUtil.getConfiguredClusterMembers(appServer.was_installDir, dmgrProfile, appServer.was_cell, cluster);
							if(clusterMembers != null){
								for(WASUtil.ClusterMember member : clusterMembers){
									Endpoint memberEndPoint = WASUtil.getEndpoint(appServer.was_installDir, dmgrProfile, appServer.was_cell, member.nodeName, member.serverName);
									if(memberEndPoint != null){
										memberEndpoints.add(memberEndPoint);
									}
								}
							}
						}
					}
				}
				mastersList = formatMastersList(memberEndpoints, transportPort);
			}else{ // For any other scope the list is not computed
				mastersList = null;
			}
		}else{ // If it is stand alone server, then the list is not computed
			mastersList = null;
		}
		return mastersList;
	}
	
	/**
	 * Joins host:port pairs with commas and gives servers on the same host increasing ports. With
	 * no endpoints the result is an empty string, not null.
	 */
	private String formatMastersList(List<Endpoint> endpoints, String transportPort){
		ArrayList<String> hostnames = new ArrayList<String>();
		for(Endpoint endpoint : endpoints){
			hostnames.add(endpoint.getHost());
		}
		// Servers on the same host need distinct ports,
		// so the host names are sorted to group them by host
		// e.g. host1:port1, host1:port2, host1:port3, host2:port1, host2:port2, ... 
		Collections.sort(hostnames);
		// Throws NumberFormatException if transportPort is not numeric; the callers pass either a
		// port checked by validateStorage or the default "9600".
		int port = Integer.parseInt(transportPort);
		
		StringBuffer listBuffer = new StringBuffer();
		for(int i=0; i<hostnames.size(); i++){
			String currentHost = hostnames.get(i);
			// Worked example with hosts b, a, a and port "9600": sorting gives a, a, b, and the
			// output is "a:9600,a:9601,b:9600".
			if(currentHost != null){
				if( !((i>0) && currentHost.equals(hostnames.get(i-1))) ){ // first entry or a new host: start again from the base port
					port = Integer.parseInt(transportPort);
				} else { // the host of previous node is the same than host of current node and it is not the first node, so we increment
					port++;
				}
				listBuffer.append(currentHost).append(":").append(port);
				if(i < hostnames.size()-1){
					listBuffer.append(',');
				}
			}
		}
		return listBuffer.toString(); 
	}
	
	/**
	 * An empty array, because this task declares no data source kinds.
	 */
	@Override
	protected String[] getRequiredDataSourceKinds() {
		// There isn't any DataSource for MobileFirst Operational Analytics
		return new String[0];
	}

	/**
	 * Returns null for every kind, consistent with declaring no data source kinds.
	 */
	@Override
	protected String[] getTestTables(String kind) throws AssertionError {
		return null;
	}

	@Override
	protected String getJNDIName(String kind) {
		return null;
	}

	@Override
	protected void syntaxCheckDatabasePassword(char[] password, DataSourceParameters db, String element, String prefix, String context) throws BuildException {
		
	}

	/**
	 * Builds every item the base class installs; userItem must already hold the users added by
	 * syntaxCheckUsers.
	 */
	@Override
	protected void buildAndProcessItems(Operation operation, String element,
			File tmpdir) throws IOException {
		AppServerParams appserver = new AppServerParams(getApplicationServers(), element, tmpdir);
		checkAppServerCompatibility(operation, appserver, element);
		validateParametersLate(operation, appserver, element);

		// Keyed on the service context root, which the syntax check fixes to the default.
		String installationId = makeInstallationId(appserver, getActualServiceContextRoot(), null);

		// The feature list is built only for Liberty; other servers get null.
		LibertyFeatureItem featureItem = appserver.isWasLiberty() ? makeLibertyFeatureItem(appserver, operation) : null; // the feature item is useless on Tomcat

		// A collective item is created only when the topology is a Liberty collective.
		LibertyCollectiveItem libertyCollectiveItem = appserver.isLibertyCollectiveTopology() ? new LibertyCollectiveItem(appserver) : null;
		
		// TAI
		TAIItem taiItem = null;

		// Webapps
		WebApplicationItem serviceApp = makeAnalyticsServiceAppItem(element, tmpdir, appserver, operation);
		WebApplicationItem consoleApp = makeAnalyticsConsoleAppItem(element, tmpdir, appserver, operation);
		// Both applications use load order 1; the array puts the service first and the console
		// second.
		WebApplicationItem[] webapps = new WebApplicationItem[] { serviceApp, consoleApp };
		
		// Shortcuts
		ShortcutItem [] shortcuts = makeShortcutItems();
			
		// The nulls and the empty JVM property array mean this task supplies no config census,
		// connection manager, separate security role item or MBean item; each web application
		// carries its own roles.
		processItems(operation, appserver,
			findAppServerEndpoint(appserver),
			installationId,
			null, // configDirCensus
			userItem,
			new JVMPropertyItem[0], // jvmProperties
			null, // connectionManager
			featureItem,
			taiItem,
			null, // securityRoleItem
			libertyCollectiveItem,
			webapps,
			null, // mbeanItem
			shortcuts,
			tmpdir);
	}
	
	/**
	 * On a WAS full profile, raises the wsadmin timeout before deploying; a failure there only
	 * prints a warning, so deployment still goes ahead.
	 */
	@Override
	protected void deployInWAS(AppServerParams appserver,
			String installation_id, TAIItem taiItem, UserItem userItem,
			WebApplicationItem[] webapps, File tmpdir) {
		if(appserver.isWasFullProfile()) {
			// Raise the wsadmin request timeout before deploying
			try {
				WASActionUtil.wsadminChangeTimeOut(900, appserver, tmpdir); // in seconds
			} catch(Exception e) {
				// We don't want to interrupt the MobileFirst Operational Analytics installation
				// if that step fails for some reason...
				System.err.println("*** Warning: ***");
				System.err.println("The current timeout value for wsadmin command was not detected.");
				System.err.println("You might need to manually increase the value of property com.ibm.SOAP.requestTimeout \nin SOAP connector properties file at location <WAS_profile_root>/properties/soap.client.props file.");
				System.err.println("*************");
			}
		}
		// Deployment itself is left to the base implementation, with arguments unchanged.
		super.deployInWAS(appserver, installation_id, taiItem, userItem, webapps, tmpdir);
	}
	
	@Override
	protected String getApplicationsGroup() {
		return "IMF-Analytics";
	}
	
	@Override
	protected String getMainWARFileDescription() {
		return "MobileFirst Operational Analytics Services WAR file";
	}
	
	/**
	 * Returns getContextRoot() when set, otherwise "/analytics-service"; once
	 * syntaxCheckServiceContextRoot has passed, this is the default.
	 */
	private String getActualServiceContextRoot() {
		String result = this.getContextRoot();
		if(result == null) {
			result = PackagingConstants.DefaultServiceContextRoot;
		}
		return result;
	}
	
	/**
	 * The console's own contextRoot when set, otherwise "/analytics".
	 */
	private String getActualConsoleContextRoot(AnalyticsConsoleParameters console) {
		String result = console.getContextRoot();
		if(result == null) {
			result = PackagingConstants.DefaultConsoleContextRoot;
		}
		return result;
	}

	protected LibertyFeatureItem makeLibertyFeatureItem(
			AppServerParams appserver, Operation operation) {

		Vector<String> libertyFeatures = new Vector<String>();

		String libertyVersion = WASLibertyUtil.getWASLibertyVersion(appserver.was_installDir);
		if (libertyVersion != null && !libertyVersion.matches("8.5.0.[0-9]")) {
			// Starting with liberty V8.5.5, Fix Pack 8.5.5.0
			libertyFeatures.add("jsp");
			if (libertyVersion != null && WASLibertyUtil.isVersionGreaterThanOrEqual(libertyVersion, "8.5.5.0")) {
				libertyFeatures.add("jndi-1.0");
				libertyFeatures.add("appSecurity-2.0");
			} else {
				System.err.println("WARNING: " + MessageFormat.format("Unknown Liberty version: {0} - Considering it supports the features of version 8.5.5.", libertyVersion != null ? libertyVersion : "unknown"));
				libertyFeatures.add("jndi-1.0");
				libertyFeatures.add("appSecurity-2.0");
			}
		} else {
			// Liberty V8.5.0, Fix Pack 8.5.0.x
			libertyFeatures.add("jsp");
			libertyFeatures.add("jndi-1.0");
			libertyFeatures.add("servlet"); // For the servlet feature
			libertyFeatures.add("appSecurity-1.0"); // For the login context and login handler
		}
		return new LibertyFeatureItem(libertyFeatures, operation, appserver);
	}

	/**
	 * Produces at most one shortcut, and only when the console gives a non-empty shortcutsDir;
	 * otherwise the array is empty.
	 */
	private ShortcutItem[] makeShortcutItems() {
		Vector<ShortcutItem> result = new Vector<ShortcutItem>();
		String consoleShortcutDir = getConsoles().get(0).getShortcutsDir();
		
		if ((consoleShortcutDir != null) && (!"".equals(consoleShortcutDir))) {
			AnalyticsConsoleParameters console = getConsoles().get(0);
			// The shortcut points at the console context root plus "/console", for example
			// "/analytics/console".
			result.add(new ShortcutItem(getActualConsoleContextRoot(console) + PackagingConstants.ConsoleURLPath, new File(consoleShortcutDir), "analytics-console", true));
		}

		return result.toArray(new ShortcutItem[0]);
	}
	
	/**
	 * Declares all five roles and maps each stored user to its role; it is built fresh for each
	 * application, so both WARs get the same mapping.
	 */
	private SecurityRoleItem makeSecurityRoleItem() {
		// internal role
		String InfrastructureRole = PackagingConstants.Analytics_InfrastructureRole;
		
		SecurityRoleItem roles = new SecurityRoleItem(new String[] { PackagingConstants.Analytics_AdminRole, InfrastructureRole, PackagingConstants.Analytics_SupportRole, PackagingConstants.Analytics_DeveloperRole, PackagingConstants.Analytics_BusinessRole});
		for(UserParameter user : this.getUsers()) {
			roles.addUserToRole(user.getName(), user.getRole());
		}
		return roles;
	}
	
	/**
	 * Builds the console application: default JNDI properties only on INSTALL, explicit properties
	 * from the console element, and the Jython files only on a WAS full profile.
	 */
	private WebApplicationItem makeAnalyticsConsoleAppItem(String prefix, File tmpdir, AppServerParams appserver, Operation operation) throws IOException {
		AnalyticsConsoleParameters consoleParameters = getConsoles().get(0);
		File warFile = getActualConsoleWarFile(consoleParameters);
		
		String jndiPrefixOverride = "analyticsconsole";
		
		Vector<JNDIPropertyItem> defaultprops = new Vector<JNDIPropertyItem>();
		// Only INSTALL sets a default service URL; other operations leave the defaults empty.
		if(operation == Operation.INSTALL) {

			AnalyticsAllStorageParameters genericStorageTypes = getStorages().get(0);
			AnalyticsStorageParameters storageType = genericStorageTypes.getActualStorages().get(0);
			if(storageType instanceof ElasticSearchParameters) {
				String actualConsoleContextRoot = getActualConsoleContextRoot(consoleParameters);
				if(!"/analytics-service".equals(actualConsoleContextRoot)) {
					// The default service URL is "*://*:*/analytics-service",
					// so, if we want a different context root for the service,
					// we have to set the JNDI property explicitly.
					// But to be precise, we actually have to set the property to a dummy value
					// *://*:*, because what we really want is that the Console derives the
					// service URL from the URL at which the console pages are accessed, and later
					// the Console reconstructs the actual service URL from that dummy value:
					//
					// *://host_from_request:port_from_request/service_context_root
					//
					// This means that the service and the console must be accessed from the same
					// hostname and the same port, but normally this should the case.
					defaultprops.add(new JNDIPropertyItem(JNDI_ServiceProxyURL, "java.lang.String", "*://*:*" + getActualServiceContextRoot()));
				}
			}
		}
		JNDIPropertyItem[] jndiPropertiesDefaults = defaultprops.toArray(new JNDIPropertyItem[0]);
		File jndiPropertiesDefaultsJythonFile = new File(tmpdir, "analytics-console-jndi-defaults.py");
		// The defaults file is written after passing the defaults through prependPrefixToJNDIProps
		// with "analyticsconsole"; the File object is still passed to the item on other servers
		// even though nothing is written.
		if(appserver.isWasFullProfile()) {
			if (null != jndiPrefixOverride && !"".equals(jndiPrefixOverride))
				writeJNDIPropertiesForJython(prependPrefixToJNDIProps(jndiPropertiesDefaults, jndiPrefixOverride), jndiPropertiesDefaultsJythonFile, prefix);
			else
				writeJNDIPropertiesForJython(jndiPropertiesDefaults, jndiPropertiesDefaultsJythonFile, prefix);
		}

		HashMap<String, String> toMerge = new HashMap<String, String>();
		// The merge map is empty, so the console element's properties are collected as given.
		JNDIPropertyItem[] jndiProperties = collectJNDIProperties(JNDIProperty.merge(consoleParameters.getProperties(), toMerge, true));
		File jndiPropertiesJythonFile = new File(tmpdir, "analytics-console-jndi.py");
		if(appserver.isWasFullProfile()) {
			writeJNDIPropertiesForJython(jndiProperties, jndiPropertiesJythonFile, prefix);
		}

		LibraryItem library = null;
		
		// The console uses PARENT_FIRST class loading, while the service uses PARENT_LAST.
		return new WebApplicationItem(
				warFile, 
				warFile.getName(),
				getActualConsoleContextRoot(consoleParameters),
				PackagingConstants.ConsoleAppName,
				PackagingConstants.ConsoleAppDescription,
				new String[0], // dependentLibraries
				1, // loadOrder,
				jndiPropertiesDefaults,
				jndiPropertiesDefaultsJythonFile,
				jndiProperties,
				jndiPropertiesJythonFile,
				jndiPrefixOverride,
				library,
				new DataSourceItem[0],
				makeSecurityRoleItem(),
				WebApplicationItem.ClassLoaderMode.PARENT_FIRST);
	}

	/**
	 * Builds the service application; on INSTALL with ElasticSearchParameters, each set storage
	 * attribute becomes a default JNDI property under the fixed names above.
	 */
	private WebApplicationItem makeAnalyticsServiceAppItem(String prefix, File tmpdir, AppServerParams appserver, Operation operation) throws IOException {
		File serviceWar = getActualServiceWarFile();
		
		String jndiPrefixOverride = "analytics";
		
		Vector<JNDIPropertyItem> defaultprops = new Vector<JNDIPropertyItem>();
		// Defaults are filled only on INSTALL, so UPDATE and other operations get none.
		if(operation == Operation.INSTALL) {

			AnalyticsAllStorageParameters genericStorageTypes = getStorages().get(0);
			AnalyticsStorageParameters storageType = genericStorageTypes.getActualStorages().get(0);
			if(storageType instanceof ElasticSearchParameters) {
				ElasticSearchParameters elasticSearchStorage = (ElasticSearchParameters) storageType;
				
				// Cluster name
				String clusterName = elasticSearchStorage.getClusterName();
				if(clusterName != null) {
					defaultprops.add(new JNDIPropertyItem(JNDI_ClusterName, "java.lang.String", clusterName));
				}
				
				// Node name
				String nodeName = elasticSearchStorage.getNodeName();
				if(nodeName != null ) {
					defaultprops.add(new JNDIPropertyItem(JNDI_NodeName, "java.lang.String", nodeName));
				}
				
				// Data path
				String dataPath = elasticSearchStorage.getDataPath();
				// An explicit dataPath wins; otherwise a WAS full profile gets a path built from
				// server variables, Tomcat gets MFPAnalyticsData under its install directory, and
				// other servers get no datapath property.
				if(dataPath != null) {
					defaultprops.add(new JNDIPropertyItem(JNDI_DataPath, "java.lang.String", dataPath));
				} else {
					if(appserver.isWasFullProfile()) {
						String defaultWASDataPath = "${USER_INSTALL_ROOT}/MFPAnalyticsDir/${WAS_SERVER_NAME}/AnalyticsData";
						log("Setting Analytics directory to: " + defaultWASDataPath);
						defaultprops.add(new JNDIPropertyItem(JNDI_DataPath, "java.lang.String", defaultWASDataPath));
					}
					if(appserver.isTomcat()) {
						String defaultTomcatDataPath = new File(appserver.tomcat_installDir, "MFPAnalyticsData").getAbsolutePath();
						log("Setting Analytics directory to: " + defaultTomcatDataPath);
						defaultprops.add(new JNDIPropertyItem(JNDI_DataPath, "java.lang.String", defaultTomcatDataPath));
					}			
				}
				
				// Shards
				String shards = elasticSearchStorage.getShards();
				if(shards != null) {
					defaultprops.add(new JNDIPropertyItem(JNDI_Shards, "java.lang.String", shards));
				}
				
				// Replicas per shard
				String replicasPerShard = elasticSearchStorage.getReplicasPerShard();
				if(replicasPerShard != null) {
					defaultprops.add(new JNDIPropertyItem(JNDI_ReplicasPerShard, "java.lang.String", replicasPerShard));
				}

				// Transport port
				String transportPort = elasticSearchStorage.getTransportPort();
				if(transportPort != null) {
					defaultprops.add(new JNDIPropertyItem(JNDI_TransportPort, "java.lang.String", transportPort));
				}

				// Master nodes
				String mastersList = elasticSearchStorage.getMastersList();
				// With no transportPort set, masters are computed from "9600", so for example two
				// servers on host a give "a:9600,a:9601".
				String actualTransportPort = (null !=  transportPort ? transportPort : ElasticSearch_DefaultTransportPort); // If no transport port has been specified, the we consider the default one
				// An explicit mastersList is used as given and skips the WAS lookup; a null result
				// from computeMastersList leaves the property out.
				String actualMastersList = mastersList != null ? mastersList : computeMastersList(appserver, actualTransportPort); 
				if(actualMastersList != null) {
					System.out.println("Master node(s) defined for the ElasticSearch cluster : " + actualMastersList);
					defaultprops.add(new JNDIPropertyItem(JNDI_MastersList, "java.lang.String", actualMastersList));
				}
				
				// The computed list is a snapshot of the cluster members at install time, hence
				// the warning for the nd-cluster scope.
				if (appserver.isWasDeploymentManager() && "nd-cluster".equals(appserver.was_scope)){
					// Show warning that the user has to add the server manually in the Masters list if a server is added to the cluster later 
					System.err.println("*** Warning: ***");
					System.err.println("If a server is added or removed from the WAS ND cluster at a later point in time, you will have to");
					System.err.println("manually update the list of master nodes that your MobileFirst Operational Analytics cluster");
					System.err.println("is composed of.");
					System.err.println("See the product documentation to update this list: http://ibm.biz/knowctr#SSHS8R_8.0.0/com.ibm.ralsalor.monitor.doc/monitor/t_setting_up_production_cluster.html");
					System.err.println("*************");
				}
			}
		}
		
		// Like the console, the defaults are written through prependPrefixToJNDIProps, here with
		// "analytics", and only on a WAS full profile.
		JNDIPropertyItem[] jndiPropertiesDefaults = defaultprops.toArray(new JNDIPropertyItem[0]);
		File jndiPropertiesDefaultsJythonFile = new File(tmpdir, "analytics-service-jndi-defaults.py");
		if(appserver.isWasFullProfile()) {
			if (null != jndiPrefixOverride && !"".equals(jndiPrefixOverride))
				writeJNDIPropertiesForJython(prependPrefixToJNDIProps(jndiPropertiesDefaults, jndiPrefixOverride), jndiPropertiesDefaultsJythonFile, prefix);
			else
				writeJNDIPropertiesForJython(jndiPropertiesDefaults, jndiPropertiesDefaultsJythonFile, prefix);
		}
		
		LibraryItem library = null;
		
		// Explicit service properties come from the task's own property elements, not from the
		// console's.
		JNDIPropertyItem[] jndiProperties = collectJNDIProperties(this.getProperties());
		File jndiPropertiesJythonFile = new File(tmpdir, "analytics-service-jndi.py");
		if(appserver.isWasFullProfile()) {
			writeJNDIPropertiesForJython(jndiProperties, jndiPropertiesJythonFile, prefix);
		}

		// Both items use the service context root and the same role mapping from
		// makeSecurityRoleItem.
		return new WebApplicationItem(
				serviceWar, 
				serviceWar.getName(),
				getActualServiceContextRoot(), 
				PackagingConstants.ServiceAppName,
				PackagingConstants.ServiceAppDescription,
				new String[0], // dependentLibraries
				1, // loadOrder,
				jndiPropertiesDefaults,
				jndiPropertiesDefaultsJythonFile,
				jndiProperties,
				jndiPropertiesJythonFile,
				jndiPrefixOverride,
				library,
				new DataSourceItem[0],
				makeSecurityRoleItem(),
				WebApplicationItem.ClassLoaderMode.PARENT_LAST);
	}
	
	/**
	 * The console's warFile path when set, otherwise the bundled file, which may be null.
	 */
	private File getActualConsoleWarFile(AnalyticsConsoleParameters console) {
		String consoleWar = console.getWarFile();
		if (consoleWar == null) {
			return getDefaultConsoleWarFile();
		} else {
			return new File(consoleWar); 
		}
	}

	/**
	 * The serviceWar path when set, otherwise the bundled file, which may be null.
	 */
	private File getActualServiceWarFile() {
		String serviceWar = getServiceWar();
		if (serviceWar != null) {
			return new File(serviceWar);
		} else {
			return getDefaultServiceWarFile();
		}
	}

	/**
	 * Returns null when OSEnvUtil finds no class path entry for this class.
	 */
	private static File getDefaultConsoleWarFile() {
		String thisClassPathEntry = OSEnvUtil.getClassPathEntry(AnalyticsAppServerTask.class);
		if (null == thisClassPathEntry) {
			return null;
		} else {
			// Example: an entry "/opt/p/lib/x.jar" goes up two levels to "/opt/p" and resolves to
			// "/opt/p/Analytics/analytics-ui.war".
			return new File(new File(new File(thisClassPathEntry).getParentFile().getParentFile(), PackagingConstants.AnalyticsDirName), PackagingConstants.InstalledConsoleWARFile);
		}
	}

	/**
	 * Same lookup as getDefaultConsoleWarFile, ending in "analytics-service.war".
	 */
	private static File getDefaultServiceWarFile() {
		String thisClassPathEntry = OSEnvUtil.getClassPathEntry(AnalyticsAppServerTask.class);
		if (null == thisClassPathEntry) {
			return null;
		} else {
			return new File(new File(new File(thisClassPathEntry).getParentFile().getParentFile(), PackagingConstants.AnalyticsDirName), PackagingConstants.InstalledServiceWARFile);
		}
	}

	/**
	 * Informational only; called from syntaxCheckUsers when an INSTALL has no users, and it does
	 * not stop the build.
	 */
	private void warnNoAnalyticsUers() {
		System.out.println("*** INFO: ***");
		System.out.println("No user has been specified. You need to define users to acess the IBM MobileFirst Operational Analytics Console and eventually the Administration features before starting IBM MobileFirst Operational Analytics.");
		System.out.println("*************");
	}

	/**
	 * Adds a note on inter-node ports after the base class's install warnings.
	 */
	@Override
	protected void warnInInstall(AppServerParams appserver, WebApplicationItem[] webapps, TAIItem taiItem) {
		super.warnInInstall(appserver, webapps, taiItem);

		System.out.println("*** INFO: ***");
		System.out.println("The IBM MobileFirst Operational Analytics uses ports for communication between nodes in a cluster.\nSee the product documentation for securing those ports: http://ibm.biz/knowctr#SSHS8R_8.0.0/com.ibm.ralsalor.monitor.doc/monitor/c_op_analytics_security_ports.html");
		System.out.println("*************");
	}

}
