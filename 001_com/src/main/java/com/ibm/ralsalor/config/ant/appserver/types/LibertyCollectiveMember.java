package com.ibm.ralsalor.config.ant.appserver.types;

import com.ibm.worklight.config.ant.annotations.AnalyticsField;
import com.ibm.worklight.config.ant.annotations.PushField;
import com.ibm.worklight.config.ant.annotations.RuntimeField;

/**
 * This class defines the additional attributes necessary for a Liberty Collective Member target
 */
public class LibertyCollectiveMember extends WASDeploymentTarget {

   /**
    * Name of the server to be configured
    */
   @PushField
   @RuntimeField
   @AnalyticsField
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
    * Server id
    */
   @RuntimeField
   private String serverId;

   public String getServerId() {

      return serverId;
   }

   public void setServerId(String serverId) {

      this.serverId = serverId;
   }

   /**
    * Name of the cluster that this server will reside in
    */
   @RuntimeField
   @PushField
   @AnalyticsField
   private String clusterName;

   public String getClusterName() {

      return clusterName;
   }

   public void setClusterName(String clusterName) {

      this.clusterName = clusterName;
   }

   /**
    * Host name or address of the server that is running the Controller
    */
   @RuntimeField
   private String controllerHost;

   public String getControllerHost() {

      return controllerHost;
   }

   public void setControllerHost(String controllerHost) {

      this.controllerHost = controllerHost;
   }

   /**
    * The HTTPS port used by the Controller
    */
   @RuntimeField
   private String controllerHttpsPort;

   /**
    * The port is kept as a string and is not parsed; the setter's parameter is named
    * controllerPort but sets this field.
    */
   public String getControllerHttpsPort() {

      return controllerHttpsPort;
   }

   public void setControllerHttpsPort(String controllerPort) {

      this.controllerHttpsPort = controllerPort;
   }

   @RuntimeField
   private String controllerAdminName;

   public String getControllerAdminName() {

      return controllerAdminName;
   }

   public void setControllerAdminName(String controllerAdminName) {

      this.controllerAdminName = controllerAdminName;
   }

   @RuntimeField
   private String controllerAdminPassword;

   public String getControllerAdminPassword() {

      return controllerAdminPassword;
   }

   public void setControllerAdminPassword(String controllerAdminPassword) {

      this.controllerAdminPassword = controllerAdminPassword;
   }

   /**
    * Kept as an unparsed string that is null until set.
    */
   @RuntimeField
   private String createControllerAdmin;

   public String getCreateControllerAdmin() {

      return createControllerAdmin;
   }

   public void setCreateControllerAdmin(String createControllerAdmin) {

      this.createControllerAdmin = createControllerAdmin;
   }

}
