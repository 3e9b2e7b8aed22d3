/*
 * Stores the settings of an elasticsearch storage element as plain strings, each with a getter and
 * a setter. Nothing here parses or checks them, so ports, shard and replica counts and the masters
 * list stay as text. A field that is never set stays null.
 */
package com.ibm.ralsalor.config.ant.appserver.types;

/**
 * The {@code <elasticsearch>} storage of the analytics service: cluster, node, data path, ports, shards and masters.
 */
public class ElasticSearchParameters extends AnalyticsStorageParameters {

   private String clusterName;

   public String getClusterName() {

      return clusterName;
   }

   public void setClusterName(String clusterName) {

      this.clusterName = clusterName;
   }

   private String nodeName;

   public String getNodeName() {

      return nodeName;
   }

   public void setNodeName(String nodeName) {

      this.nodeName = nodeName;
   }

   private String dataPath;

   public String getDataPath() {

      return dataPath;
   }

   public void setDataPath(String dataPath) {

      this.dataPath = dataPath;
   }

   /**
    * Kept as text; no number or range check is made here.
    */
   private String transportPort;

   public String getTransportPort() {

      return transportPort;
   }

   public void setTransportPort(String transportPort) {

      this.transportPort = transportPort;
   }

   /**
    * A count held as text, for example "5", and not converted to a number here.
    */
   private String shards;

   public String getShards() {

      return shards;
   }

   public void setShards(String shards) {

      this.shards = shards;
   }

   private String replicasPerShard;

   public String getReplicasPerShard() {

      return replicasPerShard;
   }

   public void setReplicasPerShard(String replicasPerShard) {

      this.replicasPerShard = replicasPerShard;
   }

   /**
    * Stored as one string; it is not split into separate masters here.
    */
   private String mastersList;

   public String getMastersList() {

      return mastersList;
   }

   public void setMastersList(String mastersList) {

      this.mastersList = mastersList;
   }

}
