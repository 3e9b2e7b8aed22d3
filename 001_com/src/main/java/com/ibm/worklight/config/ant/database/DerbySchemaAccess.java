/*
 * Describes an embedded Derby database for code that connects to it. The schema is kept as given,
 * and DerbyUtil quotes it for both the table prefix and the SET SCHEMA statement. User and
 * password go to the base class as empty strings, so no credentials are stored.
 */
package com.ibm.worklight.config.ant.database;

import com.ibm.ralsalor.config.util.database.DerbyUtil;

import java.util.Map;

import org.apache.tools.ant.types.Path;

/**
 * Schema access for an embedded Derby database. While createIfNotExists is set, connecting
 * creates the database.
 */
class DerbySchemaAccess extends DatabaseSchemaAccess {

	private final String schema;
	private boolean createIfNotExists = false;

	public DerbySchemaAccess(String url, Map<String, String> connectionProperties, String schema, Path driverClassPath,
			ClassLoader driverClassLoader) {
		super(url, connectionProperties, "", "", driverClassPath, driverClassLoader);
		this.schema = schema;
	}

	public void setCreateIfNotExists(boolean createIfNotExists) {
		this.createIfNotExists = createIfNotExists;
	}

	@Override
	public String getJDBCURL() {
		// The flag is read on each call, so the URL follows the latest setCreateIfNotExists. For
		// example, "jdbc:derby:/data/db" becomes "jdbc:derby:/data/db;create=true" while it is
		// set.
		return createIfNotExists ? super.getJDBCURL() + ";create=true" : super.getJDBCURL();
	}

	@Override
	public String getDBMS() {
		return "derby";
	}

	@Override
	public String getSchema() {
		return schema;
	}

	@Override
	public String getSchemaPrefix() {
		return DerbyUtil.protectSchemaName(schema) + ".";
	}

	@Override
	public String getSchemaStatement() {
		return "SET SCHEMA " + DerbyUtil.protectSchemaName(schema) + ";";
	}

	@Override
	public String getDriverClassName() {
		return DerbyUtil.DriverClassName;
	}

	@Override
	public String getDummyQuery() {
		return DerbyUtil.DummyQuery;
	}
}
