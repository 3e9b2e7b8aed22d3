/*
 * Drives an Ant task that installs, updates or uninstalls web applications on Tomcat, Liberty or a
 * full-profile WebSphere server. doExecute runs the stages in a fixed order: syntax checks of the
 * nested elements (which also fetch and decode passwords), an early exit when the task is
 * disabled, validation against the installed server and databases, then building and processing
 * items inside a temporary directory that is removed at the end. processItems dispatches on the
 * Operation. Tomcat and Liberty are changed by editing their configuration files after a backup,
 * while a full profile is driven by positional arguments to a was.py script run through wsadmin.
 * The collected elements and decoded passwords live in the task's fields and parameter objects and
 * are shared by all stages.
 */
package com.ibm.ralsalor.config.ant.appserver;

import com.ibm.ralsalor.config.ant.AntTaskConstants;
import com.ibm.ralsalor.config.ant.DatabaseKinds;
import com.ibm.ralsalor.config.ant.appserver.internal.AppServerParams;
import com.ibm.ralsalor.config.ant.appserver.internal.Operation;
import com.ibm.ralsalor.config.ant.appserver.internal.ShortcutItem;
import com.ibm.ralsalor.config.ant.appserver.internal.TomcatActionUtil;
import com.ibm.ralsalor.config.ant.appserver.internal.WASActionUtil;
import com.ibm.ralsalor.config.ant.appserver.types.AllAppServerParameters;
import com.ibm.ralsalor.config.ant.appserver.types.AppServerParameters;
import com.ibm.ralsalor.config.ant.appserver.types.CloudantParameters;
import com.ibm.ralsalor.config.ant.appserver.types.ConfigurationParameters;
import com.ibm.ralsalor.config.ant.appserver.types.DataSourceParameters;
import com.ibm.ralsalor.config.ant.appserver.types.JNDIPropertiesContainer;
import com.ibm.ralsalor.config.ant.appserver.types.JNDIProperty;
import com.ibm.ralsalor.config.ant.appserver.types.LibertyCollectiveController;
import com.ibm.ralsalor.config.ant.appserver.types.LibertyCollectiveMember;
import com.ibm.ralsalor.config.ant.appserver.types.TomcatParameters;
import com.ibm.ralsalor.config.ant.appserver.types.WASDeploymentTarget;
import com.ibm.ralsalor.config.helper.appserver.ConfigurationWriteException;
import com.ibm.ralsalor.config.helper.appserver.DataSourceItem;
import com.ibm.ralsalor.config.helper.appserver.DataSourcePropertyItem;
import com.ibm.ralsalor.config.helper.appserver.JMXItem;
import com.ibm.ralsalor.config.helper.appserver.JNDIPropertyItem;
import com.ibm.ralsalor.config.helper.appserver.JVMPropertyItem;
import com.ibm.ralsalor.config.helper.appserver.LibertyCollectiveItem;
import com.ibm.ralsalor.config.helper.appserver.LibertyFeatureItem;
import com.ibm.ralsalor.config.helper.appserver.LibertyPasswordDecodeFeature;
import com.ibm.ralsalor.config.helper.appserver.TAIItem;
import com.ibm.ralsalor.config.helper.appserver.ThreadPoolItem;
import com.ibm.ralsalor.config.helper.appserver.TomcatAugmentServerXML;
import com.ibm.ralsalor.config.helper.appserver.TomcatAugmentUsersAndRoles;
import com.ibm.ralsalor.config.helper.appserver.UserItem;
import com.ibm.ralsalor.config.helper.appserver.WASLibertyAugmentJVMOptions;
import com.ibm.ralsalor.config.helper.appserver.WASLibertyAugmentServerEnv;
import com.ibm.ralsalor.config.helper.appserver.WASLibertyAugmentServerXML;
import com.ibm.ralsalor.config.helper.appserver.WebApplicationItem;
import com.ibm.ralsalor.config.util.appserver.Endpoint;
import com.ibm.ralsalor.config.util.appserver.TomcatUtil;
import com.ibm.ralsalor.config.util.appserver.WASLibertyUtil;
import com.ibm.ralsalor.config.util.appserver.WASUtil;
import com.ibm.ralsalor.config.util.database.DB2Util;
import com.ibm.ralsalor.config.util.database.DatabaseUtil;
import com.ibm.ralsalor.config.util.database.DerbyUtil;
import com.ibm.ralsalor.config.util.database.MySQLUtil;
import com.ibm.ralsalor.config.util.osenv.FileProtector;
import com.ibm.ralsalor.config.util.osenv.OSEnvUtil;
import com.ibm.worklight.config.ant.appserver.AppServerTaskInterface;
import com.ibm.worklight.config.ant.appserver.internal.JDBCDriversItem;
import com.ibm.worklight.config.ant.appserver.types.WASParameters;
import com.ibm.worklight.config.ant.database.types.DB2Parameters;
import com.ibm.worklight.config.ant.database.types.DatabaseParameters;
import com.ibm.worklight.config.ant.database.types.DerbyParameters;
import com.ibm.worklight.config.ant.database.types.MySQLParameters;
import com.ibm.worklight.config.ant.database.types.NetworkedDatabaseParameters;
import com.ibm.worklight.config.ant.database.types.OracleParameters;
import com.ibm.worklight.config.ant.database.types.SQLServerParameters;
import com.ibm.worklight.config.ant.internal.PasswordUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Copy;
import org.apache.tools.ant.types.Path;

/**
 * Common part of the Ant tasks that install, update and uninstall web applications on an
 * application server (Apache Tomcat, WebSphere Liberty, WebSphere full profile). A subclass
 * checks its parameters and builds the items; this class writes them into the server.
 */
public abstract class AppServerTask extends AppServerTaskInterface implements JNDIPropertiesContainer {

	/*
	 * Attributes and nested elements shared by all the tasks.
	 */

	private String contextRoot = null;
	/**
	 * Left null when the attribute is absent; syntaxCheckContextRoot accepts null and otherwise
	 * requires a leading slash.
	 */
	public String getContextRoot() { return contextRoot; }
	public void setContextRoot(String contextRoot) { this.contextRoot = contextRoot; }

	private String shortcutsDir = null;
	public String getShortcutsDir() { return shortcutsDir; }
	public void setShortcutsDir(String shortcutsDir) { this.shortcutsDir = shortcutsDir; }

	/**
	 * Distinguishes several installations of the same applications in one server.
	 */
	private String id = null;
	/**
	 * Null means makeInstallationId derives the id from the context root; an explicitly empty
	 * string is refused by syntaxCheckTaskAttributes.
	 */
	public void setId(String id) { this.id = id; }

	/**
	 * Ant adds one entry per nested applicationserver element; the syntax check demands exactly
	 * one, and later stages read index 0 without checking again.
	 */
	private final List<AllAppServerParameters> applicationServers = new ArrayList<AllAppServerParameters>();
	/**
	 * Callers get a read-only view, so entries enter only through addApplicationServer; the same
	 * holds for the data sources below.
	 */
	public List<AllAppServerParameters> getApplicationServers() { return Collections.unmodifiableList(applicationServers); }
	public void addApplicationServer(AllAppServerParameters applicationServer) { applicationServers.add(applicationServer); }

	/**
	 * One entry per nested database element; syntaxCheckDataSources requires distinct kinds and
	 * exactly one database inside each.
	 */
	private final List<DataSourceParameters> dataSources = new ArrayList<DataSourceParameters>();
	public List<DataSourceParameters> getDataSources() { return Collections.unmodifiableList(dataSources); }
	public void addDatabase(DataSourceParameters dataSource) { dataSources.add(dataSource); }

	/**
	 * Unlike the other lists, the getter hands out the live list and the setter replaces it, so a
	 * container can share or swap its properties.
	 */
	private List<JNDIProperty> properties = new ArrayList<JNDIProperty>();
	public List<JNDIProperty> getProperties() { return properties; }
	public void setProperties(List<JNDIProperty> newProperties) { properties = newProperties; }
	public void addProperty(JNDIProperty property) { properties.add(property); }

	/**
	 * A Copy task that reports only at verbose level.
	 */
	public static class CopyLessVerbose extends Copy {
		/**
		 * Ant's single-argument log uses the default level; redirecting it to MSG_VERBOSE hides
		 * per-file copy messages unless Ant runs verbose.
		 */
		@Override
		public void log(String msg) {
			log(msg, Project.MSG_VERBOSE);
		}
	}

	/**
	 * Tasks that say nothing of Cloudant take none in place of a relational database.
	 */
	@Override
	protected boolean supportsCloudantAsRelationalSubstitute(String kind) {
		// Part of the Cloudant rule in syntaxCheckDataSources: with this and requestCloudantDBName
		// both false, a cloudant database is accepted only for kind Push unless a subclass
		// overrides them.
		return false;
	}

	@Override
	protected boolean requestCloudantDBName(String kind) {
		return false;
	}

	/**
	 * Whether the task runs at all (see the execute attribute of the subclasses).
	 */
	protected boolean shouldExecuteTask() {
		// Subclasses override this to read their execute attribute; when it returns false,
		// doExecute stops right after the syntax check.
		return true;
	}

