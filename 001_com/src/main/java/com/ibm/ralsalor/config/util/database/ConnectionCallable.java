package com.ibm.ralsalor.config.util.database;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Work done with an open database connection (see DatabaseUtil.withConnection).
 */
public interface ConnectionCallable {

	Object call(Connection conn) throws SQLException;

}
