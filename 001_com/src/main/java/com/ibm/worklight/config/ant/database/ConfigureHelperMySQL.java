/*
 * Checks a MySQL connection for a database kind and, when the element gives server and port
 * instead of a URL, repairs common failures through a DBA account. syntaxCheck validates
 * attributes before any connection. checkDatabaseConnectivity first tries the user's own
 * connection; on a missing database, a database the user cannot reach, or a refused login, it
 * takes the first working DBA and either grants access to an existing database or creates it. The
 * DBA lookups share dbaFinds, which reports whether a one-parameter query returns a row. The
 * returned schema access always uses the user's credentials, not the DBA's.
 */
package com.ibm.worklight.config.ant.database;

import com.ibm.ralsalor.config.ant.AntTaskConstants;
import com.ibm.ralsalor.config.util.Messages;
import com.ibm.ralsalor.config.util.database.ConnectionCallable;
import com.ibm.ralsalor.config.util.database.DatabaseUtil;
import com.ibm.ralsalor.config.util.database.MySQLUtil;
import com.ibm.ralsalor.config.util.database.Validity;
import com.ibm.worklight.config.ant.database.types.MySQLParameters;
import com.ibm.worklight.config.ant.database.types.NetworkedDatabaseDBA;
import com.ibm.worklight.config.helper.database.CheckDatabaseExistence;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Map;

import org.apache.tools.ant.BuildException;

/**
 * Configures a MySQL database from a {@code <mysql>} element. With a URL it only checks
 * connectivity; with server and port it can also create the database and its user, or grant the
 * user access to it, through a {@code <dba>} account.
 */
public class ConfigureHelperMySQL extends ConfigureNetworkedDatabaseHelper<MySQLParameters> {

	/** MySQL error: access denied for user (unknown user or wrong password). */
	private static final int ACCESS_DENIED_FOR_USER = 1045;
	/** MySQL error: access denied for user to database. */
	private static final int ACCESS_DENIED_TO_DATABASE = 1044;

	/** The user gets access from the local host and from any other host. */
	private static final String[] CLIENT_HOSTS = { "localhost", "%" }; //$NON-NLS-1$ //$NON-NLS-2$

	protected ConfigureHelperMySQL(ConfigureDatabaseTask task, MySQLParameters parameters) {
		super(task, parameters, "<mysql>", "MySQL");
	}

	@Override
	protected boolean isValidDriverJar(String file) {
		return MySQLUtil.isValidMySQLDriverJar(file);
	}

	@Override
	protected boolean isValidUserName(String user) {
		return MySQLUtil.isValidUserName(user);
	}

	@Override
	public void syntaxCheck(String kind, String parentElement) throws BuildException {
		// A URL replaces server, port and database, so only its prefix is checked and no database
		// name is validated on this path.
		if (_parameters.getURL() != null) {
			if (!_parameters.getURL().startsWith("jdbc:mysql:")) {
				throw new BuildException(MessageFormat.format("Element {0} inside {1}, attribute ''{2}'' is invalid: It does not start with ''{3}''.",
						elementName, parentElement, "URL", "jdbc:mysql:"));
			}
		} else {
			syntaxCheckServerAndPort(_parameters, parentElement, elementName);
			String databaseName = _parameters.getDatabase();
			// An absent database name passes here; a non-null status from isValidDatabaseName
			// stops the task, and its validity picks the invalid or the unsupported wording.
			if (databaseName != null) {
				Validity status = MySQLUtil.isValidDatabaseName(databaseName);
				if (status != null) {
					throw new BuildException(MessageFormat.format(status.isInvalid()
							? "Element {0} inside {1}, attribute ''{2}'' is invalid: {3}"
							: "Element {0} inside {1}, attribute ''{2}'' is unsupported: {3}",
							elementName, parentElement, "database", databaseName));
				}
			}
		}
		syntaxCheckUser(parentElement);
		// Every nested dba needs a non-empty user; DBA passwords are only fetched later, during
		// the connectivity check.
		for (NetworkedDatabaseDBA dba : _parameters.getDBAs()) {
			String dbaUser = dba.getUser();
			if (dbaUser == null || dbaUser.equals("")) {
				throw new BuildException(MessageFormat.format("Element {0} inside {1} inside {2} lacks an attribute ''{3}''.", "<dba>", elementName, parentElement, "user"));
			}
		}
		checkDriverClassPathUnicity(parentElement);
		syntaxCheckJDBCDriverProperties(_parameters, parentElement, elementName);
	}

