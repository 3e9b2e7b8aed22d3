package com.ibm.worklight.config.ant.database;

import com.ibm.ralsalor.config.util.database.MySQLUtil;

import java.util.Map;

import org.apache.tools.ant.types.Path;

/**
 * Schema access for MySQL: the database of the URL holds the tables, there is no schema.
 */
class MySQLSchemaAccess extends DatabaseSchemaAccess {

	public MySQLSchemaAccess(String url, Map<String, String> connectionProperties, String user, String password,
			Path driverClassPath, ClassLoader driverClassLoader) {
		super(url, connectionProperties, user, password, driverClassPath, driverClassLoader);
	}

	@Override
	public String getDBMS() {
		return "mysql";
	}

	@Override
	public String getSchema() {
		return "";
	}

	@Override
	public String getDriverClassName() {
		return MySQLUtil.DriverClassName;
	}

	@Override
	public String getDummyQuery() {
		return MySQLUtil.DummyQuery;
	}
}
