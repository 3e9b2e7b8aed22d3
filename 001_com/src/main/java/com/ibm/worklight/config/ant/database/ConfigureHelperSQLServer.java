/*
 * Validates and prepares a SQL Server database for the Ant database configuration task, reading
 * every setting from the held parameters of one <sqlserver> element. validateDatabase requires a
 * recognized driver JAR on the driver class path, and syntaxCheck rejects bad attribute values and
 * combinations. checkDatabaseConnectivity then probes the database, and on failure uses the <dba>
 * elements to create the database or grant the login access to it. It returns the access info with
 * a SQLServerSchemaAccess. The connectivity check uses the driver type found on the class path,
 * which validateDatabase requires to exist, so validation is expected to run first.
 */
package com.ibm.worklight.config.ant.database;

import com.ibm.ralsalor.config.ant.AntTaskConstants;
import com.ibm.worklight.config.ant.database.types.NetworkedDatabaseDBA;
import com.ibm.worklight.config.ant.database.types.SQLServerParameters;
import com.ibm.ralsalor.config.util.Messages;
import com.ibm.ralsalor.config.util.database.DatabaseUtil;
import com.ibm.ralsalor.config.util.database.SQLServerUtil;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.Path;

public class ConfigureHelperSQLServer extends ConfigureDatabaseHelper {
    /**
     * Attributes of the <sqlserver> element, including its user, password, URL or
     * server/port/database and its <dba> children; every check below reads from it.
     */
    private SQLServerParameters _parameters;

    protected ConfigureHelperSQLServer(ConfigureDatabaseTask task, SQLServerParameters parameters) {
        super(task);
        _parameters = parameters;
    }

    /**
     * Checks that the driver class path contains a valid SQL Server JDBC driver
     * JAR file.
     */
    @Override
    public void validateDatabase(String parentElement) throws BuildException {
        Path driverClassPath = getDriverClassPath();
        if (findSQLServerJDBCDriverType(driverClassPath) == null) {
            // The message includes the whole class path so the user can see which entries were
            // searched.
            throw new BuildException(MessageFormat.format("Element {0} inside {1} does not contain a valid {2} driver jar: {3}", "<driverClassPath>", parentElement, "SQL Server",
                    driverClassPath.toString()));
        }
    }

    /**
     * Scans class path entries in path order and returns the type of the first JAR that
     * SQLServerUtil recognizes; later entries are not examined, and an empty path or one with no
     * recognized JAR yields null.
     */
    private SQLServerUtil.JDBCDriverType findSQLServerJDBCDriverType(Path driverClassPath) {
        for (String filename : driverClassPath.list()) {
            SQLServerUtil.JDBCDriverType driverType = SQLServerUtil.isValidSQLServerDriverJar(filename);
            if (driverType != null) {
                return driverType;
            }
        }
        return null;
    }

