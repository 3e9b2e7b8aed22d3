/*
 * Configures an application server to install, update or uninstall the MobileFirst Push web
 * application as an Ant task built on AppServerTask. Ant fills the attributes and the nested
 * analytics and authorization elements through the setters and adders. They are then checked in
 * stages: syntaxCheckParameters for shape and presence, validateParameters for files and URLs, and
 * validateParametersLate once an AppServerParams describing the target server exists.
 * buildAndProcessItems then assembles the Liberty features, an optional Liberty collective item
 * and one WebApplicationItem, whose JNDI properties, Jython scripts and data source come from
 * makePushAppItem, and hands them all to processItems. The helpers read the analytics and
 * authorization elements back at index 0, which relies on the earlier checks having limited their
 * counts.
 */
package com.ibm.worklight.config.ant.appserver;

import com.ibm.ralsalor.config.ant.AntTaskConstants;
import com.ibm.worklight.config.ant.annotations.PushField;
import com.ibm.ralsalor.config.ant.appserver.AppServerTask;
import com.ibm.ralsalor.config.ant.appserver.internal.AppServerParams;
import com.ibm.ralsalor.config.ant.appserver.internal.Operation;
import com.ibm.ralsalor.config.ant.appserver.internal.ShortcutItem;
import com.ibm.worklight.config.ant.appserver.types.AnalyticsParameters;
import com.ibm.ralsalor.config.ant.appserver.types.AuthorizationServerParameter;
import com.ibm.ralsalor.config.ant.appserver.types.DataSourceParameters;
import com.ibm.ralsalor.config.ant.appserver.types.JNDIProperty;
import com.ibm.ralsalor.config.ant.appserver.types.LibertyCollectiveMember;
import com.ibm.ralsalor.config.ant.appserver.types.WASDeploymentTarget;
import com.ibm.worklight.config.ant.appserver.types.WASParameters;
import com.ibm.worklight.config.ant.internal.PasswordUtil;
import com.ibm.ralsalor.config.helper.appserver.DataSourceItem;
import com.ibm.ralsalor.config.helper.appserver.JNDIPropertyItem;
import com.ibm.ralsalor.config.helper.appserver.JVMPropertyItem;
import com.ibm.ralsalor.config.helper.appserver.LibertyCollectiveItem;
import com.ibm.ralsalor.config.helper.appserver.LibertyFeatureItem;
import com.ibm.ralsalor.config.helper.appserver.LibertyPasswordDecodeFeature;
import com.ibm.ralsalor.config.helper.appserver.LibraryItem;
import com.ibm.ralsalor.config.helper.appserver.WebApplicationItem;
import com.ibm.ralsalor.config.util.appserver.Endpoint;
import com.ibm.ralsalor.config.util.appserver.WASLibertyUtil;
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
 * Abstract, so concrete subclasses supply the rest of the AppServerTask contract. The Push context
 * root here is always PackagingConstants.PushContextRoot and never comes from a contextRoot
 * attribute.
 */
public abstract class PushAppServerTask extends AppServerTask {

	/**
	 * Contains coded constants that are used by this class in making web applications for the various product
	 * components.
	 */
	public static class PackagingConstants {

		/**
		 * Context root for Push stand-alone in the server.
		 */
		public static final String PushContextRoot = "/imfpush";

		/**
		 * Default Runtime context root.
		 */
		public static final String RuntimeDefaultContextRoot = "/mfp";

		/**
		 * Name of the filename - (inside the Push Web directory) for the default installed WAR file for the push
		 * component.
		 */
		public static final String InstalledPushWARFile = "mfp-push-service.war";

		/**
		 * The app name for the Push Web application.
		 */
		public static final String PushAppName = "MobileFirst_Push";

		/**
		 * The short description of the Push Web application.
		 */
		public static final String PushAppDescription = "MobileFirst Push";

		/**
		 * The name of the table that gets used during server startup to verify database connectivity.
		 */
		public static final String PushTestTable = "PUSH_VERSION";

		/**
		 * The description used in {@link DataSourceItem} construction for Push databases.
		 */
		public static final String PushKindDatabaseDescription = "IBM MobileFirst Server Push database";

		/**
		 * The WebSphere Application Server prefix for data source names corresponding to data sources of kind "Push".
		 */
		public static final String PushKindWasPrefix = "imfpush";

		/**
		 * The WebSphere Application Server authentication data name prefix.
		 */
		public static final String PushKindAuthWasPrefix = "imfpush";

		/*
		 * The prefix for the directory containing artifacts to be deployed that do not belong to the WAR file.
		 */
		public static final String PushDirPrefix = "PushService";

	}

	protected PushAppServerTask() {
	}

	/* Parameters specific to configuring a Push component. */

	private String warFile = null;

	public String getWarFile() {
		return this.warFile;
	}

	public void setWarFile(String warFile) {
		this.warFile = warFile;
	}

	/**
	 * Ant fills this through addAnalytics, one entry per nested analytics element. The syntax
	 * check allows zero or one.
	 */
	private List<AnalyticsParameters> analyticsParameters = new ArrayList<AnalyticsParameters>();

	/**
	 * Returns a read-only view, so entries can be added only through addAnalytics.
	 */
	public List<AnalyticsParameters> getAnalyticsParameters() {
		return Collections.unmodifiableList(this.analyticsParameters);
	}

	public void addAnalytics(AnalyticsParameters analyticsParameter) {
		this.analyticsParameters.add(analyticsParameter);
	}

