package com.ibm.worklight.config.ant.database;

import com.ibm.ralsalor.config.util.Messages;
import com.ibm.ralsalor.config.util.database.DatabaseUtil;
import com.ibm.worklight.config.ant.database.types.NetworkedDatabaseParameters;

import java.text.MessageFormat;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.Path;

/**
 * What the MySQL and Oracle helpers share: the driver jar check, the user check and the first
 * steps of the connectivity check.
 */
abstract class ConfigureNetworkedDatabaseHelper<P extends NetworkedDatabaseParameters> extends ConfigureDatabaseHelper {

	protected final P _parameters;
	/** The element, e.g. {@code <mysql>}, and the name of the DBMS in messages. */
	protected final String elementName;
	private final String dbmsName;

	protected ConfigureNetworkedDatabaseHelper(ConfigureDatabaseTask task, P parameters, String elementName, String dbmsName) {
		super(task);
		_parameters = parameters;
		this.elementName = elementName;
		this.dbmsName = dbmsName;
	}

	protected abstract boolean isValidDriverJar(String file);

	protected abstract boolean isValidUserName(String user);

	@Override
	public void validateDatabase(String parentElement) throws BuildException {
		Path driverClassPath = getDriverClassPath();
		for (String file : driverClassPath.list()) {
			if (isValidDriverJar(file)) {
				return;
			}
		}
		throw new BuildException(MessageFormat.format("Element {0} inside {1} does not contain a valid {2} driver jar: {3}",
				"<driverClassPath>", parentElement, dbmsName, driverClassPath.toString()));
	}

	/** The user is mandatory and must be valid for the DBMS. */
	protected void syntaxCheckUser(String parentElement) throws BuildException {
		String user = _parameters.getUser();
		if (user == null || user.equals("")) {
			throw new BuildException(MessageFormat.format("Element {0} inside {1} lacks an attribute ''{2}''.", elementName, parentElement, "user"));
		}
		if (!isValidUserName(user)) {
			throw new BuildException(MessageFormat.format("Element {0} inside {1}, attribute ''{2}'' is invalid: {3}", elementName, parentElement, "user", user));
		}
	}

	/**
	 * Checks the password and logs the start of the connectivity check.
	 * 
	 * @return The database name, defaulted from the host kind when given, else from the kind.
	 */
	protected String startConnectivityCheck(String kind, String hostKind, String parentElement) {
		passwordCheck(kind, parentElement, elementName);
		String databaseName = ConfigureDatabaseTask.getDefaultedDatabase(_parameters, hostKind == null ? kind : hostKind);
		log(MessageFormat.format("Checking connectivity to {0} database {1} with user ''{2}''...", kind, databaseName, _parameters.getUser()));
		return databaseName;
	}

	protected ClassLoader createDriverClassLoader() {
		ClassLoader driverClassLoader = DatabaseUtil.createClassLoader(ConfigureDatabaseTask.pathToFileList(getDriverClassPath()));
		if (driverClassLoader == null) {
			throw new BuildException(Messages.DatabaseUtil_VE_invalid_driver_jar_file);
		}
		return driverClassLoader;
	}
}
