/*
 * Holds one console element: the WAR file, its context root and its JNDI properties. Callers read
 * the properties through a view that rejects changes. Values stay null until they are set.
 */
package com.ibm.ralsalor.config.ant.appserver.types;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A {@code <console>} element: the WAR file and context root of a console application, and its JNDI properties.
 */
public class ConsoleParameter implements JNDIPropertiesContainer {

   private String warFile;

   public String getWarFile() {

      return warFile;
   }

   public void setWarFile(String warFile) {

      this.warFile = warFile;
   }

   private String contextRoot;

   public String getContextRoot() {

      return contextRoot;
   }

   public void setContextRoot(String contextRoot) {

      this.contextRoot = contextRoot;
   }

   /**
    * Starts as an empty list. setProperties replaces it with the caller's own list object, so
    * later addProperty calls append to that object.
    */
   private List<JNDIProperty> properties = new ArrayList<JNDIProperty>();

   @Override
   public List<JNDIProperty> getProperties() {

      // The view is taken over whichever list setProperties last put in place.
      return Collections.unmodifiableList(properties);
   }

   @Override
   public void setProperties(List<JNDIProperty> newProperties) {

      properties = newProperties;
   }

   @Override
   public void addProperty(JNDIProperty property) {

      properties.add(property);
   }

}