	/**
	 * Holds one entry per nested authorization element. syntaxCheckAuthorization requires exactly
	 * one, and the private getters below read index 0 without a size check.
	 */
	private List<AuthorizationServerParameter> authorizationParameters = new ArrayList<AuthorizationServerParameter>();

	public List<AuthorizationServerParameter> getAuthorizationServerParameter() {
		return Collections.unmodifiableList(this.authorizationParameters);
	}

	public void addAuthorization(AuthorizationServerParameter authorizationParameter) {
		this.authorizationParameters.add(authorizationParameter);
	}

	/**
	 * Raw text of the execute attribute. Only null, "true" or "false" in any letter case pass
	 * syntaxCheckExecute, and shouldExecuteTask treats null as true.
	 */
	private String execute = null;
	
	public String getExecute() {
		return execute;
	}

	public void setExecute(String execute) {
		this.execute = execute;
	}

	/* Abstract superclass methods that this subclass overrides. */

	@Override
	protected String getConfigureTaskName() {
		return "installPush";
	}

	/**
	 * Runs every Push syntax check in a fixed order. The analytics check also replaces the stored
	 * analytics password with its decoded form, which appendJNDIPropertiesForAnalytics later
	 * writes out, so this check has to run before the items are built.
	 */
	@Override
	protected void syntaxCheckParameters(Operation operation, String parentElement) throws BuildException {
		syntaxCheckTaskAttributes(operation, parentElement);
		syntaxCheckExecute(operation, parentElement);
		syntaxCheckContextRoot(operation, parentElement);
		syntaxCheckAnalytics(operation, parentElement);
		syntaxCheckAuthorization(operation, parentElement);
		syntaxCheckProperties(operation, parentElement, this);
		syntaxCheckApplicationServer(operation, parentElement);
		syntaxCheckDataSources(operation, parentElement);
	}

	@Override
	protected void syntaxCheckContextRoot(Operation operation, String parentElement) throws BuildException {
		// The Push application is always deployed at PackagingConstants.PushContextRoot, so any
		// contextRoot attribute is rejected, even an empty string, since only null passes.
		String contextRoot = getContextRoot();
		if (contextRoot != null) {
			throw new BuildException(MessageFormat.format("Attribute ''{0}'' of element {1} must not be defined", "contextRoot",
					parentElement));
		}
	}

	protected void syntaxCheckExecute(Operation operation, String parentElement) throws BuildException {
		String taskExecute = getExecute();
		// Accepts an absent attribute or "true"/"false" in any case, so "TRUE" passes, while "yes"
		// fails with the allowed values listed in the message.
		if (taskExecute != null && !taskExecute.equalsIgnoreCase(Boolean.FALSE.toString())
				&& !taskExecute.equalsIgnoreCase(Boolean.TRUE.toString())) {
			throw new BuildException(MessageFormat.format("Element {0}, attribute ''{1}'' should be one of {2}, {3}: {4}",
				new Object[]{parentElement, "execute", "false", "true", taskExecute}));
		}
	}

	/**
	 * Checks content only when there is exactly one analytics element, the operation is INSTALL
	 * and the element's install flag is set. With zero elements the check passes. With more than
	 * one, the single-element branch is skipped and the final count check fails.
	 */
	private void syntaxCheckAnalytics(Operation operation, String parentElement) throws BuildException {

		final String analyticsElement = "<analytics>";

		List<AnalyticsParameters> analytics = getAnalyticsParameters();

		if (analytics.size() == 1) {

			AnalyticsParameters analyticsParams = this.getAnalyticsParameters().get(0);

			if (operation == Operation.INSTALL && analyticsParams.isInstall()) {

				String analyticsURL = analyticsParams.getAnalyticsURL();
				if (analyticsURL == null) {
					throw new BuildException(MessageFormat.format("Element {0} inside {1} lacks an attribute ''{2}''.",
							analyticsElement, parentElement, "analyticsURL"));
				}

				String username = analyticsParams.getUsername();
				if (username == null) {
					throw new BuildException(MessageFormat.format("Element {0} inside {1} lacks an attribute ''{2}''.",
							analyticsElement, parentElement, "username"));
				}

				String password = analyticsParams.getPassword();
				if (password == null) {
					throw new BuildException(MessageFormat.format("Element {0} inside {1} lacks an attribute ''{2}''.",
							analyticsElement, parentElement, "password"));
				}

				// PasswordUtil.getPassword resolves the attribute using the analytics role's JVM
				// property name and a prompt naming the analytics product. The decoded result is
				// then rejected if it equals the fixed asterisk mask or is empty.
				AntTaskConstants.PasswordRole role = AntTaskConstants.AnalyticsPassword;
				String prompt = MessageFormat.format(role.promptFMT, "IBM MobileFirst Operational Analytics");
				String decodedPassword = new String(PasswordUtil.getPassword(password, role.jvmPropertyName, prompt));
				if ("************".equals(decodedPassword)) {
					throw new BuildException(MessageFormat.format("Element {0} inside {1}, attribute ''{2}'' is wrong.",
							analyticsElement, parentElement, "password"));
				}
				if (decodedPassword.length() == 0) {
					throw new BuildException(MessageFormat.format("Element {0} inside {1}, attribute ''{2}'' is empty.", 
							analyticsElement, parentElement, "password"));
				}
				// Stores the decoded text back on the parameters, so later readers such as
				// appendJNDIPropertiesForAnalytics see it instead of the attribute's raw value.
				analyticsParams.setPassword(new String(decodedPassword));
			}
		}
		if (analytics.size() > 1) {
			throw new BuildException(MessageFormat.format("Too many {0} elements inside {1}.",  analyticsElement,
					parentElement));
		}
	}

