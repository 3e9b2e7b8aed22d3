package com.ibm.worklight.config.ant.database;

import com.ibm.ralsalor.config.ant.AntTaskConstants;
import com.ibm.ralsalor.config.ant.DatabaseKinds;
import com.ibm.worklight.config.ant.database.types.DB2Parameters;
import com.ibm.worklight.config.ant.database.types.DatabaseParameters;
import com.ibm.worklight.config.ant.database.types.DerbyParameters;
import com.ibm.worklight.config.ant.database.types.JDBCDriverProperty;
import com.ibm.worklight.config.ant.database.types.MySQLParameters;
import com.ibm.worklight.config.ant.database.types.NetworkedDatabaseDBA;
import com.ibm.worklight.config.ant.database.types.NetworkedDatabaseParameters;
import com.ibm.worklight.config.ant.database.types.OracleParameters;
import com.ibm.worklight.config.ant.database.types.SQLServerParameters;
import com.ibm.worklight.config.ant.internal.PasswordUtil;
import com.ibm.worklight.config.helper.database.CheckDatabaseExistence;
import com.ibm.ralsalor.config.util.database.DatabaseUtil;
import com.ibm.ralsalor.config.util.exec.ExecException;
import com.ibm.ralsalor.config.util.exec.ExecUtil;
import com.ibm.ralsalor.config.util.exec.Session;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.Path;

/**
 * Base class for the per-kind database helpers; instances come from makeDatabaseHelper. Holds the
 * owning task and a log writer.
 */
public abstract class ConfigureDatabaseHelper {

	/**
	 * Back-reference to the owner task instance.
	 */
	private ConfigureDatabaseTask _task;

	private PrintWriter logWriter;

	protected ConfigureDatabaseHelper(final ConfigureDatabaseTask task) {
		_task = task;
		setLogWriter();
	}

	protected ConfigureDatabaseTask getTask() {
		return _task;
	}

	protected PrintWriter getLogWriter() {
		return logWriter;
	}

	/**
	 * Log output reaches stdout only when the MFP_DATABASE_LOG environment variable is exactly
	 * "true". Otherwise it goes into a StringWriter that nothing reads, so callers can always
	 * write to the log writer without checking.
	 */
	private void setLogWriter() {
		final boolean loggingEnabled = "true".equals(System.getenv("MFP_DATABASE_LOG"));
		if (loggingEnabled) {
			logWriter = new PrintWriter(
					System.out, true);
		}
		else {
			logWriter = new PrintWriter(
					new StringWriter());
		}
	}

	/**
	 * A factory method to produce a ConfigureDatabaseHelper instance from a DatabaseParameters instance.
	 * 
	 * @param task
	 *            The task instance.
	 * @param parameters
	 *            The database parameters instance.
	 * @return The corresponding ConfigureDatabaseHelper instance.
	 */
	public static ConfigureDatabaseHelper makeDatabaseHelper(final ConfigureDatabaseTask task,
			final DatabaseParameters parameters) {

		// Dispatches on the concrete parameters class. Any other subclass, and also null, ends in
		// IllegalStateException, so each new database kind needs its own branch here.
		if (parameters instanceof SQLServerParameters) {
			return new ConfigureHelperSQLServer(
					task, (SQLServerParameters) parameters);
		}
		else if (parameters instanceof OracleParameters) {
			return new ConfigureHelperOracle(
					task, (OracleParameters) parameters);
		}
		else if (parameters instanceof MySQLParameters) {
			return new ConfigureHelperMySQL(
					task, (MySQLParameters) parameters);
		}
		else if (parameters instanceof DerbyParameters) {
			return new ConfigureHelperDerby(
					task, (DerbyParameters) parameters);
		}
		else if (parameters instanceof DB2Parameters) {
			return new ConfigureHelperDB2(
					task, (DB2Parameters) parameters);
		}
		else {
			throw new IllegalStateException();
		}

	}

	/* Instance methods that operate dynamically on concrete helper instances. */

	/**
	 * Validate an initialized parameters object.
	 * 
	 * @param kind
	 *            The database kind.
	 * @throws BuildException
	 */
	abstract public void validateDatabase(String kind) throws BuildException;

	/**
	 * Syntax check an initialized parameters object.
	 * 
	 * @param taskName
	 *            The task name that uses the initialized parameters.
	 * @param kind
	 *            The database kind.
	 * @throws BuildException
	 */
	abstract public void syntaxCheck(String taskName, String kind) throws BuildException;

