/*
 * Installs, through Ant, a packaged adapter-generator web service into one or more application
 * servers, building on the generic AppServerTask workflow. The inherited flow calls
 * syntaxCheckParameters, then validateParameters, and then buildAndProcessItems. That last step
 * builds an AppServerParams, runs the late checks and hands a single web application plus user,
 * role and feature items to processItems. Users and passwords gathered during the syntax check are
 * kept in the shared userItem and the rewritten user list, and packaging reads them later. The
 * service takes no databases, so every data source hook either rejects data sources or returns
 * nothing.
 */
package com.ibm.worklight.config.ant.appserver;

import com.ibm.ralsalor.config.ant.appserver.AppServerTask;
import com.ibm.ralsalor.config.ant.appserver.internal.AppServerParams;
import com.ibm.ralsalor.config.ant.appserver.internal.Operation;
import com.ibm.ralsalor.config.ant.appserver.internal.ShortcutItem;
import com.ibm.ralsalor.config.ant.appserver.internal.WASActionUtil;
import com.ibm.ralsalor.config.ant.appserver.types.DataSourceParameters;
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
import com.ibm.ralsalor.config.util.appserver.WASLibertyUtil;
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
 * Ant task that installs the MobileFirst Operational Adapter Generator service into an application server.
 */
public class AdapterGeneratorAppServerTask extends AppServerTask {

	/**
	 * The user items
	 */
	private UserItem userItem = new UserItem();
	
	/**
	 * The service WAR file
	 */
	private String serviceWar;
	/**
	 * Null means no explicit WAR was given; validation and packaging then fall back to
	 * getDefaultServiceWarFile.
	 */
	public String getServiceWar() {
		return serviceWar;
	}
	public void setServiceWar(String serviceWar) {
		this.serviceWar = serviceWar;
	}

	/**
	 * The users.
	 */
	private List<UserParameter> userParameters= new ArrayList<UserParameter>();
	/**
	 * Returns a read-only view; addUser writes to the backing list, and setUsers swaps that list
	 * out, as syntaxCheckUsers does after removing duplicates.
	 */
	public List<UserParameter> getUsers() { return Collections.unmodifiableList(userParameters); }
	public void setUsers(List<UserParameter> newUsers) { userParameters= newUsers; }
	public void addUser(UserParameter user) { userParameters.add(user); }

	/**
	 * project-related constants
	 */
	public static class PackagingConstants {

		/**
		 * Returned by getConfigureTaskName.
		 */
		static final String InstallAdapterGeneratorTaskName = "installAdapterGenerator";

		/**
		 * Used both to build the default WAR path and in the error message when that file cannot
		 * be found.
		 */
		static final String InstalledServiceWARFile = "mfp-adapter-generator.war";
		public static final String DefaultServiceContextRoot = "/mfpadaptergenerator";
		public static final String AdapterGeneratorDirName = "AdapterGenerator";

		public static final String ServiceAppName = "MobileFirst_Operational_Adapter_Generator_Service";
		public static final String ServiceAppDescription = "MobileFirst Operational Adapter Generator Service";
		
		/**
		 * These four role names are the only ones syntaxCheckUsers accepts and exactly the roles
		 * makeSecurityRoleItem declares.
		 */
		public static final String AdapterGenerator_AdminRole = "mfpadmin";
		public static final String AdapterGenerator_InfrastructureRole = "mfpdeployer";
		public static final String AdapterGenerator_SupportRole = "mfpmonitor";
		public static final String AdapterGenerator_DeveloperRole = "mfpoperator";
	}

	protected String getConfigureTaskName() { return PackagingConstants.InstallAdapterGeneratorTaskName; }

	@Override
	protected void syntaxCheckParameters(Operation operation, String elt) throws BuildException {
		// Checks run in this order, and the first BuildException stops the rest.
		syntaxCheckServiceContextRoot(operation, elt);
		syntaxCheckUsers(operation, elt);
		syntaxCheckApplicationServer(operation, elt);
		syntaxCheckProperties(operation, elt, this);
	}

	private void syntaxCheckServiceContextRoot(Operation operation, String elt) throws BuildException {
		String contextRoot = getContextRoot();
	
		// Any value at all is rejected, even one equal to the default "/mfpadaptergenerator"; only
		// an unset context root passes, and then the inherited check still runs.
		if (contextRoot != null) {
			throw new BuildException(MessageFormat.format(
					"Attribute ''{0}'' of element {1} is invalid, because context root cannot be changed.",
					"contextRoot", elt));
		}
		
		super.syntaxCheckContextRoot(operation, elt);
	}

