package com.ibm.ralsalor.config.ant.appserver.types;

/**
 * A networked database of a data source: the same settings as for the database configuration task.
 */
public abstract class NetworkedDatabaseParameters extends com.ibm.worklight.config.ant.database.types.NetworkedDatabaseParameters {

}
