package com.ibm.ralsalor.config.ant.appserver.types;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Settings for the configuration war, its administrator account and its JNDI properties. By
 * default the war is installed and the admin user is created.
 */
public class ConfigurationParameters implements JNDIPropertiesContainer {

   /**
    * Boolean value to indicate whether the target is "installable"
    */
   private boolean install = true;

   /**
    * @return true if the configuration war will be installed on the target, false if not.
    */
   public boolean isInstall() {

      return install;
   }

   /**
    * @param install
    *           whether the target will be installed (true/false)
    */
   public void setInstall(boolean install) {

      this.install = install;
   }

   /**
    * The username of the configuration administrator
    */
   private String configAdminUser;

   /**
    * @return the configuration administrator username
    */
   public String getConfigAdminUser() {

      return configAdminUser;
   }

   /**
    * The configuration administrator username
    */
   public void setConfigAdminUser(String configAdminUser) {

      this.configAdminUser = configAdminUser;
   }

   /**
    * The password used by the value of the configAdminUser attribute
    */
   private String configAdminPassword;

   /**
    * @return The password used by the value of the configAdminUser attribute
    */
   public String getConfigAdminPassword() {

      return configAdminPassword;
   }

   /**
    * The password used by the value of the configAdminUser attribute
    */
   public void setConfigAdminPassword(String configAdminPassword) {

      this.configAdminPassword = configAdminPassword;
   }

   /**
    * Set to true if the given configAdminUser should be created. Otherwise no user will be created. optional.
    */
   private boolean createConfigAdminUser = true;

   public boolean isCreateConfigAdminUser() {

      return createConfigAdminUser;
   }

   public void setCreateConfigAdminUser(boolean create) {

      this.createConfigAdminUser = create;
   }

   /**
    * Full qualified filename of the war to install as configuration
    */
   private String warfile;

   /**
    * @return Full qualified filename of the war to install as configuration
    */
   public String getWarFile() {

      return warfile;
   }

   /**
    * @param warfile
    *           full qualified filename of the war to install as configuration
    */
   public void setWarFile(String warfile) {

      this.warfile = warfile;
   }

   /**
    * Kept separately from configAdminPassword; setting one does not change the other.
    */
   private char[] decodedPassword;

   public char[] getDecodedPassword() {

      return decodedPassword;
   }

   /**
    * Stores the array reference itself, so the caller and this object share the same characters.
    */
   public void setDecodedPassword(final char[] decodedPassword) {

      this.decodedPassword = decodedPassword;
   }
   
   private List<JNDIProperty> properties = new ArrayList<JNDIProperty>();

   @Override
   public List<JNDIProperty> getProperties() {
      // Read-only view over the live list, so entries added later still appear in it.
      return Collections.unmodifiableList(properties);
   }

   @Override
   public void setProperties(List<JNDIProperty> newProperties) {
      // Keeps the caller's list; addProperty then writes into it, so the list must be non-null and
      // modifiable.
      properties = newProperties;
   }

   @Override
   public void addProperty(JNDIProperty property) {
      properties.add(property);
   }
}
