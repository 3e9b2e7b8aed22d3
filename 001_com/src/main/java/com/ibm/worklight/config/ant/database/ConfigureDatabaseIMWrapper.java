/*
 * Collects flat attribute values for one of four database kinds, then builds and runs a nested
 * ConfigureDatabaseTask of kind ApplicationCenter with them. The setters only store values.
 * execute creates the nested task and lets the selection pick one add method, which turns the
 * matching fields into a parameters object plus, except for Derby, a driver class path. It then
 * runs the nested task and, for Derby alone, changes file rights on the database afterwards. The
 * permission step reads the data directory and the writable user and group fields, and checkResult
 * turns failed commands into build errors.
 */
package com.ibm.worklight.config.ant.database;

import com.ibm.worklight.config.ant.database.types.DB2Parameters;
import com.ibm.worklight.config.ant.database.types.DerbyParameters;
import com.ibm.worklight.config.ant.database.types.MySQLParameters;
import com.ibm.worklight.config.ant.database.types.OracleParameters;
import com.ibm.ralsalor.config.util.Util;
import com.ibm.ralsalor.config.util.exec.ExecResult;
import com.ibm.ralsalor.config.util.osenv.OSEnvUtil;

import java.io.File;
import java.text.MessageFormat;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Path;

/**
 * Task passes Install Manager parameters to ConfigureDatabaseTask for Application Center database creation.
 */
public class ConfigureDatabaseIMWrapper extends Task {

	/**
	 * Used both as the Derby database name and as the relative path that the permission commands
	 * act on, since they run with the data directory as working directory.
	 */
	private final String DerbyAppCenterBase = "APPCNTR";
	private String _selection;
	private String _derbyDataDir;
	private String _writableDataUser;
	private String _writableDataGroup;
	private String _db2Host;
	private String _db2Port;
	private String _db2Driver;
	private String _db2UserName;
	private String _db2UserPassword;
	private String _db2DBName;
	private String _db2Schema;
	private String _mysqlHost;
	private String _mysqlPort;
	private String _mysqlDriver;
	private String _mysqlUserName;
	private String _mysqlUserPassword;
	private String _mysqlDBName;
	private String _oracleDriver;
	private String _oracleUserName;
	private String _oracleUserPassword;
	private String _oracleJDBCURL;

	// selection values: derby, db2, mysql, oracle

	public void setSelection(final String text) {
		_selection = text;
	}

	public void setDerbyDataDir(final String text) {
		_derbyDataDir = text;
	}

	public void setWritableDataUser(final String text) {
		_writableDataUser = text;
	}

	public void setWritableDataGroup(final String text) {
		_writableDataGroup = text;
	}

	public void setDB2Host(final String text) {
		_db2Host = text;
	}

	public void setDB2Port(final String text) {
		_db2Port = text;
	}

	public void setDB2Driver(final String text) {
		_db2Driver = text;
	}

	public void setDB2UserName(final String text) {
		_db2UserName = text;
	}

	public void setDB2UserPassword(final String text) {
		// Only the three password setters pass their text through Util.clear; all other setters
		// store the value as given.
		_db2UserPassword = Util.clear(text);
	}

	public void setDB2DBName(final String text) {
		_db2DBName = text;
	}

	public void setDB2Schema(final String text) {
		_db2Schema = text;
	}

	public void setMySQLHost(final String text) {
		_mysqlHost = text;
	}

	public void setMySQLPort(final String text) {
		_mysqlPort = text;
	}

	public void setMySQLDriver(final String text) {
		_mysqlDriver = text;
	}

	public void setMySQLUserName(final String text) {
		_mysqlUserName = text;
	}

	public void setMySQLUserPassword(final String text) {
		_mysqlUserPassword = Util.clear(text);
	}

	public void setMySQLDBName(final String text) {
		_mysqlDBName = text;
	}

	public void setOracleDriver(final String text) {
		_oracleDriver = text;
	}

