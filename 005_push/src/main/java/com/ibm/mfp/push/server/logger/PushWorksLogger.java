/*
 * Wraps a java.util.logging Logger named after the logging class and adds one method per level.
 * Each method checks isLoggable first and then calls logp with the logger name as the source
 * class. Methods taking a messageId resolve it through the inherited formatter, which fills in
 * param with MessageFormat. Methods taking a plain message log it exactly as given. Because the
 * level check comes first, a disabled level costs no bundle lookup or formatting.
 */
package com.ibm.mfp.push.server.logger;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provide PushWorks server with a logging facility.
 */

public class PushWorksLogger extends BaseLogger {
	private final Logger logger;

	
	/**
	 * Creates an instance of the logger.
	 * 
	 * @param loggingClass the class associated with this logger
	 * @param messageBundle the messages resource bundle to format messages with
	 */
	public PushWorksLogger(Class loggingClass, MessagesBundles messageBundle) {
		super(loggingClass, messageBundle);
		// The logger is named with the fully qualified class name, so package-prefix level
		// settings apply, and PushJULHandler's prefix check sees that name.
		logger = Logger.getLogger(loggingClass.getName());
	}

	
	/**
	 * e becomes the record's thrown value, so handlers can print its stack trace. If the bundle is
	 * missing or lacks messageId, the message becomes the bundle path, a colon, then messageId.
	 */
	public void error (Throwable e, String sourceMethod, String messageId, Object... param) {
		if (logger.isLoggable(Level.SEVERE)) {
			logger.logp(Level.SEVERE, logger.getName(), sourceMethod, this.getFormatter().format(messageId, param), e);
		}		
	}

	
	public void error (String sourceMethod, String messageId, Object... param) {
		if (logger.isLoggable(Level.SEVERE)) {
			logger.logp(Level.SEVERE, logger.getName(), sourceMethod, this.getFormatter().format(messageId, param));
		}		
	}


	public void warn(Throwable e, String sourceMethod, String messageId, Object... param) {
		if (logger.isLoggable(Level.WARNING)) {
			logger.logp(Level.WARNING, logger.getName(), sourceMethod, this.getFormatter().format(messageId, param), e);
		}
	}


	
	public void warn(String sourceMethod, String messageId, Object... param) {
		if (logger.isLoggable(Level.WARNING)) {
			logger.logp(Level.WARNING, logger.getName(), sourceMethod, this.getFormatter().format(messageId, param));
		}
	}


	/**
	 * Lets callers skip building costly arguments when INFO is off.
	 */
	public boolean isInfoEnabled() {
		return logger.isLoggable(Level.INFO);
	}

	

	public void info(String sourceMethod, String messageId, Object... param) {
		if (logger.isLoggable(Level.INFO)) {
			logger.logp(Level.INFO, logger.getName(), sourceMethod, getFormatter().format(messageId, param));
		}
	}

	
	/**
	 * Unlike the overload above, message is logged verbatim, with no bundle lookup and no
	 * parameter substitution.
	 */
	public void info(String sourceMethod, String message) {
		if (logger.isLoggable(Level.INFO)) {
			logger.logp(Level.INFO, logger.getName(), sourceMethod, message);
		}
	}


	/**
	 * Debug corresponds to FINE here.
	 */
	public boolean isDebugEnabled() {
		return logger.isLoggable(Level.FINE);
	}

	public void debug(String sourceMethod, String message) {
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, logger.getName(), sourceMethod, message);
		}
	}
	
	/**
	 * The FINE check decides whether anything is logged, but the record itself is written at
	 * SEVERE, so handlers that filter by level see it as severe.
	 */
	public void debug(Throwable e, String sourceMethod, String message) {
		if (logger.isLoggable(Level.FINE) && logger.isLoggable(Level.SEVERE)) {
			logger.logp(Level.SEVERE, logger.getName(), sourceMethod, message, e);
		}
	}

	/**
	 * Same as above, but the message comes from the bundle via messageId and param.
	 */
	public void debug(String sourceMethod, String messageId, Object... param) {
		if (logger.isLoggable(Level.FINE) && logger.isLoggable(Level.SEVERE)) {
			logger.logp(Level.SEVERE, logger.getName(), sourceMethod, this.getFormatter().format(messageId, param));
		}
	}

	//-------------------------------------------------------------------
	//  Tracing
	//-------------------------------------------------------------------
	
	// The trace message is logged only if the FINEST log level is set
	public void trace(String sourceMethod, String message) {
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, logger.getName(), sourceMethod, message);
		}
	}


	// The trace message is logged along with any INFO message
	public void traceInfo(String sourceMethod, String message) {
		if (logger.isLoggable(Level.INFO)) {
			logger.logp(Level.INFO, logger.getName(), sourceMethod, message);
		}
	}
	
	// The entering/exiting message is logged only
	// if the FINER log level is set
	public void entering(String sourceMethod) {
		// Logger.entering writes a FINER record whose message is ENTRY, and exiting writes RETURN;
		// the explicit check skips the call when FINER is off.
		if (logger.isLoggable(Level.FINER)) logger.entering(logger.getName(), sourceMethod);
	}

	public void exiting(String sourceMethod) {
		if (logger.isLoggable(Level.FINER)) logger.exiting(logger.getName(), sourceMethod);
	}

	/**
	 * True only at FINEST, the level that trace() uses.
	 */
	public boolean isTraceEnabled() {
		if (logger.isLoggable(Level.FINEST)) return true;
		return false;
	}
	

}