	private void syntaxCheckAuthorization(Operation operation, String parentElement) throws BuildException {
		final String authorizationElement = "<authorization>";

		// Requires exactly one authorization element here. Its attribute contents are checked
		// later in validateAuthorization, once the server details are known.
		List<AuthorizationServerParameter> authorization = getAuthorizationServerParameter();

		if (authorization.size() == 0) {
			throw new BuildException(MessageFormat.format("Element {0} lacks an element {1}.",
					parentElement, authorizationElement));
		}
		if (authorization.size() > 1) {
			throw new BuildException(MessageFormat.format("Too many {0} elements inside {1}.",
					authorizationElement, parentElement));
		}

	}

	@Override
	protected void syntaxCheckWARFileNamesForWebSphere(String parentElement, String middleElement, String childElement) {
		String warFile = getWarFile();
		// Only an explicitly given warFile is checked for the .war suffix. Null, which stands for
		// the default WAR, passes.
		if (warFile != null && !warFile.endsWith(".war")) {
			throw new BuildException(MessageFormat.format("The attribute ''{0}'' inside {1} is invalid for use with {2} because it does not end with ''{3}'': {4}."
					, "warFile", parentElement, childElement, ".war", warFile));
		}
	}

	@Override
	protected void syntaxCheckDataSourceKind(DataSourceParameters dataSource, String parentElement) {
		// Push data source kind check.
		String kind = dataSource.getKind();
		// The comparison is case-sensitive, so only the exact kind "Push" is accepted; "push"
		// fails.
		if (!kind.equals("Push")) {
			throw new BuildException(MessageFormat.format("Element {0} inside {1}, attribute ''{2}'' should be {3} : {4}",
					"<database>", parentElement, "kind", "Push", kind));
		}
	}

	@Override
	protected String[] getRequiredDataSourceKinds() {
		// Push must define a push database.
		return new String[] { "Push" };
	}
	
	/**
	 * Empty body, so no database password rule is applied for Push.
	 */
	@Override
	protected void syntaxCheckDatabasePassword(char[] password, DataSourceParameters dsParameters, String parentElement, String middleElement, String childElement) throws BuildException {
	}

	/* Abstract superclass methods that this subclass introduces and then overrides. */

	@Override
	protected void validateParameters(Operation operation, String parentElement) throws BuildException {

		// WAR presence matters only when something is deployed, so UNINSTALL skips that check.
		// Analytics URL and username are checked only on INSTALL, matching makePushAppItem, which
		// adds analytics properties only then.
		if (operation != Operation.UNINSTALL) {
			validateWarFile(operation, parentElement);
		}

		if (operation == Operation.INSTALL) {
			validateAnalytics(operation, parentElement);
		}

		validateApplicationServer(operation, parentElement);

		validateDataSources(operation, parentElement);
	}

	/**
	 * Called from buildAndProcessItems after AppServerParams exists, because the authorization
	 * check depends on the server's profile and WAS scope. validateLibertyCollectiveConfig
	 * receives the same server description.
	 */
	protected void validateParametersLate(Operation operation, AppServerParams appserver,
			String parentElement) throws BuildException {

		validateAuthorization(operation, appserver, parentElement);
		
		validateLibertyCollectiveConfig(operation, appserver, parentElement);
	}

	@Override
	protected void validateLibertyCollectiveTargets(WASParameters was, String parentElement, String middleElement,
			String childElement) throws BuildException {

		// Only LibertyCollectiveMember targets are inspected; other target types pass untouched.
		// Each member needs a non-null, non-empty serverName and then clusterName, and the first
		// one that fails is the one reported.
		for (WASDeploymentTarget target : was.getDeploymentTargets()) {
			if (target instanceof LibertyCollectiveMember) {
				LibertyCollectiveMember collectiveMemberElt = (LibertyCollectiveMember) target;
				String serverName = collectiveMemberElt.getServerName();
				if (serverName == null) {
					throw new BuildException(MessageFormat.format("The element {0} inside {1} inside {2} is missing an attribute ''{3}''.", childElement, 
							middleElement, parentElement, "serverName"));
				}
				if (serverName.isEmpty()) {
					throw new BuildException(MessageFormat.format("The element {0} inside {1} inside {2}, attribute ''{3}'' cannot be empty.", childElement, 
							middleElement, parentElement, "serverName"));
				}
				String clusterName = collectiveMemberElt.getClusterName();
				if (clusterName == null) {
					throw new BuildException(MessageFormat.format("The element {0} inside {1} inside {2} is missing an attribute ''{3}''.", childElement, 
							middleElement, parentElement, "clusterName"));
				}
				if (clusterName.isEmpty()) {
					throw new BuildException(MessageFormat.format("The element {0} inside {1} inside {2}, attribute ''{3}'' cannot be empty.", childElement, 
							middleElement, parentElement, "clusterName"));
				}
			}
		}

	}

	/* Push-specific auxiliary methods. */