	public void setOracleUserName(final String text) {
		_oracleUserName = text;
	}

	public void setOracleUserPassword(final String text) {
		_oracleUserPassword = Util.clear(text);
	}

	public void setOracleJDBCURL(final String text) {
		_oracleJDBCURL = text;
	}

	@Override
	public void execute() throws BuildException {

		final ConfigureDatabaseTask configDatabaseTask = new ConfigureDatabaseTask();
		// bindToOwner ties the nested task to this task's project, target and location, so its
		// logging and Path creation work as if it were declared in the build file.
		configDatabaseTask.bindToOwner(this);
		configDatabaseTask.setKind("ApplicationCenter");

		// Any other selection, null included, adds no parameters, and the nested task still runs.
		if ("derby".equals(_selection)) {
			addDerbyParameters(configDatabaseTask);
		}
		else if ("db2".equals(_selection)) {
			addDB2Parameters(configDatabaseTask);
		}
		else if ("mysql".equals(_selection)) {
			addMySQLParameters(configDatabaseTask);
		}
		else if ("oracle".equals(_selection)) {
			addOracleParameters(configDatabaseTask);
		}

		// Permissions are set only after this call, because the commands act on the APPCNTR entry
		// inside the data directory that the nested Derby task works with.
		configDatabaseTask.execute();

		if ("derby".equals(_selection)) {

			// Grant write access to the Derby database

			setDerbyAccessRights();
		}
	}

	private void addOracleParameters(final ConfigureDatabaseTask task) {

		final OracleParameters oraParms = new OracleParameters();
		oraParms.setUser(_oracleUserName);
		oraParms.setPassword(_oracleUserPassword);
		// Oracle takes the full JDBC URL instead of separate host, port and database values, and
		// its driver path is the single given file.
		oraParms.setURL(_oracleJDBCURL);

		final Path driverClassPath = new Path(
				getProject());
		driverClassPath.setLocation(new File(_oracleDriver));
		task.addDriverClassPath(driverClassPath);

		task.addOracle(oraParms);
	}

	private void addMySQLParameters(final ConfigureDatabaseTask task) {

		final MySQLParameters mysqlParms = new MySQLParameters();
		mysqlParms.setServer(_mysqlHost);
		mysqlParms.setPort(_mysqlPort);
		mysqlParms.setUser(_mysqlUserName);
		mysqlParms.setPassword(_mysqlUserPassword);
		mysqlParms.setDatabase(_mysqlDBName);

		final Path driverClassPath = new Path(getProject());
		driverClassPath.setLocation(new File(_mysqlDriver));
		task.addDriverClassPath(driverClassPath);

		task.addMySQL(mysqlParms);
	}

	private void addDB2Parameters(final ConfigureDatabaseTask task) {
		final DB2Parameters db2Parms = new DB2Parameters();
		db2Parms.setServer(_db2Host);
		db2Parms.setPort(_db2Port);
		db2Parms.setUser(_db2UserName);
		db2Parms.setPassword(_db2UserPassword);
		db2Parms.setDatabase(_db2DBName);
		db2Parms.setSchema(_db2Schema);
		final Path driverClassPath = new Path(getProject());
		final FileSet fileSet = new FileSet();
		fileSet.setDir(new File(_db2Driver).getParentFile());
		// The class path is a file set over the driver's folder that also takes any license jars
		// beside it; for a driver at /opt/db2/java/db2jcc4.jar it includes that file and every
		// /opt/db2/java/db2jcc_license_*.jar.
		fileSet.appendIncludes(new String[] { new File(_db2Driver).getName(), "db2jcc_license_*.jar" });
		driverClassPath.addFileset(fileSet);
		task.addDriverClassPath(driverClassPath);

		task.addDB2(db2Parms);
	}

