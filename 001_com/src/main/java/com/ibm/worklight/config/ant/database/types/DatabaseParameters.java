/*
 * Base holder for the JDBC URL and the driver properties that every database element carries. The
 * property list belongs to this object.
 */
package com.ibm.worklight.config.ant.database.types;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Settings common to every kind of database: its JDBC URL and the JDBC driver properties.
 */
public abstract class DatabaseParameters {

   private String url;

   public String getURL() {

      return url;
   }

   public void setURL(String url) {

      this.url = url;
   }

   private List<JDBCDriverProperty> properties = new ArrayList<JDBCDriverProperty>();

   public List<JDBCDriverProperty> getProperties() {

      // Callers get a read-only view, so additions must go through addProperty. The view still
      // shows properties added later.
      return Collections.unmodifiableList(properties);
   }

   public void setProperties(List<JDBCDriverProperty> properties) {

      this.properties = new ArrayList<JDBCDriverProperty>(properties);
   }

   public void addProperty(JDBCDriverProperty property) {

      properties.add(property);
   }

}
