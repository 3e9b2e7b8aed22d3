package com.ibm.worklight.config.ant.database;

import com.ibm.ralsalor.config.ant.DatabaseKinds;
import com.ibm.ralsalor.config.util.database.ConnectionCallable;
import com.ibm.ralsalor.config.util.database.DatabaseUtil;
import com.ibm.worklight.config.ant.database.types.DB2Parameters;
import com.ibm.worklight.config.ant.database.types.DatabaseParameters;
import com.ibm.worklight.config.ant.database.types.DerbyParameters;
import com.ibm.worklight.config.ant.database.types.ManagedDatabaseParameters;
import com.ibm.worklight.config.ant.database.types.MySQLParameters;
import com.ibm.worklight.config.ant.database.types.OracleParameters;
import com.ibm.worklight.config.ant.database.types.SQLServerParameters;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Path;

/**
 * The {@code <configuredatabase>} task: creates, if needed, the database of a kind (and on Derby
 * and MySQL its user access) on one of the nested database elements, then the tables of the kind
 * when they are not there yet.
 */
public class ConfigureDatabaseTask extends Task {

	private static final String ELEMENT = "<configuredatabase>"; //$NON-NLS-1$

	/** Where the table scripts are: create-&lt;kind&gt;-&lt;dbms&gt;.sql. */
	private static final String SCRIPTS_PREFIX = "com/ibm/worklight/config/ant/database/sql/"; //$NON-NLS-1$

	private static final List<String> KINDS = Arrays.asList(DatabaseKinds.MobileFirstRuntime, DatabaseKinds.ApplicationCenter,
			DatabaseKinds.MobileFirstAdmin, DatabaseKinds.MobileFirstConfig, DatabaseKinds.Push);

	/**
	 * What the connectivity check of a helper found out.
	 */
	public static class DatabaseAccessInfo {

		private final DatabaseSchemaAccess dbs;
		private final DatabaseSchemaAccess configurationDbs;

		/**
		 * The helpers also tell the database name, its data directory and host and whether it was
		 * just created; the task needs only the schema accesses.
		 */
		public DatabaseAccessInfo(String databaseName, DatabaseSchemaAccess dbs, DatabaseSchemaAccess configurationDbs,
				String dataDir, boolean freshlyCreated, String hostName) {
			this.dbs = dbs;
			this.configurationDbs = configurationDbs;
		}

		public DatabaseSchemaAccess getSchemaAccess() {
			return dbs;
		}

		/**
		 * @return Where the configuration tables go when they are not beside the others, or null.
		 */
		public DatabaseSchemaAccess getConfigurationSchemaAccess() {
			return configurationDbs;
		}
	}

	private String kind;
	private Boolean includeConfigurationTables;
	private final List<DatabaseParameters> databases = new ArrayList<DatabaseParameters>();
	private final List<Path> driverClassPaths = new ArrayList<Path>();

	public void setKind(String kind) {
		this.kind = kind;
	}

	/**
	 * With kind MobileFirstAdmin: also create the tables of kind MobileFirstConfig, in the same
	 * database.
	 */
	public void setIncludeConfigurationTables(boolean includeConfigurationTables) {
		this.includeConfigurationTables = Boolean.valueOf(includeConfigurationTables);
	}

	public boolean getActualIncludeConfigurationTables() {
		return includeConfigurationTables != null && includeConfigurationTables.booleanValue();
	}

	public void addDerby(DerbyParameters derby) {
		databases.add(derby);
	}

	public void addDB2(DB2Parameters db2) {
		databases.add(db2);
	}

	public void addMySQL(MySQLParameters mysql) {
		databases.add(mysql);
	}

	public void addOracle(OracleParameters oracle) {
		databases.add(oracle);
	}

	public void addSQLServer(SQLServerParameters sqlserver) {
		databases.add(sqlserver);
	}

	public void addDriverClassPath(Path driverClassPath) {
		driverClassPaths.add(driverClassPath);
	}

	public List<Path> getDriverClassPaths() {
		return Collections.unmodifiableList(driverClassPaths);
	}