	private void syntaxCheckUsers(Operation operation, String elt) throws BuildException {
		List<UserParameter> userParameters = getUsers();
		
		// An install with no users only prints a notice and returns early, so the list is not
		// rewritten. For other operations an empty list runs the loop zero times and is replaced
		// by an empty copy.
		if ((operation == Operation.INSTALL) && (userParameters.size() == 0)) {
			warnNoAdapterGeneratorUers();
			return;
		}
		
		List<String> supportedRoles= new ArrayList<String>();
		supportedRoles.add(PackagingConstants.AdapterGenerator_AdminRole);
		supportedRoles.add(PackagingConstants.AdapterGenerator_InfrastructureRole);
		supportedRoles.add(PackagingConstants.AdapterGenerator_SupportRole);
		supportedRoles.add(PackagingConstants.AdapterGenerator_DeveloperRole);
		
		// Drop duplicate users (same role and name).
		HashMap<String, UserParameter> parsed= new LinkedHashMap<String, UserParameter>(); 
		for (UserParameter user : userParameters) {
			if (user.getRole() == null) {
				throw new BuildException("The element " + "user" + " is missing an attribute " + "'role'" + ".");
			}
			
			if (user.getName() == null) {
				throw new BuildException("The element " + "user" + " is missing an attribute " + "'name'" + ".");
			}
			
			if (!supportedRoles.contains(user.getRole())) {
				throw new BuildException(MessageFormat.format(
					"The element {0} inside {1}, the attribute ''{2}'' should be {3}, {4}, {5}, or {6}: {7}.",
					"user", elt,
					"role", PackagingConstants.AdapterGenerator_AdminRole, PackagingConstants.AdapterGenerator_InfrastructureRole,
					PackagingConstants.AdapterGenerator_SupportRole, PackagingConstants.AdapterGenerator_DeveloperRole,
					user.getRole()));
			}

			// The separator keeps role and name apart in the key, so ("mfpadmin","alice") listed
			// twice gives one key, while ("mfpmonitor","alice") gives a second entry.
			String key= user.getRole() + "/&&$$%%/" + user.getName();
			// The first occurrence wins, and LinkedHashMap keeps the users in input order.
			if (!parsed.containsKey(key))
				parsed.put(key, user); 

			// Each user that has a password is passed to userItem, duplicates included; a
			// UserItemException becomes a BuildException with the same message.
			if (user.getPassword() != null) {
				try {
					userItem.addUser(user.getName(), user.getPassword());
				} catch (UserItem.UserItemException uie) {
					throw new BuildException(uie.getMessage());
				}
			}
		}

		// A fresh mutable list replaces the configured one, so makeSecurityRoleItem later sees
		// each role/name pair only once.
		setUsers(new ArrayList<UserParameter>(parsed.values()));
	}
	
	@Override
	protected void syntaxCheckWARFileNamesForWebSphere(String elt, String was, String appServerKind) {
		
		String warFile = getServiceWar();
		if (warFile != null) {
			// The suffix test is case-sensitive, so "service.WAR" is rejected; an unset serviceWar
			// is not checked here.
			if (!warFile.endsWith(".war")) {
				throw new BuildException(
						MessageFormat
								.format("The attribute ''{0}'' inside {1} is invalid for use with {2} because it does not end with ''{3}'': {4}.",
										"serviceWar", elt, appServerKind, ".war", warFile));
			}
		}
	}

	/**
	 * No JAR name checks are made for Liberty.
	 */
	@Override
	protected  void syntaxCheckJARFileNamesForLiberty(String elt, String liberty, String appServerKind) {
	
	}
	
	@Override
	protected void syntaxCheckDataSourceKind(DataSourceParameters dsParams, String elt) {
		// Throws without looking at its arguments, so any nested database element fails the syntax
		// check.
		throw new BuildException(MessageFormat.format(
				"{0} doesn''t support the nested ''{1}'' element.",
				getTaskName(), "database"));
	}

