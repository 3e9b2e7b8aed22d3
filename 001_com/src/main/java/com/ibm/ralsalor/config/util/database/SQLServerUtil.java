package com.ibm.ralsalor.config.util.database;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.zip.ZipFile;

/**
 * Utility methods for SQL Server databases: JDBC drivers and URLs, name rules, and the checks and
 * changes made through a login on the server.
 */
public class SQLServerUtil {

	/** SQL Server error: login failed. */
	private static final int LOGIN_FAILED = 18456;

	private static final String MASTER = "master"; //$NON-NLS-1$

	/**
	 * How a login authenticates: with a SQL Server login and password, or as the Windows account
	 * running the tool.
	 */
	public enum AuthenticationType {
		SQLServerAuth,
		WindowsAuth
	}

	/**
	 * A JDBC driver for SQL Server: its URL prefix, driver class and the URL of a database.
	 */
	public static abstract class JDBCDriverType {

		private final String urlPrefix;
		private final String driverClassName;

		JDBCDriverType(String urlPrefix, String driverClassName) {
			this.urlPrefix = urlPrefix;
			this.driverClassName = driverClassName;
		}

		public String getJDBCURLPrefix() {
			return urlPrefix;
		}

		public String getDriverClassName() {
			return driverClassName;
		}

		public abstract String getJDBCURL(String hostName, String port, AuthenticationType auth, String databaseName);
	}

	public static final JDBCDriverType MicrosoftDriver = new JDBCDriverType("jdbc:sqlserver:", "com.microsoft.sqlserver.jdbc.SQLServerDriver") { //$NON-NLS-1$ //$NON-NLS-2$
		@Override
		public String getJDBCURL(String hostName, String port, AuthenticationType auth, String databaseName) {
			return getJDBCURLPrefix() + "//" + hostName + ":" + port + ";databaseName=" + databaseName + ";" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					+ (auth == AuthenticationType.WindowsAuth ? "integratedSecurity=true;" : ""); //$NON-NLS-1$ //$NON-NLS-2$
		}
	};

	public static final JDBCDriverType DataDirectDriver = new JDBCDriverType("jdbc:datadirect:sqlserver:", "com.ddtek.jdbc.sqlserver.SQLServerDriver") { //$NON-NLS-1$ //$NON-NLS-2$
		@Override
		public String getJDBCURL(String hostName, String port, AuthenticationType auth, String databaseName) {
			return getJDBCURLPrefix() + "//" + hostName + ":" + port + ";DatabaseName=" + databaseName + ";" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					+ (auth == AuthenticationType.WindowsAuth ? "AuthenticationMethod=ntlm;" : ""); //$NON-NLS-1$ //$NON-NLS-2$
		}
	};

	public static final JDBCDriverType jTDSDriver = new JDBCDriverType("jdbc:jtds:sqlserver:", "net.sourceforge.jtds.jdbc.Driver") { //$NON-NLS-1$ //$NON-NLS-2$
		@Override
		public String getJDBCURL(String hostName, String port, AuthenticationType auth, String databaseName) {
			return getJDBCURLPrefix() + "//" + hostName + ":" + port + "/" + databaseName + ";" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					+ (auth == AuthenticationType.WindowsAuth ? "useNTLMv2=true;" : ""); //$NON-NLS-1$ //$NON-NLS-2$
		}
	};

	private static final JDBCDriverType[] DRIVERS = { MicrosoftDriver, DataDirectDriver, jTDSDriver };

	private SQLServerUtil() {
	}

	/**
	 * @return The driver whose driver class the jar file holds, or null.
	 */
	public static JDBCDriverType isValidSQLServerDriverJar(String filename) {
		if (!filename.endsWith(".jar")) { //$NON-NLS-1$
			return null;
		}
		try (ZipFile z = new ZipFile(filename)) {
			for (JDBCDriverType driver : DRIVERS) {
				if (z.getEntry(driver.getDriverClassName().replace('.', '/') + ".class") != null) { //$NON-NLS-1$
					return driver;
				}
			}
		} catch (IOException e) {
			return null;
		}
		return null;
	}

