package com.ibm.ralsalor.config.ant.appserver.types;

/**
 * The <db2> element of a data source: the same settings as for the database configuration task.
 */
public class DB2Parameters extends com.ibm.worklight.config.ant.database.types.DB2Parameters {

}