	protected void validateWarFile(Operation operation, String parentElement) throws BuildException {

		// Returns at once for UNINSTALL, so a direct caller needs no guard of its own.
		if (Operation.UNINSTALL == operation) {
			return;
		}

		String warFile = this.getWarFile();
		// An explicit path must name an existing file. Otherwise the default WAR must be locatable
		// and exist, and that error names both the expected file name and the warFile attribute.
		if (warFile != null) {
			File installedServiceWar = new File(warFile);
			if (!installedServiceWar.exists()) {
				throw new BuildException(MessageFormat.format("The attribute {1} inside {0}: File ''{2}'' does not exist.",
						parentElement, "warFile", warFile));
			}
		} else {
			File installedServiceWar = getDefaultPushWarFile();
			if (installedServiceWar == null || !installedServiceWar.exists()) {
				throw new BuildException(MessageFormat.format("Could not find {0}. The element {1} is missing an attribute ''{2}''.",
						PackagingConstants.InstalledPushWARFile, parentElement, "warFile"));
			}
		}
	}

	protected void validateAnalytics(Operation operation, String parentElement) throws BuildException {

		final String analyticsElement = "<analytics>";

		// Acts only for a single analytics element with install set. analyticsURL must parse as a
		// java.net.URL, which needs a known protocol, and username must be non-null.
		if (this.getAnalyticsParameters().size() == 1) {

			AnalyticsParameters analytics = this.getAnalyticsParameters().get(0);

			if (!analytics.isInstall()) {
				return;
			}

			String analyticsURLString = analytics.getAnalyticsURL();

			try {
				new URL(analyticsURLString);
			} catch (MalformedURLException mue) {
				throw new BuildException(MessageFormat.format("Attribute ''{0}'' of element {1} inside {2} refers to an invalid URL : ''{3}''. ",
						"analyticsURL", analyticsElement, parentElement, analyticsURLString));
			}
			String username = analytics.getUsername();
			
			if (username == null) {
				throw new BuildException(MessageFormat.format("Attribute ''{0}'' of element {1} inside {2} is invalid, because no username is provided. ", 
						"username", analyticsElement, parentElement));
			}
		}
	}

	protected void validateAuthorization(Operation operation, AppServerParams appserver, String parentElement)
			throws BuildException {
		final String authorizationElement = "<authorization>";
		// With one authorization element, authorizationURL may be null or empty only when auto is
		// true. pushClientID and pushClientSecret must always be non-empty, and any URL that is
		// given must parse.
		if (this.getAuthorizationServerParameter().size() == 1) {

			AuthorizationServerParameter authorization = this.getAuthorizationServerParameter().get(0);

			String authorizationURLString = authorization.getAuthorizationURL();
			String pushClientID = authorization.getPushClientID();
			String pushClientSecret = authorization.getPushClientSecret();
			boolean auto = authorization.getAuto();

			if ((authorizationURLString == null || "".equals(authorizationURLString)) && !auto) {
				throw new BuildException(MessageFormat.format("Mandatory Attribute ''{0}'' of element {1} inside {2} is missing. ",
						"authorizationURL", authorizationElement, parentElement));
			}
			if (pushClientID == null || "".equals(pushClientID)) {
				throw new BuildException(MessageFormat.format("Mandatory Attribute ''{0}'' of element {1} inside {2} is missing. ",
						"pushClientID", authorizationElement, parentElement));
			}
			if (pushClientSecret == null || "".equals(pushClientSecret)){
				throw new BuildException(MessageFormat.format("Mandatory Attribute ''{0}'' of element {1} inside {2} is missing. ",
						"pushClientSecret", authorizationElement, parentElement));
			}
			
			if (authorizationURLString != null && !"".equals(authorizationURLString)){
				try {
					new URL(authorizationURLString);
				} catch (MalformedURLException mue) {
					throw new BuildException(MessageFormat.format("Attribute ''{0}'' of element {1} inside {2} refers to an invalid URL : ''{3}''. ",
							"authorizationURL", authorizationElement, parentElement, authorizationURLString));
				}
			}

			// With auto set, the URL is derived from this server's own endpoint, which is refused
			// on a WAS full profile at nd-cluster or nd-node scope. For example, auto true with
			// was_scope "nd-node" fails, while the same scope with auto false passes.
			if (auto && appserver.isWasFullProfile() && (appserver.was_scope.equals("nd-cluster") || appserver.was_scope.equals("nd-node"))){
				throw new BuildException(MessageFormat.format("Attribute ''{0}'' of element {1} inside {2} must be set to false. ",
						"auto", authorizationElement, parentElement));
			}
		}

	}

	/**
	 * Locates the default WAR relative to the class path entry that holds this class: an entry
	 * A/B/c yields A/PushService/mfp-push-service.war. Returns null only when no entry is found.
	 * Whether the file exists is checked in validateWarFile.
	 */
	private File getDefaultPushWarFile() {
		final String thisClassPathEntry = OSEnvUtil.getClassPathEntry(PushAppServerTask.class);
		if (thisClassPathEntry == null) {
			return null;
		}
		// The literal directory name equals PackagingConstants.PushDirPrefix.
		final File pushWebDir = new File(new File(new File(thisClassPathEntry).getParentFile().getParentFile(),
				"PushService"), PackagingConstants.InstalledPushWARFile);

		return pushWebDir;
	}

	/**
	 * Builds the URL used when auto is set: the server endpoint with one trailing slash removed,
	 * then the runtime context root, then "/api". An endpoint E/ with no runtimeContextRoot gives
	 * E/mfp/api, the same result as endpoint E. Returns null when no endpoint is found.
	 */
	private String getDefaultAuthorizationURL(AppServerParams appserver) {
		Endpoint appserver_endpoint = findAppServerEndpoint(appserver);
		String endpoint = null;
		if (appserver_endpoint != null) {
			String serverEndpoint = appserver_endpoint.getURL();
			String runtimeContextRoot = getRuntimeContextRoot();
			if (serverEndpoint.length() > 0 && serverEndpoint.charAt(serverEndpoint.length() - 1) == '/') {
				endpoint = serverEndpoint.substring(0, serverEndpoint.length() - 1) + runtimeContextRoot + "/api";
			} else {
				endpoint = appserver_endpoint.getURL() + runtimeContextRoot + "/api";
			}
		}
		return endpoint;
	}
	