    /**
     * Checks that the SQL Server parameters make sense.
     */
    @Override
    public void syntaxCheck(String kind, String parentElement) throws BuildException {
        // Used only to name the element in error messages.
        final String elementName = "<sqlserver>";

        // A URL replaces the server, port and database attributes, so giving any of them alongside
        // a URL is rejected, each pairing with its own message.
        if (_parameters.getURL() != null) {
            // The URL must begin with the JDBC prefix of one of the three driver types
            // SQLServerUtil knows.
            if (!_parameters.getURL().startsWith(SQLServerUtil.MicrosoftDriver.getJDBCURLPrefix()) && !_parameters.getURL().startsWith(SQLServerUtil.DataDirectDriver.getJDBCURLPrefix())
                    && !_parameters.getURL().startsWith(SQLServerUtil.jTDSDriver.getJDBCURLPrefix())) {
                throw new BuildException(MessageFormat.format("Element {0} inside {1}, attribute ''{2}'' is invalid: It does not start with ''{3}'' or ''{4}''.", elementName,
                        parentElement, "URL", SQLServerUtil.MicrosoftDriver.getJDBCURLPrefix(), SQLServerUtil.DataDirectDriver.getJDBCURLPrefix()));
            }
            if (_parameters.getDatabase() != null) {
                throw new BuildException(MessageFormat.format("Element {0} inside {1} cannot have both attributes ''{2}'' and ''{3}''.", elementName, parentElement, "URL", "database"));
            }
            if (_parameters.getServer() != null) {
                throw new BuildException(MessageFormat.format("Element {0} inside {1} cannot have both attributes ''{2}'' and ''{3}''.", elementName, parentElement, "URL", "server"));
            }
            if (_parameters.getPort() != null) {
                throw new BuildException(MessageFormat.format("Element {0} inside {1} cannot have both attributes ''{2}'' and ''{3}''.", elementName, parentElement, "URL", "port"));
            }
        } else {
            // Without a URL the database name is optional, since it is defaulted by kind during
            // the connectivity check, so it is validated only when present.
            String databaseName = _parameters.getDatabase();
            if (databaseName != null && !SQLServerUtil.isValidDatabaseName(databaseName)) {
                throw new BuildException(MessageFormat.format("Element {0} inside {1}, attribute ''{2}'' is invalid: {3}", elementName, parentElement, "database", databaseName));
            }

            syntaxCheckServerAndPort(_parameters, parentElement, elementName);
        }

        // Runs in both the URL and the server/port branches.
        checkDriverClassPathUnicity(parentElement);

        String user = _parameters.getUser();
        // A null or empty user selects Windows authentication in findSQLServerAuthenticationType,
        // so only a non-empty login name is validated.
        if (user != null && !user.equals("") && !SQLServerUtil.isValidUserLogin(user)) {
            throw new BuildException(MessageFormat.format("Element {0} inside {1}, attribute ''{2}'' is invalid: {3}", elementName, parentElement, "user", user));
        }

        // Each DBA login is validated by the same rule, and the first invalid one stops the check.
        for (NetworkedDatabaseDBA dba : _parameters.getDBAs()) {
            String dbaUser = dba.getUser();
            if (dbaUser != null && !dbaUser.equals("") && !SQLServerUtil.isValidUserLogin(dbaUser)) {
                throw new BuildException(MessageFormat.format("Element {0} inside {1} inside {2}, attribute ''{3}'' is invalid: {4}", "<dba>", elementName, parentElement, "user",
                        dbaUser));
            }
        }

        syntaxCheckJDBCDriverProperties(_parameters, parentElement, elementName);
    }

