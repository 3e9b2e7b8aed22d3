/*
 * Schema access for Oracle, where the schema is derived from the connecting user instead of being
 * stored. All other settings pass straight to the base class.
 */
package com.ibm.worklight.config.ant.database;

import com.ibm.ralsalor.config.util.database.OracleUtil;

import java.util.Map;

import org.apache.tools.ant.types.Path;

/**
 * Schema access for Oracle: the tables are in the schema of the user.
 */
class OracleSchemaAccess extends DatabaseSchemaAccess {

	public OracleSchemaAccess(String url, Map<String, String> connectionProperties, String user, String password,
			Path driverClassPath, ClassLoader driverClassLoader) {
		super(url, connectionProperties, user, password, driverClassPath, driverClassLoader);
	}

	@Override
	public String getDBMS() {
		return "oracle";
	}

	@Override
	public String getSchema() {
		// Uppercases the user name, so "app" gives "APP". A null user makes this throw
		// NullPointerException.
		return getUser().toUpperCase();
	}

	@Override
	public String getDriverClassName() {
		return OracleUtil.DriverClassName;
	}

	@Override
	public String getDummyQuery() {
		return OracleUtil.DummyQuery;
	}
}
