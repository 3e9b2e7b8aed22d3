package com.ibm.ralsalor.config.helper.appserver;

import java.io.File;

/**
 * Definition of a dataSource to be defined on an application server
 * This definition can be installed or uninstalled.
 * <p>
 * Here is an example of such a {@link DataSourceItem} instruction as can be found
 * within a Ant build.xml deployment script :
 * <pre>
 * {@code <dataSource
 * 		dbms="derby"
 * 		jndiName="jdbc/RalsalorDS" dbName="${appserver.installdir}/databases/ralsalorDS"
 * 		driverDir="${appserver.installdir}/drivers">}
 * </pre>
 */
public class DataSourceItem implements Item {
	
	private final String jndiName;
	private final String description;
	private final String dbms;
	private final String dbmsKind;
	private final String driverClass;
	private final String host;
	private final String port;
	private final String dbname;
	private final String jdbcURL;
	private final String userName;
    private final String userPassword;
	private final String schema;
	private final DataSourcePropertyItem[] properties;
	private final File propertiesJythonFile; 
	private final File[] driverPath;
	private final File[] driverDir;
	private final String wasLiberty_driverDir;
	private final boolean wasLiberty_referenceLibInApp;
	private final boolean wasLiberty_sharedJDBCDriver;
	private final String was_driverDir;		
	private final String wasDatasourcePrefix;
	private final String wasAuthenticationPrefix;
	
	/**
	 * Clear password encoded once for whole process in the library. It allows to avoid to recalculate this password
	 * and thus also to share it to different scripts generated in the library
	 */
	private String _userEncodedPassword;

	// See xsd for the usage of the various attributes 
	public DataSourceItem(String jndiName, String description, String dbms, 
			String dbmsKind, String driverClass, String host, String port, 
			String dbname,  String jdbcURL, String userName, String userPassword,
			String schema, DataSourcePropertyItem[] properties, 
			File propertiesJythonFile, File[] driverPath, File[] driverDir, 
			String wasLiberty_driverDir, boolean wasLiberty_referenceLibInApp,
			boolean wasLiberty_sharedJDBCDriver, String was_driverDir,
	        String was_datasourcePrefix, String was_authenticationPrefix) {
		// Arrays are stored as given, not copied. Later changes by the caller show through the
		// getters.
		this.jndiName = jndiName;
		this.description = description;
		this.dbms = dbms;
		this.dbmsKind=dbmsKind;
		this.driverClass = driverClass;
		this.host = host;
		this.port = port;
		this.dbname = dbname;
		this.jdbcURL = jdbcURL;
		this.userName = userName;
		this.userPassword = userPassword;
		this.schema = schema;
		this.properties = properties;	
		this.propertiesJythonFile = propertiesJythonFile;
		this.driverPath = driverPath;
		this.driverDir = driverDir;
		this.wasLiberty_driverDir = wasLiberty_driverDir;
		this.wasLiberty_referenceLibInApp = wasLiberty_referenceLibInApp;
		this.wasLiberty_sharedJDBCDriver = wasLiberty_sharedJDBCDriver;
		this.was_driverDir = was_driverDir;
        this.wasDatasourcePrefix = was_datasourcePrefix;
		this.wasAuthenticationPrefix = was_authenticationPrefix;
	}

		
	/**
	 * Used when an unique short name is needed for the datasource
	 */
	public String getWasDatasourceNamePrefix() {
        return wasDatasourcePrefix;
    }
	
	/**
	 * Used when an unique short name is needed for the datasource, and its associated authentication alias
	 */
    public String getWasAuthenticationPrefix() {
        return wasAuthenticationPrefix;
    }
	
	public String getJNDIName() {
		return jndiName;
	}

	public String getDescription() {
		return description;
	}
	
	/**
	 * @return The short DBMS name in lowercase (e.g. db2, oracle, derby)
	 */
	public String getDBMS() {
		return dbms;
	}
	
	/**
	 * @return The longer DBMS name as known by the JDBC driver
	 */
	public String getDBMSKind() {
		return dbmsKind;
	}
	
	public String getDriverClass() {
		return driverClass;
		
	}
	
	public String getHost() {
		return host;
	}
	
	public String getPort() {
		return port;
	}

	public String getDBName() {
		return dbname;
	}

	public String getJDBCURL() {
		return jdbcURL;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserPassword() {
		return userPassword;
	}
	
	/**
	 * Set the user encoded password
	 * @param encoded
	 */
	public void setUserEncodedPassword(String encoded) {
		// Stores the encoded form so later scripts reuse it instead of encoding the clear password
		// again.
		this._userEncodedPassword = encoded;
	}
	
	/**
	 * @return Encoded password
	 */
	public String getUserEncodedPassword() {
		return _userEncodedPassword;
	}

	public String getSchema() {
		return schema;
	}
	
	/**
	 * Returns the stored array itself, so changes to it alter this item.
	 */
	public DataSourcePropertyItem[] getProperties() {
		return properties;
	}
	
	public File getPropertiesForJythonFile() {
		return propertiesJythonFile;
	}

	public File[] getDriverPath() {
		return driverPath;
	}
	
	public File[] getDriverDir() {
		return driverDir;
	}

	public String getWASLibertyDriverDir() {
		return wasLiberty_driverDir;
	}
	
	public String getWASDriverDir() {
        return was_driverDir;
    }

	/**
	 * Whether the Liberty application needs a reference to the driver library, as given to the
	 * constructor.
	 */
	public boolean isLibertyLibReferenceInAppRequired() {
		return wasLiberty_referenceLibInApp;
	}
	
	public boolean isLibertySharedJDBCDriver() {
		// Derby is never shared, whatever the attribute says. Writing "derby".equals(...) also
		// handles a null DBMS, which then falls back to the flag.
		return ("derby".equals(getDBMS())) ? false : wasLiberty_sharedJDBCDriver;
	}
	
}
