/*
 * Routes this plugin's log messages to the Eclipse platform log under the id com.ibm.mfp.core.
 * Every public method passes its message to _log. _log drops the *_DEBUG severities unless the
 * platform runs in debug mode, maps each severity to a plain IStatus level and writes one Status
 * to the bundle's log.
 */
package com.ibm.mfp.core;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;

public class Logger {

	private static final String PLUGIN_ID = "com.ibm.mfp.core"; //$NON-NLS-1$

	public static final boolean DEBUG = Platform.inDebugMode()
			&& "true".equalsIgnoreCase(Platform.getDebugOption(PLUGIN_ID //$NON-NLS-1$
					+ "/debug")); //$NON-NLS-1$

	public static final int OK = IStatus.OK;
	public static final int INFO = IStatus.INFO;
	public static final int WARNING = IStatus.WARNING;
	public static final int ERROR = IStatus.ERROR;
	/**
	 * The *_DEBUG values are the IStatus levels plus 200, so they never equal a real level. For
	 * example, WARNING_DEBUG is 2 + 200 = 202, and _log writes it as WARNING (2) only while
	 * debugging.
	 */
	public static final int OK_DEBUG = IStatus.OK + 200;
	public static final int INFO_DEBUG = IStatus.INFO + 200;
	public static final int WARNING_DEBUG = IStatus.WARNING + 200;
	public static final int ERROR_DEBUG = IStatus.ERROR + 200;

	protected static void _log(int severity, String message, Throwable e) {
		if (severity == OK_DEBUG || severity == INFO_DEBUG
				|| severity == WARNING_DEBUG || severity == ERROR_DEBUG) {
			if (!isDebugging()) {
				return;
			}
		}

		// Set the severity
		int status = IStatus.OK;
		// Any severity not listed here, including OK and OK_DEBUG, keeps the OK status.
		switch (severity) {

		case INFO:
		case INFO_DEBUG:
			status = INFO;
			break;
		case WARNING:
		case WARNING_DEBUG:
			status = WARNING;
			break;
		case ERROR:
		case ERROR_DEBUG:
			status = ERROR;
			break;
		}

		if (message == null)
			message = "null"; //$NON-NLS-1$

		IStatus logStatus = new Status(status, PLUGIN_ID, status, message, e);

		Bundle bundle = Platform.getBundle(PLUGIN_ID);
		// If the bundle cannot be found, the message is dropped without any error.
		if (bundle != null) {
			ILog log = Platform.getLog(bundle);
			log.log(logStatus);
		}
	}

	public static boolean isDebugging() {
		return Platform.inDebugMode();
	}

	public static void log(int severity, String message) {
		_log(severity, message, null);
	}

	public static void log(int severity, String message, Throwable e) {
		_log(severity, message, e);
	}

	public static void logException(String message, Throwable e) {
		_log(ERROR, message, e);
	}

	public static void logException(int severity, Throwable e) {
		_log(severity, e.getMessage(), e);
	}

	public static void logException(Throwable e) {
		_log(ERROR, e.getMessage(), e);
	}
}
