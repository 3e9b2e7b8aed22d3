package com.ibm.worklight.config.ant.database.types;

/**
 * A {@code <mysql>} element: a MySQL database.
 */
public class MySQLParameters extends NetworkedDatabaseParameters {

   private String database;

   public String getDatabase() {

      return database;
   }

   public void setDatabase(String database) {

      this.database = database;
   }

}