    @Override
	protected void validateLibertyCollectiveTargets(WASParameters wasParameters, String wasLabel, String wasElt, String appServerKind) throws BuildException {
		// Only LibertyCollectiveMember targets are checked; other deployment targets pass
		// unchanged.
		for (WASDeploymentTarget target : wasParameters.getDeploymentTargets()) {
			if (target instanceof LibertyCollectiveMember) {
				LibertyCollectiveMember collectiveMemberElt= (LibertyCollectiveMember) target;
				
				String serverName= collectiveMemberElt.getServerName();
				// The null test must come before isEmpty, which would otherwise throw a
				// NullPointerException.
				if (serverName == null)
					throw new BuildException(MessageFormat.format("The element {0} inside {1} inside {2} is missing an attribute ''{3}''.", appServerKind, wasElt, wasLabel, "serverName"));
				if (serverName.isEmpty())
					throw new BuildException(MessageFormat.format("The element {0} inside {1} inside {2}, attribute ''{3}'' cannot be empty.", appServerKind, wasElt, wasLabel, "serverName"));
				String clusterName= collectiveMemberElt.getClusterName();
				if (clusterName == null)
					throw new BuildException(MessageFormat.format("The element {0} inside {1} inside {2} is missing an attribute ''{3}''.", appServerKind, wasElt, wasLabel, "clusterName"));
				if (clusterName.isEmpty())
					throw new BuildException(MessageFormat.format("The element {0} inside {1} inside {2}, attribute ''{3}'' cannot be empty.", appServerKind, wasElt, wasLabel, "clusterName"));
			}
		}
	}
	
	@Override
	protected void validateParameters(Operation operation, String elt) throws BuildException {
		
		// The WAR is validated for every operation, but the application server is validated only
		// for INSTALL and UPDATE.
		validateServiceWar(operation, elt);
		
		if ((operation == Operation.INSTALL) || (operation == Operation.UPDATE)) {
			validateApplicationServer(operation, elt);
		}
	}
	
	protected void validateServiceWar(Operation operation, String elt) throws BuildException {
		String warFile = getServiceWar();
		if (warFile != null) {
			File warFileObj = new File(warFile);
			// An explicit path is only checked for existence here; its ".war" suffix is checked in
			// syntaxCheckWARFileNamesForWebSphere.
			if (!warFileObj.exists()) {
				throw new BuildException(MessageFormat.format(
					"The attribute {1} inside {0}: File ''{2}'' does not exist.",
						elt, "serviceWar", warFile));
			}
		}
		else {
			// With no explicit path, the default file must exist; a null result (class path entry
			// unknown) counts as missing.
			File installedServiceWar = getDefaultServiceWarFile();
			if ((installedServiceWar == null) || (!installedServiceWar.exists())) {
				throw new BuildException(MessageFormat.format(
						"Could not find {0}. The element {1} is missing an attribute ''{2}''.",
						PackagingConstants.InstalledServiceWARFile,
						elt, "serviceWar"));
			}
		}
	}

	/**
	 * Needs an AppServerParams, so it can run only after buildAndProcessItems has built one.
	 */
	protected void validateParametersLate(Operation operation, AppServerParams appserver, String elt) throws BuildException {
		validateLibertyCollectiveConfig(operation, appserver, elt);
	}
	
	/**
	 * Reporting no collective support matches the no-op collective syntax check below.
	 */
	protected boolean hasLibertyCollectiveSupport() {
		return false;
	}

	protected void syntaxCheckLibertyCollectiveTargets(String wasLabel, String wasElt, String appServerKind, List<WASDeploymentTarget> targets) throws BuildException {
		// no-op
	}

	/**
	 * No data source kinds are required, which agrees with syntaxCheckDataSourceKind rejecting
	 * every database element.
	 */
	@Override
	protected String[] getRequiredDataSourceKinds() { return new String[0]; }

	@Override
	protected String[] getTestTables(String kind) throws AssertionError {
		return null;
	}
	
	@Override
	protected String getJNDIName(String kind) {
		return null; 
	}
	
	@Override
	protected void syntaxCheckDatabasePassword(char[] password, DataSourceParameters database, String ds, String dsLabel, String elt) throws BuildException {
		// No-op
	}

