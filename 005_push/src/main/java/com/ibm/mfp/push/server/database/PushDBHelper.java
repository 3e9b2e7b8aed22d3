/*
 * Builds the OpenJPA property set for the push database, either around an existing DataSource or
 * from a JDBC URL and credentials. In the URL form, getDBType takes the second colon-separated
 * part of the URL and looks it up through PushDBType.findByProtocol to choose the driver class; an
 * unknown protocol fails with IllegalArgumentException. Both forms add a log setting when one is
 * given, and both enable schema creation when createTables is "true" in any letter case.
 */
package com.ibm.mfp.push.server.database;

import java.util.Properties;

import javax.sql.DataSource;

/**
 * PushDBHelper aids in generating a properties set that reflects the database configuration as provided
 */
public class PushDBHelper {
	public static Properties fromDataSource(DataSource pDataSource, String pContextPath, String createTables, String logging){
		Properties config = new Properties();
		config.put("openjpa.ConnectionFactory", pDataSource);
		// A null or empty logging value leaves openjpa.Log unset.
		if (logging != null && logging.length()>0) {
			config.setProperty("openjpa.Log", logging);
		}
		// if create tables switch is 'true', make openjpa create missing database tables.
		if( createTables != null && createTables.equalsIgnoreCase("true") ){
			config.setProperty("openjpa.jdbc.SynchronizeMappings", "buildSchema(ForeignKeys=true)");
		}
		return config;
	}

	public static Properties fromProperties(String url, String username, String password, String createTables, String logging) {

		PushDBType dbType = getDBType(url);
		// A null type covers both an unknown protocol and a URL with no colon.
		if (dbType == null) {
			throw new IllegalArgumentException("Push Server database type not supported: " + url);
		}

		Properties config = new Properties();
		config.setProperty("openjpa.ConnectionDriverName", dbType.getDriverClassName());
		config.setProperty("openjpa.ConnectionURL", url);
		config.setProperty("openjpa.ConnectionUserName", username);
		config.setProperty("openjpa.ConnectionPassword", password);
		// Connection factory formatting and parameter printing, set only in the URL form.
		config.setProperty("openjpa.ConnectionFactoryProperties", "PrettyPrint=true, PrettyPrintLineLength=80, PrintParameters=true");
		if (logging != null && logging.length()>0) {
			config.setProperty("openjpa.Log", logging);
		}
		// if create tables switch is 'true', make openjpa create missing database tables.
		if( createTables != null && createTables.equalsIgnoreCase("true") ){
			config.setProperty("openjpa.jdbc.SynchronizeMappings", "buildSchema(ForeignKeys=true)");
		}


		return config;
	}

	public static PushDBType getDBType(String url) {
		String[] parsedUrl = url.split(":");
		String protocol;
		if (parsedUrl.length > 1) {
			protocol = parsedUrl[1];
			return PushDBType.findByProtocol(protocol);
		}

		return null;
		
	}
}