	/**
	 * Verifies that a password fetched as a result of {@link PasswordUtil#getPassword(String, String, String)} has a
	 * defined value. Throws a BuildException if not.
	 */
	abstract protected void passwordCheck(String kind, String elementName, String attrName) throws BuildException;

	/**
	 * Check for end-to-end connectivity to the database.
	 * 
	 * @return The database access information.
	 */
	abstract public ConfigureDatabaseTask.DatabaseAccessInfo checkDatabaseConnectivity(final String kind,
			final String user, final String decodedPassword, final boolean verbose);

	/**
	 * Derive the default port to use for a JDBC URL.
	 */
	abstract public String getDefaultedPort();

	/* Auxiliary methods exposed to all tasks, including subclasses. */

	protected Path getDriverClassPath() {
		// Expects exactly one driver class path, as checkDriverClassPathUnicity enforces. With
		// none, get(0) throws.
		return _task.getDriverClassPaths().get(0);
	}

	protected void log(final String msg) {
		_task.log(msg);
	}

	protected void log(final String msg, final int msgLevel) {
		_task.log(msg, msgLevel);
	}

	/**
	 * Make an empty Path bound to the task's project.
	 */
	protected Path makeProjectPath() {
		return new Path(
				_task.getProject());
	}

	/**
	 * A basic method for ascertaining existence of a schema. This method assumes that the JDBC URL is fully completed.
	 * 
	 * @param dbs
	 *            The schema assert.
	 */
	protected boolean testDatabaseExists(final DatabaseSchemaAccess dbs) {

		final String databaseURL = dbs.getJDBCURL();
		final String databaseName = databaseURL.substring(databaseURL.lastIndexOf('/') + 1);

		SQLException error = null;

		final String sslConnection = dbs.getSSLConnection();
		// The SSL variant is used only when the flag is exactly "true"; any other value, including
		// null, connects without SSL.
		if (sslConnection != null && sslConnection.equals("true")) {
			error = DatabaseUtil
					.isConnectableToSSLDatabase(databaseURL, dbs.getConnectionProperties(), dbs.getUser(),
							dbs.getPassword(), dbs.getSSLConnection(), dbs.getSSLTrustStoreLocation(),
							dbs.getSSLTrustStorePassword(), dbs.getDriverClassName(), dbs.getDriverClassLoader(),
							dbs.getDummyQuery());
		}
		else {
			error = DatabaseUtil.isConnectableToDatabase(databaseURL, dbs.getConnectionProperties(), dbs.getUser(),
					dbs.getPassword(), dbs.getDriverClassName(), dbs.getDriverClassLoader(), dbs.getDummyQuery());
		}

		// An error that the DBMS reports as a missing database yields false. Any other connection
		// error prints its trace and fails the build.
		if (error != null) {
			if (CheckDatabaseExistence.meansDatabaseNonexistent(error, dbs.getDBMS())) {
				System.out.println(MessageFormat.format("Database {0} does not exist.", databaseName));
				return false;
			}
			else {
				// assert error has some error information in it.
				System.err.println(error.getClass().getName() + " " + error.getErrorCode());
				error.printStackTrace();
				throw new BuildException("A database access error occurred. See Java stack trace for details.");
			}
		}
		else {
			System.out.println(MessageFormat.format("Database {0} exists.", databaseName));
			return true;
		}

	}

	/**
	 * Get a connection, and then execute a set of SQL commands.
	 * 
	 * @param dbs
	 *            The database schema-access assert to use as a basis for making a connection.
	 * @param commandsResource
	 *            The SQL commands to execute.
	 */
	protected void executeSQLCommands(final DatabaseSchemaAccess dbs, final String commandsResource) {

		_task.executeSQL(dbs, commandsResource, null);

	}

