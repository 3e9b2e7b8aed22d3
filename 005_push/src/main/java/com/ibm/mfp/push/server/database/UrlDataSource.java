/*
 * The constructor loads the JDBC driver class that PushDBHelper maps the URL's database type to.
 * An unavailable driver therefore fails at construction with ClassNotFoundException rather than at
 * the first connection. Each connection comes straight from DriverManager, so no connection is
 * pooled or reused.
 */
package com.ibm.mfp.push.server.database;


import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * The container's data source for jdbc/imfPushDS when the push server runs in Jetty (see
 * WEB-INF/jetty-env.xml): connections to a JDBC URL of a database type the server supports.
 */
public class UrlDataSource implements DataSource {
	private final String url;
	private final String user;
	private final String password;

	public UrlDataSource(String url, String user, String password) throws ClassNotFoundException {
		Class.forName(PushDBHelper.getDBType(url).getDriverClassName());
		this.url = url;
		this.user = user;
		this.password = password;
	}

	@Override
	public Connection getConnection() throws SQLException {
		// Uses the user and password given to the constructor.
		return getConnection(user, password);
	}

	@Override
	public Connection getConnection(String username, String password) throws SQLException {
		// The credentials given here replace the stored ones; only the URL is fixed.
		return DriverManager.getConnection(url, username, password);
	}

	@Override
	public PrintWriter getLogWriter() {
		// No log writer is kept: setLogWriter discards its argument and this returns null.
		return null;
	}

	@Override
	public void setLogWriter(PrintWriter out) {
	}

	@Override
	public void setLoginTimeout(int seconds) {
	}

	@Override
	public int getLoginTimeout() {
		return 0;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		// This throws for any interface, matching isWrapperFor, which always answers false.
		throw new SQLException("Not a wrapper");
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) {
		return false;
	}
}
