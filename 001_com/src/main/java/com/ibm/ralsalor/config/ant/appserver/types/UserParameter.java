package com.ibm.ralsalor.config.ant.appserver.types;

/**
 * A user to create on the application server, with its password and its security role.
 */
public class UserParameter {

   private String name;

   public String getName() {

      return name;
   }

   public void setName(String name) {

      this.name = name;
   }

   private String password;

   public String getPassword() {

      return password;
   }

   public void setPassword(String password) {

      this.password = password;
   }

   private String role;

   public String getRole() {

      return role;
   }

   public void setRole(String role) {

      this.role = role;
   }

}
