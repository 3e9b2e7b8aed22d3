package com.ibm.ralsalor.config.helper.appserver;

/**
 * A JVM system property (-Dname=value) to set in the options of an application server.
 */
public class JVMPropertyItem implements Item {

	private final String name;
	private final String value;

	public JVMPropertyItem(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	/**
	 * The value to write when the property is already set to oldValue. By default the new value
	 * replaces the old one; subclasses can combine them.
	 */
	public String getValue(String oldValue) {
		return getValue();
	}

}
