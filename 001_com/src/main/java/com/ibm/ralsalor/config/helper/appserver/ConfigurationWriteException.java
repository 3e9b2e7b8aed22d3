package com.ibm.ralsalor.config.helper.appserver;

/**
 * Raised when a configuration file was read and changed but could not be written back.
 */
public class ConfigurationWriteException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConfigurationWriteException(Throwable cause) {
		super(cause);
	}

}
