/*
 * Plain holder for the attributes of a DB2 database element: schema, instance and three SSL
 * settings, on top of the database name and administrator accounts inherited from
 * ManagedDatabaseParameters. Each value is a string that stays null until its setter is called,
 * and no setter checks or converts its input.
 */
package com.ibm.worklight.config.ant.database.types;

/**
 * A {@code <db2>} element: a DB2 database, its schema and instance, SSL settings and administrator accounts.
 */
public class DB2Parameters extends ManagedDatabaseParameters {

   private String schema;

   public String getSchema() {

      return schema;
   }

   public void setSchema(String schema) {

      this.schema = schema;
   }

   private String instance;

   public String getInstance() {

      return instance;
   }

   public void setInstance(String instance) {

      this.instance = instance;
   }

   /**
    * Kept as a string rather than a boolean, so the attribute text stays unparsed here.
    */
   private String sslConnection;

   public String getSSLConnection() {

      return sslConnection;
   }

   public void setSSLConnection(String sslConnection) {

      this.sslConnection = sslConnection;
   }

   private String sslTrustStoreLocation;

   public String getSSLTrustStoreLocation() {

      return sslTrustStoreLocation;
   }

   public void setSSLTrustStoreLocation(String sslTrustStoreLocation) {

      this.sslTrustStoreLocation = sslTrustStoreLocation;
   }

   private String sslTrustStorePassword;

   public String getSSLTrustStorePassword() {

      return sslTrustStorePassword;
   }

   public void setSSLTrustStorePassword(String sslTrustStorePassword) {

      this.sslTrustStorePassword = sslTrustStorePassword;
   }

}
