/*
 * Holds one JNDI entry as name, type and value strings, and merges a user-supplied list with a map
 * of default values.
 */
package com.ibm.ralsalor.config.ant.appserver.types;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JNDIProperty {

   private String name;

   public String getName() {

      return name;
   }

   public void setName(String name) {

      this.name = name;
   }

   private String type;

   public String getType() {

      return type;
   }

   public void setType(final String type) {

      this.type = type;
   }

   private String value;

   public String getValue() {

      return value;
   }

   public void setValue(String value) {

      this.value = value;
   }

   /**
    * Keeps every given property in order, then appends the unused defaults without a type; for
    * [a=1] and defaults {a=2, b=3} the result is [a=1, b=3] with a warning for a. Matched names
    * are removed from toAdd, changing the caller's map, and appended defaults follow HashMap
    * order.
    */
   public static List<JNDIProperty> merge(List<JNDIProperty> properties, HashMap<String, String> toAdd, boolean displayWarning) {
      List<JNDIProperty> result = new ArrayList<JNDIProperty>();

      for (JNDIProperty current : properties) {
         result.add(current);

         if (toAdd.containsKey(current.getName())) {
            final String defaultValue = toAdd.get(current.getName());
            if (!defaultValue.equals(current.getValue()) && displayWarning) {
               System.err.println("WARNING: "
                     + MessageFormat.format("The JNDI property ''{0}'' is overridden : the user specified {1} instead of the default value {2}.", current.getName(), current.getValue(), defaultValue));
            }
            toAdd.remove(current.getName());
         }
      }

      for (Map.Entry<String, String> entry : toAdd.entrySet()) {
         JNDIProperty prop = new JNDIProperty();
         prop.setName(entry.getKey());
         prop.setValue(entry.getValue());
         result.add(prop);
      }

      return result;
   }

}