	/**
	 * Checks the parameters; if the task is to run, validates them, then builds and processes the items in a temporary
	 * directory that is deleted afterwards.
	 */
	protected void doExecute(Operation operation, String element) throws BuildException {
		// The syntax check comes first, so that a wrong execute attribute is reported.
		syntaxCheckParameters(operation, element);
		// Validation touches the file system and databases, so it is skipped along with everything
		// else when the task is disabled.
		if (!shouldExecuteTask()) {
			log(MessageFormat.format("{0} is not executed, because its attribute ''{1}'' is false.", element, "execute"));
			return;
		}
		// Runs before the temporary directory exists, so a validation failure leaves nothing to
		// clean up.
		validateParameters(operation, element);
		File tmpdir;
		try {
			tmpdir = OSEnvUtil.createTempDir(getConfigureTaskName());
		} catch (IOException e) {
			throw new BuildException(MessageFormat.format("Could not create a temporary directory. Error: {0}.", e.getMessage()), e);
		}
		try {
			// An IOException from building is wrapped into a BuildException that keeps its
			// message, so Ant reports it as a build failure.
			buildAndProcessItems(operation, element, tmpdir);
		} catch (IOException e) {
			throw new BuildException(e.getMessage(), e);
		} finally {
			// Runs on success, on a BuildException and on any other failure, so the temporary
			// files never outlive the task.
			OSEnvUtil.deleteTempDir(tmpdir);
		}
	}

	/*
	 * Syntax checks.
	 */

	protected void syntaxCheckTaskAttributes(Operation operation, String element) throws BuildException {
		// A null id means the attribute was omitted and is allowed; only an explicitly empty value
		// is refused.
		if (id != null && id.isEmpty()) {
			throw new BuildException(MessageFormat.format("Element {0}, attribute ''{1}'' cannot be empty.", element, "id"));
		}
	}

	protected void syntaxCheckContextRoot(Operation operation, String element) throws BuildException {
		// Example: "app" fails and "/app" passes; null passes.
		if (contextRoot != null && !contextRoot.startsWith("/")) {
			throw new BuildException(MessageFormat.format(AppServerTaskMessages.InvalidContextRoot, "contextRoot", element, contextRoot));
		}
	}

	protected void syntaxCheckProperties(Operation operation, String element, JNDIPropertiesContainer container) throws BuildException {
		// Name and value are both required; the type may be omitted, and collectJNDIProperties
		// then defaults it.
		for (JNDIProperty property : container.getProperties()) {
			if (property.getName() == null) {
				throw new BuildException(MessageFormat.format("The element {0} inside {1} is missing an attribute ''{2}''.", "<property>", element, "name"));
			}
			if (property.getValue() == null) {
				throw new BuildException(MessageFormat.format("The element {0} inside {1} is missing an attribute ''{2}''.", "<property>", element, "value"));
			}
		}
	}

	protected void syntaxCheckApplicationServer(Operation operation, String element1) throws BuildException {
		String element2 = "<applicationserver>";
		// Requires exactly one applicationserver element with exactly one server inside it;
		// validateApplicationServer and later code rely on index 0 after this check.
		if (applicationServers.isEmpty()) {
			throw new BuildException(MessageFormat.format(AppServerTaskMessages.LacksElement, element1, element2));
		}
		if (applicationServers.size() > 1) {
			throw new BuildException(MessageFormat.format(AppServerTaskMessages.TooManyElements, element2, element1));
		}
		List<AppServerParameters> servers = applicationServers.get(0).getAppServers();
		if (servers.isEmpty()) {
			throw new BuildException(MessageFormat.format(AppServerTaskMessages.LacksElementL2, element2, element1, "<tomcat> | <was>"));
		}
		if (servers.size() > 1) {
			throw new BuildException(MessageFormat.format(AppServerTaskMessages.TooManyElementsL2, "<tomcat> | <was>", element2, element1));
		}
		AppServerParameters server = servers.get(0);
		// A Tomcat server needs only installDir; anything that is not Tomcat is handled as
		// WASParameters below.
		if (server instanceof TomcatParameters) {
			if (((TomcatParameters) server).getInstallDir() == null) {
				throw new BuildException(MessageFormat.format("The element {0} inside {1} inside {2} is missing an attribute ''{3}''.", "<tomcat>", element2, element1, "installDir"));
			}
			return;
		}
		String element3 = "<websphereapplicationserver>";
		WASParameters was = (WASParameters) server;
		if (was.getInstallDir() == null) {
			throw new BuildException(MessageFormat.format("The element {0} inside {1} inside {2} is missing an attribute ''{3}''.", element3, element2, element1, "installDir"));
		}
		if (was.getProfile() == null) {
			throw new BuildException(MessageFormat.format("The element {0} inside {1} inside {2} is missing an attribute ''{3}''.", element3, element2, element1, "profile"));
		}
		if (was.getDeploymentTargets().isEmpty()) {
			throw new BuildException(MessageFormat.format("The element {0} inside {1} inside {2} is missing an element {3}.", element3, element2, element1, "<server>"));
		}
		// The profile name Liberty selects Liberty; any other profile is treated as a full-profile
		// server, which needs a user and a password.
		if ("Liberty".equals(was.getProfile())) {
			syntaxCheckJARFileNamesForLiberty(element1, element3, "WebSphere Application Server Liberty");
			boolean collective = false;
			for (WASDeploymentTarget target : was.getDeploymentTargets()) {
				// The |= accumulates over all targets, so a single collective member or controller
				// makes the whole server a collective.
				collective |= (target instanceof LibertyCollectiveMember) || (target instanceof LibertyCollectiveController);
			}
			if (collective) {
				// hasLibertyCollectiveSupport decides per task whether collectives are allowed at
				// all; the per-target check runs only after that.
				if (!hasLibertyCollectiveSupport()) {
					throw new BuildException(MessageFormat.format("{0} does not support Liberty collectives.", element1));
				}
				syntaxCheckLibertyCollectiveTargets(element1, element3, "WebSphere Application Server Liberty", was.getDeploymentTargets());
			}
		} else {
			syntaxCheckWARFileNamesForWebSphere(element1, element3, "WebSphere Application Server");
			if (was.getUser() == null) {
				throw new BuildException(MessageFormat.format("The element {0} inside {1} inside {2} is missing an attribute ''{3}''.", element3, element2, element1, "user"));
			}
			AntTaskConstants.PasswordRole role = AntTaskConstants.WAS_AdministratorPassword;
			// The password comes from the attribute, the named JVM property or a prompt that names
			// the user and install dir, and is stored decoded on the WASParameters.
			was.setDecodedPassword(PasswordUtil.getPassword(was.getPassword(), role.jvmPropertyName, MessageFormat.format(role.promptFMT, was.getUser(), was.getInstallDir())));
		}
	}

	/**
	 * Checks that the collective targets are of the expected type and carry the attributes that
	 * the fields marked with the given annotation hold.
	 */
	protected void syntaxCheckLibertyCollectiveTargetType(AppServerParams.LibertyCollectiveTarget expected, Class<? extends Annotation> annotation,
			List<WASDeploymentTarget> targets, String element1, String element2, String element3) throws BuildException {
		// Plain server targets are skipped; only collective members and controllers are checked.
		for (WASDeploymentTarget target : targets) {
			boolean member = target instanceof LibertyCollectiveMember;
			boolean controller = target instanceof LibertyCollectiveController;
			if (!member && !controller) {
				continue;
			}
			String tag = member ? "<collectiveMember>" : "<collectiveController>";
			// Comparing the two booleans makes both mismatches fail: a controller when Member is
			// expected, and a member when Controller is expected.
			if ((expected == AppServerParams.LibertyCollectiveTarget.Member) != member) {
				throw new BuildException(MessageFormat.format("The element {0} inside {1} inside {2} is not supported by {3}.", tag, element2, element1, element3));
			}
			// getDeclaredFields sees only the fields declared on the target's own class, not
			// inherited ones. Each field that carries the annotation must be non-null, and its
			// Java field name is reported as the missing attribute.
			for (Field field : target.getClass().getDeclaredFields()) {
				if (!field.isAnnotationPresent(annotation)) {
					continue;
				}
				// The fields may be private, so reflection needs setAccessible before it can read
				// them.
				field.setAccessible(true);
				Object value;
				try {
					value = field.get(target);
				} catch (IllegalAccessException e) {
					throw new BuildException(e);
				}
				if (value == null) {
					throw new BuildException(MessageFormat.format("The element {0} inside {1} inside {2} is missing an attribute ''{3}''.", tag, element2, element1, field.getName()));
				}
			}
		}
	}