	/**
	* Do all the job (i.e., packaging, etc.) and process the items accordingly.
	* {@inheritDoc}
	*/
	@Override
	protected void buildAndProcessItems(Operation operation, String operationLabel, File tmpdir) throws IOException {
			
		AppServerParams appserver= new AppServerParams(getApplicationServers(), operationLabel, tmpdir);
		// The compatibility and late checks run before any item is built, so a failure leaves
		// nothing half-processed.
		checkAppServerCompatibility(operation, appserver, operationLabel);
		validateParametersLate(operation, appserver, operationLabel);
		
		//Compute installation id
		String installation_id = makeInstallationId(appserver, getActualServiceContextRoot(), null);
		
		// A feature item is made only for Liberty, and a collective item only for a collective
		// topology; otherwise null is passed on.
		LibertyFeatureItem featureItem= (appserver.isWasLiberty()) ? makeLibertyFeatureItem(appserver, operation) : null;
		LibertyCollectiveItem libertyCollectiveItem= appserver.isLibertyCollectiveTopology() ? new LibertyCollectiveItem(appserver) : null;
		
		TAIItem taiItem = null;
		
		WebApplicationItem serviceApp= makeAdapterGeneratorServiceAppItem(operationLabel, tmpdir, appserver, operation);
		WebApplicationItem[] webapps= { serviceApp };
		ShortcutItem[] shortcuts= makeShortcutItems();
		
		// No TAI, no JVM properties and only one web application are deployed; userItem carries
		// the users collected in syntaxCheckUsers.
		processItems(operation, appserver, findAppServerEndpoint(appserver), installation_id, null, userItem, new JVMPropertyItem[] { /* no JVM property items */ }, null, featureItem, taiItem, null, libertyCollectiveItem, webapps, null, shortcuts, tmpdir);
	}

	@Override
	protected void deployInWAS(AppServerParams appserver, String installation_id, TAIItem taiItem, UserItem userItem,
			WebApplicationItem[] webapps, File tmpdir) {

		// Only a full-profile server gets its wsadmin timeout raised to 900, ahead of the
		// inherited deployment.
		if (appserver.isWasFullProfile()) {
			try {
				WASActionUtil.wsadminChangeTimeOut(900, appserver, tmpdir);
			} catch (Exception e) {
				System.err.println("*** Warning: ***");
				System.err.println("The current timeout value for wsadmin command was not detected."); 
				System.err.println("You might need to manually increase the value of property com.ibm.SOAP.requestTimeout \n" +
						"in SOAP connector properties file at location <WAS_profile_root>/properties/soap.client.props file.");
				System.err.println("*************");
			}
		}
		
		super.deployInWAS(appserver, installation_id, taiItem, userItem, webapps, tmpdir);
	}
	
	@Override
	protected String getApplicationsGroup() {
		return "IMF-AdapterGenerator";
	}
	
	@Override
	protected String getMainWARFileDescription() {
		return "MobileFirst Operational AdapterGenerator Services WAR file";
	}

	/*
	 * Helpers
	 */
	
	private String getActualServiceContextRoot() {
		// Falls back to "/mfpadaptergenerator" when no context root is set, which is the only case
		// that passes the syntax check.
		String result = getContextRoot();
		if (result == null)
			result = PackagingConstants.DefaultServiceContextRoot;
		return result;
	}

	protected LibertyFeatureItem makeLibertyFeatureItem(AppServerParams appserver, Operation operation) {
		Vector<String> libertyFeatures= new Vector<String>();
		
		String libertyVersion= WASLibertyUtil.getWASLibertyVersion(appserver.was_installDir);
		if ((libertyVersion == null) || (libertyVersion.matches("8.5.0.[0-9]"))) {
			// Unknown version or 8.5.0.x: use the older feature set.
			libertyFeatures.add("jsp");
			libertyFeatures.add("jndi-1.0");
			libertyFeatures.add("servlet");
			libertyFeatures.add("appSecurity-1.0");
		}
		else if ((libertyVersion != null) && (WASLibertyUtil.isVersionGreaterThanOrEqual(libertyVersion, "8.5.5.0"))) {
			libertyFeatures.add("jsp");
			libertyFeatures.add("jndi-1.0");
			libertyFeatures.add("appSecurity-2.0");
		}
		else {
			System.err.println("WARNING: " + MessageFormat.format("Unknown Liberty version: {0} - Considering it supports the features of version 8.5.5.", (libertyVersion != null) ? libertyVersion : "unknown"));
			libertyFeatures.add("jsp");
			libertyFeatures.add("jndi-1.0");
			libertyFeatures.add("appSecurity-2.0");
		}
		
		return new LibertyFeatureItem(libertyFeatures, operation, appserver);
	}

	private ShortcutItem[] makeShortcutItems() {
		Vector<ShortcutItem> result= new Vector<ShortcutItem>();
		// The vector is never filled, so an empty array reaches processItems.
		return result.toArray(new ShortcutItem[0]);
	}
	