	/**
	 * Normalises the runtime context root. Null or empty becomes "/mfp", and a missing leading
	 * slash is added, so "mfpRuntime" becomes "/mfpRuntime".
	 */
	private String getRuntimeContextRoot() {
		AuthorizationServerParameter authorization = this.getAuthorizationServerParameter().get(0);
		String runtimeContextRoot = authorization.getRuntimeContextRoot();
		if (runtimeContextRoot == null || "".equals(runtimeContextRoot)){
			runtimeContextRoot = PackagingConstants.RuntimeDefaultContextRoot;
		}
		if (!runtimeContextRoot.startsWith("/")){
			runtimeContextRoot = "/" + runtimeContextRoot;
		}
		return runtimeContextRoot;
	}
	
	/**
	 * Appends the API segment with exactly one slash, so ".../auth/" and ".../auth" both become
	 * ".../auth/api". It needs a non-null URL, which validateAuthorization ensures whenever auto
	 * is false, and that is the only case in which appendJNDIPropertiesForAuthorization calls it.
	 */
	private String getAuthorizationURL() {
		AuthorizationServerParameter authorization = this.getAuthorizationServerParameter().get(0);
		String authorizationURL = authorization.getAuthorizationURL();
		if (authorizationURL.endsWith("/")){
			authorizationURL += "api";
		}
		else{
			authorizationURL += "/api";
		}
		return authorizationURL;
	}

	private boolean getAuto() {
		AuthorizationServerParameter authorization = this.getAuthorizationServerParameter().get(0);
		return authorization.getAuto();
	}
	
	private String getPushClientID() {
		AuthorizationServerParameter authorization = this.getAuthorizationServerParameter().get(0);
		return authorization.getPushClientID();
	}

	private String getPushClientSecret() {
		AuthorizationServerParameter authorization = this.getAuthorizationServerParameter().get(0);
		return authorization.getPushClientSecret();
	}

	/**
	 * Makes the same WAR choice as validateWarFile: the explicit warFile, or else the default.
	 * makePushAppItem uses the result both as the file to deploy and for the application's file
	 * name.
	 */
	private File getActualPushWarFile() {
		String fileName = getWarFile();
		if (fileName != null) {
			return new File(fileName);
		} else {
			return getDefaultPushWarFile();
		}
	}

	@Override
	protected String[] getTestTables(String kind) {
		// Returns a single table name, PUSH_VERSION, for kind "Push". Any other kind raises
		// AssertionError.
		String[] tableNames = { null };
		if (kind.equals("Push")) {
			tableNames[0] = PackagingConstants.PushTestTable;
		} else {
			throw new AssertionError("invalid kind");
		}
		return tableNames;
	}

