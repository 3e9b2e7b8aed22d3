package com.ibm.ralsalor.config.ant.appserver.internal;

/**
 * What an application server task does with its applications.
 */
public enum Operation {
	INSTALL,
	UPDATE,
	UNINSTALL
}
