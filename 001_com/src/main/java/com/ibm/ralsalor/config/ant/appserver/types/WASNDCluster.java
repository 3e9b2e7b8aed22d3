package com.ibm.ralsalor.config.ant.appserver.types;

/**
 * Deployment target: a cluster of a deployment manager, by name.
 */
public class WASNDCluster extends WASDeploymentTarget {

   private String name;

   public String getName() {

      return name;
   }

   public void setName(String name) {

      this.name = name;
   }

}
