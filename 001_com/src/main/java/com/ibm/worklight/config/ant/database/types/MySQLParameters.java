package com.ibm.worklight.config.ant.database.types;

/**
 * A {@code <mysql>} element: a MySQL database and the administrator accounts that can create it.
 */
public class MySQLParameters extends ManagedDatabaseParameters {

}
