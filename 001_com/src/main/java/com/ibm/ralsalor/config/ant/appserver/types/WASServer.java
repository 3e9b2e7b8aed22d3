package com.ibm.ralsalor.config.ant.appserver.types;

/**
 * Deployment target: a server. On a stand-alone profile or Liberty the server is given by name; on
 * a deployment manager by its node name and server name.
 */
public class WASServer extends WASDeploymentTarget {

   private String name;

   public String getName() {

      return name;
   }

   public void setName(String name) {

      this.name = name;
   }

   private String nodeName;

   public String getNodeName() {

      return nodeName;
   }

   public void setNodeName(String nodeName) {

      this.nodeName = nodeName;
   }

   private String serverName;

   public String getServerName() {

      return serverName;
   }

   public void setServerName(String serverName) {

      this.serverName = serverName;
   }

}