	/**
	 * Depending on the operation and application server information, create and return a
	 * {@link LibertyFeatureItem} that declares the Liberty features needed by the Push web application.
	 */
	protected LibertyFeatureItem makeLibertyFeatureItem(AppServerParams appserver, Operation operation) {

		Vector<String> libertyFeatures = new Vector<String>();

		String libertyVersion = WASLibertyUtil.getWASLibertyVersion(appserver.was_installDir);
		if (libertyVersion == null || libertyVersion.matches("8.5.0.[0-9]")) {
			libertyFeatures.add("ssl-1.0");
			libertyFeatures.add("servlet");
			libertyFeatures.add("usr:MFPDecoderFeature-1.0");
			// A Cloudant data source needs no JDBC, so jdbc is added only for relational
			// databases.
			if (!isCloudantDataSource()) {
				libertyFeatures.add("jdbc");
			}
			libertyFeatures.add("jndi-1.0");
		}
		else if (libertyVersion != null && WASLibertyUtil.isVersionGreaterThanOrEqual(libertyVersion, "8.5.5.0")) {
			// Newer Liberty gets one of jdbc or jndi-1.0, chosen by data source type. ssl-1.0 is
			// left out in a collective topology, and collective members also get
			// clusterMember-1.0.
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
			System.err.println("WARNING: " + MessageFormat.format("Unknown Liberty version: {0} - Considering it supports the features of version 8.5.5.",
					libertyVersion != null ? libertyVersion : "unknown"));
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
		
		return new LibertyFeatureItem(libertyFeatures, operation, appserver);
	}

	/* Code to actually configure the application server, driven from super.configure(). */

	@Override
	protected void buildAndProcessItems(Operation operation, String parentElement, File tmpdir) throws IOException {

		// AppServerParams is built from the nested application server elements and tmpdir. Every
		// later step reads the server type, profile, scope and topology from it.
		AppServerParams appserver = new AppServerParams(getApplicationServers(), parentElement, tmpdir);

		checkAppServerCompatibility(operation, appserver, parentElement);

		// Late validation needs appserver, so it runs here rather than in validateParameters.
		validateParametersLate(operation, appserver, parentElement);

		if (operation == Operation.INSTALL) {
			checkAppServerUserAuthMechanism(appserver);
		}

		String pushContextRoot = PackagingConstants.PushContextRoot;
		// The installation id comes from the fixed Push context root. It is reused for the WAS and
		// Liberty resource directories and passed into the Cloudant properties.
		String installationId = makeInstallationId(appserver, pushContextRoot, null);

		// Liberty features and the collective item are built only for matching servers and are
		// null otherwise.
		LibertyFeatureItem featureItem = appserver.isWasLiberty() ? makeLibertyFeatureItem(appserver, operation) : null;

		Endpoint appserver_endpoint = findAppServerEndpoint(appserver);

		LibertyCollectiveItem libertyCollectiveItem = appserver.isLibertyCollectiveTopology() ? new LibertyCollectiveItem(
				appserver) : null;

		WebApplicationItem pushWebapp = makePushAppItem(parentElement, tmpdir, appserver, operation, appserver_endpoint,
				installationId, pushContextRoot);

		// Exactly one web application is deployed, and the shortcuts array is always empty.
		WebApplicationItem[] webapps = new WebApplicationItem[] { pushWebapp };
		ShortcutItem[] shortcuts = makeShortcutItems();

		// processItems gets an empty JVM property array and a LibertyPasswordDecodeFeature on
		// every operation, plus the WAS resource directory, which is null on Liberty.
		processItems(operation, appserver, appserver_endpoint, installationId, null, null, new JVMPropertyItem[0], null, featureItem,
				null, new LibertyPasswordDecodeFeature(), libertyCollectiveItem, webapps, makeWasResourceDir(appserver,
					installationId), shortcuts, tmpdir);
	}

	/**
	 * This method creates, configures, and returns the resources needed for the MobileFirst Push service stand alone
	 * web application.
	 */
	private WebApplicationItem makePushAppItem(String parentElement, File tmpdir, AppServerParams appserver,
			Operation operation, Endpoint appserver_endpoint, String installationId, String pushContextRoot)
			throws IOException {
		File push_war = getActualPushWarFile();
		DataSourceParameters pushDataSource = null;
		DataSourceParams push_datasource;

		// Outside UPDATE, every data source must be of kind Push, and if several are given the
		// last one is used.
		if (operation != Operation.UPDATE) {

			for (DataSourceParameters dataSource : getDataSources()) {
				String kind = dataSource.getKind();
				if (kind.equals("Push")) {
					pushDataSource = dataSource;
				} else {
					throw new AssertionError("invalid kind");
				}
			}
			if (pushDataSource == null) {
				// This indicates an internal error due to missing validations
				throw new IllegalStateException();
			}
		}

		/* Build the parameters of the push data source. */

		if (operation != Operation.UPDATE) {

			// Outside UPDATE, the parameters come from the chosen data source and
			// unpackDerbyIfRequired may unpack into tmpdir; on UPDATE an empty DataSourceParams is
			// used.
			push_datasource = new DataSourceParams(pushDataSource, operation, appserver.selection, appserver.was_profile, tmpdir);
			unpackDerbyIfRequired(push_datasource, tmpdir);

		} else {
			push_datasource = new DataSourceParams();
		}

		/* Add JNDI properties for the push.war program. */

		List<JNDIProperty> properties = getProperties();
		// User properties are merged with an empty map and then turned into items. The Jython
		// script is written only for a WAS full profile, but its File is passed to the web
		// application in every case.
		HashMap<String, String> toMerge = new HashMap<String, String>();
		properties = JNDIProperty.merge(properties, toMerge, true);

		JNDIPropertyItem[] push_war_jndi = collectJNDIProperties(properties);
		File push_war_jndi_py = new File(tmpdir, "mfp-push-jndi.py");
		if (appserver.isWasFullProfile()) {
			writeJNDIPropertiesForJython(push_war_jndi, push_war_jndi_py, parentElement);
		}

		/* Default JNDI properties for the push.war program. */

		Vector<JNDIPropertyItem> defaultProperties = new Vector<JNDIPropertyItem>();
		// Analytics properties are added only on INSTALL with an analytics element whose install
		// flag is set. By then syntaxCheckAnalytics has replaced the password with its decoded
		// form.
		if (!getAnalyticsParameters().isEmpty() && this.getAnalyticsParameters().get(0).isInstall() && operation == Operation.INSTALL) {
			System.out.println(MessageFormat.format("Adding configuration for {0}", "MobileFirst Operational Analytics"));
			defaultProperties = appendJNDIPropertiesForAnalytics(defaultProperties);
		}

		// Authorization properties are added only on INSTALL.
		if (operation == Operation.INSTALL) {
			defaultProperties = appendJNDIPropertiesForAuthorization(defaultProperties, appserver);
		}
		
		// Add a cloudant configuration if the datasource is a cloudant one 
		if (push_datasource.selection.equals("cloudant")) {
			// The Cloudant helper sets its own mfp.push.db.type of CLOUDANT, so each branch sets
			// exactly one db type property.
			defaultProperties = appendJNDIPropertiesForCloudant(defaultProperties, push_datasource, installationId);
		} else {
			// Choose a relational datasource for Push
			defaultProperties.add(new JNDIPropertyItem("mfp.push.db.type", "java.lang.String", "DB"));
		}

		// The defaults go into a second Jython script, which is again written only for a WAS full
		// profile.
		JNDIPropertyItem[] push_war_jndi_defaults = defaultProperties.toArray(new JNDIPropertyItem[0]);
		File push_war_jndi_defaults_py = new File(tmpdir, "mfp-push-jndi-defaults.py");
		if (appserver.isWasFullProfile()) {
			writeJNDIPropertiesForJython(push_war_jndi_defaults, push_war_jndi_defaults_py, parentElement);
		}

		/* Data sources for the Push web application. */

		LibraryItem library = null;

		List<DataSourceItem> dataSourcesList = new ArrayList<DataSourceItem>();

		// The JDBC-library flag passed to createDataSourceItem is true only for Oracle.
		boolean libertyReferenceJDBCLibInApp = push_datasource.isForOracle();

		// Cloudant settings travel as JNDI properties, so with Cloudant the data source list stays
		// empty.
		if (!push_datasource.selection.equals("cloudant")) {
		
			// The driver directory is chosen from both resource directories, and for any server at
			// most one of them is non-null.
			DataSourceItem pushDataSourceItem = createDataSourceItem("Push",
					PackagingConstants.PushKindDatabaseDescription, PackagingConstants.PushKindWasPrefix,
					PackagingConstants.PushKindAuthWasPrefix, libertyReferenceJDBCLibInApp, push_datasource, 
					chooseDriverDirInAppServer(push_datasource, appserver, makeLibertyResourceDir(appserver, installationId),
							makeWasResourceDir(appserver, installationId)), appserver);
	
			dataSourcesList.add(pushDataSourceItem);
		}
		
		DataSourceItem[] dataSources = dataSourcesList.toArray(new DataSourceItem[0]);

		/* Build the web application item. */

		WebApplicationItem pushWebapp = (new WebApplicationItem(push_war, push_war.getName(), pushContextRoot,
				PackagingConstants.PushAppName, PackagingConstants.PushAppDescription, new String[0],
				1, push_war_jndi_defaults, push_war_jndi_defaults_py, push_war_jndi,
				push_war_jndi_py, null, library, dataSources, null, WebApplicationItem.ClassLoaderMode.PARENT_LAST));

		return pushWebapp;
	}

	/* Auxiliary methods for starting up. */

	/**
	 * This method will return the location for all of the push service resources (with the exception of shared
	 * libraries for JDBC) for non-Liberty application servers. <br/>
	 * <em>If using a Liberty profile of AppServer, <code>null</code> is returned.</em>
	 */
	private String makeWasResourceDir(AppServerParams appServer, String applicationId) {
		// Only WAS that is not Liberty gets a path. An empty id gives was_resourcesDir +
		// "/PushService", and id "abc" gives was_resourcesDir + "/PushService_abc".
		if (appServer.selection.equals("was") && !appServer.was_profile.equals("Liberty")) {
			String was_resourcesDir_suffix;
			if (applicationId.equals("")) {
				was_resourcesDir_suffix = "/" + PackagingConstants.PushDirPrefix;
			} else {
				was_resourcesDir_suffix = "/" + PackagingConstants.PushDirPrefix + "_" + applicationId;
			}
			return appServer.was_resourcesDir + was_resourcesDir_suffix;
		}
		return null;
	}

	/**
	 * This method will return the location for all of the push service resources (with the exception of shared
	 * libraries for JDBC) for Liberty application servers. <br/>
	 * If not using the Liberty profile of application server, then <code>null</code> is returned.
	 */
	private File makeLibertyResourceDir(AppServerParams appServer, String applicationId) {
		// Liberty gets the shared resources directory itself for an empty id, or a subdirectory
		// named after the id.
		if (appServer.selection.equals("was") && appServer.was_profile.equals("Liberty")) {
			if ("".equals(applicationId)) {
				return appServer.wasLiberty_sharedResourcesDir;
			} else {
				return new File(appServer.wasLiberty_sharedResourcesDir, applicationId);
			}
		}
		return null;
	}

	/* Auxiliary methods for making additional types of deployment items. */

	private ShortcutItem[] makeShortcutItems() {
		// No shortcuts are defined for Push, so this always returns an empty array.
		Vector<ShortcutItem> result = new Vector<ShortcutItem>();
		return result.toArray(new ShortcutItem[0]);
	}

	/**
	 * Adds four string properties from the single analytics element: endpoint, user, password and
	 * the analytics plugin class. The element must exist, as makePushAppItem checks before
	 * calling.
	 */
	public Vector<JNDIPropertyItem> appendJNDIPropertiesForAnalytics(Vector<JNDIPropertyItem> defaultProperties) {
		AnalyticsParameters analyticsParameters = this.getAnalyticsParameters().get(0);
		String analyticsURL = analyticsParameters.getAnalyticsURL();
		String username = analyticsParameters.getUsername();
		String password = analyticsParameters.getPassword();

		defaultProperties.add(new JNDIPropertyItem("mfp.push.analytics.endpoint", "java.lang.String", analyticsURL));
		defaultProperties.add(new JNDIPropertyItem("mfp.push.analytics.user", "java.lang.String", username));
		defaultProperties.add(new JNDIPropertyItem("mfp.push.analytics.password", "java.lang.String", password));
		defaultProperties.add(new JNDIPropertyItem("mfp.push.services.ext.analytics", "java.lang.String",
				"com.ibm.mfp.push.server.analytics.plugin.AnalyticsPlugin"));

		return defaultProperties;
	}

	/**
	 * Picks the authorization URL by auto: derived from the server endpoint, or the configured URL
	 * with the API segment appended. It then adds the URL, client id, client secret and the OAuth
	 * security plugin class. With auto set and no endpoint found, the URL value is null.
	 */
	public Vector<JNDIPropertyItem> appendJNDIPropertiesForAuthorization(Vector<JNDIPropertyItem> defaultProperties,
			AppServerParams appserver) {
		
		String authorizationURL = "";
		if (this.getAuto()){
			authorizationURL = getDefaultAuthorizationURL(appserver);
		}
		else{
			authorizationURL = getAuthorizationURL();
		}
		String pushClientID = getPushClientID();
		String pushClientSecret = getPushClientSecret();

		defaultProperties.add(new JNDIPropertyItem("mfp.push.authorization.server.url", "java.lang.String",
				authorizationURL));
		defaultProperties.add(new JNDIPropertyItem("mfp.push.authorization.client.id", "java.lang.String", pushClientID));
		defaultProperties.add(new JNDIPropertyItem("mfp.push.authorization.client.secret", "java.lang.String", pushClientSecret));
		defaultProperties.add(new JNDIPropertyItem("mfp.push.services.ext.security", "java.lang.String",
				"com.ibm.mfp.push.server.security.plugin.OAuthSecurityPlugin"));

		return defaultProperties;
	}
	
	/**
	 * This method appends defaultProperties with cloudant properties for mfp push: db type, url, username, password,
	 * and the optional db name prefix, full db name, timeouts, connection limit and proxy settings that are set.
	 * @return appended default properties
	 */
	public static Vector<JNDIPropertyItem> appendJNDIPropertiesForCloudant(Vector<JNDIPropertyItem> defaultProperties, DataSourceParams push_datasource, String push_id) {

		// The type, URL, user name and password entries are added unconditionally, whatever their
		// values.
		defaultProperties.add(new JNDIPropertyItem("mfp.push.db.type", "java.lang.String", "CLOUDANT"));
		defaultProperties.add(new JNDIPropertyItem("mfp.push.db.cloudant.url", "java.lang.String", push_datasource.cloudant_url));
		defaultProperties.add(new JNDIPropertyItem("mfp.push.db.cloudant.username", "java.lang.String", push_datasource.cloudant_user_name));
		defaultProperties.add(new JNDIPropertyItem("mfp.push.db.cloudant.password", "java.lang.String", push_datasource.cloudant_user_password));

		// Each optional setting is added only when non-null, and an absent one produces no
		// property at all.
		if (push_datasource.cloudant_db_name_prefix != null) {
			defaultProperties.add(new JNDIPropertyItem("mfp.push.db.cloudant.dbNamePrefix", "java.lang.String", push_datasource.cloudant_db_name_prefix));
		}
		if (push_datasource.cloudant_db_name_full != null) {
			defaultProperties.add(new JNDIPropertyItem("mfp.push.db.cloudant.dbName", "java.lang.String", push_datasource.cloudant_db_name_full));
		}
		if (push_datasource.cloudant_connect_timeout != null) {
			defaultProperties.add(new JNDIPropertyItem("mfp.push.db.cloudant.connectTimeout", "java.lang.String", push_datasource.cloudant_connect_timeout));
		}
		if (push_datasource.cloudant_socket_timeout != null) {
			defaultProperties.add(new JNDIPropertyItem("mfp.push.db.cloudant.socketTimeout", "java.lang.String", push_datasource.cloudant_socket_timeout));
		}
		if (push_datasource.cloudant_max_connections != null) {
			defaultProperties.add(new JNDIPropertyItem("mfp.push.db.cloudant.maxConnections", "java.lang.String", push_datasource.cloudant_max_connections));
		}
		if (push_datasource.cloudant_proxy_host != null) {
			defaultProperties.add(new JNDIPropertyItem("mfp.push.db.cloudant.proxyHost", "java.lang.String", push_datasource.cloudant_proxy_host));
		}
		if (push_datasource.cloudant_proxy_port != null) {
			defaultProperties.add(new JNDIPropertyItem("mfp.push.db.cloudant.proxyPort", "java.lang.String", push_datasource.cloudant_proxy_port));
		}
		
		return defaultProperties;
	}	

	@Override
	protected String getJNDIName(String kind) {

		// Push uses a single data source, bound at jdbc/imfPushDS. Any other kind raises
		// AssertionError.
		if (kind.equals("Push")) {
			return "jdbc/imfPushDS";
		} else {
			throw new AssertionError("invalid kind");
		}

	}

	@Override
	protected void syntaxCheckLibertyCollectiveTargets(String parentElement, String middleElement, String childElement, List<WASDeploymentTarget> targets) throws BuildException {
		// Only collective member targets are accepted for Push, checked against PushField.class
		// through the shared type check.
		syntaxCheckLibertyCollectiveTargetType(AppServerParams.LibertyCollectiveTarget.Member, PushField.class, targets, parentElement, middleElement, childElement);
	}

	@Override
	protected void syntaxCheckJARFileNamesForLiberty(String parentElement, String middleElement, String childElement) {
		// Nothing to check for push
	}

	@Override
	protected String getMainWARFileDescription() {
		return "MobileFirst Push WAR file";
	}

	@Override
	protected String getApplicationsGroup() {
		return "push";
	}

	/**
	 * Push never substitutes Cloudant for a relational kind, yet it does request a Cloudant
	 * database name and declares Liberty collective support.
	 */
	@Override
	protected boolean supportsCloudantAsRelationalSubstitute(String kind) {
		return false;
	}

	@Override
	protected boolean requestCloudantDBName(String kind) {
		return true;
	}
	
	@Override
	protected boolean shouldExecuteTask() {
		String taskExecute = this.getExecute();
		// Null execute means run. Otherwise only "true" in any case runs, so "False" skips the
		// task.
		return (taskExecute == null) ? Boolean.TRUE : Boolean.TRUE.toString().equalsIgnoreCase(taskExecute);
	}
	
	@Override
	protected boolean hasLibertyCollectiveSupport() {
		return true;
	}

}