	/**
	 * @return The driver of the URL, the Microsoft one when the URL names none of them.
	 */
	public static JDBCDriverType getDriverTypeOfURL(String url) {
		for (JDBCDriverType driver : DRIVERS) {
			if (url.startsWith(driver.getJDBCURLPrefix())) {
				return driver;
			}
		}
		return MicrosoftDriver;
	}

	private static boolean isValidName(String s, boolean allowBackslash) {
		int n = s.length();
		if (n == 0 || n > 128) {
			return false;
		}
		for (int i = 0; i < n; i++) {
			char c = s.charAt(i);
			if (c < ' ' || c == ']' || (c == '\\' && !allowBackslash)) {
				return false;
			}
		}
		return true;
	}

	/** A database name: 1 to 128 characters, no control character and no ']'. */
	public static boolean isValidDatabaseName(String s) {
		return isValidName(s, true);
	}

	/** A SQL Server login name: 1 to 128 characters, no control character, ']' or '\'. */
	public static boolean isValidUserLogin(String s) {
		return isValidName(s, false);
	}

	/** A password: at most 128 characters, no NUL. */
	public static boolean isValidPassword(String s) {
		return s.length() <= 128 && s.indexOf('\u0000') < 0;
	}

	/** The name as a quoted identifier. */
	private static String quote(String name) {
		return "[" + name.replace("]", "]]") + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	private static Object withServerConnection(AuthenticationType auth, String user, String password, String hostName, String port,
			Map<String, String> connectionProperties, JDBCDriverType driverType, ClassLoader driverClassLoader, String databaseName,
			ConnectionCallable task) {
		String url = driverType.getJDBCURL(hostName, port, auth, databaseName);
		return auth == AuthenticationType.WindowsAuth
				? DatabaseUtil.withConnection(url, connectionProperties, null, null, driverType.getDriverClassName(), driverClassLoader, task)
				: DatabaseUtil.withConnection(url, connectionProperties, user, password, driverType.getDriverClassName(), driverClassLoader, task);
	}

	/**
	 * @return TRUE if the login can connect to the server, FALSE if the server refuses the login,
	 *         null if the server cannot be reached.
	 */
	public static Boolean isUserLoginValid(AuthenticationType auth, String user, String password, String hostName, String port,
			Map<String, String> connectionProperties, JDBCDriverType driverType, ClassLoader driverClassLoader) {
		SQLException error = connectionError(auth, user, password, hostName, port, MASTER, connectionProperties, driverType, driverClassLoader);
		if (error == null) {
			return Boolean.TRUE;
		}
		return error.getErrorCode() == LOGIN_FAILED ? Boolean.FALSE : null;
	}

	/**
	 * @return Why the login cannot connect to the database, or null when it can.
	 */
	private static SQLException connectionError(AuthenticationType auth, String user, String password, String hostName, String port,
			String databaseName, Map<String, String> connectionProperties, JDBCDriverType driverType, ClassLoader driverClassLoader) {
		String url = driverType.getJDBCURL(hostName, port, auth, databaseName);
		return auth == AuthenticationType.WindowsAuth
				? DatabaseUtil.isConnectableToDatabase(url, connectionProperties, null, null, driverType.getDriverClassName(), driverClassLoader, "SELECT 1") //$NON-NLS-1$
				: DatabaseUtil.isConnectableToDatabase(url, connectionProperties, user, password, driverType.getDriverClassName(), driverClassLoader, "SELECT 1"); //$NON-NLS-1$
	}

	/**
	 * @return Whether the login holds the permission to create databases.
	 */
	public static boolean canCreateDatabases(AuthenticationType auth, String user, String password, String hostName, String port,
			Map<String, String> connectionProperties, JDBCDriverType driverType, ClassLoader driverClassLoader) {
		Object result = withServerConnection(auth, user, password, hostName, port, connectionProperties, driverType, driverClassLoader, MASTER,
				new ConnectionCallable() {
					@Override
					public Object call(Connection conn) throws SQLException {
						Statement stmt = conn.createStatement();
						try {
							ResultSet rs = stmt.executeQuery("SELECT HAS_PERMS_BY_NAME(NULL, NULL, 'CREATE ANY DATABASE')"); //$NON-NLS-1$
							return Boolean.valueOf(rs.next() && rs.getInt(1) == 1);
						} finally {
							stmt.close();
						}
					}
				});
		return Boolean.TRUE.equals(result);
	}

	/**
	 * @return TRUE or FALSE as the server lists the database or not, null when it cannot be asked.
	 */
	public static Boolean isDatabaseExisting(final String databaseName, AuthenticationType auth, String user, String password, String hostName,
			String port, Map<String, String> connectionProperties, JDBCDriverType driverType, ClassLoader driverClassLoader) {
		Object result = withServerConnection(auth, user, password, hostName, port, connectionProperties, driverType, driverClassLoader, MASTER,
				new ConnectionCallable() {
					@Override
					public Object call(Connection conn) throws SQLException {
						PreparedStatement stmt = conn.prepareStatement("SELECT name FROM sys.databases WHERE name = ?"); //$NON-NLS-1$
						try {
							stmt.setString(1, databaseName);
							ResultSet rs = stmt.executeQuery();
							return Boolean.valueOf(rs.next());
						} finally {
							stmt.close();
						}
					}
				});
		return result instanceof Boolean ? (Boolean) result : null;
	}

	/**
	 * As the administrator login: optionally creates the database, then makes the login a user of
	 * the database with the db_owner role, and checks that the login can then connect.
	 * 
	 * @return null on success, else the error.
	 */
	private static String createOrGrant(final boolean create, final String databaseName, final AuthenticationType auth, final String user,
			String password, AuthenticationType dbaAuth, final String dbaUser, String dbaPassword, String hostName, String port,
			Map<String, String> connectionProperties, JDBCDriverType driverType, ClassLoader driverClassLoader, final PrintWriter logWriter) {
		Object result = withServerConnection(dbaAuth, dbaUser, dbaPassword, hostName, port, connectionProperties, driverType, driverClassLoader,
				MASTER, new ConnectionCallable() {
					@Override
					public Object call(Connection conn) throws SQLException {
						Statement stmt = conn.createStatement();
						try {
							if (create) {
								execute(stmt, "CREATE DATABASE " + quote(databaseName), logWriter); //$NON-NLS-1$
							}
							execute(stmt, "USE " + quote(databaseName), logWriter); //$NON-NLS-1$
							if (auth == AuthenticationType.SQLServerAuth && !user.equals(dbaUser)) {
								execute(stmt, "CREATE USER " + quote(user) + " FOR LOGIN " + quote(user), logWriter); //$NON-NLS-1$ //$NON-NLS-2$
								execute(stmt, "ALTER ROLE db_owner ADD MEMBER " + quote(user), logWriter); //$NON-NLS-1$
							}
						} finally {
							stmt.close();
						}
						return null;
					}
				});
		if (result instanceof String) {
			return (String) result;
		}
		SQLException error = connectionError(auth, user, password, hostName, port, databaseName, connectionProperties, driverType, driverClassLoader);
		return error == null ? null : "The login " + user + " cannot connect to the database " + databaseName + "."; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	private static void execute(Statement stmt, String sql, PrintWriter logWriter) throws SQLException {
		logWriter.println(sql);
		stmt.execute(sql);
	}

	public static String createDatabase(String databaseName, AuthenticationType auth, String user, String password, AuthenticationType dbaAuth,
			String dbaUser, String dbaPassword, String hostName, String port, Map<String, String> connectionProperties, JDBCDriverType driverType,
			ClassLoader driverClassLoader, PrintWriter logWriter) {
		return createOrGrant(true, databaseName, auth, user, password, dbaAuth, dbaUser, dbaPassword, hostName, port, connectionProperties,
				driverType, driverClassLoader, logWriter);
	}

	public static String grantLoginAccessToDatabase(String databaseName, AuthenticationType auth, String user, String password,
			AuthenticationType dbaAuth, String dbaUser, String dbaPassword, String hostName, String port, Map<String, String> connectionProperties,
			JDBCDriverType driverType, ClassLoader driverClassLoader, PrintWriter logWriter) {
		return createOrGrant(false, databaseName, auth, user, password, dbaAuth, dbaUser, dbaPassword, hostName, port, connectionProperties,
				driverType, driverClassLoader, logWriter);
	}
}
