package com.ibm.ralsalor.config.helper.appserver;

/**
 * A property of a data source: name, Java type and value, held like a JNDI property.
 */
public class DataSourcePropertyItem extends JNDIPropertyItem {

	public DataSourcePropertyItem(String name, String type, String value) {
		super(name, type, value);
	}

}
