package com.ibm.mfp.push.server.logger;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Formats log messages from a messages resource bundle for Push Core.
 */
public class MessageFormatter {

	/**
	 * The logging resource bundle
	 */
	private final ResourceBundle bundle;

	
	/**
	 * The specified messages resource bundle
	 */
	private final BaseLogger.MessagesBundles messageBundle;
	
	/**
	 * The class whose class loader is used to look up the resource bundle.
	 */
	private Class loggingClass;

	/**
	 * One formatter per bundle. The locale and class loader of the first caller fix the resource
	 * bundle that every later caller of that bundle gets.
	 */
	private final static Map<BaseLogger.MessagesBundles, MessageFormatter> messagesMap = new HashMap<BaseLogger.MessagesBundles, MessageFormatter>();
	
	public static synchronized MessageFormatter getFormatter(Class loggingClass, BaseLogger.MessagesBundles messageBundle) {
		MessageFormatter result = messagesMap.get(messageBundle);
		if (result == null) {
			result = new MessageFormatter(Locale.getDefault(), messageBundle, loggingClass);
			messagesMap.put(messageBundle, result);
		}
		return result;
	}
	public MessageFormatter(final Locale locale, final BaseLogger.MessagesBundles messageBundle, Class loadingClass) {
		this.messageBundle = messageBundle;
		this.loggingClass = loadingClass;
		this.bundle = lookupResourceBundleInClassLoaders(locale);
	}
	
	/**
	 * Format the content of the log message by translating its message key/id to a decoded message and replacing any parameters
	 * with the correct values.
	 * 
	 * @param messageId					the log message key
	 * @param param						the parameters to replace
	 * @return							a String containing the decoded message
	 */
	public String format(String messageId, Object... param) {
			
		// Returned when no bundle was found or the lookup fails, e.g.
		// "com.ibm.mfp.push.server.messages:logger.mediatorRegistrationFailed", with no parameters
		// substituted.
		String msg = messageBundle.getPathToFile() + ":" + messageId;
		try {
			if (bundle != null) {
				msg = bundle.getString(messageId);
				// Without parameters the bundle text is returned as is, so MessageFormat's quote
				// and brace rules apply only when parameters are given.
				if (param != null && param.length > 0) {
					msg = MessageFormat.format(msg, param);
				}
			}

		} catch (Throwable ex) {			
			// Never throws. A missing key leaves the fallback text, and a bad pattern leaves the
			// unformatted bundle text.
			ex.printStackTrace();		
		}

		return msg;
	}


	/**
	 * Uses the class loader of the logging class, then the context class loader, in order to extract
	 * the resource bundle of the given messages file.
	 * 
	 * @param locale       The locale of the requested tracing resource bundle
	 * @return			   the resource bundle for the given locale
	 */
	private ResourceBundle lookupResourceBundleInClassLoaders(Locale locale) {
		ResourceBundle bundle = null;
		// The context class loader is the only second choice, and it is tried only when the
		// logging class's loader finds nothing.
		ClassLoader[] lookupPath = new ClassLoader[] { Thread.currentThread().getContextClassLoader()};
		
		try {
			// try to get the resource bundle from the package (of the calling class)
			bundle = ResourceBundle.getBundle(messageBundle.getPathToFile(), locale, loggingClass.getClassLoader());
		}
		catch (MissingResourceException e) {} // we'll try the context ClassLoader
		
		if (bundle == null) {
			for (ClassLoader cl : lookupPath) {
				if (cl != null) {
					try {
						bundle = ResourceBundle.getBundle(messageBundle.getPathToFile(), locale, cl);
						if (bundle != null)
							break;
					}
					catch (Exception e) { /* we're just looking for a bundle, so any exception will indicate there was no bundle here */ }
				}
			}
		}
		
		if (bundle == null) {
			// try one last place, a nested "messages" bundle
			try {
				// Last attempt appends ".messages", e.g.
				// "com.ibm.mfp.push.server.messages.messages", again with the logging class's
				// loader.
				bundle = ResourceBundle.getBundle(messageBundle.getPathToFile() + ".messages", locale, loggingClass.getClassLoader());
			}
			catch (MissingResourceException e) {} // well, we tried
		}
		
		// May be null. format then returns the "path:messageId" fallback for every message.
		return bundle;
	}

}