	private void addDerbyParameters(final ConfigureDatabaseTask task) {
		// Derby gets only a data directory and the fixed database name; no driver class path is
		// added.
		final DerbyParameters derbyParms = new DerbyParameters();
		derbyParms.setDataDir(_derbyDataDir);
		derbyParms.setDatabase(DerbyAppCenterBase);
		task.addDerby(derbyParms);
	}

	private void setDerbyAccessRights() {

		// Are we running on Windows?
		if (File.separatorChar == '\\') {
			// A non-empty group takes precedence; the user is used only when the group is the
			// empty string, and nothing is changed when both are empty.
			String userString = _writableDataGroup;
			if ("".equals(userString)) {
				userString = _writableDataUser;
			}
			if (!"".equals(userString)) {

				log("Changing database permissions");

				// Grant the group (or user) access to the database

				// Failure here is ok-ish, an alternative syntax is tried next.

				// icacls.exe "<DerbyAppCenterBase>" /grant "<userString>:(OI)(CI)F" /T
				ExecResult result = OSEnvUtil.getInvocationResult(
						new String[] { "icacls.exe", DerbyAppCenterBase, "/grant", userString + ":(OI)(CI)F",
								"/T" },
						null, new File(_derbyDataDir), null);

				// The second icacls syntax is tried only when the first invocation raised an
				// exception or exited with a non-zero status. On Windows a failure is never a build
				// error; the success message is simply not logged.
				if (null != result.exception || result.exitStatus != 0) {

					// icacls.exe "<DerbyAppCenterBase>" /T /E /G <userString>:F
					result = OSEnvUtil.getInvocationResult(
							new String[] { "icacls.exe", DerbyAppCenterBase,	"/T", "/E", "/G", userString + ":F"},
							null, new File(_derbyDataDir), null);
				}

				// Success is logged only if the last command run, the first or the retry, raised
				// no exception and exited with status zero.
				if (null == result.exception && result.exitStatus == 0) {
					log(MessageFormat.format(
							"Successfully allowed write access to {0} for the {1} derby database in {2}", userString,
							DerbyAppCenterBase, _derbyDataDir));
				}
			}
		}
		else {
			// On other systems user and group are handled independently: an empty user skips
			// chown, and an empty group skips chgrp and chmod.
			if (!"".equals(_writableDataUser)) {
				log("Changing database permissions");
				// chown -R <user> <DerbyAppCenterBase>
				final ExecResult result = OSEnvUtil.getInvocationResult(
						new String[] { "chown", "-R", _writableDataUser, DerbyAppCenterBase }, null,
						new File(_derbyDataDir), null);
				checkResult(result);
			}

			if (!"".equals(_writableDataGroup)) {
				log("Changing database permissions");
				// Grant runtime group access to the database

				// chgrp -R <group> <DerbyAppCenterBase>
				ExecResult result = OSEnvUtil.getInvocationResult(
						new String[] { "chgrp", "-R", _writableDataGroup, DerbyAppCenterBase }, null,
						new File(_derbyDataDir), null);
				// checkResult throws on failure, so a failed chgrp stops the chmod that would give
				// the group write access.
				checkResult(result);
				// chmod -R g+w <DerbyAppCenterBase>
				result = OSEnvUtil.getInvocationResult(
						new String[] { "chmod", "-R", "g+w", DerbyAppCenterBase }, null, new File(_derbyDataDir), null);
				checkResult(result);
			}
		}
	}

	/**
	 * Cases are checked in order: an invocation exception becomes a BuildException with it as
	 * cause, then a non-zero exit with error text fails with that text, and otherwise any
	 * non-empty error text is only logged.
	 */
	private void checkResult(final ExecResult result) {
		if (null != result.exception) {
			throw new BuildException(
					MessageFormat.format("Error changing database permissions: {0}", result.exception.getMessage()),
					result.exception);

		}
		else if (result.exitStatus != 0 && null != result.error) {
			throw new BuildException(
					MessageFormat.format("Error changing database permissions: {0}", result.error));
		}
		else if (null != result.error && !"".equals(result.error)) {
			log(result.error);
		}
	}
}
