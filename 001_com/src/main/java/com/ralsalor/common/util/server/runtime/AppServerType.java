package com.ralsalor.common.util.server.runtime;

/**
 * Available app server type enumeration.
 */
public enum AppServerType {

	/**
	 * No constant here stands for an unknown or undetected server type.
	 */
	TOMCAT, WAS, LIBERTY
}
