package com.ibm.ralsalor.config.ant.appserver.types;

/**
 * The <mysql> element of a data source: the same settings as for the database configuration task.
 */
public class MySQLParameters extends com.ibm.worklight.config.ant.database.types.MySQLParameters {

}