    /**
     * Checks the connectivity to the database instance.
     */
    @Override
    public ConfigureDatabaseTask.DatabaseAccessInfo checkDatabaseConnectivity(String kind, String hostKind, String parentElement, boolean databaseMustExist) {
        final String elementName = "<sqlserver>";

        // The password is checked before anything else so that a missing or invalid password fails
        // before any connection is attempted.
        passwordCheck(kind, parentElement, elementName);

        // When a host kind is given, it rather than kind decides the default database name.
        String mainKind = hostKind == null ? kind : hostKind;
        String databaseName = ConfigureDatabaseTask.getDefaultedDatabase(_parameters, mainKind);

        // A null user becomes the empty string, which still means Windows authentication to the
        // helpers below.
        String user = _parameters.getUser() != null ? _parameters.getUser() : "";
        String password = new String(_parameters.getDecodedPassword());

        log(MessageFormat.format("Checking connectivity to {0} database {1} with user ''{2}''...", kind, databaseName, user));

        // The authentication type depends only on whether the user is non-empty.
        SQLServerUtil.AuthenticationType auth = findSQLServerAuthenticationType(_parameters);
        SQLServerUtil.JDBCDriverType driverType = findSQLServerJDBCDriverType(getDriverClassPath());

        String databaseURL;
        // An explicit URL is used verbatim; otherwise the URL is built from the validated server,
        // the defaulted port, the authentication type and the database name by the driver type
        // found on the class path.
        if (_parameters.getURL() != null) {
            databaseURL = _parameters.getURL();
        } else {
            String hostName = _parameters.getServer();
            String hostNameError = DatabaseUtil.validateHostNameProlonged(hostName);
            if (hostNameError != null) {
                throw new BuildException(MessageFormat.format("Element {0} inside {1}, attribute ''{2}'' is invalid: {3}", elementName, parentElement, "server", hostNameError));
            }
            String port = getDefaultedPort();
            String hostAndPortError = DatabaseUtil.validateHostNameAndPortProlonged(hostName, port);
            if (hostAndPortError != null) {
                throw new BuildException(MessageFormat.format("Element {0} inside {1}: attribute combination {2}, {3} is invalid: {4}", elementName, parentElement, "server", "port",
                        hostAndPortError));
            }
            databaseURL = driverType.getJDBCURL(hostName, port, auth, databaseName);
        }

        Map<String, String> connectionProperties = getConnectionProperties(_parameters);
        // The class loader is built from the driver class path files, and a null loader means the
        // JARs cannot be used, so the run stops.
        ClassLoader driverClassLoader = DatabaseUtil.createClassLoader(ConfigureDatabaseTask.pathToFileList(getDriverClassPath()));
        if (driverClassLoader == null) {
            throw new BuildException(Messages.DatabaseUtil_VE_invalid_driver_jar_file);
        }

        // Set only when the database is created below; it is passed on in the returned access
        // info.
        boolean freslyCreatedDB = false;
        // Probes the database with "SELECT 1"; a null result means the connection works and the
        // whole recovery branch is skipped.
        SQLException error = DatabaseUtil.isConnectableToDatabase(databaseURL, connectionProperties, user, password, driverType.getDriverClassName(), driverClassLoader, "SELECT 1");
        if (error == null) {
            log(MessageFormat.format("Database {0} exists.", databaseName));
        } else {
            String errorMessage = error.toString();

            // With an explicit URL there is no recovery, so every failure throws here; error code
            // 18456 is reported as an authentication problem and 4060 as a missing database or
            // missing grants.
            if (_parameters.getURL() != null) {
                if (error.getErrorCode() == 18456) {
                    throw new BuildException(ConfigureDatabaseTask.getDatabaseAuthenticationProblemMessage(_parameters.getURL(), errorMessage));
                } else if (error.getErrorCode() == 4060) {
                    throw new BuildException(MessageFormat.format("The database {0} does not exist, or the login ''{1}'' does not possess the grants to access it.", _parameters.getURL(),
                            user));
                } else {
                    throw new BuildException(ConfigureDatabaseTask.getDatabaseProblemMessage(_parameters.getURL(), errorMessage));
                }
            }

            // Tests the login against the server alone, to tell bad credentials apart from a
            // missing or inaccessible database; only an explicit FALSE counts, so an undetermined
            // null result goes on to the error-code checks.
            String hostName = _parameters.getServer();
            String port = getDefaultedPort();
            if (Boolean.FALSE.equals(SQLServerUtil.isUserLoginValid(auth, user, password, hostName, port, connectionProperties, driverType, driverClassLoader))) {
                throw new BuildException(ConfigureDatabaseTask.getDatabaseAuthenticationProblemMessage(databaseName, null));
            }

            // Only error code 4060 continues to the create or grant steps; any other code throws,
            // with 18456 again reported as an authentication problem.
            if (error.getErrorCode() != 4060) {
                if (error.getErrorCode() == 18456) {
                    throw new BuildException(ConfigureDatabaseTask.getDatabaseAuthenticationProblemMessage(databaseName, errorMessage));
                } else {
                    throw new BuildException(ConfigureDatabaseTask.getDatabaseProblemMessage(databaseName, errorMessage));
                }
            }

            // The caller can forbid creation or granting, in which case an inaccessible database
            // is fatal.
            if (databaseMustExist) {
                throw new BuildException(MessageFormat.format(
                        "An error occurred while tyring to access the database \"{0}\": the database might not exist, the credentials of user \"{1}\" might not be valid or user \"{1}\" does not own the proper rights. Rerun this ant script when the database is accessible.",
                        databaseName, user));
            }

            // A DBA element is needed to create the database or to grant the login access to it.
            if (_parameters.getDBAs().size() == 0) {
                throw new BuildException(MessageFormat.format("Element {0} inside {1} lacks an element {2}, but it is needed to create the database or to grant the login access to the database.",
                        elementName, parentElement, "<dba>"));
            }

            // Keeps each DBA's password, fetched once here, so that the create and grant loops
            // below reuse it.
            Map<NetworkedDatabaseDBA, char[]> dbaPasswords = new HashMap<NetworkedDatabaseDBA, char[]>();
            for (NetworkedDatabaseDBA dba : _parameters.getDBAs()) {
                String dbaUser = dba.getUser() != null ? dba.getUser() : "";
                SQLServerUtil.AuthenticationType dbaAuth = findSQLServerAuthenticationType(dba);

                char[] dbaPassword;
                // A DBA with an empty user uses Windows authentication and gets an empty password,
                // skipping the fetch and the password validation.
                if (dbaAuth == SQLServerUtil.AuthenticationType.WindowsAuth) {
                    dbaPassword = new char[0];
                } else {
                    // The constant passed with the DBA depends on kind, with four kinds mapped and
                    // null passed for any other kind.
                    dbaPassword = getFetchDecodeDBAPassword(dba, kind.equals("MobileFirstRuntime") ? AntTaskConstants.Ralsalor_Database_AdministratorPassword
                            : kind.equals("ApplicationCenter") ? AntTaskConstants.AppCenter_Database_AdministratorPassword : kind.equals("MobileFirstAdmin") ? AntTaskConstants.WLAdmin_Database_AdministratorPassword
                                    : kind.equals("MobileFirstConfig") ? AntTaskConstants.WLConfig_Database_AdministratorPassword : null, dbaUser, hostName);
                    if (dbaPassword == null) {
                        throw new BuildException(MessageFormat.format("Element {0} inside {1} inside {2} lacks an attribute ''{3}''.", "<dba>", elementName, parentElement, "password"));
                    }
                    if (!SQLServerUtil.isValidPassword(new String(dbaPassword))) {
                        throw new BuildException(MessageFormat.format("Element {0} inside {1} inside {2}, attribute ''{3}'' is invalid.", "<dba>", elementName, parentElement, "password"));
                    }
                }

                // Each DBA must pass both the login check and the create-database permission
                // check, so one failing DBA stops the run even when another DBA would succeed.
                dbaPasswords.put(dba, dbaPassword);
                if (Boolean.FALSE.equals(SQLServerUtil.isUserLoginValid(dbaAuth, dbaUser, new String(dbaPassword), hostName, port, connectionProperties, driverType, driverClassLoader))) {
                    throw new BuildException(MessageFormat.format("DBA login ''{0}'': {1}", dbaUser, Messages.Credentials_VE_wrong_user_name_or_password));
                }
                if (!SQLServerUtil.canCreateDatabases(dbaAuth, dbaUser, new String(dbaPassword), hostName, port, connectionProperties, driverType, driverClassLoader)) {
                    throw new BuildException(MessageFormat.format("DBA login ''{0}'' does not have the permission to create a database.", dbaUser));
                }
            }

            // Only an explicit FALSE from the existence check leads to creation; TRUE or null
            // takes the grant branch.
            boolean mustCreateDatabase = Boolean.FALSE.equals(SQLServerUtil.isDatabaseExisting(databaseName, auth, user, password, hostName, port, connectionProperties, driverType,
                    driverClassLoader));
            if (mustCreateDatabase) {
                freslyCreatedDB = true;
                log(MessageFormat.format("Creating database {0}...", databaseName));
                String creationErrorMessage = null;
                // DBAs are tried in order and the first success stops the loop and clears any
                // earlier error; if all fail, the first DBA's error is reported. For example, DBA
                // A failing with "x" then B succeeding throws nothing, while A failing with "x"
                // and B with "y" reports "x".
                for (NetworkedDatabaseDBA dba : _parameters.getDBAs()) {
                    String dbaUser = dba.getUser() != null ? dba.getUser() : "";
                    SQLServerUtil.AuthenticationType dbaAuth = findSQLServerAuthenticationType(dba);
                    // Uses the password fetched during validation above.
                    String dbaErrorMessage = SQLServerUtil.createDatabase(databaseName, auth, user, password, dbaAuth, dbaUser, new String(dbaPasswords.get(dba)), hostName, port,
                            connectionProperties, driverType, driverClassLoader, getLogWriter());
                    if (dbaErrorMessage == null) {
                        creationErrorMessage = null;
                        break;
                    } else if (creationErrorMessage == null) {
                        creationErrorMessage = dbaErrorMessage;
                    }
                }
                if (creationErrorMessage != null) {
                    throw new BuildException(MessageFormat.format("Database creation failed: {0}", creationErrorMessage));
                }
            } else {
                log(MessageFormat.format("Database {0} exists.", databaseName));
                // The database exists but the login cannot access it, so grant the login access to it.
                log(MessageFormat.format("Granting login {0} access to database {1}...", user, databaseName));
                String firstErrorMessage = null;
                // Same first-success-wins pattern as creation: a success clears the error, and if
                // every DBA fails the first DBA's message is reported.
                for (NetworkedDatabaseDBA dba : _parameters.getDBAs()) {
                    String dbaUser = dba.getUser() != null ? dba.getUser() : "";
                    SQLServerUtil.AuthenticationType dbaAuth = findSQLServerAuthenticationType(dba);
                    String dbaErrorMessage = SQLServerUtil.grantLoginAccessToDatabase(databaseName, auth, user, password, dbaAuth, dbaUser, new String(dbaPasswords.get(dba)), hostName,
                            port, connectionProperties, driverType, driverClassLoader, getLogWriter());
                    if (dbaErrorMessage == null) {
                        firstErrorMessage = null;
                        break;
                    } else if (firstErrorMessage == null) {
                        firstErrorMessage = dbaErrorMessage;
                    }
                }
                if (firstErrorMessage != null) {
                    throw new BuildException(MessageFormat.format("Failed to grant login ''{0}'' access to database {1}: {2}", user, databaseName, firstErrorMessage));
                }
            }
        }
        // Schema access is built from the URL actually used and with the login's credentials, not
        // a DBA's.
        DatabaseSchemaAccess dbs = new SQLServerSchemaAccess(databaseURL, connectionProperties, user, password, getDriverClassPath(), driverClassLoader);
        log(MessageFormat.format("Connection to database {0} succeeded.", databaseName));

        log(MessageFormat.format("Connection to {0} database {1} with user ''{2}''succeeded.", kind, databaseName, user));

        // SQL Server gets an empty data directory, and the other two optional parts of the access
        // info are null.
        String dataDir = "";
        return new ConfigureDatabaseTask.DatabaseAccessInfo(databaseName, dbs, null, dataDir, freslyCreatedDB, null);
    }

