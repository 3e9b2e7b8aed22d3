/*
 * Checks database connection settings, loads a JDBC driver through a chosen class loader, opens
 * connections, probes tables, columns and indexes, and runs SQL scripts. Connection work takes one
 * path: instantiateDriver yields a Driver or a Throwable, the caller map plus user and password
 * fill a Properties, and a retry loop calls connect up to the count that getConnectAttempts gives.
 * The connection then either runs a probe query or is handed to a ConnectionCallable, and it is
 * closed afterwards. Most failures come back as values rather than thrown exceptions: a
 * SQLException from the isConnectable methods and a String from the with methods. The shared
 * databaseVerbose flag decides which of these failures are also printed to stderr.
 */
package com.ibm.ralsalor.config.util.database;

import com.ibm.ralsalor.config.util.Messages;
import com.ibm.ralsalor.config.util.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public class DatabaseUtil {

	/**
	 * Private constructor, so the class is used only through its static members.
	 */
	private DatabaseUtil() {
	}

	/**
	 * Quick check for use while typing: it returns null for any non-empty name and the error
	 * message for null or "". The fuller check is in validateHostNameProlonged.
	 */
	public static String validateHostNameImmediately(String hostName) {
		if (hostName != null && hostName.length() != 0)
			return null;
		return Messages.DatabaseUtil_VE_invalid_host_name;
	}

	/**
	 * Result depends entirely on Util.isValidHostName: null means valid, otherwise the
	 * invalid-host-name message.
	 */
	public static String validateHostNameProlonged(String hostName) {
		if (!Util.isValidHostName(hostName))
			return Messages.DatabaseUtil_VE_invalid_host_name;
		return null;
	}

	public static String validatePortImmediately(String port) {
		// Null or "" is rejected here without calling Util.isValidPort. Any other text is passed
		// to Util.isValidPort, which decides the result.
		if (port != null && port.length() != 0) {
			if (!Util.isValidPort(port))
				return Messages.DatabaseUtil_VE_invalid_port;
			return null;
		}
		return Messages.DatabaseUtil_VE_invalid_port;
	}

	/**
	 * hostName and port become the two arguments of the message pattern, so the text names the
	 * exact server that failed.
	 */
	public static String validateHostNameAndPortProlonged(String hostName, String port) {
		if (!Util.isConnectableHostAndPort(hostName, port))
			return MessageFormat.format(Messages.DatabaseUtil_VE_no_database_server_FMT, hostName, port);
		return null;
	}

	/**
	 * Each File is turned into a URL through toURI().toURL(). The single-argument URLClassLoader
	 * constructor uses the default parent loader, so the driver classes can still see the system
	 * classes. An empty array gives a loader with no extra entries, and a null array throws
	 * NullPointerException at .length.
	 */
	public static URLClassLoader createClassLoader(File[] extraClassPath) {
		URL[] extraClassPathURLs;
		try {
			int n = extraClassPath.length;
			extraClassPathURLs = new URL[n];
			for (int i = 0; i < n; ++i) {
				extraClassPathURLs[i] = extraClassPath[i].toURI().toURL();
			}
		} catch (MalformedURLException e) {
			// If any one entry cannot be converted, no partial loader is built and the method
			// returns null, which callers must handle.
			e.printStackTrace();
			return null;
		}
		return new URLClassLoader(extraClassPathURLs);
	}

	/**
	 * Returns either a Driver instance or the Throwable that stopped it, and callers tell them
	 * apart with instanceof Throwable. Class.forName with initialize=true runs the class's static
	 * initializers in driverClassLoader, so initializer failures show up here as LinkageError. A
	 * class that is not a Driver ends in ClassCastException. Each failure except
	 * ClassNotFoundException is also printed.
	 */
	static Object instantiateDriver(String driverClassName, ClassLoader driverClassLoader) {
		Class driverClass;
		try {
			driverClass = Class.forName(driverClassName, true, driverClassLoader);
		} catch (ClassNotFoundException e) {
			return e;
		} catch (LinkageError e) {
			e.printStackTrace();
			return e;
		}
		try {
			return (Driver)driverClass.newInstance();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			return e;
		} catch (InstantiationException e) {
			e.printStackTrace();
			return e;
		} catch (LinkageError e) {
			e.printStackTrace();
			return e;
		} catch (SecurityException e) {
			e.printStackTrace();
			return e;
		} catch (ClassCastException e) {
			e.printStackTrace();
			return e;
		}
	}
	
	/**
	 * By the JDBC contract driver.connect returns null when the driver does not accept the URL.
	 * For jdbc:derby: URLs that null becomes a SQLException with SQLState "XJ000". For any other
	 * URL null is passed back, and the isConnectable methods report it as "No suitable driver".
	 */
	private static Connection connect(Driver driver, String databaseURL, Properties properties) throws SQLException {

		final Connection conn = driver.connect(databaseURL, properties);
		if ((conn == null) && databaseURL.startsWith("jdbc:derby:")) {
			throw new SQLException("Invalid Derby database URL: " + databaseURL, "XJ000");
		}
		return conn;
	}

	/**
	 * Read once, at class initialization. It is true only when the system property or the
	 * environment variable equals exactly "true". It is public and non-final, so callers can
	 * change it at runtime. It gates only the printing of connect and query failures, while close
	 * failures are printed whatever its value.
	 */
	public static boolean databaseVerbose = "true".equals(System.getProperty("com.ibm.ralsalor.config.util.database.debug"))
													  || "true".equals(System.getenv("MFP_DATABASE_DEBUG"));

	/**
	 * Reads "connectAttempts" from the caller's map. Examples: "3" gives 3, while "0", "-2",
	 * "abc", a missing key or a null map each give 1. Callers subtract 1 to get the number of
	 * retries, so at least one attempt is always made.
	 */
	static int getConnectAttempts(Map<String, String> connectionProperties) {
		if (connectionProperties != null) {
			String value = connectionProperties.get("connectAttempts");
			if (value != null) {
				try {
					int i = Integer.parseInt(value);
					if (i <= 0) {
						return 1;
					}
					return i;
				}
				catch (NumberFormatException e) {
					return 1;
				}
			}
		}
		return 1;
	}

	/**
	 * Returns null when the driver loads, a connection opens and dummyQuery runs, and otherwise
	 * the SQLException that describes the first failing step.
	 */
	public static SQLException isConnectableToDatabase(final String databaseURL, Map<String, String> connectionProperties, String user, String password,
			String driverClassName, ClassLoader driverClassLoader, String dummyQuery) {

		Object driverOrError = instantiateDriver(driverClassName, driverClassLoader);
		if (driverOrError instanceof Throwable) {
			fillInConstructor:
			{
				Throwable error = (Throwable)driverOrError;
				// A driver-loading failure is wrapped with SQLState "IM003" and kept as the cause,
				// so the return type stays SQLException.
				return new SQLException(error.toString(), "IM003", error);
			}
		}
		Driver driver = (Driver)driverOrError;

		// Caller entries are copied first and user and password are put afterwards, so they
		// replace any same-named keys from the map. Properties is a Hashtable, so a null user,
		// password or map value throws NullPointerException.
		Properties properties = new Properties();
		if(connectionProperties != null)
		{
			for (Map.Entry<String, String> property : connectionProperties.entrySet()) {
				properties.put(property.getKey(), property.getValue());
			}
		}
		{
			properties.put("user", user);
			properties.put("password", password);
		}

		// With connectAttempts "3", repeat is 2, which allows one first attempt and two retries.
		int repeat = getConnectAttempts(connectionProperties) - 1;

		Connection conn;			
		

		// The loop leaves through break on success and through return on a failure that cannot be
		// retried. A retry happens only for jdbc:mysql: URLs whose exception text starts with that
		// exact communications-failure prefix, only while repeat is above 0, and with no delay
		// between attempts.
		while (true) {
			try {
				conn = connect(driver, databaseURL, properties);
				break;
			} catch (SQLException e) {
				if (databaseVerbose) {
					System.err.println(e.getClass().getName() + " " + e.getErrorCode());
					e.printStackTrace();
				}
				if (databaseURL.startsWith("jdbc:mysql:")
						&& e.toString().startsWith("com.mysql.jdbc.exceptions.jdbc4.CommunicationsException: Communications link failure")
						&& repeat > 0) {
					--repeat;
					continue;
				}
				return e;
			}
		}

		// Reached only for a non-derby URL the driver declined, because connect turns the derby
		// case into an exception.
		if (conn == null) {
			return new SQLException("No suitable driver for URL: " + databaseURL);
		}

		// The outer finally closes the connection on every path once it has opened, including when
		// the probe fails. A failed close is printed but does not change the return value, so a
		// successful probe still yields null.
		try {
			try {
				Statement statement = conn.createStatement();
				try {
					statement.execute(dummyQuery);
					// The probe's result set is closed before the statement, and the statement is
					// closed in its own finally even when execute throws.
					statement.getResultSet().close();
				} finally {
					statement.close();
				}
			} catch (SQLException e) {
				if (databaseVerbose) {
					System.err.println(e.getClass().getName() + " " + e.getErrorCode());
					e.printStackTrace();
				}
				return e;
			}
		} finally {
			try {
				conn.close();
			} catch (SQLException e) {
				System.err.println(e.getClass().getName() + " " + e.getErrorCode());
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Same steps as isConnectableToDatabase, with the three SSL settings added to the connection
	 * properties.
	 */
	public static SQLException isConnectableToSSLDatabase(final String databaseURL, Map<String, String> connectionProperties, String user, String password,
			String sslConnection, 
			String sslTrustStoreLocation, 
			String sslTrustStorePassword, 
			
			String driverClassName, ClassLoader driverClassLoader, String dummyQuery) {

		Object driverOrError = instantiateDriver(driverClassName, driverClassLoader);
		if (driverOrError instanceof Throwable) {
			fillInConstructor:
			{
				Throwable error = (Throwable)driverOrError;
				return new SQLException(error.toString(), "IM003", error);
			}
		}
		Driver driver = (Driver)driverOrError;

		Properties properties = new Properties();
		if(connectionProperties != null)
		{
			for (Map.Entry<String, String> property : connectionProperties.entrySet()) {
				properties.put(property.getKey(), property.getValue());
			}
		}
		{
			properties.put("user", user);
			properties.put("password", password);
		}
		{
			properties.put("sslConnection", sslConnection);
			properties.put("sslTrustStorePassword", sslTrustStorePassword);
			properties.put("password", password);
			properties.put("user", user);
			properties.put("sslTrustStoreLocation", sslTrustStoreLocation);
		}

		int repeat = getConnectAttempts(connectionProperties) - 1;

		Connection conn;			
		

		while (true) {
			try {
				conn = connect(driver, databaseURL, properties);
				break;
			} catch (SQLException e) {
				if (databaseVerbose) {
					System.err.println(e.getClass().getName() + " " + e.getErrorCode());
					e.printStackTrace();
				}
				if (databaseURL.startsWith("jdbc:mysql:")
						&& e.toString().startsWith("com.mysql.jdbc.exceptions.jdbc4.CommunicationsException: Communications link failure")
						&& repeat > 0) {
					--repeat;
					continue;
				}
				return e;
			}
		}

		if (conn == null) {
			return new SQLException("No suitable driver for URL: " + databaseURL);
		}

		try {
			try {
				Statement statement = conn.createStatement();
				try {
					statement.execute(dummyQuery);
					statement.getResultSet().close();
				} finally {
					statement.close();
				}
			} catch (SQLException e) {
				if (databaseVerbose) {
					System.err.println(e.getClass().getName() + " " + e.getErrorCode());
					e.printStackTrace();
				}
				return e;
			}
		} finally {
			try {
				conn.close();
			} catch (SQLException e) {
				System.err.println(e.getClass().getName() + " " + e.getErrorCode());
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Returns whatever task.call returns, or a String (the toString of the failure) when the
	 * driver cannot load, the connection fails or the task throws SQLException. Callers such as
	 * executeSQLScript treat any String result as an error, so a task that returns a String looks
	 * the same as a failure to them.
	 */
	public static Object withConnection(final String databaseURL, Map<String, String> connectionProperties, String user, String password,
			String driverClassName, ClassLoader driverClassLoader, final ConnectionCallable task) {

		Object driverOrError = instantiateDriver(driverClassName, driverClassLoader);
		if (driverOrError instanceof Throwable) {
			fillInConstructor:
			{
				return ((Throwable)driverOrError).toString();
			}
		}
		Driver driver = (Driver)driverOrError;

		final String dummyQuery = null;

		Properties properties = new Properties();
		if(connectionProperties != null)
		{
			for (Map.Entry<String, String> property : connectionProperties.entrySet()) {
				properties.put(property.getKey(), property.getValue());
			}
		}
		{
			properties.put("user", user);
			properties.put("password", password);
		}

		int repeat = getConnectAttempts(connectionProperties) - 1;

		Connection conn;			
		

		while (true) {
			try {
				conn = connect(driver, databaseURL, properties);
				break;
			} catch (SQLException e) {
				// For a jdbc:derby: URL ending in ";shutdown=true", errors with code 40000 or
				// 45000 are not printed even in verbose mode. They are still returned as a String
				// like any other failure.
				if (databaseVerbose && !(
						databaseURL.startsWith("jdbc:derby:") && databaseURL.endsWith(";shutdown=true")
						&& (e.getErrorCode() == 40000 || e.getErrorCode() == 45000)
				)) {

					System.err.println(e.getClass().getName() + " " + e.getErrorCode());
					e.printStackTrace();
				}
				if (databaseURL.startsWith("jdbc:mysql:")
						&& e.toString().startsWith("com.mysql.jdbc.exceptions.jdbc4.CommunicationsException: Communications link failure")
						&& repeat > 0) {
					--repeat;
					continue;
				}
				return e.toString();
			}
		}

		// The connection is closed in finally after the task returns or throws, so the task must
		// not keep it. Exceptions from the task other than SQLException pass to the caller after
		// the close.
		try {
			return task.call(conn);
		} catch (SQLException e) {
			if (databaseVerbose) {
				System.err.println(e.getClass().getName() + " " + e.getErrorCode());
				e.printStackTrace();
			}
			return e.toString();
		} finally {
			try {
				conn.close();
			} catch (SQLException e) {
				System.err.println(e.getClass().getName() + " " + e.getErrorCode());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same as withConnection, with sslConnection and the trust-store location and password added
	 * to the properties after the map, user and password. As in the other methods, Properties
	 * rejects null values.
	 */
	public static Object withSSLConnection(final String databaseURL, Map<String, String> connectionProperties, String user, String password,
			String sslConnection, 
			String sslTrustStoreLocation, 
			String sslTrustStorePassword, 
			
			String driverClassName, ClassLoader driverClassLoader, final ConnectionCallable task) {

		Object driverOrError = instantiateDriver(driverClassName, driverClassLoader);
		if (driverOrError instanceof Throwable) {
			fillInConstructor:
			{
				return ((Throwable)driverOrError).toString();
			}
		}
		Driver driver = (Driver)driverOrError;

		final String dummyQuery = null;

		Properties properties = new Properties();
		if(connectionProperties != null)
		{
			for (Map.Entry<String, String> property : connectionProperties.entrySet()) {
				properties.put(property.getKey(), property.getValue());
			}
		}
		{
			properties.put("user", user);
			properties.put("password", password);
		}
		{
			properties.put("sslConnection", sslConnection);
			properties.put("sslTrustStorePassword", sslTrustStorePassword);
			properties.put("password", password);
			properties.put("user", user);
			properties.put("sslTrustStoreLocation", sslTrustStoreLocation);
		}

		int repeat = getConnectAttempts(connectionProperties) - 1;

		Connection conn;			
		

		while (true) {
			try {
				conn = connect(driver, databaseURL, properties);
				break;
			} catch (SQLException e) {
				if (databaseVerbose && !(
						databaseURL.startsWith("jdbc:derby:") && databaseURL.endsWith(";shutdown=true")
						&& (e.getErrorCode() == 40000 || e.getErrorCode() == 45000)
				)) {

					System.err.println(e.getClass().getName() + " " + e.getErrorCode());
					e.printStackTrace();
				}
				if (databaseURL.startsWith("jdbc:mysql:")
						&& e.toString().startsWith("com.mysql.jdbc.exceptions.jdbc4.CommunicationsException: Communications link failure")
						&& repeat > 0) {
					--repeat;
					continue;
				}
				return e.toString();
			}
		}

		try {
			return task.call(conn);
		} catch (SQLException e) {
			if (databaseVerbose) {
				System.err.println(e.getClass().getName() + " " + e.getErrorCode());
				e.printStackTrace();
			}
			return e.toString();
		} finally {
			try {
				conn.close();
			} catch (SQLException e) {
				System.err.println(e.getClass().getName() + " " + e.getErrorCode());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Table existence is reported only when the metadata lookup finds the table and a SELECT * on
	 * it also runs. Any SQLException from either step is thrown to the caller. schemaName must be
	 * non-null for jdbc:db2: and the three SQL Server prefixes, because it is compared with "".
	 */
	public static boolean hasTable(final String databaseURL, final Connection conn, String schemaName, final String tableName) throws SQLException {
		final String tableFullName;
		// For jdbc:db2: an empty schema is replaced by the session's current schema, then quoted.
		// Example: schema APP and table T give "APP".T.
		if (databaseURL.startsWith("jdbc:db2:")) {
			if (schemaName.equals("")) {
				ResultSet rs = conn.createStatement().executeQuery("VALUES CURRENT SCHEMA");
				try {
					rs.next();
					schemaName = rs.getString(1);
				} finally {
					rs.close();
				}
			}
			tableFullName = '"' + schemaName + '"' + "." + tableName;
		}
		else if (databaseURL.startsWith("jdbc:sqlserver:") || databaseURL.startsWith("jdbc:datadirect:sqlserver:") || databaseURL.startsWith("jdbc:jtds:sqlserver:")) {
			if (!schemaName.equals("")) {
				tableFullName = "[" + schemaName + "]" + "." + tableName;
			} else {
				tableFullName = tableName;
			}
		}
		else {
			tableFullName = tableName;
		}

		final String schemaNameEscaped;
		// Only jdbc:db2: runs the schema through DB2Util before it is used as a getTables pattern.
		// Other databases receive it unchanged, where "" asks JDBC metadata for tables without a
		// schema.
		if (databaseURL.startsWith("jdbc:db2:")) {
			schemaNameEscaped = DB2Util.escapeSchemaNameForGetTables(schemaName);
		}
		else {
			schemaNameEscaped = schemaName;
		}

		final boolean exists;
		ResultSet rs = conn.getMetaData().getTables(null, schemaNameEscaped, tableName, null);
		try {
			if (rs.next()) {
				exists = true;
			} else {
				exists = false;
			}
		} finally {
			rs.close();
		}
		// A metadata match is confirmed by actually selecting from the qualified name. A
		// SQLException thrown here propagates rather than giving false.
		if (exists) {
			String query = "SELECT * FROM " + tableFullName;
			Statement statement = conn.createStatement();
			try {
				statement.execute(query);
			} finally {
				statement.close();
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns Boolean.TRUE or Boolean.FALSE from the connection-level hasTable, or a String
	 * describing any failure.
	 */
	public static Object hasTable(final String databaseURL, Map<String, String> connectionProperties, final String user, final String password,
			final String sslConnection, 
			final String sslTrustStoreLocation, 
			final String sslTrustStorePassword, 
			final String driverClassName, final ClassLoader driverClassLoader, final String schemaName, final String tableName) {

		Object result = null;
		// The SSL path is taken only when sslConnection is exactly "true". Any other value,
		// including null, uses a plain connection and ignores the trust-store arguments.
		if (sslConnection != null && sslConnection.equals("true")) {
			result = withSSLConnection(databaseURL, connectionProperties, user, password, sslConnection, sslTrustStoreLocation, sslTrustStorePassword, driverClassName, driverClassLoader, new ConnectionCallable() {
				public Object call(Connection conn) throws SQLException {
					final boolean exists = hasTable(databaseURL, conn, schemaName, tableName);
					return exists ? Boolean.TRUE : Boolean.FALSE;
				}
			});
		} else {
			result = withConnection(databaseURL, connectionProperties, user, password, driverClassName, driverClassLoader, new ConnectionCallable() {
				public Object call(Connection conn) throws SQLException {
					final boolean exists = hasTable(databaseURL, conn, schemaName, tableName);
					return exists ? Boolean.TRUE : Boolean.FALSE;
				}
			});
		}

		return result;
	}

	/**
	 * Same table-name building and confirming SELECT as hasTable, applied to one column, with
	 * getColumns used for the metadata lookup.
	 */
	public static boolean hasTableColumn(final String databaseURL, final Connection conn, String schemaName, final String tableName, final String columnName) throws SQLException {
		final String tableFullName;
		if (databaseURL.startsWith("jdbc:db2:")) {
			if (schemaName.equals("")) {
				ResultSet rs = conn.createStatement().executeQuery("VALUES CURRENT SCHEMA");
				try {
					rs.next();
					schemaName = rs.getString(1);
				} finally {
					rs.close();
				}
			}
			tableFullName = '"' + schemaName + '"' + "." + tableName;
		}
		else if (databaseURL.startsWith("jdbc:sqlserver:") || databaseURL.startsWith("jdbc:datadirect:sqlserver:") || databaseURL.startsWith("jdbc:jtds:sqlserver:")) {
			if (!schemaName.equals("")) {
				tableFullName = "[" + schemaName + "]" + "." + tableName;
			} else {
				tableFullName = tableName;
			}
		}
		else {
			tableFullName = tableName;
		}


		// This runs after tableFullName has been built. With an empty schema on the SQL Server
		// prefixes, the query still uses the bare table name, while the metadata lookup uses the
		// session schema from SCHEMA_NAME().
		if ((databaseURL.startsWith("jdbc:sqlserver:") || databaseURL.startsWith("jdbc:datadirect:sqlserver:") || databaseURL.startsWith("jdbc:jtds:sqlserver:")) && schemaName.equals("")) {
			ResultSet rs = conn.createStatement().executeQuery("SELECT SCHEMA_NAME()");
			try {
				rs.next();
				schemaName = rs.getString(1);
			} finally {
				rs.close();
			}
		}

		final String schemaNameEscaped;
		if (databaseURL.startsWith("jdbc:db2:")) {
			schemaNameEscaped = DB2Util.escapeSchemaNameForGetTables(schemaName);
		}
		else {
			schemaNameEscaped = schemaName;
		}

		final boolean exists;
		ResultSet rs = conn.getMetaData().getColumns(null, schemaNameEscaped, tableName, columnName);

		try {
			if (rs.next()) {
				exists = true;
			} else {
				exists = false;
			}
		} finally {
			rs.close();
		}

		// The confirming query selects just that column. Example: column C, schema dbo and table T
		// give SELECT C FROM [dbo].T.
		if (exists) {
			String query = "SELECT " + columnName + " FROM " + tableFullName;
			Statement statement = conn.createStatement();
			try {
				statement.execute(query);
			} finally {
				statement.close();
			}
			return true;
		}
		return false;
	}

	/**
	 * Plain-connection wrapper: Boolean.TRUE or Boolean.FALSE from hasTableColumn, or a String
	 * describing the failure.
	 */
	public static Object hasTableColumn(final String databaseURL, Map<String, String> connectionProperties, final String user, final String password,
			final String driverClassName, final ClassLoader driverClassLoader, final String schemaName, final String tableName, final String columnName) {
		Object result = withConnection(databaseURL, connectionProperties, user, password, driverClassName, driverClassLoader, new ConnectionCallable() {
			public Object call(Connection conn) throws SQLException {
				final boolean exists = hasTableColumn(databaseURL, conn, schemaName, tableName, columnName);
				return exists ? Boolean.TRUE : Boolean.FALSE;
			}
		});

		return result;
	}

	/**
	 * Unlike hasTable and hasTableColumn, this runs no confirming query: the result depends only
	 * on the INDEX_NAME values that getIndexInfo returns. An empty schema is first resolved to the
	 * session schema for jdbc:db2: and the SQL Server prefixes.
	 */
	public static boolean hasTableIndex(final String databaseURL, final Connection conn, String schemaName, final String tableName, final String indexName) throws SQLException {
		
		
		if (databaseURL.startsWith("jdbc:db2:") && schemaName.equals("")) {
			ResultSet rs = conn.createStatement().executeQuery("VALUES CURRENT SCHEMA");
			try {
				rs.next();
				schemaName = rs.getString(1);
			} finally {
				rs.close();
			}
		}
		else if ((databaseURL.startsWith("jdbc:sqlserver:") || databaseURL.startsWith("jdbc:datadirect:sqlserver:") || databaseURL.startsWith("jdbc:jtds:sqlserver:")) && schemaName.equals("")) {
			ResultSet rs = conn.createStatement().executeQuery("SELECT SCHEMA_NAME()");
			try {
				rs.next();
				schemaName = rs.getString(1);
			} finally {
				rs.close();
			}
		}

		// Decide whether comparisons are case-sensitive
		final boolean caseInsensitive = 
				databaseURL.startsWith("jdbc:sqlserver:") || databaseURL.startsWith("jdbc:datadirect:sqlserver:") || databaseURL.startsWith("jdbc:jtds:sqlserver:");

		// Only the SQL Server prefixes compare lower-cased names, so IX_Name matches ix_name there
		// but not on other databases. Locale.ENGLISH keeps the lower-casing the same whatever the
		// default locale is.
		final String indexNameForCompare = caseInsensitive ? indexName.toLowerCase(Locale.ENGLISH) : indexName;

		final String schemaNameEscaped;
		if (databaseURL.startsWith("jdbc:db2:")) {
			schemaNameEscaped = DB2Util.escapeSchemaNameForGetIndexInfo(schemaName);
		}
		else {
			schemaNameEscaped = schemaName;
		}

		boolean found = false;
		// unique=false lists all indexes, not only unique ones. approximate=false asks the driver
		// for exact statistics.
		ResultSet rs = conn.getMetaData().getIndexInfo(null, schemaNameEscaped, tableName, false, false);

		try {
			while (rs.next()) {
				String foundIndexName = rs.getString("INDEX_NAME");
				// Rows with a null INDEX_NAME, which JDBC uses for table statistics, are skipped.
				// The scan stops at the first match.
				if (foundIndexName != null) {
					final String foundIndexNameForCompare = caseInsensitive ? foundIndexName.toLowerCase(Locale.ENGLISH) : foundIndexName;

					if (indexNameForCompare.equals(foundIndexNameForCompare)) {
						found = true;
						break;
					}
				}
			}
		} finally {
			rs.close();
		}

		return found;
	}

	/**
	 * Plain-connection wrapper: Boolean.TRUE or Boolean.FALSE from hasTableIndex, or a String
	 * describing the failure.
	 */
	public static Object hasTableIndex(final String databaseURL, Map<String, String> connectionProperties, final String user, final String password,
			final String driverClassName, final ClassLoader driverClassLoader, final String schemaName, final String tableName, final String indexName) {
		Object result = withConnection(databaseURL, connectionProperties, user, password, driverClassName, driverClassLoader, new ConnectionCallable() {
			public Object call(Connection conn) throws SQLException {

				final boolean exists = hasTableIndex(databaseURL, conn, schemaName, tableName, indexName);
				return exists ? Boolean.TRUE : Boolean.FALSE;
			}
		});

		return result;
	}

	/**
	 * Only jdbc:db2: with a non-empty schema gives a statement, with the schema made into a
	 * literal by DB2Util.sqlLiteral. Every other case gives null, and then no schema statement is
	 * run before the script. schemaName must be non-null for jdbc:db2: URLs.
	 */
	private static String getSetSchemaStatement(String databaseURL, String schemaName) {
		if (databaseURL.startsWith("jdbc:db2:")) {
			if (schemaName.equals("")) {
				return null;
			} else {
				return "SET CURRENT SCHEMA = " + DB2Util.sqlLiteral(schemaName);
			}
		}
		return null;
	}

	private static List<String> parseSQLScript(InputStream scriptStream, final String scriptName) throws IOException, ParseException {
		// The whole stream is decoded as US-ASCII and read fully into memory before parsing
		// starts.
		Reader input = new InputStreamReader(new BufferedInputStream(scriptStream), "US-ASCII");
		StringBuilder accumulator = new StringBuilder();
		{
			char[] buffer = new char[4096];
			int n;
			while ((n = input.read(buffer)) >= 0) {
				accumulator.append(buffer, 0, n);
			}
		}
		String script = accumulator.toString();
		accumulator = null;

		script: {
			// remove comments, keeping quoted text unchanged

			StringBuilder newScript = new StringBuilder();

			// Each quote mark switches its own state unless the other kind of quote is open. A
			// doubled quote inside a literal, as in 'it''s', switches off and on again, so the
			// text is kept.
			boolean inSingleQuotes = false;
			boolean inDoubleQuotes = false;
			int n = script.length();
			for (int i = 0; i < n; ) {
				char c = script.charAt(i);
				if (c == '\'' && !inDoubleQuotes) {
					inSingleQuotes = !inSingleQuotes;
					newScript.append(c);
					++i;
				} else if (c == '"' && !inSingleQuotes) {
					inDoubleQuotes = !inDoubleQuotes;
					newScript.append(c);
					++i;
				} else if (inSingleQuotes || inDoubleQuotes) {
					newScript.append(c);
					++i;
				} else if (c == '-' && i + 1 < n && script.charAt(i + 1) == '-') {
					// skip up to the newline, which is kept
					i += 2;
					while (i < n && script.charAt(i) != '\n') {
						++i;
					}
				} else if (c == '/' && i + 1 < n && script.charAt(i + 1) == '*') {
					// a block comment is replaced by a space
					newScript.append(' ');
					i += 2;
					while (i < n && !(i + 1 < n && script.charAt(i) == '*' && script.charAt(i + 1) == '/')) {
						++i;
					}
					// Skips the two closing characters, but only when the comment was terminated.
					if (i < n) {
						i += 2;
					}
				} else {
					newScript.append(c);
					++i;
				}
			}

			script = newScript.toString();
		}

		// Parse into individual statements:
		// one statement per line, each ending with a semicolon.

		List<String> queries = new ArrayList<String>();

		// Each non-empty trimmed line is one statement, so a statement cannot span lines.
		int n = script.length();

		int j;
		// Moving to j + 1 steps over the newline. When no newline remains, j equals n and the loop
		// ends.
		for (int i = 0; i < n; i = j < n ? j + 1 : j) { // after the 1st iteration, i points to the position after the new line
			{
				int j1 = script.indexOf('\n', i);
				j = j1 >= 0 ? j1 : n;
			}
			String line = script.substring(i, j).trim();
			if (!line.equals("")) {
				// A ';' anywhere before the last character fails, even inside a quoted string such
				// as 'a;b'. The ParseException offset is the line's start in the comment-free
				// text, not in the file.
				if (line.indexOf(';') >= 0 && line.indexOf(';') < line.length() - 1) {
					throw new ParseException(MessageFormat.format(Messages.DatabaseUtil_misplaced_semicolon_FMT, scriptName, line), i);
				}
				// The last character is cut off, and for a well-formed line that character is the
				// closing ';'.
				queries.add(line.substring(0, line.length() - 1));
			}
		}

		return queries;
	}

	/**
	 * Parses the whole script before connecting, so a parse error stops the method before any
	 * statement reaches the database. Parse and IO failures are rethrown as RuntimeException.
	 */
	public static void executeSQLScript(final String databaseURL, Map<String, String> connectionProperties, String user, String password,
			String sslConnection ,
			String sslTrustStoreLocation , 
			String sslTrustStorePassword , 
			String driverClassName, ClassLoader driverClassLoader, String schemaName, InputStream scriptStream, String scriptName) {
		final String schemaStatement = getSetSchemaStatement(databaseURL, schemaName);
		final List<String> queries;
		try {
			queries = parseSQLScript(scriptStream, scriptName);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e.toString(), e);
		}

		// Any schema statement goes first, so later statements run under that schema on the same
		// connection.
		final List<String> allQueries = new ArrayList<String>();
		if (schemaStatement != null) {
			allQueries.add(schemaStatement);
		}
		allQueries.addAll(queries);


		Object result = null;
		if (sslConnection != null && sslConnection.equals("true")) {
			result = withSSLConnection(databaseURL, connectionProperties, user, password, sslConnection , sslTrustStoreLocation , sslTrustStorePassword , driverClassName, driverClassLoader, new ConnectionCallable() {
				public Object call(Connection conn) throws SQLException {
					Statement statement = conn.createStatement();
					try {
						for (String query : allQueries)
						{
							// All statements share one Statement and run in script order. The
							// first SQLException stops the rest, and the with method turns it into
							// a String.
							if (statement.execute(query)) {
								statement.getResultSet().close();
							}
						}
					} finally {
						statement.close();
					}
					return null;
				}
			});
		} else {
			result = withConnection(databaseURL, connectionProperties, user, password, driverClassName, driverClassLoader, new ConnectionCallable() {
				public Object call(Connection conn) throws SQLException {
					Statement statement = conn.createStatement();
					try {
						for (String query : allQueries)
						{
							if (statement.execute(query)) {
								statement.getResultSet().close();
							}
						}
					} finally {
						statement.close();
					}
					return null;
				}
			});
		}
		// A String result means a failure. It is reported as a RuntimeException whose message
		// names the script and includes the error text.
		if (result instanceof String)
		{
			fillInThrow:
			{
				String errorMessage = (String)result;
				throw new RuntimeException(MessageFormat.format(Messages.DatabaseUtil_script_execution_failure_FMT, scriptName, errorMessage));
			}
		}
	}

	/**
	 * Runs a script file over a plain connection: the null SSL arguments make the stream variant
	 * skip the SSL path. The file's path is used as the script name in error messages.
	 */
	public static void executeSQLScript(final String databaseURL, Map<String, String> connectionProperties, String user, String password,
			String driverClassName, ClassLoader driverClassLoader, String schemaName, File scriptFile) {


		InputStream scriptStream;
		try {
			// A missing file produces FileNotFoundException, which this catch handles as an
			// IOException.
			scriptStream = new FileInputStream(scriptFile);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e.toString(), e);
		}

		try {
			executeSQLScript(databaseURL, connectionProperties, user, password, null ,null , null , driverClassName, driverClassLoader, schemaName, scriptStream, scriptFile.getPath());
		} finally {
			// The stream is closed whether or not the script succeeded. A failed close is only
			// printed and does not hide an exception already thrown.
			try {
				scriptStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * True only for a non-empty name. A null name throws NullPointerException.
	 */
	public static boolean isValidUserName(String userName){
        return userName.length() > 0;
    }
	/**
	 * Returns null when Util.fitsInCharset accepts the password for ISO-8859-1, and otherwise a
	 * warning built from the message pattern with one fixed argument.
	 */
	public static String isPasswordSuitableForBIRT(String password){
        // the password must be representable in ISO-8859-1
        Charset cs = Charset.forName("ISO-8859-1");
        if (!Util.fitsInCharset(password, cs)){
            return MessageFormat.format(Messages.DatabaseUtil_VW_password_cannot_be_encoded_FMT, "MobileFirst");
        }
        return null;
	}
}
