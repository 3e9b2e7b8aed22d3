package com.ibm.worklight.config.ant.database.types;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A {@code <sqlserver>} element: a SQL Server database and its administrator accounts.
 */
public class SQLServerParameters extends NetworkedDatabaseParameters {

   private String database;

   public String getDatabase() {

      return database;
   }

   public void setDatabase(String database) {

      this.database = database;
   }

   private List<NetworkedDatabaseDBA> dbas = new ArrayList<NetworkedDatabaseDBA>();

   public List<NetworkedDatabaseDBA> getDBAs() {

      return Collections.unmodifiableList(dbas);
   }

   public void addDBA(NetworkedDatabaseDBA dba) {

      dbas.add(dba);
   }

}
