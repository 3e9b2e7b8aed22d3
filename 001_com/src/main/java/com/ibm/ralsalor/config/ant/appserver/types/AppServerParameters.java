package com.ibm.ralsalor.config.ant.appserver.types;

/**
 *
 * Common application server parameters <br>
 * - configureFarm (boolean: true or false) <br>
 * - farmServerId (a string, used if configureFarm is set to true) <br>
 *
 */
public abstract class AppServerParameters {

   /**
    * Boolean : true if we are in a Farm configuration.<br>
    * false in any other case.
    */
   private String configureFarm = null;

   /**
    * @return the configureFarm.
    */
   public String getConfigureFarm() {

      // Held as an unparsed string that is null until set; nothing here limits it to true or
      // false.
      return configureFarm;
   }

   /**
    * @param configureFarm
    *           the configureFarm to set.
    */
   public void setConfigureFarm(String configureFarm) {

      this.configureFarm = configureFarm;
   }

   /**
    * Distinctive name of the server if we are on a Farm configuration.
    */
   private String farmServerId = null;

   /**
    * @return the farmServerId.
    */
   public String getFarmServerId() {

      // Not checked against configureFarm; it can be set whether or not the farm is on.
      return farmServerId;
   }

   /**
    * @param farmServerId
    *           the farmServerId to set.
    */
   public void setFarmServerId(String farmServerId) {

      this.farmServerId = farmServerId;
   }
}
