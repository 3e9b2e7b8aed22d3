package com.ibm.ralsalor.config.ant.appserver.types;

/**
 * The {@code <jmx>} element: the administrator used for JMX on Liberty, and the RMI port and the
 * handling of the setenv scripts on Tomcat.
 */
public class JMXParameter {

   /**
    * Values of the tomcatSetEnvScript attribute: the task writes the JMX settings into Tomcat's
    * setenv scripts (auto), or the user does (manual).
    */
   public enum Tomcat_setenv_config_types {
      manual,
      auto
   }

   private String libertyAdminUser;

   public String getLibertyAdminUser() {

      return libertyAdminUser;
   }

   public void setLibertyAdminUser(String libertyAdminUser) {

      this.libertyAdminUser = libertyAdminUser;
   }

   private String libertyAdminPassword;

   public String getLibertyAdminPassword() {

      return libertyAdminPassword;
   }

   public void setLibertyAdminPassword(String libertyAdminPassword) {

      this.libertyAdminPassword = libertyAdminPassword;
   }

   private boolean createLibertyAdmin = true;

   public boolean isCreateLibertyAdmin() {

      return createLibertyAdmin;
   }

   public void setCreateLibertyAdmin(boolean createLibertyAdmin) {

      this.createLibertyAdmin = createLibertyAdmin;
   }

   /**
    * 0 when not given.
    */
   private int tomcatRMIPort;

   public int getTomcatRMIPort() {

      return tomcatRMIPort;
   }

   public void setTomcatRMIPort(int tomcatRMIPort) {

      this.tomcatRMIPort = tomcatRMIPort;
   }

   private String tomcatSetEnvConfig = Tomcat_setenv_config_types.auto.toString();

   public String getTomcatSetEnvConfig() {

      return tomcatSetEnvConfig;
   }

   public void setTomcatSetEnvScript(String tomcatSetEnvScript) {

      this.tomcatSetEnvConfig = tomcatSetEnvScript;
   }

}
