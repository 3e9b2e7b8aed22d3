package com.ibm.ralsalor.config.ant.appserver.types;

/**
 * Cloudant database settings added to the networked database ones. Every value is kept as a
 * string, and none is parsed or checked here.
 */
public class CloudantParameters extends NetworkedDatabaseParameters {

   /**
    * Optional DB name prefix, which will be prepended to the data source name when the database name is derived.<br>
    * Ignored if the DB name is provided explicitly.
    */
   private String dbNamePrefix;

   /**
    * @return DBNamePrefix
    */
   public String getDBNamePrefix() {

      return dbNamePrefix;
   }

   /**
    * Only stored; no method in this class applies the prefix to any name.
    */
   public void setDBNamePrefix(String dbNamePrefix) {

      this.dbNamePrefix = dbNamePrefix;
   }

   /**
    * Complete DB name (either derived from the data source name, or specified explicitly).
    */
   private String dbNameFull;

   /**
    * @return DB name (either derived from the data source name, or specified explicitly)
    */
   public String getDBName() {

      return dbNameFull;
   }

   /**
    * Holds whatever name was last set; getDBName does not combine it with the prefix.
    */
   public void setDBName(String dbNameFull) {

      this.dbNameFull = dbNameFull;
   }

   /**
    * Complete config DB name (either derived from the data source name, or specified explicitly).
    */
   private String configDbNameFull;

   /**
    * @return Config DB name.
    */
   public String getConfigDBName() {

      return configDbNameFull;
   }

   public void setConfigDBName(String configDBNameFull) {

      this.configDbNameFull = configDBNameFull;
   }

   /**
    * "false" if connection-validation needs to be disabled. default is "true"
    */
   private String validate = Boolean.TRUE.toString();

   /**
    * Defaults to the string "true"; any other text is stored as given.
    */
   public String getValidate() {

      return validate;
   }

   public void setValidate(String validate) {

      this.validate = validate;
   }

   /**
    * Optionally define the timeout in milliseconds to use when making a connection.<br>
    * The default value is null.
    */
   private String connectTimeout = null;

   /**
    * Null means not set. For example, "30000" means thirty seconds in the millisecond unit given
    * above.
    */
   public String getConnectTimeout() {

      return connectTimeout;
   }

   public void setConnectTimeout(String connectTimeout) {

      this.connectTimeout = connectTimeout;
   }

   /**
    * Optionally define the timeout in milliseconds to use when reading from an input stream.<br>
    * The default value is null.
    */
   private String socketTimeout = null;

   public String getSocketTimeout() {

      return socketTimeout;
   }

   public void setSocketTimeout(String socketTimeout) {

      this.socketTimeout = socketTimeout;
   }

   /**
    * Optionally define the maximum number of simultaneous connections per host.<br>
    * The default value is null.
    */
   private String maxConnections = null;

   public String getMaxConnections() {

      return maxConnections;
   }

   /**
    * Null means not set; the value is not checked to be a number.
    */
   public void setMaxConnections(String maxConnections) {

      this.maxConnections = maxConnections;
   }
   
   /**
    * Optionally configure the hostname of a proxy
    */
   private String proxyHost;
   public String getProxyHost() {
      return proxyHost;
   }

   public void setProxyHost(String proxyHost) {
      this.proxyHost = proxyHost;
   }

   /**
    * Optionally configure the port of a proxy
    */
   private String proxyPort;
   /**
    * Kept separately from proxyHost; this class does not check that both are set.
    */
   public String getProxyPort() {
      return proxyPort;
   }

   public void setProxyPort(String proxyPort) {
      this.proxyPort = proxyPort;
   }
}