    /**
     * Checks that the user name and user password parameters make sense.
     * 
     * @param parentElement used in exceptions.
     * @param elementName used in exceptions.
     * 
     * @throws BuildException
     */
    @Override
    protected void passwordCheck(String kind, String parentElement, String elementName) throws BuildException {
        String user = _parameters.getUser();
        // The password is defaulted by kind when the element gives none.
        char[] password = getDefaultedUserPassword(_parameters, kind);

        // Only a non-empty user needs a password, since an empty user means Windows
        // authentication. The validity check comes before the empty check, so an empty password
        // reaches the stderr warning only if isValidPassword accepts it.
        if (user != null && !user.equals("")) {
            if (password == null) {
                throw new BuildException(MessageFormat.format("Element {0} inside {1} lacks an attribute ''{2}''.", elementName, parentElement, "password"));
            } else if (!SQLServerUtil.isValidPassword(new String(password))) {
                throw new BuildException(MessageFormat.format("Element {0} inside {1}, attribute ''{2}'' is invalid.", elementName, parentElement, "password"));
            } else if (password.length == 0) {
                System.err.println("Warning:");
                System.err.println(MessageFormat.format("Security risk: Element {0} inside {1}, attribute ''{2}'' is empty.", elementName, parentElement, "password"));
            }
        }
    }

    /**
     * A non-empty login name means SQL Server authentication, and a null or empty one means
     * Windows authentication.
     */
    private SQLServerUtil.AuthenticationType findSQLServerAuthenticationType(SQLServerParameters parameters) {
        String user = parameters.getUser();
        if (user != null && !user.equals("")) {
            return SQLServerUtil.AuthenticationType.SQLServerAuth;
        } else {
            return SQLServerUtil.AuthenticationType.WindowsAuth;
        }
    }

    @Override
    public String getDefaultedPort() {
        // A null or empty port becomes "1433"; this defaulted value is used both to build the URL
        // and for every DBA and login operation.
        String port = _parameters.getPort();
        if (port == null || port.equals("")) {
            port = "1433";
        }
        return port;
    }

    /**
     * The same rule as the parameters overload, applied to a <dba> element so each DBA can use its
     * own authentication type.
     */
    private SQLServerUtil.AuthenticationType findSQLServerAuthenticationType(NetworkedDatabaseDBA dba) {
        String user = dba.getUser();
        if (user != null && !user.equals("")) {
            return SQLServerUtil.AuthenticationType.SQLServerAuth;
        } else {
            return SQLServerUtil.AuthenticationType.WindowsAuth;
        }
    }
}
