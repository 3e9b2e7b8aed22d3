/*
 * Supplies the DB2 specifics of database schema access: the DBMS name, the DB2 JDBC driver class,
 * a dummy query and schema handling. The schema is fixed at construction, and the two constructors
 * differ only in passing SSL settings to the superclass. An empty schema makes both the table-name
 * prefix and the schema statement empty.
 */
package com.ibm.worklight.config.ant.database;

import com.ibm.ralsalor.config.util.database.DB2Util;

import java.util.Map;

import org.apache.tools.ant.types.Path;

class DB2SchemaAccess extends DatabaseSchemaAccess {

    /**
     * An empty string means no schema is set.
     */
    private final String schema;

    public DB2SchemaAccess(String url, Map<String, String> connectionProperties, String user, String password, String schema, Path driverClassPath, ClassLoader driverClassLoader) {
        super(url, connectionProperties, user, password, driverClassPath, driverClassLoader);
        this.schema = schema;
    }

    public DB2SchemaAccess(String url, Map<String, String> connectionProperties, String user, String password, String schema, String sslConnection, String sslTrustStoreLocation,
            String sslTrustStorePassword, Path driverClassPath, ClassLoader driverClassLoader) {
        super(url, connectionProperties, user, password, sslConnection, sslTrustStoreLocation, sslTrustStorePassword, driverClassPath, driverClassLoader);
        this.schema = schema;
    }

    @Override
    public String getDBMS() {
        return "db2";
    }

    @Override
    public String getSchema() {
        return schema;
    }

    @Override
    public String getSchemaPrefix() {
        // When set, the schema name is protected by DB2Util and followed by a dot so that a table
        // name can be appended directly.
        if (this.schema.equals("")) {
            return "";
        } else {
            return DB2Util.protectSchemaName(this.schema) + ".";
        }
    }

    @Override
    public String getSchemaStatement() {
        if (this.schema.equals("")) {
            return "";
        } else {
            // The schema is passed as an SQL literal, and the statement ends with a semicolon.
            return "SET CURRENT SCHEMA = " + DB2Util.sqlLiteral(this.schema) + ";";
        }
    }

    @Override
    public String getDriverClassName() {
        return "com.ibm.db2.jcc.DB2Driver";
    }

    @Override
    public String getDummyQuery() {
        return "SELECT 1 FROM SYSIBM.SYSDUMMY1";
    }
}
