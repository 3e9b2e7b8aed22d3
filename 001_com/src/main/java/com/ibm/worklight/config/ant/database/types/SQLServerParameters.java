package com.ibm.worklight.config.ant.database.types;

/**
 * A {@code <sqlserver>} element: a SQL Server database and its administrator accounts.
 */
public class SQLServerParameters extends ManagedDatabaseParameters {

}
