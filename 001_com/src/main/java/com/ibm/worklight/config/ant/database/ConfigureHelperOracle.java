/*
 * Checks that an Oracle database and its user are reachable; nothing is created here. syntaxCheck
 * validates either the URL or server and port, then the user, driver class path and driver
 * properties, while passwordCheck rejects a missing, empty or unacceptable password.
 * checkDatabaseConnectivity takes or builds the URL, makes one connection attempt through
 * OracleUtil, maps the result type to a message, and on success returns an OracleSchemaAccess
 * built on the user's credentials.
 */
package com.ibm.worklight.config.ant.database;

import com.ibm.ralsalor.config.util.database.DatabaseUtil;
import com.ibm.ralsalor.config.util.database.OracleUtil;
import com.ibm.ralsalor.config.util.database.Validity;
import com.ibm.worklight.config.ant.database.types.OracleParameters;

import java.text.MessageFormat;
import java.util.Map;

import org.apache.tools.ant.BuildException;

/**
 * Configures an Oracle database from an {@code <oracle>} element: the database (given by its URL,
 * or by server, port and the default SID) and the user must exist; the tables go into the
 * schema of the user.
 */
public class ConfigureHelperOracle extends ConfigureNetworkedDatabaseHelper<OracleParameters> {

	protected ConfigureHelperOracle(ConfigureDatabaseTask task, OracleParameters parameters) {
		super(task, parameters, "<oracle>", "Oracle");
	}

	@Override
	protected boolean isValidDriverJar(String file) {
		return OracleUtil.isValidOracleDriverJar(file);
	}

	@Override
	protected boolean isValidUserName(String user) {
		return OracleUtil.isValidUserName(user);
	}

	@Override
	public void syntaxCheck(String kind, String parentElement) throws BuildException {
		// A URL must pass isValidJDBCURL and the rejected URL is quoted in the message; without
		// one, server and port are checked instead.
		if (_parameters.getURL() != null) {
			if (!OracleUtil.isValidJDBCURL(_parameters.getURL())) {
				throw new BuildException(MessageFormat.format("Element {0} inside {1}, attribute ''{2}'' is invalid: {3}", elementName, parentElement,
						"URL", _parameters.getURL()));
			}
		} else {
			syntaxCheckServerAndPort(_parameters, parentElement, elementName);
		}
		syntaxCheckUser(parentElement);
		checkDriverClassPathUnicity(parentElement);
		syntaxCheckJDBCDriverProperties(_parameters, parentElement, elementName);
	}

	@Override
	protected void passwordCheck(String kind, String parentElement, String elementName) throws BuildException {
		char[] password = getDefaultedUserPassword(_parameters, kind);
		// A null or empty password counts as missing; a non-null status from isValidPassword stops
		// the task, its validity picking the invalid or unsupported wording.
		if (password == null || password.length == 0) {
			throw new BuildException(MessageFormat.format("Element {0} inside {1} lacks an attribute ''{2}''.", elementName, parentElement, "password"));
		}
		Validity status = OracleUtil.isValidPassword(new String(password));
		if (status != null) {
			throw new BuildException(MessageFormat.format(status.isInvalid()
					? "Element {0} inside {1}, attribute ''{2}'' is invalid."
					: "Element {0} inside {1}, attribute ''{2}'' is unsupported.", elementName, parentElement, "password"));
		}
	}

	@Override
	public String getDefaultedPort() {
		String port = _parameters.getPort();
		// An unset or empty port falls back to 1521; for example port "" gives "1521", while
		// "1522" is kept.
		return (port == null || port.equals("")) ? "1521" : port;
	}

	@Override
	public ConfigureDatabaseTask.DatabaseAccessInfo checkDatabaseConnectivity(String kind, String hostKind, String parentElement,
			boolean databaseMustExist) {
		String databaseName = startConnectivityCheck(kind, hostKind, parentElement);
		String user = _parameters.getUser();
		String password = new String(_parameters.getDecodedPassword());

		String databaseURL;
		if (_parameters.getURL() != null) {
			databaseURL = _parameters.getURL();
		} else {
			// Only the server and defaulted port combination is validated before building the URL;
			// with a URL this step is skipped.
			String hostAndPortError = DatabaseUtil.validateHostNameAndPortProlonged(_parameters.getServer(), getDefaultedPort());
			if (hostAndPortError != null) {
				throw new BuildException(MessageFormat.format("Element {0} inside {1}: attribute combination {2}, {3} is invalid: {4}", elementName, parentElement, "server", "port",
						hostAndPortError));
			}
			// The name from startConnectivityCheck becomes the last part passed to getJDBCURL.
			databaseURL = OracleUtil.getJDBCURL(_parameters.getServer(), getDefaultedPort(), databaseName);
		}

		Map<String, String> connectionProperties = getConnectionProperties(_parameters);
		ClassLoader driverClassLoader = createDriverClassLoader();
		// A single candidate URL is passed, so the result speaks for that URL alone.
		OracleUtil.ConnectionResult result = OracleUtil.isConnectableToDatabase(new String[] { databaseURL }, connectionProperties, user, password,
				OracleUtil.DriverClassName, driverClassLoader, OracleUtil.DummyQuery, getLogWriter());
		// Only NoConnectionErrorType continues; a refused user, a missing database and every other
		// type stop the task, each message naming the URL rather than the database name.
		switch (result.getConnectionResultType()) {
		case NoConnectionErrorType:
			break;
		case NoUserConnectionErrorType:
			throw new BuildException(ConfigureDatabaseTask.getDatabaseAuthenticationProblemMessage(databaseURL, String.valueOf(result.getException())));
		case NoDatabaseConnectionErrorType:
			// The database is never created here; it must exist before the script is rerun.
			throw new BuildException(MessageFormat.format("The database {0} does not exist. Create it first and then rerun this ant script.", databaseURL));
		default:
			throw new BuildException(ConfigureDatabaseTask.getDatabaseProblemMessage(databaseURL, String.valueOf(result.getException())));
		}
		DatabaseSchemaAccess dbs = new OracleSchemaAccess(databaseURL, connectionProperties, user, password, getDriverClassPath(), driverClassLoader);
		log(MessageFormat.format("Connection to {0} database {1} with user ''{2}'' succeeded.", kind, databaseName, user));
		// The creation flag is always false and no separate configuration schema is given; with a
		// URL the server attribute may be null.
		return new ConfigureDatabaseTask.DatabaseAccessInfo(databaseName, dbs, null, "", false, _parameters.getServer());
	}
}