	protected void syntaxCheckDataSources(Operation operation, String element1) throws BuildException {
		String element2 = "<database>";
		// Kinds seen so far, used both to refuse duplicates and to check the required kinds at the
		// end.
		List<String> kinds = new ArrayList<String>();
		for (DataSourceParameters dataSource : dataSources) {
			if (dataSource.getKind() == null) {
				throw new BuildException(MessageFormat.format("The element {0} inside {1} is missing an attribute ''{2}''.", element2, element1, "kind"));
			}
			// syntaxCheckDataSourceKind runs before the duplicate test, so its error wins for a
			// duplicated kind that it also rejects.
			syntaxCheckDataSourceKind(dataSource, element1);
			if (kinds.contains(dataSource.getKind())) {
				throw new BuildException(MessageFormat.format(AppServerTaskMessages.TooManyElements, element2 + " (kind " + dataSource.getKind() + ")", element1));
			}
			kinds.add(dataSource.getKind());
			// Zero databases and several databases are both refused; later code reads
			// getDatabases().get(0) and relies on this.
			if (dataSource.getDatabases().size() != 1) {
				throw new BuildException(MessageFormat.format("The element {0} of kind {1} inside {2} should contain exactly one of {3}.", element2, dataSource.getKind(), element1,
						"<derby>, <db2>, <mysql>, <oracle>, <sqlserver>, <cloudant>"));
			}
			DatabaseParameters database = dataSource.getDatabases().get(0);
			if (database instanceof DerbyParameters) {
				DerbyParameters derby = (DerbyParameters) database;
				// When both attributes are missing, the database attribute is reported first.
				if (derby.getDatabase() == null || derby.getDataDir() == null) {
					throw new BuildException(MessageFormat.format("The element {0} inside {1} inside {2} is missing an attribute ''{3}''.", "<derby>", element2, element1,
							derby.getDatabase() == null ? "database" : "dataDir"));
				}
			} else if (database instanceof CloudantParameters) {
				// Cloudant is accepted if the kind may substitute Cloudant for a relational
				// database, is Push, or asks for a Cloudant database name; with this class's
				// defaults only Push remains.
				if (!supportsCloudantAsRelationalSubstitute(dataSource.getKind()) && !"Push".equals(dataSource.getKind()) && !requestCloudantDBName(dataSource.getKind())) {
					throw new BuildException(MessageFormat.format("Element {0} of kind {1} inside {2} cannot use {3}.", element2, dataSource.getKind(), element1, "<cloudant>"));
				}
			} else if (database instanceof NetworkedDatabaseParameters) {
				NetworkedDatabaseParameters networked = (NetworkedDatabaseParameters) database;
				// Every networked database needs a user; a database type that matches none of the
				// three branches passes without checks.
				if (networked.getUser() == null) {
					throw new BuildException(MessageFormat.format("The element {0} inside {1} inside {2} is missing an attribute ''{3}''.", database.getClass().getSimpleName(), element2, element1, "user"));
				}
				// Kinds without a password role of their own fall back to the generic database
				// user role, which supplies the JVM property and the prompt.
				AntTaskConstants.PasswordRole role = DatabaseKinds.getPasswordRole(dataSource.getKind());
				if (role == null)
					role = AntTaskConstants.Ralsalor_Database_UserPassword;
				char[] password = PasswordUtil.getPassword(networked.getPassword(), role.jvmPropertyName,
						MessageFormat.format(role.promptFMT, networked.getUser(), dataSource.getKind()));
				// The password is checked before it is stored, so a rejected password never
				// reaches DataSourceParams through getDecodedPassword.
				syntaxCheckDatabasePassword(password, dataSource, element1, element2, dataSource.getKind());
				networked.setDecodedPassword(password);
			}
		}
		// The update keeps the installed data sources, so it needs none.
		if (operation != Operation.UPDATE) {
			// For install and uninstall, every kind the task requires must appear among the
			// database elements.
			for (String kind : getRequiredDataSourceKinds()) {
				if (!kinds.contains(kind)) {
					throw new BuildException(MessageFormat.format(AppServerTaskMessages.LacksElement, element1, "<database kind=\"" + kind + "\">"));
				}
			}
		}
	}

	protected void syntaxCheckFarm(Operation operation, String element1) throws BuildException {
		// Returns quietly when there is no server, leaving that error to
		// syntaxCheckApplicationServer.
		if (applicationServers.isEmpty() || applicationServers.get(0).getAppServers().isEmpty())
			return;
		AppServerParameters server = applicationServers.get(0).getAppServers().get(0);
		String configureFarm = server.getConfigureFarm();
		// Only true or false, in any letter case, pass; absent is allowed, while a value such as
		// yes is reported.
		if (configureFarm != null && !configureFarm.equalsIgnoreCase("true") && !configureFarm.equalsIgnoreCase("false")) {
			throw new BuildException(MessageFormat.format("Element {0}, attribute ''{1}'' should be one of {2}, {3}: {4}", "<applicationserver>", "configureFarm", "false", "true", configureFarm));
		}
		// A farm needs a farm server id; configureFarm false or absent needs none.
		if ("true".equalsIgnoreCase(configureFarm) && server.getFarmServerId() == null) {
			throw new BuildException(MessageFormat.format("The element {0} inside {1} is missing an attribute ''{2}''.", "<applicationserver>", element1, "farmServerId"));
		}
	}

	/*
	 * Validation against the file system.
	 */

	protected void validateApplicationServer(Operation operation, String element1) throws BuildException {
		// Relies on the syntax checks having guaranteed one server at index 0 with an installDir.
		AppServerParameters server = applicationServers.get(0).getAppServers().get(0);
		String message;
		if (server instanceof TomcatParameters) {
			// The install dir is made absolute first, so a relative attribute is resolved against
			// the process's current working directory.
			String installDir = new File(((TomcatParameters) server).getInstallDir()).getAbsolutePath();
			// The util returns an error message, or null for a valid installation.
			message = TomcatUtil.isTomcatInstallationDirectory(installDir);
			if (message != null) {
				throw new BuildException(MessageFormat.format("The attribute {0} inside {1}: {2}", "installDir", "<tomcat>", message));
			}
			return;
		}
		WASParameters was = (WASParameters) server;
		String installDir = new File(was.getInstallDir()).getAbsolutePath();
		if ("Liberty".equals(was.getProfile())) {
			message = WASLibertyUtil.isWASLibertyInstallationDirectory(installDir);
			if (message != null) {
				throw new BuildException(MessageFormat.format("The attribute {0} inside {1}: {2}", "installDir", "<websphereapplicationserver>", message));
			}
			for (WASDeploymentTarget target : was.getDeploymentTargets()) {
				// Only plain server targets carry a name to check; other targets give null and are
				// skipped.
				String serverName = target instanceof com.ibm.ralsalor.config.ant.appserver.types.WASServer
						? ((com.ibm.ralsalor.config.ant.appserver.types.WASServer) target).getName() : null;
				if (serverName != null && !WASLibertyUtil.isWASLibertyServerName(serverName, installDir)) {
					throw new BuildException(MessageFormat.format("The server ''{0}'' does not exist in {1}.", serverName, installDir));
				}
			}
		} else if (WASUtil.isWASInstallationDirectory(installDir) != null) {
			throw new BuildException(MessageFormat.format("The attribute {0} inside {1}: {2}", "installDir", "<websphereapplicationserver>", WASUtil.isWASInstallationDirectory(installDir)));
		}
	}

	protected void validateDataSources(Operation operation, String element1) throws BuildException {
		// As in syntaxCheckDataSources, an update brings no data sources to check.
		if (operation == Operation.UPDATE) {
			return;
		}
		for (DataSourceParameters dataSource : dataSources) {
			DatabaseParameters database = dataSource.getDatabases().get(0);
			if (!(database instanceof DerbyParameters)) {
				// The networked databases are checked when the items are built, with the driver.
				continue;
			}
			DerbyParameters derby = (DerbyParameters) database;
			// Derby keeps each database as a directory named after it inside dataDir; for example,
			// dataDir /data and database APPDB give /data/APPDB.
			File dbDir = new File(derby.getDataDir(), derby.getDatabase());
			if (!dbDir.isDirectory()) {
				throw new BuildException(MessageFormat.format("The database {0} of kind {1} does not exist in {2}. Create it with the configuredatabase task first.",
						derby.getDatabase(), dataSource.getKind(), derby.getDataDir()));
			}
			// The existence check applies to install and uninstall; the table check applies only
			// to install.
			if (operation != Operation.INSTALL) {
				continue;
			}
			// Kinds that name no test tables skip the table check.
			String[] tables = getTestTables(dataSource.getKind());
			if (tables == null) {
				continue;
			}
			String url = DerbyUtil.getJDBCURL(new File(derby.getDataDir()).getAbsolutePath(), derby.getDatabase());
			File driver = findDerbyDriver();
			// When the driver is not on the task's class path, an empty file list is passed to the
			// class loader.
			ClassLoader loader = DatabaseUtil.createClassLoader(driver == null ? new File[0] : new File[] { driver });
			// Derby's current schema is the user's name: the table check reads the tables there.
			String schema = derby.getSchema() != null ? derby.getSchema() : getDefaultSchema(dataSource.getKind());
			try {
			for (String table : tables) {
				Object exists = DatabaseUtil.hasTable(url, new HashMap<String, String>(), schema, "", null, null, null,
						DerbyUtil.DriverClassName, loader, schema, table);
				// hasTable returns a Boolean for a completed check; any other object is an error
				// description and is reported as a connection failure.
				if (!(exists instanceof Boolean)) {
					throw new BuildException(MessageFormat.format("Cannot connect to the database {0} of kind {1}: {2}", url, dataSource.getKind(), exists));
				}
				// FALSE means the connection worked but the table is absent.
				if (!Boolean.TRUE.equals(exists)) {
					throw new BuildException(MessageFormat.format("The table {0} is missing in the database {1} of kind {2}.", table, url, dataSource.getKind()));
				}
			}
			} finally {
				// Disconnects whether the table checks passed or threw.
				DerbyUtil.disconnectFromDatabase(url, new HashMap<String, String>(), "", "", DerbyUtil.DriverClassName, loader);
			}
		}
	}

	/**
	 * The schema the database task gives a Derby database of this kind.
	 */
	private static String getDefaultSchema(String kind) {
		return DatabaseKinds.getDefaultDerbySchema(kind);
	}