	@Override
	public void execute() throws BuildException {
		if (kind == null) {
			throw new BuildException(MessageFormat.format("Element {0} lacks an attribute ''{1}''.", ELEMENT, "kind"));
		}
		if (!KINDS.contains(kind)) {
			throw new BuildException(MessageFormat.format("Element {0}, attribute ''{1}'' is invalid: {2}. Expected values are {3}",
					ELEMENT, "kind", kind, KINDS));
		}
		if (databases.size() != 1) {
			throw new BuildException(MessageFormat.format(databases.isEmpty()
					? "Element {0} lacks a database element: one of {1}."
					: "Element {0} has more than one database element: only one of {1} is allowed.",
					ELEMENT, "<derby>, <db2>, <mysql>, <oracle>, <sqlserver>"));
		}

		ConfigureDatabaseHelper helper = ConfigureDatabaseHelper.makeDatabaseHelper(this, databases.get(0));
		helper.syntaxCheck(kind, ELEMENT);
		helper.validateDatabase(ELEMENT);
		DatabaseAccessInfo info = helper.checkDatabaseConnectivity(kind, null, ELEMENT, false);

		createTables(info.getSchemaAccess(), kind);
		if (DatabaseKinds.MobileFirstAdmin.equals(kind) && getActualIncludeConfigurationTables()) {
			DatabaseSchemaAccess configurationDbs = info.getConfigurationSchemaAccess() != null
					? info.getConfigurationSchemaAccess() : info.getSchemaAccess();
			createTables(configurationDbs, DatabaseKinds.MobileFirstConfig);
		}
	}

	/**
	 * Creates the tables of the kind unless its version table is already there.
	 */
	private void createTables(DatabaseSchemaAccess dbs, String tablesKind) {
		String versionTable = getVersionTable(tablesKind);
		if (hasTable(dbs, versionTable)) {
			log(MessageFormat.format("The {0} tables already exist in the database.", tablesKind));
			return;
		}
		// A kind whose tables are the same on every DBMS has one script for all.
		String scriptName = SCRIPTS_PREFIX + "create-" + tablesKind + "-" + dbs.getDBMS() + ".sql"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		ClassLoader loader = ConfigureDatabaseTask.class.getClassLoader();
		if (loader.getResource(scriptName) == null) {
			scriptName = SCRIPTS_PREFIX + "create-" + tablesKind + ".sql"; //$NON-NLS-1$ //$NON-NLS-2$
		}
		String script;
		try (InputStream in = loader.getResourceAsStream(scriptName)) {
			if (in == null) {
				throw new BuildException(MessageFormat.format("The tables of kind {0} cannot be created on {1}: no script {2}.",
						tablesKind, dbs.getDBMS(), scriptName));
			}
			script = new String(in.readAllBytes(), StandardCharsets.US_ASCII);
		} catch (IOException e) {
			throw new BuildException(e);
		}
		log(MessageFormat.format("Creating the {0} tables...", tablesKind));
		executeSQL(dbs, script, scriptName);
		log(MessageFormat.format("The {0} tables were created.", tablesKind));
	}

	/**
	 * @return The table whose presence tells that the tables of the kind exist.
	 */
	static String getVersionTable(String kind) {
		if (kind.equals(DatabaseKinds.MobileFirstRuntime)) return "SERVER_VERSION"; //$NON-NLS-1$
		if (kind.equals(DatabaseKinds.ApplicationCenter)) return "APPCNTR_VERSION"; //$NON-NLS-1$
		if (kind.equals(DatabaseKinds.MobileFirstAdmin)) return "MFPADMIN_VERSION"; //$NON-NLS-1$
		if (kind.equals(DatabaseKinds.MobileFirstConfig)) return "CS_VERSION"; //$NON-NLS-1$
		if (kind.equals(DatabaseKinds.Push)) return "PUSH_VERSION"; //$NON-NLS-1$
		throw new AssertionError("invalid kind");
	}

	private boolean hasTable(final DatabaseSchemaAccess dbs, final String table) {
		Object result = DatabaseUtil.withConnection(dbs.getJDBCURL(), dbs.getConnectionProperties(), dbs.getUser(), dbs.getPassword(),
				dbs.getDriverClassName(), dbs.getDriverClassLoader(), new ConnectionCallable() {
					@Override
					public Object call(Connection conn) throws SQLException {
						if (dbs.getDBMS().equals("derby")) { //$NON-NLS-1$
							if (!hasSchema(conn, dbs.getSchema())) {
								return Boolean.FALSE;
							}
							conn.createStatement().execute(statement(dbs.getSchemaStatement()));
						}
						return Boolean.valueOf(DatabaseUtil.hasTable(dbs.getJDBCURL(), conn, dbs.getSchema(), table));
					}
				});
		if (result instanceof String) {
			throw new BuildException(getDatabaseProblemMessage(dbs.getJDBCURL(), (String) result));
		}
		return ((Boolean) result).booleanValue();
	}

