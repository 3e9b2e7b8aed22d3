package com.ralsalor.common.log;

import com.ralsalor.common.i18n.MessageFormatter;
import com.ralsalor.common.i18n.MessageId;
import com.ralsalor.common.log.filters.AuditFilter;
import com.ralsalor.common.log.filters.ErrorFilter;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * An implementation of the {@link RalsalorLogger} class. <br/>
 * <br/>
 * For Server side 
 * 
 * 
 */
public class RalsalorServerLogger extends RalsalorLogger {

	/**
	 * Logger.getLogger returns the same instance for the same name, so level settings are shared
	 * by every logger of that class.
	 */
	private final Logger logger;

	/**
	 * The constructor that creates new logger 
	 * MessageBundle messageBundle [In] - MessagesBundles
	 */
	public RalsalorServerLogger(Class loggingClass, MessagesBundles messageBundle) {
		super(loggingClass, messageBundle);
		// The class name also serves as the source class in every logp call below.
		logger = Logger.getLogger(loggingClass.getName());
	}

	/**
	 * i18n a {@link Logger#logp(Level, String, String, String, Throwable)}, level is
	 * {@link Level#SEVERE}, when applicable
	 * 
	 * @param e
	 *            the {@link Throwable}
	 * @param sourceMethod
	 *            the method in which the error occurred
	 * @param messageId
	 *            the message id of the {@link String} message
	 * @param param
	 *            the parameter to be added to the message
	 */
	public void error(Throwable e, String sourceMethod, MessageId messageId, Object... param) {
		// Checking the level first skips the bundle lookup and MessageFormat work when SEVERE is
		// off; the caller's arguments are still evaluated.
		if (logger.isLoggable(Level.SEVERE)) {
			// format(messageId, param) appends the current thread's suffix.
			logger.logp(Level.SEVERE, logger.getName(), sourceMethod, getFormatter().format(messageId, param), e);
		}
	}

	/**
	 * i18n a {@link Logger#logp(Level, String, String, String)}, level is
	 * {@link Level#SEVERE}
	 * 
	 * @param sourceMethod
	 *            the method in which the error occurred
	 * @param messageId
	 *            the message id of the {@link String} message
	 * @param param
	 *            the parameter to be added to the message
	 */
	public void error(String sourceMethod, MessageId messageId, Object... param) {
		if (logger.isLoggable(Level.SEVERE)) {
			logger.logp(Level.SEVERE, logger.getName(), sourceMethod, getFormatter().format(messageId, param));
		}
	}

	/**
	 * i18n a {@link Logger#logp(Level, String, String, String, Throwable)}, level is
	 * {@link Level#WARNING}
	 * 
	 * @param e
	 *            the {@link Throwable}
	 * @param sourceMethod
	 *            the method in which the error occurred
	 * @param messageId
	 *            the message id of the {@link String} message
	 * @param param
	 *            the parameter to be added to the message
	 */
	public void warn(Throwable e, String sourceMethod, MessageId messageId, Object... param) {
		if (logger.isLoggable(Level.WARNING)) {
			logger.logp(Level.WARNING, logger.getName(), sourceMethod, getFormatter().format(messageId, param), e);
		}
	}

	/**
	 * i18n a {@link Logger#logp(Level, String, String, String)}, level is
	 * {@link Level#WARNING}
	 * 
	 * @param sourceMethod
	 *            the method in which the error occurred
	 * @param messageId
	 *            the message id of the {@link String} message
	 * @param param
	 *            the parameter to be added to the message
	 */
	public void warn(String sourceMethod, MessageId messageId, Object... param) {
		if (logger.isLoggable(Level.WARNING)) {
			logger.logp(Level.WARNING, logger.getName(), sourceMethod, getFormatter().format(messageId, param));
		}
	}

    /**
     * Returns true if the logger level is enabled at INFO level
     * <p>
     * This is useful in cases where tests logging is CPU intensive.
     * In this case, remember to write the else alternative of what to
     * do when this test is false
     * <p>
     * E.g.:
     * if (logger.isInfoEnabled()) {
     *    logger.info(doSomethingThatIsCPUIntensive());
     * } else {
     *    doSomethingElse();
     * }
     */
    public boolean isInfoEnabled(){
    	// This level also gates audit, so it returns false whenever audit records would be
    	// dropped.
    	return logger.isLoggable(Level.INFO);
    }

