/*
 * Adds the collective controller's server name and controller administrator settings to a
 * WebSphere deployment target as plain string properties, each field marked with the AdminField
 * annotation.
 */
package com.ibm.ralsalor.config.ant.appserver.types;

import com.ibm.worklight.config.ant.annotations.AdminField;

/**
 * This class defines the additional attributes necessary for a Liberty Collective Controller target
 */
public class LibertyCollectiveController extends WASDeploymentTarget {

   /**
    * The name of the Collective controller
    */
   @AdminField
   private String serverName;

   /**
    * @return the server name
    */
   public String getServerName() {

      return serverName;
   }

   public void setServerName(String serverName) {

      this.serverName = serverName;
   }

   /**
    * The controller administrator name and password have no defaults and stay null until set.
    */
   @AdminField
   private String controllerAdminName;

   public String getControllerAdminName() {

      return controllerAdminName;
   }

   public void setControllerAdminName(String controllerAdminName) {

      this.controllerAdminName = controllerAdminName;
   }

   @AdminField
   private String controllerAdminPassword;

   public String getControllerAdminPassword() {

      return controllerAdminPassword;
   }

   public void setControllerAdminPassword(String controllerAdminPassword) {

      this.controllerAdminPassword = controllerAdminPassword;
   }

   /**
    * Held as a string rather than a boolean; nothing here parses or checks its value.
    */
   @AdminField
   private String createControllerAdmin;

   public String getCreateControllerAdmin() {

      return createControllerAdmin;
   }

   public void setCreateControllerAdmin(String createControllerAdmin) {

      this.createControllerAdmin = createControllerAdmin;
   }

}
