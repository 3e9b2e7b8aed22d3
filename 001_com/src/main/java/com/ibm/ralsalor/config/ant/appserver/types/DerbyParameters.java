package com.ibm.ralsalor.config.ant.appserver.types;

/**
 * The <derby> element of a data source: the same settings as for the database configuration task.
 */
public class DerbyParameters extends com.ibm.worklight.config.ant.database.types.DerbyParameters {

}