	@Override
	protected void passwordCheck(String kind, String parentElement, String elementName) throws BuildException {
		// A null result is reported as a missing attribute; any other value, even an empty one,
		// goes to isValidPassword.
		char[] password = getDefaultedUserPassword(_parameters, kind);
		if (password == null) {
			throw new BuildException(MessageFormat.format("Element {0} inside {1} lacks an attribute ''{2}''.", elementName, parentElement, "password"));
		} else if (!MySQLUtil.isValidPassword(new String(password))) {
			throw new BuildException(MessageFormat.format("Element {0} inside {1}, attribute ''{2}'' is invalid.", elementName, parentElement, "password"));
		}
	}

	@Override
	public String getDefaultedPort() {
		String port = _parameters.getPort();
		// An unset or empty port falls back to 3306; for example port "" yields "3306", while
		// "3307" is kept.
		return (port == null || port.equals("")) ? "3306" : port;
	}

	@Override
	public ConfigureDatabaseTask.DatabaseAccessInfo checkDatabaseConnectivity(String kind, String hostKind, String parentElement,
			boolean databaseMustExist) {
		// The name returned here is used in the built URL, in the log lines and in the creation or
		// grant.
		String databaseName = startConnectivityCheck(kind, hostKind, parentElement);
		String user = _parameters.getUser();
		// This one String is used both for the user's own connection and for the user set up by
		// createDatabase or grantUserAccessToDatabase.
		String password = new String(_parameters.getDecodedPassword());

		Map<String, String> connectionProperties = getConnectionProperties(_parameters);
		ClassLoader driverClassLoader = createDriverClassLoader();

		String hostName = _parameters.getServer();
		String port = getDefaultedPort();
		String databaseURL;
		// With a URL, hostName may stay null; the DBA path that uses it is reached only without a
		// URL, since any URL failure throws below.
		if (_parameters.getURL() != null) {
			databaseURL = _parameters.getURL();
		} else {
			// The host is validated on its own first, then with the port, so a bad host name gets
			// its own message.
			String hostNameError = DatabaseUtil.validateHostNameProlonged(hostName);
			if (hostNameError != null) {
				throw new BuildException(MessageFormat.format("Element {0} inside {1}, attribute ''{2}'' is invalid: {3}", elementName, parentElement, "server", hostNameError));
			}
			String hostAndPortError = DatabaseUtil.validateHostNameAndPortProlonged(hostName, port);
			if (hostAndPortError != null) {
				throw new BuildException(MessageFormat.format("Element {0} inside {1}: attribute combination {2}, {3} is invalid: {4}", elementName, parentElement, "server", "port",
						hostAndPortError));
			}
			databaseURL = MySQLUtil.getJDBCURL(hostName, port, databaseName);
		}

		boolean freshlyCreatedDB = false;
		// A null result means the user's connection and DummyQuery succeeded, so the whole repair
		// branch is skipped.
		SQLException error = DatabaseUtil.isConnectableToDatabase(databaseURL, connectionProperties, user, password, MySQLUtil.DriverClassName,
				driverClassLoader, MySQLUtil.DummyQuery);
		if (error == null) {
			log(MessageFormat.format("Database {0} exists.", databaseName));
		} else {
			// Three failures can be repaired: a database reported as nonexistent, error 1044 (no
			// access to that database) and error 1045 (login refused).
			boolean missingDatabase = CheckDatabaseExistence.meansDatabaseNonexistent(error, "mysql");
			boolean userWithoutAccess = error.getErrorCode() == ACCESS_DENIED_TO_DATABASE;
			boolean userRefused = error.getErrorCode() == ACCESS_DENIED_FOR_USER;
			// With a URL nothing is repaired, and without one any other error is final; for
			// example a 1045 gets the wrong-password wording while a 1044 on a URL gets the
			// generic one.
			if (_parameters.getURL() != null || !(missingDatabase || userWithoutAccess || userRefused)) {
				throw new BuildException(userRefused
						? ConfigureDatabaseTask.getDatabaseAuthenticationProblemMessage(databaseName, error.getMessage())
						: ConfigureDatabaseTask.getDatabaseProblemMessage(databaseName, error.getMessage()));
			}
			// No repair when an existing database is required or no dba is given; a refused login
			// is reported first, then the missing database, then the missing dba element.
			if (databaseMustExist || _parameters.getDBAs().isEmpty()) {
				if (userRefused) {
					throw new BuildException(ConfigureDatabaseTask.getDatabaseAuthenticationProblemMessage(databaseName, error.getMessage()));
				}
				if (databaseMustExist) {
					throw new BuildException(MessageFormat.format("The database {0} does not exist, or the user ''{1}'' does not possess the grants to access it.",
							databaseName, user));
				}
				throw new BuildException(MessageFormat.format("Element {0} inside {1} lacks an element {2}, but it is needed to create the database or to grant the user access to the database.",
						elementName, parentElement, "<dba>"));
			}

			// The first DBA whose credentials work does the job.
			NetworkedDatabaseDBA dba = null;
			String dbaPassword = null;
			// DBAs are tried in element order and the loop stops at the first account
			// isUserAccountValid confirms.
			for (NetworkedDatabaseDBA candidate : _parameters.getDBAs()) {
				// The password role depends on the kind, through getAdministratorPasswordRole.
				char[] candidatePassword = getFetchDecodeDBAPassword(candidate, getAdministratorPasswordRole(kind), candidate.getUser(), hostName);
				// Boolean.TRUE.equals treats false and null alike, so such a candidate is skipped
				// instead of failing the task.
				if (Boolean.TRUE.equals(MySQLUtil.isUserAccountValid(candidate.getUser(), new String(candidatePassword), hostName, port,
						connectionProperties, driverClassLoader))) {
					dba = candidate;
					dbaPassword = new String(candidatePassword);
					break;
				}
			}
			// When no DBA works, the message names only the first DBA's user, however many were
			// given.
			if (dba == null) {
				throw new BuildException(MessageFormat.format("DBA user ''{0}'': {1}", _parameters.getDBAs().get(0).getUser(),
						Messages.Credentials_VE_wrong_user_name_or_password));
			}

			// On a refused login the DBA looks the user up; if it exists, the failure is its
			// password and the task stops, otherwise the flow goes on to create or grant with the
			// given user and password.
			if (userRefused && userExists(user, dba.getUser(), dbaPassword, hostName, port, connectionProperties, driverClassLoader)) {
				// The user exists, so its password is wrong; it is not changed here.
				throw new BuildException(ConfigureDatabaseTask.getDatabaseAuthenticationProblemMessage(databaseName, error.getMessage()));
			}

			String errorMessage;
			// An existing database only needs the grant, otherwise it is created; both calls get
			// CLIENT_HOSTS, so the user is set up for localhost and for any host.
			if (databaseExists(databaseName, dba.getUser(), dbaPassword, hostName, port, connectionProperties, driverClassLoader)) {
				log(MessageFormat.format("Granting user {0} access to database {1}...", user, databaseName));
				errorMessage = MySQLUtil.grantUserAccessToDatabase(databaseName, user, password, CLIENT_HOSTS, dba.getUser(), dbaPassword,
						hostName, port, connectionProperties, driverClassLoader, getLogWriter());
			} else {
				log(MessageFormat.format("Creating database {0}...", databaseName));
				errorMessage = MySQLUtil.createDatabase(databaseName, user, password, CLIENT_HOSTS, dba.getUser(), dbaPassword,
						hostName, port, connectionProperties, driverClassLoader, getLogWriter());
				// Set before the error check, but an error throws right after, so only a
				// successful creation reaches the returned info as true.
				freshlyCreatedDB = true;
			}
			if (errorMessage != null) {
				throw new BuildException(MessageFormat.format("Database creation failed: {0}", errorMessage));
			}
		}

		// Built on the URL tried first and the user's credentials, also after a creation or grant.
		DatabaseSchemaAccess dbs = new MySQLSchemaAccess(databaseURL, connectionProperties, user, password, getDriverClassPath(), driverClassLoader);
		log(MessageFormat.format("Connection to {0} database {1} with user ''{2}'' succeeded.", kind, databaseName, user));
		// No separate configuration schema access (null), so ConfigureDatabaseTask puts the
		// configuration tables beside the others.
		return new ConfigureDatabaseTask.DatabaseAccessInfo(databaseName, dbs, null, "", freshlyCreatedDB, hostName);
	}

