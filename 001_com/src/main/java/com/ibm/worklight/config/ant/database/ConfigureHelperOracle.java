package com.ibm.worklight.config.ant.database;

import com.ibm.ralsalor.config.util.Messages;
import com.ibm.ralsalor.config.util.database.DatabaseUtil;
import com.ibm.ralsalor.config.util.database.OracleUtil;
import com.ibm.ralsalor.config.util.database.Validity;
import com.ibm.worklight.config.ant.database.types.OracleParameters;

import java.text.MessageFormat;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.Path;

/**
 * Configures an Oracle database from an {@code <oracle>} element: the database (given by its URL,
 * or by server, port and the default SID) and the user must exist; the tables go into the
 * schema of the user.
 */
public class ConfigureHelperOracle extends ConfigureDatabaseHelper {

	private final OracleParameters _parameters;

	protected ConfigureHelperOracle(ConfigureDatabaseTask task, OracleParameters parameters) {
		super(task);
		_parameters = parameters;
	}

	@Override
	public void validateDatabase(String parentElement) throws BuildException {
		Path driverClassPath = getDriverClassPath();
		for (String file : driverClassPath.list()) {
			if (OracleUtil.isValidOracleDriverJar(file)) {
				return;
			}
		}
		throw new BuildException(MessageFormat.format("Element {0} inside {1} does not contain a valid {2} driver jar: {3}",
				"<driverClassPath>", parentElement, "Oracle", driverClassPath.toString()));
	}

	@Override
	public void syntaxCheck(String kind, String parentElement) throws BuildException {
		final String elementName = "<oracle>";
		if (_parameters.getURL() != null) {
			if (!OracleUtil.isValidJDBCURL(_parameters.getURL())) {
				throw new BuildException(MessageFormat.format("Element {0} inside {1}, attribute ''{2}'' is invalid: {3}", elementName, parentElement,
						"URL", _parameters.getURL()));
			}
		} else {
			syntaxCheckServerAndPort(_parameters, parentElement, elementName);
		}
		String user = _parameters.getUser();
		if (user == null || user.equals("")) {
			throw new BuildException(MessageFormat.format("Element {0} inside {1} lacks an attribute ''{2}''.", elementName, parentElement, "user"));
		}
		if (!OracleUtil.isValidUserName(user)) {
			throw new BuildException(MessageFormat.format("Element {0} inside {1}, attribute ''{2}'' is invalid: {3}", elementName, parentElement, "user", user));
		}
		checkDriverClassPathUnicity(parentElement);
		syntaxCheckJDBCDriverProperties(_parameters, parentElement, elementName);
	}

	@Override
	protected void passwordCheck(String kind, String parentElement, String elementName) throws BuildException {
		char[] password = getDefaultedUserPassword(_parameters, kind);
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
		return (port == null || port.equals("")) ? "1521" : port;
	}

	@Override
	public ConfigureDatabaseTask.DatabaseAccessInfo checkDatabaseConnectivity(String kind, String hostKind, String parentElement,
			boolean databaseMustExist) {
		final String elementName = "<oracle>";
		passwordCheck(kind, parentElement, elementName);

		String mainKind = hostKind == null ? kind : hostKind;
		String databaseName = ConfigureDatabaseTask.getDefaultedDatabase(_parameters, mainKind);
		String user = _parameters.getUser();
		String password = new String(_parameters.getDecodedPassword());
		log(MessageFormat.format("Checking connectivity to {0} database {1} with user ''{2}''...", kind, databaseName, user));

		String databaseURL;
		if (_parameters.getURL() != null) {
			databaseURL = _parameters.getURL();
		} else {
			String hostAndPortError = DatabaseUtil.validateHostNameAndPortProlonged(_parameters.getServer(), getDefaultedPort());
			if (hostAndPortError != null) {
				throw new BuildException(MessageFormat.format("Element {0} inside {1}: attribute combination {2}, {3} is invalid: {4}", elementName, parentElement, "server", "port",
						hostAndPortError));
			}
			databaseURL = OracleUtil.getJDBCURL(_parameters.getServer(), getDefaultedPort(), databaseName);
		}

		Map<String, String> connectionProperties = getConnectionProperties(_parameters);
		ClassLoader driverClassLoader = DatabaseUtil.createClassLoader(ConfigureDatabaseTask.pathToFileList(getDriverClassPath()));
		if (driverClassLoader == null) {
			throw new BuildException(Messages.DatabaseUtil_VE_invalid_driver_jar_file);
		}
		OracleUtil.ConnectionResult result = OracleUtil.isConnectableToDatabase(new String[] { databaseURL }, connectionProperties, user, password,
				OracleUtil.DriverClassName, driverClassLoader, OracleUtil.DummyQuery, getLogWriter());
		switch (result.getConnectionResultType()) {
		case NoConnectionErrorType:
			break;
		case NoUserConnectionErrorType:
			throw new BuildException(ConfigureDatabaseTask.getDatabaseAuthenticationProblemMessage(databaseURL, String.valueOf(result.getException())));
		case NoDatabaseConnectionErrorType:
			throw new BuildException(MessageFormat.format("The database {0} does not exist. Create it first and then rerun this ant script.", databaseURL));
		default:
			throw new BuildException(ConfigureDatabaseTask.getDatabaseProblemMessage(databaseURL, String.valueOf(result.getException())));
		}
		DatabaseSchemaAccess dbs = new OracleSchemaAccess(databaseURL, connectionProperties, user, password, getDriverClassPath(), driverClassLoader);
		log(MessageFormat.format("Connection to {0} database {1} with user ''{2}'' succeeded.", kind, databaseName, user));
		return new ConfigureDatabaseTask.DatabaseAccessInfo(databaseName, dbs, null, "", false, _parameters.getServer());
	}
}
