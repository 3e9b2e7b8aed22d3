/*
 * Gathers one database element: a kind string, the database settings nested in it and any driver
 * class paths. The Derby, DB2, MySQL and Oracle add methods all feed one list of the shared base
 * type, in the order given. Both lists are exposed as read-only views.
 */
package com.ibm.ralsalor.config.ant.appserver.types;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.tools.ant.types.Path;

/**
 * A {@code <database>} element of an application server task: the kind of data source, its database and the class path of the JDBC driver.
 */
public class DataSourceParameters {

   private String kind;

   public String getKind() {

      return kind;
   }

   public void setKind(String kind) {

      this.kind = kind;
   }

   /**
    * Entries of every vendor type sit together in this list, and nothing here limits how many
    * there are.
    */
   private final List<com.ibm.worklight.config.ant.database.types.DatabaseParameters> databases = new ArrayList<com.ibm.worklight.config.ant.database.types.DatabaseParameters>();

   public List<com.ibm.worklight.config.ant.database.types.DatabaseParameters> getDatabases() {

      return Collections.unmodifiableList(databases);
   }

   public void addDerby(DerbyParameters derby) {

      databases.add(derby);
   }

   public void addDB2(DB2Parameters db2) {

      databases.add(db2);
   }

   public void addMySQL(MySQLParameters mysql) {

      databases.add(mysql);
   }

   public void addOracle(OracleParameters oracle) {

      databases.add(oracle);
   }

   /**
    * Each nested class path is kept as a separate entry, and none are merged.
    */
   private final List<Path> driverClassPaths = new ArrayList<Path>();

   public List<Path> getDriverClassPaths() {

      return Collections.unmodifiableList(driverClassPaths);
   }

   public void addDriverClassPath(Path driverClassPath) {

      driverClassPaths.add(driverClassPath);
   }

}
