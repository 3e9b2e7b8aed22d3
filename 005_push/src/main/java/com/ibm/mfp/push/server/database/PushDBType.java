/*
 * Lists the databases the push server supports, each with its JDBC driver class, a dictionary
 * value and the URL protocol that identifies it. findByProtocol scans the constants in declaration
 * order and returns the first one whose protocol equals the given string exactly, case included,
 * or null when none does.
 */
package com.ibm.mfp.push.server.database;

/**
 * An enumeration of the supported databases
 */
public enum PushDBType {
	MYSQL("com.mysql.jdbc.Driver", "org.apache.openjpa.jdbc.sql.MySQLDictionary", "mysql"),
	HSQL("org.hsqldb.jdbcDriver", "hsql","hsqldb"),
	ORACLE("oracle.jdbc.OracleDriver", "org.apache.openjpa.jdbc.sql.OracleDictionary", "oracle"),
	DERBY("org.apache.derby.jdbc.EmbeddedDriver", "derby","derby"),
	/**
	 * DB2AS400 and DB2 share the dictionary value db2 but are told apart by protocol, as400 versus
	 * db2.
	 */
	DB2AS400("com.ibm.as400.access.AS400JDBCDriver", "db2","as400"),
	DB2("com.ibm.db2.jcc.DB2Driver", "db2","db2"),
	POSTGRESQL("org.postgresql.Driver","org.apache.openjpa.jdbc.sql.PostgresDictionary", "postgresql");

	public final String driverClassName;
	public final String dictionary;
	public final String protocol;
	PushDBType(String driverClassName, String dictionary, String protocol) {
		this.driverClassName = driverClassName;
		this.dictionary=dictionary;
		this.protocol=protocol;
	}

	public String getDriverClassName() {
		return driverClassName;
	}

	public static PushDBType findByProtocol(String protocol) {
		for (PushDBType dbType : PushDBType.values()) {
			// No constant has a null protocol, so a null argument matches nothing and the method
			// returns null.
			if (dbType.protocol.equals(protocol)){
				return dbType;
			}
		}
		
		return null;
	}

}
