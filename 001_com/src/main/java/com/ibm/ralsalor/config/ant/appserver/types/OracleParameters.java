package com.ibm.ralsalor.config.ant.appserver.types;

/**
 * The <oracle> element of a data source: the same settings as for the database configuration task.
 */
public class OracleParameters extends com.ibm.worklight.config.ant.database.types.OracleParameters {

}
