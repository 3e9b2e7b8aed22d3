package com.ibm.worklight.config.ant.database.types;

/**
 * A {@code <property>} element: a JDBC driver connection property.
 */
public class JDBCDriverProperty {

   private String name;

   public String getName() {

      return name;
   }

   public void setName(String name) {

      this.name = name;
   }

   private String value;

   public String getValue() {

      return value;
   }

   public void setValue(String value) {

      this.value = value;
   }

}