	protected void validateFarm(Operation operation, AppServerParams appserver, String element1) throws BuildException {
		// A farm is refused only when all three conditions hold; Tomcat and Liberty farms pass.
		if (appserver.isFarmTopology() && appserver.isWasFullProfile() && appserver.isWasDeploymentManager()) {
			throw new BuildException(MessageFormat.format("{0}: a server farm cannot be configured through a deployment manager.", element1));
		}
	}

	protected void validateLibertyCollectiveConfig(Operation operation, AppServerParams appserver, String element1) throws BuildException {
		// Topologies that are not Liberty collectives need no further check.
		if (!appserver.isLibertyCollectiveTopology()) {
			return;
		}
		WASParameters was = (WASParameters) applicationServers.get(0).getAppServers().get(0);
		validateLibertyCollectiveTargets(was, element1, "<websphereapplicationserver>", "WebSphere Application Server Liberty");
	}

	protected void validateLibertyCollectiveTargets(WASParameters was, String element1, String element2, String element3) throws BuildException {
	}

	/**
	 * Refuses server versions the applications do not run on.
	 */
	protected void checkAppServerCompatibility(Operation operation, AppServerParams appserver, String element1) throws BuildException {
		// Uninstall skips the version checks.
		if (operation == Operation.UNINSTALL) {
			return;
		}
		if (appserver.isTomcat()) {
			String version = TomcatUtil.getTomcatVersion(appserver.tomcat_installDir);
			// A Tomcat whose version cannot be read is refused with its own message, separate from
			// an unsupported version.
			if (version == null) {
				throw new BuildException(MessageFormat.format(AppServerTaskMessages.UndefinedTomcatVersion, "<tomcat>", element1));
			}
			if (!TomcatUtil.isCompatibleVersion(version)) {
				throw new BuildException(MessageFormat.format("{0}: Apache Tomcat {1} at {2} is not a supported version.", element1, version, appserver.tomcat_installDir));
			}
		} else if (appserver.isWasLiberty()) {
			// A non-null message means the Liberty edition is refused, and the message becomes the
			// build error as it is.
			String message = WASLibertyUtil.checkLibertyProductEdition(appserver.was_installDir);
			if (message != null) {
				throw new BuildException(message);
			}
		}
	}

	/**
	 * Warns when the server has no user registry the applications' roles can map to.
	 */
	protected void checkAppServerUserAuthMechanism(AppServerParams appserver) {
		// Only a full-profile server is checked; Tomcat and Liberty return at once.
		if (!appserver.isWasFullProfile()) {
			return;
		}
		String mechanism = WASUtil.getActiveAuthMechanism(appserver.was_installDir, appserver.was_profile, appserver.was_cell);
		// An empty mechanism passes; any other mechanism must start with LTPA, otherwise the task
		// fails instead of warning.
		if (!mechanism.isEmpty() && !mechanism.startsWith("LTPA")) {
			throw new BuildException(MessageFormat.format(AppServerTaskMessages.InvalidWASUserAuthMechanism, mechanism, getConfigureTaskName()));
		}
		// Disabled application security only prints a warning, and the task continues.
		if (!WASUtil.isApplicationSecurityEnabled(appserver.was_installDir, appserver.was_profile, appserver.was_cell)) {
			System.out.println(MessageFormat.format("*** Warning: application security is not enabled in profile {0}.", appserver.was_profile));
		}
	}

	/**
	 * The installation id: the id attribute if given, else the application id from the context
	 * root, followed by the environment id if any.
	 */
	protected String makeInstallationId(AppServerParams appserver, String contextRoot, String environmentId) {
		// Example: with no id and environment dev, the id made from the context root gets _dev
		// appended; an empty environment id adds nothing.
		String result = (id != null) ? id : WebApplicationItem.makeIDFromContextRoot(contextRoot);
		if (environmentId != null && !environmentId.isEmpty()) {
			result = result + "_" + environmentId;
		}
		return result;
	}

	/**
	 * The HTTP endpoint of the server, or null if unknown.
	 */
	protected Endpoint findAppServerEndpoint(AppServerParams appserver) {
		if (appserver.isTomcat()) {
			return appserver.tomcat_endpoint;
		}
		if (appserver.isWasLiberty()) {
			// Liberty's endpoint is read from its server directory on each call; a full-profile
			// server yields null.
			return WASLibertyUtil.getEndpoint(appserver.getLibertyServerDir(), false, true);
		}
		return null;
	}

	/*
	 * JNDI properties.
	 */

	protected JNDIPropertyItem[] collectJNDIProperties(List<JNDIProperty> jndiProperties) {
		List<JNDIPropertyItem> result = new ArrayList<JNDIPropertyItem>();
		for (JNDIProperty property : jndiProperties) {
			// A property without a type becomes a java.lang.String one; the input order is kept.
			String type = property.getType() != null ? property.getType() : "java.lang.String";
			result.add(new JNDIPropertyItem(property.getName(), type, property.getValue()));
		}
		return result.toArray(new JNDIPropertyItem[0]);
	}

	protected static JNDIPropertyItem[] prependPrefixToJNDIProps(JNDIPropertyItem[] items, String prefix) {
		JNDIPropertyItem[] result = new JNDIPropertyItem[items.length];
		for (int i = 0; i < items.length; i++) {
			// Names that already carry the prefix are kept, so prefixing twice is harmless: with
			// prefix app., foo becomes app.foo and app.bar stays app.bar.
			String name = items[i].getName().startsWith(prefix) ? items[i].getName() : prefix + items[i].getName();
			result[i] = new JNDIPropertyItem(name, items[i].getType(), items[i].getValue());
		}
		return result;
	}