	/**
	 * i18n a {@link Logger#logp(Level, String, String, String)}, level is
	 * {@link Level#INFO}
	 * 
	 * @param sourceMethod
	 *            the method in which the info occurred
	 * @param messageId
	 *            the message id of the {@link String} message
	 * @param param
	 *            the parameter to be added to the message
	 */
	public void info(String sourceMethod, MessageId messageId, Object... param) {
		if (logger.isLoggable(Level.INFO)) {
			logger.logp(Level.INFO, logger.getName(), sourceMethod, getFormatter().format(messageId, param));
		}
	}

	/**
	 * i18n a {@link Logger#logp(Level, String, String, String)}, level is
	 * {@link SuccessLevel#SUCCESS}
	 * 
	 * @param sourceMethod
	 *            the method in which the success occurred
	 * @param messageId
	 *            the message id of the {@link String} message
	 * @param param
	 *            the parameter to be added to the message
	 */
	public void success(String sourceMethod, MessageId messageId, Object... param) {
		// SUCCESS is not a standard level, so whether it is logged depends on where it sits
		// relative to the configured logger level.
		if (logger.isLoggable(SuccessLevel.SUCCESS)) {
			logger.logp(SuccessLevel.SUCCESS, logger.getName(), sourceMethod, getFormatter().format(messageId, param));
		}
	}

    /**
     * Returns true if the logger level is enabled at FINE level
     * <p>
     * This is useful in cases where tests logging is CPU intensive.
     * In this case, remember to write the else alternative of what to
     * do when this test is false
     * <p>
     * E.g.:
     * if (logger.isDebugEnabled()) {
     *    logger.debug(doSomethingThatIsCPUIntensive());
     * } else {
     *    doSomethingElse();
     * }
     */
    public boolean isDebugEnabled(){
    	return logger.isLoggable(Level.FINE);
    }
    
    /**
     * Returns true if the logger level is enabled at FINEST level
     *
     * @see RalsalorServerLogger#isDebugEnabled()
     */
    public boolean isTraceEnabled(){
        return logger.isLoggable(Level.FINEST);
    }

