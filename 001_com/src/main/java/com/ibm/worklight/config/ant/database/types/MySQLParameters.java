package com.ibm.worklight.config.ant.database.types;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A {@code <mysql>} element: a MySQL database and the administrator accounts that can create it.
 */
public class MySQLParameters extends NetworkedDatabaseParameters {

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
