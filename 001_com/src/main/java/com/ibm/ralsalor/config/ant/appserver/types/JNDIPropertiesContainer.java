package com.ibm.ralsalor.config.ant.appserver.types;

import java.util.List;

/**
 * An element that holds nested {@code <property>} elements, the JNDI properties of an
 * application.
 */
public interface JNDIPropertiesContainer {

   List<JNDIProperty> getProperties();

   void setProperties(List<JNDIProperty> newProperties);

   void addProperty(JNDIProperty property);

}
