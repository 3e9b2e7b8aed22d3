package com.ibm.worklight.config.ant.database;

import java.util.Map;

import org.apache.tools.ant.types.Path;

/**
 * How to reach the tables of a database: JDBC URL, connection properties, credentials, SSL
 * settings and JDBC driver, and, per kind of database, the schema and the statements that select
 * it.
 */
public abstract class DatabaseSchemaAccess {

	private final String url;
	private final Map<String, String> connectionProperties;
	private final String user;
	private final String password;
	private final String sslConnection;
	private final String sslTrustStoreLocation;
	private final String sslTrustStorePassword;
	private final Path driverClassPath;
	private final ClassLoader driverClassLoader;

	public DatabaseSchemaAccess(String url, Map<String, String> connectionProperties, String user, String password,
			Path driverClassPath, ClassLoader driverClassLoader) {
		this(url, connectionProperties, user, password, null, null, null, driverClassPath, driverClassLoader);
	}

	public DatabaseSchemaAccess(String url, Map<String, String> connectionProperties, String user, String password,
			String sslConnection, String sslTrustStoreLocation, String sslTrustStorePassword, Path driverClassPath,
			ClassLoader driverClassLoader) {
		this.url = url;
		this.connectionProperties = connectionProperties;
		this.user = user;
		this.password = password;
		this.sslConnection = sslConnection;
		this.sslTrustStoreLocation = sslTrustStoreLocation;
		this.sslTrustStorePassword = sslTrustStorePassword;
		this.driverClassPath = driverClassPath;
		this.driverClassLoader = driverClassLoader;
	}

	public String getJDBCURL() {
		return url;
	}

	public Map<String, String> getConnectionProperties() {
		return connectionProperties;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public String getSSLConnection() {
		return sslConnection;
	}

	public String getSSLTrustStoreLocation() {
		return sslTrustStoreLocation;
	}

	public String getSSLTrustStorePassword() {
		return sslTrustStorePassword;
	}

	public Path getDriverClassPath() {
		return driverClassPath;
	}

	public ClassLoader getDriverClassLoader() {
		return driverClassLoader;
	}

	/**
	 * @return The short name of the DBMS in lowercase: derby, db2, mysql, oracle, sqlserver.
	 */
	public abstract String getDBMS();

	/**
	 * @return The schema of the tables, "" for the default one.
	 */
	public abstract String getSchema();

	/**
	 * @return What goes before a table name to qualify it with the schema, "" for none (here: the
	 *         connection's default schema holds the tables).
	 */
	public String getSchemaPrefix() {
		return "";
	}

	/**
	 * @return The statement, ending with ';', that makes the schema the current one, or "" (here).
	 */
	public String getSchemaStatement() {
		return "";
	}

	public abstract String getDriverClassName();

	/**
	 * @return A query that any connection can run, to probe connectivity.
	 */
	public abstract String getDummyQuery();

}
