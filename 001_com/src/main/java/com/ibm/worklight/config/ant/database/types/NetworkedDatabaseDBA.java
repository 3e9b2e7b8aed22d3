/*
 * Holder for one administrator account: the user, the password as given, and a decoded password as
 * a char array that stays null until set.
 */
package com.ibm.worklight.config.ant.database.types;

/**
 * A {@code <dba>} element: a database administrator account on the database server host.
 */
public class NetworkedDatabaseDBA {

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
    * The getter returns the stored array itself, so a caller that clears it clears it here too.
    */
   private char[] decodedPassword;

   public char[] getDecodedPassword() {

      return decodedPassword;
   }

   public void setDecodedPassword(char[] decodedPassword) {

      this.decodedPassword = decodedPassword;
   }

}
