package com.ibm.worklight.config.helper.database;

import java.sql.SQLException;

/**
 * Tells the connection errors that mean "this database does not exist" apart from the others.
 */
public class CheckDatabaseExistence {

	private CheckDatabaseExistence() {
	}

	/**
	 * @param error the error of a connection attempt
	 * @param dbms derby, db2, mysql, oracle or sqlserver
	 */
	public static boolean meansDatabaseNonexistent(SQLException error, String dbms) {
		for (SQLException e = error; e != null; e = e.getNextException()) {
			if ("derby".equals(dbms) && "XJ004".equals(e.getSQLState()))
				return true; // database not found
			if ("mysql".equals(dbms) && e.getErrorCode() == 1049)
				return true; // unknown database
			if ("db2".equals(dbms) && e.getErrorCode() == -1013)
				return true; // database alias or name not found
			if ("sqlserver".equals(dbms) && e.getErrorCode() == 4060)
				return true; // cannot open database
			if ("oracle".equals(dbms) && (e.getErrorCode() == 12505 || e.getErrorCode() == 12514))
				return true; // listener does not know the SID or service
			if (e.getCause() instanceof SQLException && e.getCause() != e.getNextException()) {
				if (meansDatabaseNonexistent((SQLException) e.getCause(), dbms))
					return true;
			}
		}
		return false;
	}

}
