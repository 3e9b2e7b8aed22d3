package com.ibm.mfp.ui;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;

/**
 * This class provides methods for logging.
 */
public class Logger {
	private static final String PLUGIN_ID = "com.ibm.mfp.ui";
	/**
	 * True only when the platform runs in debug mode and this plugin's "/debug" option is "true",
	 * in any letter case.
	 */
	public static final boolean DEBUG = Platform.inDebugMode() && "true".equalsIgnoreCase(Platform.getDebugOption(PLUGIN_ID + "/debug"));

	/**
	 * OK status
	 */
	public static final int OK = IStatus.OK;

	/**
	 * Information status
	 */
	public static final int INFO = IStatus.INFO;

	/**
	 * Warning status
	 */
	public static final int WARNING = IStatus.WARNING;

	/**
	 * Error status
	 */
	public static final int ERROR = IStatus.ERROR;
	
	/**
	 * OK status which is logged if Logger.isDebugging() is true
	 */
	public static final int OK_DEBUG = 200;

	/**
	 * Information status which is logged if Logger.isDebugging() is true
	 */
	public static final int INFO_DEBUG = 201;

	/**
	 * Warning status which is logged if Logger.isDebugging() is true
	 */
	public static final int WARNING_DEBUG = 202;

	/**
	 * Error status which is logged if Logger.isDebugging() is true
	 */
	public static final int ERROR_DEBUG = 204;
	
	/**
	 * Logs a message with the given status and exception.
	 * 
	 * @param status the status of the message
	 * @param message the message to log
	 * @param exception the exception to log, can be null
	 */
	protected static void _log(int status, String message, Throwable exception) {
		// The *_DEBUG codes (200, 201, 202, 204) are dropped unless isDebugging() is true; plain
		// codes are always logged.
		if ((status == OK_DEBUG) || (status == INFO_DEBUG) || (status == WARNING_DEBUG) || (status == ERROR_DEBUG)) {
			if (!isDebugging()) {
				return;
			}
		}

		// Debug and plain codes map to the same severity, for example WARNING_DEBUG (202) becomes
		// IStatus.WARNING. OK, OK_DEBUG and any unknown value log as OK.
		int severity = IStatus.OK;
		switch (status) {
		case INFO:
		case INFO_DEBUG:
			severity = IStatus.INFO;
			break;
		case WARNING:
		case WARNING_DEBUG:
			severity = IStatus.WARNING;
			break;
		case ERROR:
		case ERROR_DEBUG:
			severity = IStatus.ERROR;
			break;
		default:
			break;
		}

		// Make sure message is never null
		message = (message != null) ? message : "null";
		// The severity is also used as the status code.
		IStatus statusObj = new Status(severity, PLUGIN_ID, severity, message, exception);
		Bundle bundle = Platform.getBundle(PLUGIN_ID);

		// If the bundle cannot be found, the entry is silently skipped.
		if (bundle != null) {
			Platform.getLog(bundle).log(statusObj);
		}
	}

	/**
	 * Returns if we want to display the debugging information, typically only in debug mode of plugin/platform
	 * 
	 * @return true if we want debugging information
	 */
	public static boolean isDebugging() {
		return Platform.inDebugMode();
	}

	/**
	 * Logs a message with the given status.
	 * 
	 * @param status the status of the message
	 * @param message the message to log
	 */
	public static void log(int status, String message) {
		_log(status, message, null);
	}

	/**
	 * Logs a message with the given status and exception.
	 * 
	 * @param status the status of the message
	 * @param message the message to log
	 * @param exception the exception to log, can be null
	 */
	public static void log(int status, String message, Throwable exception) {
		_log(status, message, exception);
	}
	
	/**
	 * Logs an {@code Exception} as an {@code IStatus.ERROR} with the specified message.
	 * 
	 * @param message the message to log
	 * @param exception the exception to log
	 */
	public static void logException(String message, Throwable exception) {
		_log(ERROR, message, exception);
	}
	
	/**
	 * Logs an {@code Exception} with the specified status and the error message that is derived from the exception.
	 * 
	 * @param status the status to be used for the log entry
	 * @param exception the exception to log
	 */
	public static void logException(int status, Throwable exception) {
		// exception must not be null. A null getMessage() is logged as the text "null".
		_log(status, exception.getMessage(), exception);
	}
	
	/**
	 * Logs an {@code Exception} as an {@code IStatus.ERROR} with the error message that is derived from the exception.
	 * 
	 * @param exception the exception to log
	 */
	public static void logException(Throwable exception) {
		_log(ERROR, exception.getMessage(), exception);
	}
}