	/**
	 * i18n a {@link Logger#logp(Level, String, String, String, Throwable)}, level is
	 * {@link Level#FINE}
	 * 
	 * @param e
	 *            the {@link Throwable}
	 * @param sourceMethod
	 *            the method in which the debug occurred
	 * @param messageId
	 *            the message id of the {@link String} message
	 * @param param
	 *            the parameter to be added to the message
	 */
	public void debugWithI18N(Throwable e, String sourceMethod, MessageId messageId, Object... param) {
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, logger.getName(), sourceMethod, getFormatter().format(messageId, param), e);
		}
	}

	/**
	 * i18n a {@link Logger#logp(Level, String, String, String)}, level is
	 * {@link Level#FINE}
	 * 
	 * @param sourceMethod
	 *            the method in which the debug occurred
	 * @param messageId
	 *            the message id of the {@link String} message
	 * @param param
	 *            the parameter to be added to the message
	 */
	public void debugWithI18N(String sourceMethod, MessageId messageId, Object... param) {
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, logger.getName(), sourceMethod, getFormatter().format(messageId, param));
		}
	}

	/**
	 * i18n a {@link Logger#logp(Level, String, String, String, Throwable)}, level is
	 * {@link Level#FINE}
	 * 
	 * @param e
	 *            the {@link Throwable}
	 * @param sourceMethod
	 *            the method in which the event occurred
	 * @param message
	 *            the event {@link String} logged
	 */
	public void debug(Throwable e, String sourceMethod, String message) {
		if (logger.isLoggable(Level.FINE)) {
			// The message is logged as given, with no bundle lookup; only the thread suffix is
			// added.
			logger.logp(Level.FINE, logger.getName(), sourceMethod, message + MessageFormatter.getSuffix(), e);
		}
	}

	/**
	 * i18n a {@link Logger#logp(Level, String, String, String)}, level is
	 * {@link Level#FINE}
	 * 
	 * @param sourceMethod
	 *            the method in which the event occurred
	 * @param message
	 *            the event {@link String} logged
	 */
	public void debug(String sourceMethod, String message) {
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, logger.getName(), sourceMethod, message + MessageFormatter.getSuffix());
		}
	}
	
	/**
	 * i18n a {@link Logger#logp(Level, String, String, String)}, level is
	 * {@link Level#FINE}
	 * 
	 * @param sourceMethod
	 *            the method in which the event occurred
	 * @param message
	 *            the event {@link String} logged
	 * @param param
	 *            the parameter to be added to the message
	 */
	public void debug(String sourceMethod, String message, Object... param) {
		if (logger.isLoggable(Level.FINE)) {
			// A call with no extra arguments resolves to debug(String, String) by Java overload
			// rules. With parameters the message becomes a MessageFormat pattern: "can't {0}" with
			// "x" yields "cant {0}", because the apostrophe starts a quoted section. A null array
			// here throws NullPointerException.
			logger.logp(Level.FINE, logger.getName(), sourceMethod, param.length > 0 ? MessageFormat.format(message, param) + MessageFormatter.getSuffix() : message + MessageFormatter.getSuffix());
		}
	}
	

	/**
	 * i18n a {@link Logger#logp(Level, String, String, String)}, level is
	 * {@link Level#FINEST}
	 * 
	 * @param sourceMethod
	 *            the method in which the event occurred
	 * @param message
	 *            the event {@link String} logged
	 */
	public void trace(String sourceMethod, String message) {
		if (logger.isLoggable(Level.FINEST)) {
			// Unlike debug, no thread suffix is appended.
			logger.logp(Level.FINEST, logger.getName(), sourceMethod, message);
		}
	}

	/**
	 * i18n a {@link Logger#entering(String, String)}, level is
	 * {@link Level#FINER}
	 * 
	 * @param sourceMethod
	 *            the method in which the event occurred
	 */
	public void entering(String sourceMethod) {
		if (logger.isLoggable(Level.FINER)) {
			// Logger.entering logs a FINER "ENTRY" record with no suffix; exiting and throwing log
			// "RETURN" and "THROW" in the same way.
			logger.entering(logger.getName(), sourceMethod);
		}
	}

	/**
	 * i18n a {@link Logger#exiting(String, String)}, level is
	 * {@link Level#FINER}
	 * 
	 * @param sourceMethod
	 *            the method in which the event occurred
	 */
	public void exiting(String sourceMethod) {
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(logger.getName(), sourceMethod);
		}
	}

	/**
	 * i18n a {@link Logger#throwing(String, String, Throwable)}, level is
	 * {@link Level#FINER}
	 * 
	 * @param sourceMethod
	 *            the method in which the event occurred
	 * @param thrown
	 *            the {@link Throwable}
	 */
	public void throwing(String sourceMethod, Throwable thrown) {
		if (logger.isLoggable(Level.FINER)) {
			logger.throwing(logger.getName(), sourceMethod, thrown);
		}
	}
	
	/**
	 * This API should be used when writing to audit. message is the string to log without suffix so that it will
	 * be handled by the audit filter
	 * 
	 *  @param sourceMethod
	 *            the method in which the event occurred
	 * @param message
	 *            the event {@link String} logged
	 */
	public void audit(String sourceMethod, String message) {
		if (logger.isLoggable(Level.INFO)) {
			// The record is built directly, so the message skips the formatter and the thread
			// suffix. If the message contains "{0", standard java.util.logging formatters apply
			// MessageFormat with these parameters, so "{0}" would print the AuditFilter class
			// name.
			LogRecord record = new LogRecord(Level.INFO, message);
			// log(LogRecord) does not fill in the logger or method name, so both are set here. The
			// source class is left unset, and LogRecord infers it from the stack when asked.
			record.setLoggerName(logger.getName());
			record.setSourceMethodName(sourceMethod);
			// The only parameter is the AuditFilter class name, which distinguishes these records
			// from ones logged through logp.
			record.setParameters(new String[]{AuditFilter.class.getName()});
			logger.log(record);
		}
	}
	
	/**
	 * This API should be used when writing to error handler. message is the string to log without suffix so that it will
	 * be handled by the error filter
	 * 
	 *  @param sourceMethod
	 *            the method in which the event occurred
	 * @param message
	 *            the event {@link String} logged
	 */
	public void errorToErrorHandler(String sourceMethod, String message) {
		if (logger.isLoggable(Level.SEVERE)) {
			LogRecord record = new LogRecord(Level.SEVERE, message);
			record.setLoggerName(logger.getName());
			record.setSourceMethodName(sourceMethod);
			// Same record shape as audit, marked with the ErrorFilter class name instead; the same
			// "{0" substitution applies.
			record.setParameters(new String[]{ErrorFilter.class.getName()});
			logger.log(record);
		}
	}

	/**
	 * @deprecated
	 * 
	 * @see {@link RalsalorServerLogger#error(Throwable, String, MessageId, Object...)} to add
	 *      an i18n translation to the {@link String} message
	 * 
	 * @param e
	 *            the {@link Throwable}
	 * @param sourceMethod
	 *            the method in which the error occurred
	 * @param message
	 *            the error {@link String} logged
	 */
	@Deprecated
	public void errorNoExternalization(Throwable e, String sourceMethod, String message) {
		if (logger.isLoggable(Level.SEVERE)) {
			// No bundle lookup: the raw text is logged with the thread suffix appended.
			logger.logp(Level.SEVERE, logger.getName(), sourceMethod, message + MessageFormatter.getSuffix(), e);
		}
	}

	/**
	 * @deprecated
	 * 
	 * @see {@link RalsalorServerLogger#error(String, MessageId, Object...)} to add an i18n
	 *      translation to the {@link String} message
	 * 
	 * @param sourceMethod
	 *            the method in which the error occurred
	 * @param message
	 *            the error {@link String} logged
	 */
	@Deprecated
	public void errorNoExternalization(String sourceMethod, String message) {
		if (logger.isLoggable(Level.SEVERE)) {
			logger.logp(Level.SEVERE, logger.getName(), sourceMethod, message + MessageFormatter.getSuffix());
		}
	}

	/**
	 * @deprecated
	 * 
	 * @see {@link RalsalorServerLogger#warn(Throwable, String, MessageId, Object...)} to add
	 *      an i18n translation to the {@link String} message
	 * 
	 * @param e
	 *            the {@link Throwable}
	 * @param sourceMethod
	 *            the method in which the warning occurred
	 * @param message
	 *            the error {@link String} logged
	 */
	@Deprecated
	public void warnNoExternalization(Throwable e, String sourceMethod, String message) {
		if (logger.isLoggable(Level.WARNING)) {
			logger.logp(Level.WARNING, logger.getName(), sourceMethod, message + MessageFormatter.getSuffix(), e);
		}
	}

	/**
	 * @deprecated
	 * 
	 * @see {@link RalsalorServerLogger#warn(String, MessageId, Object...)} to add an i18n
	 *      translation to the {@link String} message
	 * 
	 * @param sourceMethod
	 *            the method in which the warning occurred
	 * @param message
	 *            the error {@link String} logged
	 */
	@Deprecated
	public void warnNoExternalization(String sourceMethod, String message) {
		if (logger.isLoggable(Level.WARNING)) {
			logger.logp(Level.WARNING, logger.getName(), sourceMethod, message + MessageFormatter.getSuffix());
		}
	}

	/**
	 * @deprecated
	 * 
	 * @see {@link RalsalorServerLogger#info(String, MessageId, Object...)} to add an i18n
	 *      translation to the {@link String} message
	 * 
	 * @param sourceMethod
	 *            the method in which the info occurred
	 * @param message
	 *            the info {@link String} logged
	 */
	@Deprecated
	public void infoNoExternalization(String sourceMethod, String message) {
		if (logger.isLoggable(Level.INFO)) {
			logger.logp(Level.INFO, logger.getName(), sourceMethod, message + MessageFormatter.getSuffix());
		}
	}

	/**
	 * @deprecated regular logger is deprecated when it comes to logging
	 * @return the logger
	 */
	@Deprecated
	public Logger getLogger() {
		// Logging through the returned logger directly bypasses the level helpers, the
		// translations and the thread suffix.
		return logger;
	}

}
