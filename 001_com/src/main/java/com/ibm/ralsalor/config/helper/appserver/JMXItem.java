/*
 * Adds to Item a set of string key-value pairs and a method that takes a JNDIProperty list and
 * returns a list.
 */
package com.ibm.ralsalor.config.helper.appserver;

import com.ibm.ralsalor.config.ant.appserver.types.JNDIProperty;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface JMXItem extends Item {

	public abstract Set<Map.Entry<String, String>> getLibertyProps();

	public abstract List<JNDIProperty> augmentJNDIProperties(List<JNDIProperty> jndiProperties);

}
