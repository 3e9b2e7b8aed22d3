package com.ibm.ralsalor.config.ant.appserver.types;

/**
 * Apache Tomcat application server: its installation directory.
 */
public class TomcatParameters extends AppServerParameters {

   private String installDir;

   public String getInstallDir() {

      return installDir;
   }

   public void setInstallDir(String installDir) {

      this.installDir = installDir;
   }

}