	private static AntTaskConstants.PasswordRole getAdministratorPasswordRole(String kind) {
		// Any kind not matched above, Push included, gets the push role.
		return kind.equals("MobileFirstRuntime") ? AntTaskConstants.Ralsalor_Database_AdministratorPassword
				: kind.equals("ApplicationCenter") ? AntTaskConstants.AppCenter_Database_AdministratorPassword
				: kind.equals("MobileFirstAdmin") ? AntTaskConstants.WLAdmin_Database_AdministratorPassword
				: kind.equals("MobileFirstConfig") ? AntTaskConstants.WLConfig_Database_AdministratorPassword
				: AntTaskConstants.Push_Database_AdministratorPassword;
	}

	/** Whether a query run by the DBA on the server finds a row. */
	private boolean dbaFinds(final String query, final String value, String dbaUser, String dbaPassword, String hostName, String port,
			Map<String, String> connectionProperties, ClassLoader driverClassLoader) {
		// The URL carries no database (null), so the DBA query works even while the target
		// database does not exist yet.
		Object result = DatabaseUtil.withConnection(MySQLUtil.getJDBCURL(hostName, port, null), connectionProperties, dbaUser, dbaPassword,
				MySQLUtil.DriverClassName, driverClassLoader, new ConnectionCallable() {
					@Override
					public Object call(Connection conn) throws SQLException {
						// The value is bound as the only parameter, so each query passed in must
						// hold exactly one '?'.
						PreparedStatement stmt = conn.prepareStatement(query);
						try {
							stmt.setString(1, value);
							ResultSet rs = stmt.executeQuery();
							try {
								// Only whether a first row exists matters, not its content.
								return Boolean.valueOf(rs.next());
							} finally {
								rs.close();
							}
						} finally {
							stmt.close();
						}
					}
				});
		// A String result is taken as the connection's failure message, and the error names the
		// host rather than a database.
		if (result instanceof String) {
			throw new BuildException(ConfigureDatabaseTask.getDatabaseProblemMessage(hostName, (String) result));
		}
		return ((Boolean) result).booleanValue();
	}

	private boolean databaseExists(String databaseName, String dbaUser, String dbaPassword, String hostName, String port,
			Map<String, String> connectionProperties, ClassLoader driverClassLoader) {
		// A matching row in INFORMATION_SCHEMA.SCHEMATA makes the caller grant access instead of
		// creating the database.
		return dbaFinds("SELECT SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = ?", databaseName, dbaUser, dbaPassword,
				hostName, port, connectionProperties, driverClassLoader);
	}

	private boolean userExists(String user, String dbaUser, String dbaPassword, String hostName, String port,
			Map<String, String> connectionProperties, ClassLoader driverClassLoader) {
		// Matches on the user name alone, whatever its host column holds, so an entry for any host
		// counts as existing.
		return dbaFinds("SELECT User FROM mysql.user WHERE User = ?", user, dbaUser, dbaPassword, hostName, port, connectionProperties,
				driverClassLoader);
	}
}
