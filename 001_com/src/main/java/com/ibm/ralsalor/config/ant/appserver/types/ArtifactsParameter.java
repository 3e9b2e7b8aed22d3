package com.ibm.ralsalor.config.ant.appserver.types;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Settings for the artifacts war and its JNDI properties; the war is installed by default.
 */
public class ArtifactsParameter implements JNDIPropertiesContainer {

   /**
    * Boolean value to indicate whether the target is "installable"
    */
   private boolean install = true;

   /**
    * @return true if the artifacts war will be installed on the target, false if not.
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
    * Full qualified filename of the war to install as artifacts
    */
   private String warFile;

   /**
    * @return Full qualified filename of the war to install as artifacts
    */
   public String getWarFile() {

      return warFile;
   }

   /**
    * @param warFile
    *           full qualified filename of the war to install as artifacts
    */
   public void setWarFile(String warFile) {

      this.warFile = warFile;
   }
   
   private List<JNDIProperty> properties = new ArrayList<JNDIProperty>();

   @Override
   public List<JNDIProperty> getProperties() {
      // Read-only view over the live list, so later addProperty calls show through it.
      return Collections.unmodifiableList(properties);
   }

   @Override
   public void setProperties(List<JNDIProperty> newProperties) {
      // Stores the given list itself; addProperty then writes into the caller's list, which must
      // be non-null and modifiable.
      properties = newProperties;
   }

   @Override
   public void addProperty(JNDIProperty property) {
      properties.add(property);
   }
}
