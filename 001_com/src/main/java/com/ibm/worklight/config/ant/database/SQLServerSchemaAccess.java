package com.ibm.worklight.config.ant.database;

import com.ibm.ralsalor.config.util.database.SQLServerUtil;

import java.util.Map;

import org.apache.tools.ant.types.Path;

/**
 * Schema access for SQL Server: the tables are in dbo, the default schema of the users the
 * database helper makes for the logins; the driver is the one the URL names.
 */
class SQLServerSchemaAccess extends DatabaseSchemaAccess {

	public SQLServerSchemaAccess(String url, Map<String, String> connectionProperties, String user, String password,
			Path driverClassPath, ClassLoader driverClassLoader) {
		super(url, connectionProperties, user, password, driverClassPath, driverClassLoader);
	}

	@Override
	public String getDBMS() {
		return "sqlserver";
	}

	@Override
	public String getSchema() {
		return "dbo";
	}

	@Override
	public String getDriverClassName() {
		return SQLServerUtil.getDriverTypeOfURL(getJDBCURL()).getDriverClassName();
	}

	@Override
	public String getDummyQuery() {
		return "SELECT 1";
	}
}
