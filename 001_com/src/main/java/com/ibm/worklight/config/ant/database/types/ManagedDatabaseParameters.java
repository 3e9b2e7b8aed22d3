package com.ibm.worklight.config.ant.database.types;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A networked database that administrator accounts ({@code <dba>}) can create or grant access to:
 * its name and those accounts.
 */
public abstract class ManagedDatabaseParameters extends NetworkedDatabaseParameters {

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
