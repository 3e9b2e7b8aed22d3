/*
 * Holder for a Derby database element: database name, data directory, schema and log file. All are
 * strings that stay null until set, and there is no server, port or credential.
 */
package com.ibm.worklight.config.ant.database.types;

/**
 * A {@code <derby>} element: an embedded Derby database in a data directory.
 */
public class DerbyParameters extends DatabaseParameters {

   private String database;

   public String getDatabase() {

      return database;
   }

   public void setDatabase(String database) {

      this.database = database;
   }

   private String dataDir;

   public String getDataDir() {

      return dataDir;
   }

   public void setDataDir(String dataDir) {

      this.dataDir = dataDir;
   }

   /**
    * A null schema is stored as is; no default is applied here.
    */
   private String schema;

   public String getSchema() {

      return schema;
   }

   public void setSchema(String schema) {

      this.schema = schema;
   }

   private String logFile;

   public String getLogFile() {

      return logFile;
   }

   public void setLogFile(String logFile) {

      this.logFile = logFile;
   }

}