	private SecurityRoleItem makeSecurityRoleItem() {
		// All four roles are declared even if no user holds them.
		SecurityRoleItem roles = new SecurityRoleItem(new String[] {
				PackagingConstants.AdapterGenerator_AdminRole,
				PackagingConstants.AdapterGenerator_InfrastructureRole,
				PackagingConstants.AdapterGenerator_SupportRole,
				PackagingConstants.AdapterGenerator_DeveloperRole});
		// Each listed user is mapped to its role, so a name listed under two roles ends up in
		// both.
		for (UserParameter user: getUsers()) {
			roles.addUserToRole(user.getName(), user.getRole());
		}
		
		return roles;
	}
	
	private WebApplicationItem makeAdapterGeneratorServiceAppItem(String operationLabel, File tmpdir, AppServerParams appserver, Operation operation) throws IOException {
		File serviceWar = getActualServiceWarFile();
		String jndiPrefixOverride = "adaptergenerator";
		
		Vector<JNDIPropertyItem> defaultprops= new Vector<JNDIPropertyItem>();
		
		// No default JNDI properties are defined, so this array is empty.
		JNDIPropertyItem[] jndiPropertiesDefaults = defaultprops.toArray(new JNDIPropertyItem[0]);
		File jndiPropertiesDefaultsJythonFile= new File(tmpdir, "adaptergenerator-service-jndi-defaults.py");
		
		LibraryItem library= null;
		
		// Properties set on the task become the service's JNDI properties.
		JNDIPropertyItem[] jndiProperties = collectJNDIProperties(getProperties());
		
		File jndiPropertiesJythonFile= new File(tmpdir, "adaptergenerator-service-jndi.py");
		// The Jython file is written only for a full-profile server, but its File object is passed
		// to the item in every case.
		if (appserver.isWasFullProfile()) {
			writeJNDIPropertiesForJython(jndiProperties, jndiPropertiesJythonFile, operationLabel);
		}

		// Parent-last class loading makes the server look in the web application's own classes
		// before the parent loader's.
		WebApplicationItem.ClassLoaderMode webClassloaderMode = WebApplicationItem.ClassLoaderMode.PARENT_LAST;
		
		// The WAR file's own name is used as the deployed file name; no library or data sources
		// are attached.
		return new WebApplicationItem(serviceWar, serviceWar.getName(), getActualServiceContextRoot(), PackagingConstants.ServiceAppName, PackagingConstants.ServiceAppDescription, new String[] {}, 1, jndiPropertiesDefaults, jndiPropertiesDefaultsJythonFile, jndiProperties, jndiPropertiesJythonFile, jndiPrefixOverride, library, new DataSourceItem[] { }, makeSecurityRoleItem(), webClassloaderMode);
	}

	private File getActualServiceWarFile() {
		// An explicit serviceWar takes precedence over the default location.
		String serviceWar = getServiceWar();
		if (serviceWar != null) {
			return new File(serviceWar);
		}
		else {
			return getDefaultServiceWarFile();
		}
	}
	
	private static File getDefaultServiceWarFile() {
		String thisClassPathEntry = OSEnvUtil.getClassPathEntry(AdapterGeneratorAppServerTask.class);
		if (thisClassPathEntry == null) {
			return null;
		}

		// Goes two directories above the class path entry and then into the generator directory;
		// for example, "/opt/x/lib/ant/tasks.jar" leads to
		// "/opt/x/lib/AdapterGenerator/mfp-adapter-generator.war".
		return new File(new File(new File(thisClassPathEntry).getParentFile().getParentFile(), PackagingConstants.AdapterGeneratorDirName), PackagingConstants.InstalledServiceWARFile);
	}

	private void warnNoAdapterGeneratorUers() {
		// Only informs the user; it does not stop the install.
		System.out.println("*** INFO: ***");
		System.out.println("No user has been specified. You need to define users to acess the IBM MobileFirst Operational AdapterGenerator Console and eventually the Administration features before starting IBM MobileFirst Operational AdapterGenerator.");
		System.out.println("*************");
	}

	@Override
	protected void warnInInstall(AppServerParams appserver, WebApplicationItem[] webapps, TAIItem taiItem) {
		// The inherited install warnings print first, then a note about the ports that cluster
		// nodes use to talk to each other.
		super.warnInInstall(appserver, webapps, taiItem);
		System.out.println("*** INFO: ***");
		System.out.println("The IBM MobileFirst Operational AdapterGenerator uses ports for communication between nodes in a cluster.\n" +
				"See the product documentation for securing those ports: http://ibm.biz/knowctr#SSHS8R_8.0.0/com.ibm.worklight.monitor.doc/monitor/c_op_analytics_security_ports.html");
		System.out.println("*************");
	}
}