	/**
	 * Writes the properties as a Jython list of (name, type, value) tuples for wsadmin.
	 */
	protected void writeJNDIPropertiesForJython(JNDIPropertyItem[] items, File file, String element) {
		// The writer is closed in finally, and any IOException from opening, writing or closing
		// becomes a BuildException naming the file.
		try {
			Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
			try {
				out.write("jndiProperties = [\n");
				for (JNDIPropertyItem item : items) {
					// Each item yields one tuple line such as (u'name', u'java.lang.String',
					// u'value'), and the trailing comma is valid inside a Python list literal.
					out.write("  (" + jythonString(item.getName()) + ", " + jythonString(item.getType()) + ", " + jythonString(item.getValue()) + "),\n");
				}
				out.write("]\n");
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new BuildException(MessageFormat.format("{0}: could not write file {1}. Error: {2}.", element, file, e.getMessage()), e);
		}
	}

	private static String jythonString(String value) {
		// A null becomes Jython None.
		if (value == null)
			return "None";
		// Backslashes are escaped first, because doing it later would double the backslashes the
		// quote and newline replacements add; for example, it's becomes u'it\'s'.
		return "u'" + value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n") + "'";
	}

	/*
	 * Passwords.
	 */

	protected char[] getFetchDecodeConfigUserPassword(ConfigurationParameters configuration, AntTaskConstants.PasswordRole role, String product) {
		char[] password = PasswordUtil.getPassword(configuration.getConfigAdminPassword(), role.jvmPropertyName,
				MessageFormat.format(role.promptFMT, configuration.getConfigAdminUser(), product));
		// A missing password and the twelve-asterisk mask are both treated as no password and
		// returned as null.
		if (password == null || "************".equals(new String(password))) {
			return null;
		}
		return password;
	}

	/*
	 * Data sources.
	 */

	/**
	 * The settings of one data source, read from a <database> element.
	 */
	public static class DataSourceParams {
		/**
		 * Holds the same value as dbms when built from a database element; the empty constructor
		 * sets it to "" while dbms stays null.
		 */
		public final String selection;
		public final String dbms;
		public final String driverClass;
		public final String host;
		public final String port;
		public final String dbname;
		public final String url;
		public final String user;
		public final String password;
		public final String schema;
		public final File[] driverPath;
		public final String cloudant_url;
		public final String cloudant_user_name;
		public final String cloudant_user_password;
		public final String cloudant_db_name_prefix;
		public final String cloudant_db_name_full;
		public final String cloudant_config_db_name_full;
		public final String cloudant_connect_timeout;
		public final String cloudant_socket_timeout;
		public final String cloudant_max_connections;
		public final String cloudant_proxy_host;
		public final String cloudant_proxy_port;
		/**
		 * Set by unpackDerbyIfRequired and used only when no driver path was configured.
		 */
		public File unpackedDriver = null;

		/**
		 * No data source (an update keeps the installed one).
		 */
		public DataSourceParams() {
			// Callers tell this empty object apart by its null dbms, as chooseDriverDirInAppServer
			// does.
			selection = "";
			dbms = driverClass = host = port = dbname = url = user = password = schema = null;
			driverPath = new File[0];
			cloudant_url = cloudant_user_name = cloudant_user_password = cloudant_db_name_prefix = cloudant_db_name_full = cloudant_config_db_name_full = null;
			cloudant_connect_timeout = cloudant_socket_timeout = cloudant_max_connections = cloudant_proxy_host = cloudant_proxy_port = null;
		}

		public DataSourceParams(DataSourceParameters dataSource, Operation operation, String appServerSelection, String wasProfile, File tmpdir) {
			// Relies on syntaxCheckDataSources: exactly one database, and for networked databases
			// a decoded password already set.
			DatabaseParameters database = dataSource.getDatabases().get(0);
			List<File> files = new ArrayList<File>();
			// Every element of every driver class path is collected in order, so several paths are
			// concatenated into one array.
			for (Path path : dataSource.getDriverClassPaths()) {
				for (String file : path.list()) {
					files.add(new File(file));
				}
			}
			driverPath = files.toArray(new File[0]);
			// Each branch fills these locals so that the final fields are assigned exactly once
			// below.
			String s = null, cls = null, h = null, p = null, n = null, u = null, usr = null, pwd = null, sch = null;
			if (database instanceof DerbyParameters) {
				DerbyParameters derby = (DerbyParameters) database;
				s = "derby";
				cls = DerbyUtil.DriverClassName;
				// Liberty's embedded Derby data source opens the database by this name: its path.
				n = new File(derby.getDataDir(), derby.getDatabase()).getAbsolutePath();
				// The URL uses the absolute data dir, so a relative dataDir attribute is fixed
				// against the working directory at task time.
				u = DerbyUtil.getJDBCURL(new File(derby.getDataDir()).getAbsolutePath(), derby.getDatabase());
				sch = derby.getSchema() != null ? derby.getSchema() : getDefaultSchema(dataSource.getKind());
				// Derby's current schema is the user's name, and it takes no password.
				usr = sch;
				pwd = "";
			} else if (database instanceof CloudantParameters) {
				s = "cloudant";
			} else {
				NetworkedDatabaseParameters networked = (NetworkedDatabaseParameters) database;
				h = networked.getServer();
				p = networked.getPort();
				usr = networked.getUser();
				// The decoded password set by syntaxCheckDataSources is preferred; the raw
				// attribute is the fallback.
				pwd = networked.getDecodedPassword() != null ? new String(networked.getDecodedPassword()) : networked.getPassword();
				if (database instanceof DB2Parameters) {
					s = "db2";
					cls = DB2Util.DriverClassName;
					n = ((DB2Parameters) database).getDatabase();
					sch = ((DB2Parameters) database).getSchema();
					// DB2 and MySQL build a URL from host, port and database; Oracle and SQL
					// Server build none, so their url stays null unless the element gives one.
					u = DB2Util.getJDBCURL(h, p, n);
				} else if (database instanceof MySQLParameters) {
					s = "mysql";
					cls = MySQLUtil.DriverClassName;
					n = ((MySQLParameters) database).getDatabase();
					u = MySQLUtil.getJDBCURL(h, p, n);
				} else if (database instanceof OracleParameters) {
					s = "oracle";
					cls = com.ibm.ralsalor.config.util.database.OracleUtil.DriverClassName;
				} else if (database instanceof SQLServerParameters) {
					s = "sqlserver";
					cls = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
					n = ((SQLServerParameters) database).getDatabase();
				}
				// An explicit URL attribute overrides any URL built above.
				if (database.getURL() != null) {
					u = database.getURL();
				}
			}
			selection = s;
			dbms = s;
			driverClass = cls;
			host = h;
			port = p;
			dbname = n;
			url = u;
			user = usr;
			password = pwd;
			schema = sch;
			// Every cloudant_ field is null for relational databases; for Cloudant they copy the
			// element, preferring the decoded password.
			CloudantParameters cloudant = (database instanceof CloudantParameters) ? (CloudantParameters) database : null;
			cloudant_url = cloudant != null ? cloudant.getURL() : null;
			cloudant_user_name = cloudant != null ? cloudant.getUser() : null;
			cloudant_user_password = cloudant != null ? (cloudant.getDecodedPassword() != null ? new String(cloudant.getDecodedPassword()) : cloudant.getPassword()) : null;
			cloudant_db_name_prefix = cloudant != null ? cloudant.getDBNamePrefix() : null;
			cloudant_db_name_full = cloudant != null ? cloudant.getDBName() : null;
			cloudant_config_db_name_full = cloudant != null ? cloudant.getConfigDBName() : null;
			cloudant_connect_timeout = cloudant != null ? cloudant.getConnectTimeout() : null;
			cloudant_socket_timeout = cloudant != null ? cloudant.getSocketTimeout() : null;
			cloudant_max_connections = cloudant != null ? cloudant.getMaxConnections() : null;
			cloudant_proxy_host = cloudant != null ? cloudant.getProxyHost() : null;
			cloudant_proxy_port = cloudant != null ? cloudant.getProxyPort() : null;
		}

		public boolean isForOracle() {
			return "oracle".equals(dbms);
		}

		File[] getActualDriverPath() {
			// Configured driver files take precedence, and the unpacked Derby jar is used only
			// when none were given; the result may be empty.
			if (driverPath.length == 0 && unpackedDriver != null)
				return new File[] { unpackedDriver };
			return driverPath;
		}
	}

	/**
	 * Where the JDBC driver files go on the server.
	 */
	protected static class DriverDirs {
		/**
		 * As chooseDriverDirInAppServer builds them, dirs are the local directories that drivers
		 * are copied into, and at most one of wasLibertyDir and wasDir gives the same place in the
		 * server's own variable syntax.
		 */
		final File[] dirs;
		final String wasLibertyDir;
		final String wasDir;

		DriverDirs(File[] dirs, String wasLibertyDir, String wasDir) {
			this.dirs = dirs;
			this.wasLibertyDir = wasLibertyDir;
			this.wasDir = wasDir;
		}
	}

	private static File findDerbyDriver() {
		try {
			// The driver is located through the class path entry that supplied its class to this
			// task; a missing class or unknown entry gives null.
			String entry = OSEnvUtil.getClassPathEntry(Class.forName(DerbyUtil.DriverClassName));
			return entry != null ? new File(entry) : null;
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/**
	 * A Derby data source without driver files gets the Derby jar the tasks run with, copied
	 * into tmpdir.
	 */
	protected void unpackDerbyIfRequired(DataSourceParams datasource, File tmpdir) throws IOException {
		// Only Derby data sources without driver files get a copy; other data sources and
		// configured drivers are left as they are.
		if (!"derby".equals(datasource.dbms) || datasource.driverPath.length > 0) {
			return;
		}
		File derbyJar = findDerbyDriver();
		// A class path entry that is not a regular file, such as a directory, is refused, since
		// only a jar file can be copied.
		if (derbyJar == null || !derbyJar.isFile()) {
			throw new BuildException(MessageFormat.format("The Derby JDBC driver ({0}) is not in the class path of the task.", DerbyUtil.DriverClassName));
		}
		File copy = new File(tmpdir, "derby.jar");
		OSEnvUtil.copyFile(derbyJar, copy, true);
		// getActualDriverPath then returns this copy, which lives in tmpdir, and doExecute deletes
		// tmpdir at the end.
		datasource.unpackedDriver = copy;
	}

	protected DriverDirs chooseDriverDirInAppServer(DataSourceParams datasource, AppServerParams appserver, File libertyResourceDir, String wasResourceDir) {
		if (datasource.dbms == null) // an update names no data source
			return new DriverDirs(new File[0], null, null);
		if (appserver.isTomcat()) {
			// Tomcat uses its shared lib directory and gets no server-variable form.
			return new DriverDirs(new File[] { appserver.tomcat_sharedLibDir }, null, null);
		}
		if (appserver.isWasLiberty()) {
			// Drivers go to the shared resources dir when the server shares JDBC drivers or no
			// resource dir is given; in either case they go into a subdirectory named after the
			// dbms.
			File dir = appserver.isLibertyJDBCDriverShared() || libertyResourceDir == null
					? new File(appserver.wasLiberty_sharedResourcesDir, datasource.dbms) : new File(libertyResourceDir, datasource.dbms);
			// Example: shared dir /srv/shared and dir /srv/shared/db2 give db2, so Liberty sees
			// ${shared.resource.dir}/db2; platform separators become forward slashes.
			String relative = appserver.wasLiberty_sharedResourcesDir.toPath().relativize(dir.toPath()).toString().replace(File.separatorChar, '/');
			return new DriverDirs(new File[] { dir }, "${shared.resource.dir}/" + relative, null);
		}
		// Example: resource dir resources and dbms oracle give resources/oracle, which is created
		// below the profile dir and named ${USER_INSTALL_ROOT}/resources/oracle for WebSphere.
		String wasDir = (wasResourceDir != null ? wasResourceDir : appserver.was_resourcesDir) + "/" + datasource.dbms;
		return new DriverDirs(new File[] { new File(appserver.was_profileDir, wasDir) }, null, "${USER_INSTALL_ROOT}/" + wasDir);
	}

	protected DataSourceItem createDataSourceItem(String kind, String description, String wasPrefix, String wasAuthPrefix,
			boolean libertyReferenceLibInApp, DataSourceParams datasource, DriverDirs driverDirs, AppServerParams appserver) {
		// The JNDI name comes from the kind, and the driver path is the actual one, so an unpacked
		// Derby jar is included.
		DataSourceItem item = new DataSourceItem(getJNDIName(kind), description, datasource.dbms, kind, datasource.driverClass,
				datasource.host, datasource.port, datasource.dbname, datasource.url, datasource.user, datasource.password, datasource.schema,
				new DataSourcePropertyItem[0], null, datasource.getActualDriverPath(), driverDirs.dirs, driverDirs.wasLibertyDir, libertyReferenceLibInApp,
				appserver.isLibertyJDBCDriverShared(), driverDirs.wasDir, wasPrefix, wasAuthPrefix);
		// On Liberty a non-empty password is also stored encoded, using the server's encoding and
		// the clear AES key if one is configured; Tomcat and full profile keep only the plain
		// value.
		if (appserver.isWasLiberty() && datasource.password != null && !datasource.password.isEmpty()) {
			try {
				item.setUserEncodedPassword(WASLibertyUtil.encodePassword(appserver.was_installDir, datasource.password,
						appserver.getLibertyPasswordEncoding(), appserver.getLibertyAESKey() != null ? appserver.getClearLibertyAESKey() : null));
			} catch (Exception e) {
				// Any failure of the encoder, checked or unchecked, ends the task with a message
				// naming the kind.
				throw new BuildException(MessageFormat.format("Could not encode the password of the {0} database. Error: {1}.", kind, e.getMessage()), e);
			}
		}
		return item;
	}

	/*
	 * Processing of the items.
	 */

	protected void processItems(Operation operation, AppServerParams appserver, Endpoint appserverEndpoint, String installationId,
			JMXItem jmxInstallItem, UserItem userItem, JVMPropertyItem[] jvmPropertyItems, ThreadPoolItem threadsItem,
			LibertyFeatureItem featureItem, TAIItem taiItem, LibertyPasswordDecodeFeature pwdDecoder, LibertyCollectiveItem collectiveItem,
			WebApplicationItem[] webapps, String wasResourceDir, ShortcutItem[] shortcuts, File tmpdir) {
		// One protector and one driver list are made per run and handed to whichever operation
		// runs.
		FileProtector protector = new FileProtector(tmpdir);
		JDBCDriversItem jdbcDrivers = new JDBCDriversItem(webapps);
		switch (operation) {
		case INSTALL:
			installItems(appserver, appserverEndpoint, installationId, jmxInstallItem, userItem, jvmPropertyItems, threadsItem, featureItem,
					taiItem, pwdDecoder, collectiveItem, webapps, jdbcDrivers, shortcuts, tmpdir, protector);
			// The warning follows only a successful install, since installItems throws on failure.
			warnInInstall(appserver, webapps, taiItem);
			break;
		case UPDATE:
			updateItems(appserver, appserverEndpoint, webapps, tmpdir, protector);
			break;
		case UNINSTALL:
			uninstallItems(appserver, installationId, jmxInstallItem, userItem, jvmPropertyItems, threadsItem, taiItem, collectiveItem,
					webapps, jdbcDrivers, wasResourceDir, shortcuts, tmpdir, protector);
			break;
		}
	}

	void installItems(AppServerParams appserver, Endpoint appserverEndpoint, String installation_id,
			JMXItem jmxInstallItem, UserItem userItem, JVMPropertyItem[] jvmPropertyItems, ThreadPoolItem threadsItem,
			LibertyFeatureItem featureItem, TAIItem taiItem, LibertyPasswordDecodeFeature pwdDecoder,
			LibertyCollectiveItem collectiveItem, WebApplicationItem[] webapps, JDBCDriversItem jdbcDrivers, ShortcutItem[] shortcuts,
			File tmpdir, FileProtector protector) {
		if (appserver.isWasFullProfile()) {
			deployInWAS(appserver, installation_id, taiItem, userItem, webapps, tmpdir);
		} else {
			// Each entry maps a destination to its source, so the value is copied onto the key;
			// the full-profile branch above skips this.
			for (Map.Entry<File, File> entry : jdbcDrivers.getFilesToCopy()) {
				copyFile(entry.getValue(), entry.getKey());
			}
			if (appserver.isWasLiberty()) {
				// The password decoder feature is installed before server.xml is changed.
				if (pwdDecoder != null) {
					pwdDecoder.install(appserver.wasLiberty_userDir);
				}
				// server.xml is edited before the WARs are copied, so a failing edit leaves no new
				// WAR in the server.
				wasLibertyAugmentConfigFiles(appserver, installation_id, jmxInstallItem, userItem, jvmPropertyItems, threadsItem, featureItem,
						taiItem, collectiveItem, webapps, jdbcDrivers, tmpdir, protector);
				for (WebApplicationItem webapp : webapps) {
					copyFile(webapp.getWarFile(), new File(appserver.wasLiberty_webappDir, webapp.getWarFileName()));
				}
			} else {
				// The same order holds for Tomcat: the configuration is changed first, then each
				// WAR is deployed.
				tomcatAugmentConfigFiles(appserver, installation_id, jvmPropertyItems, threadsItem, userItem, webapps, tmpdir, protector);
				for (WebApplicationItem webapp : webapps) {
					deployInTomcat(appserver, webapp);
				}
			}
		}
		// Shortcuts are installed last, for every server type, once deployment has succeeded.
		for (ShortcutItem shortcut : shortcuts) {
			shortcut.install(appserverEndpoint);
		}
	}

	void uninstallItems(AppServerParams appserver, String installation_id, JMXItem jmxInstallItem,
			UserItem userItem, JVMPropertyItem[] jvmPropertyItems, ThreadPoolItem threadsItem,
			TAIItem taiItem, LibertyCollectiveItem collectiveItem, WebApplicationItem[] webapps,
			JDBCDriversItem jdbcDrivers, String was_resourcesDir, ShortcutItem[] shortcuts, File tmpdir, FileProtector protector) {
		// Shortcuts are removed first, the reverse of installItems.
		for (ShortcutItem shortcut : shortcuts) {
			shortcut.uninstall();
		}
		if (appserver.isWasFullProfile()) {
			// was.py arguments: the eight target values, the installation id, the applications
			// group, then one context root per webapp.
			List<String> arguments = wasArguments(appserver, "uninstall");
			arguments.add(installation_id);
			arguments.add(getApplicationsGroup());
			for (WebApplicationItem webapp : webapps) {
				arguments.add(webapp.getContextRoot());
			}
			WASActionUtil.wsadmin(new File(tmpdir, "was.py"), arguments, appserver, tmpdir);
			return;
		}
		// Only the Liberty branch can set this; the Tomcat branch deletes drivers on its own
		// below.
		boolean removedDerbyLibrary = false;
		if (appserver.isWasLiberty()) {
			for (WebApplicationItem webapp : webapps) {
				// The WARs are deleted before server.xml is reduced.
				deleteFileVerbosely(new File(appserver.wasLiberty_webappDir, webapp.getWarFileName()));
			}
			removedDerbyLibrary = wasLibertyDiminishConfigFiles(appserver, installation_id, jmxInstallItem, userItem, jvmPropertyItems, threadsItem,
					taiItem, collectiveItem, webapps, jdbcDrivers, was_resourcesDir, tmpdir, protector);
		} else {
			for (WebApplicationItem webapp : webapps) {
				undeployInTomcat(appserver, webapp);
			}
			tomcatDiminishConfigFiles(appserver, installation_id, userItem, jvmPropertyItems, threadsItem, tmpdir, protector);
			// A driver in Tomcat's lib stays while another data source in server.xml still loads it.
			String config;
			try {
				// server.xml is read after tomcatDiminishConfigFiles removed this installation, so
				// only driver classes still used by other entries remain in it.
				config = new String(Files.readAllBytes(new File(appserver.tomcat_installDir, "conf/server.xml").toPath()), StandardCharsets.UTF_8);
			} catch (IOException e) {
				throw new BuildException(e.getMessage(), e);
			}
			for (WebApplicationItem webapp : webapps) {
				for (DataSourceItem ds : webapp.getDataSources()) {
					// A driver class still named in quotes anywhere in the file keeps all its
					// jars; otherwise each driver jar is deleted from each driver dir by file
					// name.
					if (config.contains("\"" + ds.getDriverClass() + "\""))
						continue;
					for (File jar : ds.getDriverPath())
						for (File dir : ds.getDriverDir())
							deleteFileVerbosely(new File(dir, jar.getName()));
				}
			}
		}
		// The shared Derby library stays while another installation still declares it.
		if (removedDerbyLibrary) {
			for (File file : jdbcDrivers.getFilesToDelete()) {
				// Only files whose directory is named derby are deleted, leaving other drivers in
				// place.
				if (file.getParentFile().getName().equals("derby"))
					deleteFileVerbosely(file);
			}
		}
	}

	/**
	 * Replaces the WAR files and rewrites the JNDI properties given to the task.
	 */
	void updateItems(AppServerParams appserver, Endpoint appserverEndpoint, WebApplicationItem[] webapps, File tmpdir, FileProtector protector) {
		// Three arguments per webapp follow the target values: WAR path, context root and JNDI
		// properties script; unlike install and uninstall, no id or group is passed.
		if (appserver.isWasFullProfile()) {
			List<String> arguments = wasArguments(appserver, "update");
			for (WebApplicationItem webapp : webapps) {
				arguments.add(webapp.getWarFile().getAbsolutePath());
				arguments.add(webapp.getContextRoot());
				arguments.add(webapp.getJNDIPropertiesJythonFile().getPath());
			}
			WASActionUtil.wsadmin(new File(tmpdir, "was.py"), arguments, appserver, tmpdir);
			return;
		}
		// Liberty's server.xml is in the server directory; Tomcat's is in conf under the install
		// dir.
		File configFile = appserver.isWasLiberty() ? new File(appserver.getLibertyServerDir(), "server.xml")
				: new File(appserver.tomcat_installDir, "conf/server.xml");
		// The JNDI properties are rewritten before the WARs are replaced.
		editServerFile(configFile, tmpdir, protector, () -> {
			if (appserver.isWasLiberty()) {
				WASLibertyAugmentServerXML.mainUpdateJNDIProperties(configFile, webapps);
			} else {
				TomcatAugmentServerXML.mainUpdateJNDIProperties(configFile, webapps);
			}
			return null;
		});
		for (WebApplicationItem webapp : webapps) {
			if (appserver.isWasLiberty()) {
				copyFile(webapp.getWarFile(), new File(appserver.wasLiberty_webappDir, webapp.getWarFileName()));
			} else {
				deployInTomcat(appserver, webapp);
			}
		}
	}

	/**
	 * Deploys through the manager application when Tomcat runs and has a manager-script user,
	 * else copies the WAR into webapps under the name of its context.
	 */
	private void deployInTomcat(AppServerParams appserver, WebApplicationItem webapp) {
		// The manager is used only when an admin name is configured and the server answers;
		// otherwise the WAR file is copied into webapps.
		if (appserver.tomcat_admin_name != null && TomcatUtil.isTomcatServerRunning(appserver.tomcat_endpoint)) {
			// Undeploying first lets deploy replace an existing context; a context that was never
			// deployed only prints a message.
			undeployQuietly(appserver, webapp.getContextRoot());
			TomcatActionUtil.deploy(appserver.tomcat_DeployTaskClass, TomcatActionUtil.getTomcatManagerURL(appserver.tomcat_endpoint),
					appserver.tomcat_admin_name, appserver.tomcat_admin_password, webapp.getContextRoot(), webapp.getWarFile());
			return;
		}
		copyFile(webapp.getWarFile(), tomcatWarFile(appserver, webapp));
	}

	private void undeployInTomcat(AppServerParams appserver, WebApplicationItem webapp) {
		if (appserver.tomcat_admin_name != null && TomcatUtil.isTomcatServerRunning(appserver.tomcat_endpoint)) {
			undeployQuietly(appserver, webapp.getContextRoot());
		}
		File war = tomcatWarFile(appserver, webapp);
		// The WAR is deleted whether or not the manager undeploy ran, and a missing file is no
		// error.
		deleteFileVerbosely(war);
		// The directory Tomcat expanded the WAR into would be deployed again at the next start.
		File expanded = new File(war.getParentFile(), war.getName().substring(0, war.getName().length() - ".war".length()));
		if (expanded.isDirectory()) {
			recursivelyDeleteDir(expanded);
		}
	}

	/**
	 * Undeploys through the manager; a context that is not deployed is no error.
	 */
	private static void undeployQuietly(AppServerParams appserver, String contextRoot) {
		try {
			TomcatActionUtil.undeploy(appserver.tomcat_UndeployTaskClass, TomcatActionUtil.getTomcatManagerURL(appserver.tomcat_endpoint),
					appserver.tomcat_admin_name, appserver.tomcat_admin_password, contextRoot);
		} catch (BuildException e) {
			// Any BuildException from the undeploy, not only one for a missing context, is reduced
			// to a printed line.
			System.out.println(MessageFormat.format("{0} was not deployed: {1}", contextRoot, e.getMessage()));
		}
	}

	private static File tomcatWarFile(AppServerParams appserver, WebApplicationItem webapp) {
		// Context / gives ROOT.war; /app/v1 gives app#v1.war, because the inner slashes become #.
		String name = "/".equals(webapp.getContextRoot()) ? "ROOT" : webapp.getContextRoot().substring(1).replace('/', '#');
		return new File(appserver.tomcat_webappDir, name + ".war");
	}

	/**
	 * Full profile: runs the deployment script through wsadmin.
	 */
	protected void deployInWAS(AppServerParams appserver, String installation_id, TAIItem taiItem, UserItem userItem,
			WebApplicationItem[] webapps, File tmpdir) {
		List<String> arguments = wasArguments(appserver, "install");
		// Four arguments per webapp follow: WAR path, context root, JNDI defaults script and JNDI
		// properties script, which the script reads by position.
		arguments.add(installation_id);
		arguments.add(getApplicationsGroup());
		for (WebApplicationItem webapp : webapps) {
			arguments.add(webapp.getWarFile().getAbsolutePath());
			arguments.add(webapp.getContextRoot());
			arguments.add(webapp.getJNDIPropertiesDefaultsJythonFile().getPath());
			arguments.add(webapp.getJNDIPropertiesJythonFile().getPath());
		}
		WASActionUtil.wsadmin(new File(tmpdir, "was.py"), arguments, appserver, tmpdir);
	}

	/**
	 * The first arguments of was.py: the operation and the deployment target AppServerParams
	 * found (scope, cell, node, server, cluster, deployment manager node and server).
	 */
	private static List<String> wasArguments(AppServerParams appserver, String operation) {
		// Returns a copy of the Arrays.asList view, because that list is fixed-size and callers
		// append to it.
		return new ArrayList<String>(Arrays.asList(operation, appserver.was_scope, appserver.was_cell, appserver.was_node,
				appserver.was_serverInstance, appserver.was_nd_cluster, appserver.was_nd_node, appserver.was_nd_server));
	}

	protected void warnInInstall(AppServerParams appserver, WebApplicationItem[] webapps, TAIItem taiItem) {
		// A full-profile server counts as not running.
		boolean running = appserver.isTomcat() ? TomcatUtil.isTomcatServerRunning(appserver.tomcat_endpoint)
				: appserver.isWasLiberty() ? WASLibertyUtil.isLibertyServerRunning(appserver.wasLiberty_rootDir, appserver.wasLiberty_serverInstance) : false;
		// Only a running Tomcat triggers the restart warning; a running Liberty does not.
		if (running && !appserver.isWasLiberty()) {
			System.out.println("*** Warning: ***");
			System.out.println("The server is running. Restart it so that it reads the changed configuration.");
			System.out.println("*************");
		}
	}

	/*
	 * Configuration files of Liberty and Tomcat.
	 */

	protected boolean wasLibertyAugmentConfigFiles(AppServerParams appserver, String installation_id,
			JMXItem jmxInstallItem, UserItem userItem, JVMPropertyItem[] jvmPropertyItems,
			ThreadPoolItem threadsItem, LibertyFeatureItem featureItem,
			TAIItem taiItem, LibertyCollectiveItem collectiveItem,
			WebApplicationItem[] webapps, JDBCDriversItem jdbcDrivers, File tmpdir,
			FileProtector protector) {
		File serverDir = appserver.getLibertyServerDir();
		File configFile = new File(serverDir, "server.xml");
		// The Boolean from mainInstallRalsalorProject is unboxed and becomes this method's result.
		boolean removedDerbyLibrary = editServerFile(configFile, tmpdir, protector,
				() -> WASLibertyAugmentServerXML.mainInstallRalsalorProject(configFile, installation_id, getConfigureTaskName(),
						jmxInstallItem, userItem, threadsItem, featureItem, taiItem, collectiveItem, webapps));
		// jvm.options is touched only when there are JVM properties; the shared jvm.options under
		// the user dir is passed along with it.
		if (jvmPropertyItems != null && jvmPropertyItems.length > 0) {
			File jvmOptions = new File(serverDir, "jvm.options");
			editFile(jvmOptions, tmpdir, protector, () -> WASLibertyAugmentJVMOptions.mainInstall(jvmOptions,
					new File(appserver.wasLiberty_userDir, "shared/jvm.options"), installation_id, getConfigureTaskName(), jvmPropertyItems));
		}
		// server.env is touched only when the JMX item has Liberty properties, which are copied
		// into a map first.
		if (jmxInstallItem != null && !jmxInstallItem.getLibertyProps().isEmpty()) {
			File serverEnv = new File(serverDir, "server.env");
			HashMap<String, String> variables = new HashMap<String, String>();
			for (Map.Entry<String, String> entry : jmxInstallItem.getLibertyProps()) {
				variables.put(entry.getKey(), entry.getValue());
			}
			editFile(serverEnv, tmpdir, protector, () -> WASLibertyAugmentServerEnv.mainInstall(serverEnv,
					new File(appserver.wasLiberty_rootDir, "etc/server.env"), installation_id, getConfigureTaskName(), variables));
		}
		return removedDerbyLibrary;
	}

	protected boolean wasLibertyDiminishConfigFiles(AppServerParams appserver, String installation_id, JMXItem jmxInstallItem,
			UserItem userItem, JVMPropertyItem[] jvmPropertyItems, ThreadPoolItem threadsItem,
			TAIItem taiItem, LibertyCollectiveItem collectiveItem, WebApplicationItem[] webapps,
			JDBCDriversItem jdbcDrivers, String was_resourcesDir, File tmpdir, FileProtector protector) {
		File serverDir = appserver.getLibertyServerDir();
		File configFile = new File(serverDir, "server.xml");
		// Only server.xml gets a backup here; jvm.options and server.env are changed in place.
		boolean removedDerbyLibrary = editServerFile(configFile, tmpdir, protector,
				() -> WASLibertyAugmentServerXML.mainUninstallRalsalorProject(configFile, installation_id, getConfigureTaskName(),
						jmxInstallItem, userItem, threadsItem, taiItem, collectiveItem, webapps));
		try {
			File jvmOptions = new File(serverDir, "jvm.options");
			// Each file is changed only if it exists, so an uninstall succeeds without those
			// files.
			if (jvmPropertyItems != null && jvmPropertyItems.length > 0 && jvmOptions.exists()) {
				WASLibertyAugmentJVMOptions.mainUninstall(jvmOptions, installation_id, getConfigureTaskName(), jvmPropertyItems);
			}
			File serverEnv = new File(serverDir, "server.env");
			// Unlike install, server.env is reduced even when the JMX item has no Liberty
			// properties.
			if (jmxInstallItem != null && serverEnv.exists()) {
				HashMap<String, String> variables = new HashMap<String, String>();
				for (Map.Entry<String, String> entry : jmxInstallItem.getLibertyProps()) {
					variables.put(entry.getKey(), entry.getValue());
				}
				WASLibertyAugmentServerEnv.mainUninstall(serverEnv, installation_id, getConfigureTaskName(), variables);
			}
		} catch (Exception e) {
			// A failure in either file ends the task; there is no backup of them to restore.
			throw new BuildException(MessageFormat.format("An error occured while updating the configuration of {0}. Error: {1}.", serverDir, e.getMessage()), e);
		}
		return removedDerbyLibrary;
	}

	protected void tomcatAugmentConfigFiles(AppServerParams appserver, String installation_id,
			JVMPropertyItem[] jvmPropertyItems, ThreadPoolItem threadsItem, UserItem userItem,
			WebApplicationItem[] webapps, File tmpdir, FileProtector protector) {
		File configFile = new File(appserver.tomcat_installDir, "conf/server.xml");
		// Unlike Liberty, the result of the Tomcat server.xml change is discarded.
		editServerFile(configFile, tmpdir, protector, () -> {
			TomcatAugmentServerXML.mainInstallRalsalorProject(configFile, installation_id, getConfigureTaskName(), webapps,
					appserver.tomcat_installDir.getPath());
			return null;
		});
		// Without a user item, tomcat-users.xml is left alone.
		if (userItem == null) {
			return;
		}
		File usersFile = new File(appserver.tomcat_installDir, "conf/tomcat-users.xml");
		System.out.println(MessageFormat.format(AppServerTaskMessages.ModifyingFile, usersFile));
		editFile(usersFile, tmpdir, protector, () -> {
			TomcatAugmentUsersAndRoles usersAndRoles = new TomcatAugmentUsersAndRoles();
			// Each webapp with a security role makes its own call that adds its role and the user
			// to the same file.
			for (WebApplicationItem webapp : webapps) {
				if (webapp.getSecurityRoleItem() != null) {
					usersAndRoles.augmentTomcatUsersFile(usersFile.getPath(), userItem, webapp.getSecurityRoleItem(), getConfigureTaskName(), installation_id);
				}
			}
		});
	}

	protected void tomcatDiminishConfigFiles(AppServerParams appserver, String installation_id, UserItem userItem,
			JVMPropertyItem[] jvmPropertyItems, ThreadPoolItem threadsItem, File tmpdir, FileProtector protector) {
		File configFile = new File(appserver.tomcat_installDir, "conf/server.xml");
		editServerFile(configFile, tmpdir, protector, () -> {
			TomcatAugmentServerXML.mainUninstallRalsalorProject(configFile, installation_id, getConfigureTaskName());
			return null;
		});
		if (userItem == null) {
			return;
		}
		File usersFile = new File(appserver.tomcat_installDir, "conf/tomcat-users.xml");
		System.out.println(MessageFormat.format(AppServerTaskMessages.ModifyingFile, usersFile));
		editFile(usersFile, tmpdir, protector, () -> {
			new TomcatAugmentUsersAndRoles().reduceTomcatUsersFile(usersFile.getPath(), userItem, getConfigureTaskName(), installation_id);
		});
	}

	/*
	 * File helpers.
	 */

	/**
	 * Changes a server configuration file after a backup: when writing fails the backup is
	 * restored, when reading fails the file is untouched and the backup is dropped.
	 */
	private <T> T editServerFile(File file, File tmpdir, FileProtector protector, Callable<T> change) {
		// The backup is null when the file does not exist yet; a restore then does nothing, and
		// the delete skips null.
		File backup = makeBackupFile(file, tmpdir, protector);
		System.out.println(MessageFormat.format(AppServerTaskMessages.ModifyingFile, file));
		// A successful change leaves the backup next to the file.
		try {
			return change.call();
		} catch (ConfigurationWriteException e) {
			restoreBackup(backup, file);
			throw new BuildException(MessageFormat.format(AppServerTaskMessages.ErrorWhileUpdatingFile, file, e.getMessage()), e);
		} catch (Exception e) {
			deleteFileVerbosely(backup);
			throw new BuildException(MessageFormat.format(AppServerTaskMessages.ErrorWhileReadingFile, file, e.getMessage()), e);
		}
	}

	/** A change to a configuration file. */
	private interface FileAction {
		/**
		 * Unlike Callable, run returns nothing; editFile takes changes of this form.
		 */
		void run() throws Exception;
	}

	/**
	 * Changes a configuration file after a backup, which any failure restores.
	 */
	private void editFile(File file, File tmpdir, FileProtector protector, FileAction change) {
		// A missing file means no backup, so a failure cannot restore it.
		File backup = makeBackupFile(file, tmpdir, protector);
		try {
			change.run();
		} catch (Exception e) {
			restoreBackup(backup, file);
			throw new BuildException(MessageFormat.format(AppServerTaskMessages.ErrorWhileUpdatingFile, file, e.getMessage()), e);
		}
	}

	/**
	 * The suffix after which name + suffix + id is a free file name: "" first, then 1, 2, ...
	 */
	protected static String getBackupFileNextId(String dir, File file, String suffix) {
		// Example: if server.xml.bak and server.xml.bak1 exist, the loop stops at 2, giving
		// server.xml.bak2.
		String base = new File(dir, file.getName()).getPath() + suffix;
		if (!new File(base).exists())
			return "";
		int n = 1;
		while (new File(base + n).exists())
			n++;
		return Integer.toString(n);
	}

	/**
	 * Keeps a copy of a configuration file next to it (name.bak, name.bak1, ...) before it is
	 * changed. Returns null when there is no file yet.
	 */
	protected File makeBackupFile(File file, File tmpdir, FileProtector protector) {
		if (!file.exists())
			return null;
		// The free suffix is looked up in the file's own directory, so backups accumulate and each
		// edit adds a new one.
		File backup = new File(file.getPath() + ".bak" + getBackupFileNextId(file.getParent(), file, ".bak"));
		copyConfidentialFile(file, backup, protector, tmpdir);
		return backup;
	}

	protected void restoreBackup(File backup, File file) {
		if (backup == null)
			return;
		System.out.println(MessageFormat.format("Restoring {0} from {1}.", file, backup));
		// The backup is copied back onto the file and kept.
		copyFile(backup, file);
	}

	/**
	 * Copies a file whose content may be confidential: the copy is protected before it is
	 * written.
	 */
	protected void copyConfidentialFile(File source, File destination, FileProtector protector, File tmpdir) {
		try {
			// The protector handles the destination before any content is copied into it.
			protector.protectConfidentialFile(destination, tmpdir);
			OSEnvUtil.copyFile(source, destination, true);
		} catch (IOException e) {
			throw new BuildException(MessageFormat.format("Could not copy {0} to {1}. Error: {2}.", source, destination, e.getMessage()), e);
		}
	}

	private static void copyFile(File source, File destination) {
		try {
			OSEnvUtil.copyFile(source, destination, true);
		} catch (IOException e) {
			throw new BuildException(MessageFormat.format("Could not copy {0} to {1}. Error: {2}.", source, destination, e.getMessage()), e);
		}
	}

	protected static void deleteFileVerbosely(File file) {
		// Null and missing files are ignored, and a failed delete only warns, so cleanup never
		// stops the task.
		if (file == null || !file.exists())
			return;
		if (file.delete()) {
			System.out.println(MessageFormat.format("Deleted {0}.", file));
		} else {
			System.out.println(MessageFormat.format("*** Warning: could not delete {0}.", file));
		}
	}

	protected static void copyDirectory(File source, File destination) throws IOException {
		// listFiles returns null for a non-directory or on an I/O error, which is reported as not
		// a directory.
		File[] children = source.listFiles();
		if (children == null)
			throw new IOException(MessageFormat.format("{0} is not a directory.", source));
		// The destination is created along with any missing parents.
		if (!destination.isDirectory() && !destination.mkdirs())
			throw new IOException(MessageFormat.format("Could not create directory {0}.", destination));
		for (File child : children) {
			File target = new File(destination, child.getName());
			// Subdirectories recurse; files are copied one at a time.
			if (child.isDirectory())
				copyDirectory(child, target);
			else
				OSEnvUtil.copyFile(child, target, false);
		}
	}

	/**
	 * Makes every file of that name below dir executable for all users.
	 */
	protected static void makeProgramExecutableForAll(File dir, String name) {
		File[] children = dir.listFiles();
		// A missing or unreadable dir is ignored silently.
		if (children == null)
			return;
		// setExecutable(true, false) grants execute to all users, not just the owner; a file it
		// cannot change fails the task.
		for (File child : children) {
			if (child.isDirectory())
				makeProgramExecutableForAll(child, name);
			else if (child.getName().equals(name) && !child.setExecutable(true, false))
				throw new BuildException(MessageFormat.format("Could not make {0} executable.", child));
		}
	}

	protected static void recursivelyDeleteDir(File dir) {
		try {
			OSEnvUtil.deleteRecursively(dir);
		} catch (IOException e) {
			throw new BuildException(MessageFormat.format("Could not delete {0}. Error: {1}.", dir, e.getMessage()), e);
		}
	}

	/**
	 * Whether the single data source of the task is a Cloudant one.
	 */
	protected boolean isCloudantDataSource() {
		// Returns true if any data source's first database is Cloudant; data sources with no
		// database are skipped.
		for (DataSourceParameters dataSource : dataSources) {
			if (!dataSource.getDatabases().isEmpty() && dataSource.getDatabases().get(0) instanceof CloudantParameters)
				return true;
		}
		return false;
	}
}