	private static boolean hasSchema(Connection conn, String schema) throws SQLException {
		ResultSet rs = conn.getMetaData().getSchemas();
		try {
			while (rs.next()) {
				if (schema.equals(rs.getString(1))) {
					return true;
				}
			}
			return false;
		} finally {
			rs.close();
		}
	}

	/** A statement of a script without its final ';'. */
	private static String statement(String scriptLine) {
		return scriptLine.endsWith(";") ? scriptLine.substring(0, scriptLine.length() - 1) : scriptLine; //$NON-NLS-1$
	}

	/**
	 * Runs SQL commands, one per line each ending with ';', in the schema of the database.
	 * 
	 * @param scriptName name of the commands in error messages, or null
	 */
	void executeSQL(final DatabaseSchemaAccess dbs, String commands, String scriptName) {
		if (dbs.getDBMS().equals("derby")) { //$NON-NLS-1$
			Object result = DatabaseUtil.withConnection(dbs.getJDBCURL(), dbs.getConnectionProperties(), dbs.getUser(), dbs.getPassword(),
					dbs.getDriverClassName(), dbs.getDriverClassLoader(), new ConnectionCallable() {
						@Override
						public Object call(Connection conn) throws SQLException {
							if (!hasSchema(conn, dbs.getSchema())) {
								conn.createStatement().execute("CREATE SCHEMA " + dbs.getSchemaPrefix().substring(0, dbs.getSchemaPrefix().length() - 1)); //$NON-NLS-1$
							}
							return null;
						}
					});
			if (result instanceof String) {
				throw new BuildException(getDatabaseProblemMessage(dbs.getJDBCURL(), (String) result));
			}
		}
		String script = dbs.getSchemaStatement() + "\n" + commands; //$NON-NLS-1$
		try {
			DatabaseUtil.executeSQLScript(dbs.getJDBCURL(), dbs.getConnectionProperties(), dbs.getUser(), dbs.getPassword(),
					dbs.getSSLConnection(), dbs.getSSLTrustStoreLocation(), dbs.getSSLTrustStorePassword(), dbs.getDriverClassName(),
					dbs.getDriverClassLoader(), "", new ByteArrayInputStream(script.getBytes(StandardCharsets.US_ASCII)), //$NON-NLS-1$
					scriptName != null ? scriptName : "SQL commands"); //$NON-NLS-1$
		} catch (RuntimeException e) {
			throw new BuildException(e.getMessage(), e);
		}
	}

	/**
	 * @return The database of the parameters, or the default one of the kind.
	 */
	public static String getDefaultedDatabase(DatabaseParameters parameters, String kind) {
		String database = null;
		if (parameters instanceof DerbyParameters) database = ((DerbyParameters) parameters).getDatabase();
		else if (parameters instanceof ManagedDatabaseParameters) database = ((ManagedDatabaseParameters) parameters).getDatabase();
		else if (parameters instanceof OracleParameters) return DatabaseKinds.DefaultOracleDatabase;
		if (database == null || database.equals("")) { //$NON-NLS-1$
			database = DatabaseKinds.getDefaultDatabaseName(kind);
		}
		return database;
	}

	public static String getDatabaseProblemMessage(String database, String errorMessage) {
		return errorMessage == null
				? MessageFormat.format("Cannot access the database {0}.", database)
				: MessageFormat.format("Cannot access the database {0}: {1}", database, errorMessage);
	}

	public static String getDatabaseAuthenticationProblemMessage(String database, String errorMessage) {
		return errorMessage == null
				? MessageFormat.format("Cannot access the database {0}: wrong user name or password.", database)
				: MessageFormat.format("Cannot access the database {0}: wrong user name or password: {1}", database, errorMessage);
	}

	/**
	 * @return The files of a class path.
	 */
	public static File[] pathToFileList(Path path) {
		String[] names = path.list();
		File[] files = new File[names.length];
		for (int i = 0; i < names.length; i++) {
			files[i] = new File(names[i]);
		}
		return files;
	}
}