	/**
	 * Make a syntax check on those fields that all DB kinds have in common, e.g. server and port.
	 * 
	 * @param dbp
	 *            The database partial-parameters instance.
	 * @param taskName
	 *            The task name to use in the BuildXXX exception(s).
	 * @param kind
	 *            The database kind.
	 */
	protected void syntaxCheckServerAndPort(final NetworkedDatabaseParameters dbp, final String taskName,
			final String kind) throws BuildException {

		final String server = dbp.getServer();
		// The server is mandatory and must pass host-name validation. The port is optional: null
		// or empty skips its check.
		if (server != null && !server.equals("")) {
			final String serverErr = DatabaseUtil.validateHostNameImmediately(server);
			if (serverErr != null) {
				throw new BuildException(
						MessageFormat.format("Element {0} inside {1}, attribute ''{2}'' is invalid: {3}", kind, taskName,
								"server", serverErr));
			}
		}
		else {
			throw new BuildException(
					MessageFormat.format("Element {0} inside {1} lacks an attribute ''{2}''.", kind, taskName, "server"));
		}

		final String port = dbp.getPort();
		if (port != null && !port.equals("")) {
			final String portErr = DatabaseUtil.validatePortImmediately(port);
			if (portErr != null) {
				throw new BuildException(
						MessageFormat.format("Element {0} inside {1}, attribute ''{2}'' is invalid: {3}", kind, taskName,
								"port", portErr));
			}
		}

	}

	protected void checkDriverClassPathUnicity(final String kind) throws BuildException {

		// Exactly one <driverClassPath> is required; zero and more than one are both rejected.
		if (_task.getDriverClassPaths().size() == 0) {
			throw new BuildException(
					MessageFormat.format("Element {0} lacks an element {1}.", kind, "<driverClassPath>"));
		}
		else if (_task.getDriverClassPaths().size() > 1) {
			throw new BuildException(
					MessageFormat.format("Element {0} has more than one element {1}.", kind, "<driverClassPath>"));
		}

	}

	/**
	 * Check that JDBC properties have legal names and values. Legal names have value. Duplicate identical name & value
	 * are ok, but with the same name and different value are not.
	 * 
	 * @param parameters
	 *            The database parameters instance.
	 * @param task
	 *            The task name.
	 * @param kind
	 *            The kind of database.
	 */
	protected void syntaxCheckJDBCDriverProperties(final DatabaseParameters parameters, final String task,
			final String kind) {

		// byNames keeps the first property seen for each name, and noDups keeps those first
		// occurrences in input order. For example a=1, a=1, b=2 gives [a=1, b=2], while a=1, a=2
		// fails the build.
		final Map<String, JDBCDriverProperty> byNames = new HashMap<String, JDBCDriverProperty>();
		final ArrayList<JDBCDriverProperty> noDups = new ArrayList<JDBCDriverProperty>();

		for (final JDBCDriverProperty property : parameters.getProperties()) {

			final String propertyElementLabel = "<property>";

			final String name = property.getName();
			if (name != null && !name.equals("")) {
				final String value = property.getValue();
				if (value == null) {
					throw new BuildException(
							MessageFormat.format("Element {0} inside {1} inside {2} lacks an attribute ''{3}''.",
									propertyElementLabel, kind, task, "value"));
				}
				else {
					final JDBCDriverProperty byThatName = byNames.get(name);
					if (byThatName == null) {
						byNames.put(name, property);
						noDups.add(property);
					}
					else {
						final String byThatNameValue = byThatName.getValue();
						if (!value.equals(byThatNameValue)) {
							final String byNameLabel = MessageFormat
									.format(
											"<property name=\"{0}\">", name);
							throw new BuildException(
									MessageFormat
											.format("Two elements {0} inside {1} inside {2} inside {3} exist, with different values.",
													byNameLabel, propertyElementLabel, kind, task));
						}
					}
				}
			}
			else {
				throw new BuildException(
						MessageFormat.format("Element {0} inside {1} inside {2} lacks an attribute ''{3}''.",
								propertyElementLabel, kind, task, "name"));
			}
		}

		// Replaces the property list with the de-duplicated one, so later readers such as
		// getConnectionProperties see each name once.
		parameters.setProperties(noDups);

	}

	/**
	 * Get user and the database, and then fetch the decoded password: either it was already there, or it is read from
	 * JVM property, or it is require a prompt to be fetched. With this result, prepare the decoded password. Cache it
	 * in parameters, then return it.
	 */
	protected char[] getDefaultedUserPassword(final NetworkedDatabaseParameters parameters, final String kind) {

		/* User */
		final String user = parameters.getUser() != null? parameters.getUser() : "";

		/* Database */
		final String database = (parameters.getURL() != null) ? parameters.getURL() : ConfigureDatabaseTask
				.getDefaultedDatabase(parameters, kind);

		/* Decoded password */
		char[] decodedPassword = parameters.getDecodedPassword();

		// A decoded password that is already cached is reused. A value of twelve asterisks is
		// treated like no password and fetched again.
		if (decodedPassword == null || String.valueOf(decodedPassword).equals("************")) {
			// The prompt is formatted with the user ("" when unset) and the database, which is the
			// URL when set and otherwise the defaulted database name.
			decodedPassword = getFetchDecodeUserPassword(parameters, DatabaseKinds.getPasswordRole(kind), user, database);

		}

		return decodedPassword;
	}

