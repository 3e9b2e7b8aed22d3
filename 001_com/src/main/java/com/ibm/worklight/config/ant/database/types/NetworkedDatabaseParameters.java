/*
 * Holds the connection target of a networked database: server, port, user and password. These add
 * to the URL and properties from DatabaseParameters.
 */
package com.ibm.worklight.config.ant.database.types;

/**
 * A database reached over the network: server, port and the account to connect with.
 */
public abstract class NetworkedDatabaseParameters extends DatabaseParameters {

   private String server;

   public String getServer() {

      return server;
   }

   public void setServer(String server) {

      this.server = server;
   }

   /**
    * The port is kept as text, so no number check happens here.
    */
   private String port;

   public String getPort() {

      return port;
   }

   public void setPort(String port) {

      this.port = port;
   }

   private String user;

   public String getUser() {

      return user;
   }

   public void setUser(String user) {

      this.user = user;
   }

   private String password;

   public String getPassword() {

      return password;
   }

   public void setPassword(String password) {

      this.password = password;
   }

   /**
    * Stores the given array, not a copy. It is separate from the encoded password field, and
    * setting one leaves the other unchanged.
    */
   private char[] decodedPassword;

   public char[] getDecodedPassword() {

      return decodedPassword;
   }

   public void setDecodedPassword(char[] decodedPassword) {

      this.decodedPassword = decodedPassword;
   }

}
