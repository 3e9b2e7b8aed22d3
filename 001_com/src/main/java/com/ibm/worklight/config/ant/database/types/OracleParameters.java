package com.ibm.worklight.config.ant.database.types;

/**
 * An {@code <oracle>} element: an Oracle database, given by its JDBC URL.
 */
public class OracleParameters extends NetworkedDatabaseParameters {

}