	/* Prompting via password utility. */

	private char[] getFetchDecodeUserPassword(final NetworkedDatabaseParameters parameters,
			final AntTaskConstants.PasswordRole passwordRole, final Object... promptFormatArgs) {
		final String encodedPassword = parameters.getPassword();
		final String prompt = MessageFormat.format(passwordRole.promptFMT, promptFormatArgs);
		final char[] decodedPassword = PasswordUtil.getPassword(encodedPassword, passwordRole.jvmPropertyName, prompt);

		parameters.setDecodedPassword(decodedPassword);
		return decodedPassword;
	}

	protected char[] getFetchDecodeDBAPassword(final NetworkedDatabaseDBA parameters,
			final AntTaskConstants.PasswordRole passwordRole, final Object... promptFormatArgs) {
		final String encodedPassword = parameters.getPassword();
		final String prompt = MessageFormat.format(passwordRole.promptFMT, promptFormatArgs);
		final char[] decodedPassword = PasswordUtil.getPassword(encodedPassword, passwordRole.jvmPropertyName, prompt);

		parameters.setDecodedPassword(decodedPassword);
		return decodedPassword;
	}

	protected void validateDBACredentials(final NetworkedDatabaseDBA dba, final String kindOfBackend,
			final String taskName, final String kind, final String server,
			final String cannotConnectMessage, final Set<NetworkedDatabaseDBA> validatedDBAs) throws BuildException {
		// Each DBA is checked at most once per set. It joins the set only after a successful SSH
		// login, and a failed login ends the build.
		if (!validatedDBAs.contains(dba)) {
			// Chooses the administrator-password role from the backend kind name. The user and
			// server fill the prompt.
			final char[] password = getFetchDecodeDBAPassword(dba,
														kindOfBackend.equals("MobileFirstRuntime")
														?	AntTaskConstants.Ralsalor_Database_AdministratorPassword
														:	kindOfBackend.equals("ApplicationCenter")
														?	AntTaskConstants.AppCenter_Database_AdministratorPassword
														:	kindOfBackend.equals("MobileFirstAdmin")
														?	AntTaskConstants.WLAdmin_Database_AdministratorPassword
														:	kindOfBackend.equals("MobileFirstConfig")
														?	AntTaskConstants.WLConfig_Database_AdministratorPassword
														:	kindOfBackend.equals("Push")
														?	AntTaskConstants.Push_Database_AdministratorPassword
														:	null,
														dba.getUser(), server);
			if (null == password) {
				throw new BuildException(
						MessageFormat.format("Element {0} inside {1} inside {2} lacks an attribute ''{3}''.", "<dba>",
											kind, taskName, "password"));
			}
			// check credentials
			try {
				// The session is opened only to prove the credentials work, and it is closed
				// straight away.
				final Session session = ExecUtil.createSession(dba.getUser(), new String(password), server,
						cannotConnectMessage);
				session.disconnect();
				validatedDBAs.add(dba);
			} catch (final ExecException e) {
				throw new BuildException(MessageFormat.format(
						"Connection via SSH failed for user ''{0}'': {1} Or account locked out.",
						dba.getUser(), e.getMessage()));
			}
		}
	}

	/**
	 * Carry forward the properties in the parameters instance into a connection properties map.
	 */
	protected Map<String, String> getConnectionProperties(final DatabaseParameters parameters) {

		// Returns null rather than an empty map when there are no properties. If a name repeats,
		// the last value wins in the map.
		if (parameters.getProperties().size() > 0) {
			final Map<String, String> connectionProperties = new HashMap<String, String>();
			for (final JDBCDriverProperty property : parameters.getProperties()) {
				final String name = property.getName();
				final String value = property.getValue();
				connectionProperties.put(name, value);
			}
			return connectionProperties;
		}

		return null;

	}

}
