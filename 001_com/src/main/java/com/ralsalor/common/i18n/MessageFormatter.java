package com.ralsalor.common.i18n;

import com.ralsalor.common.log.RalsalorLogger;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A class that handles message translation via {@code MessageId},
 * specifically, it loads the {@code ResourceBundle} of a messages bundle
 * for later use.
 * 
 */
public class MessageFormatter {

	private final ResourceBundle bundle;
	private final RalsalorLogger.MessagesBundles messageBundle;
	private Class loggingClass;
	/**
	 * A map containing all of the {@link MessageFormatter}s, keyed by messages bundle.
	 */
	private static final Map<RalsalorLogger.MessagesBundles, MessageFormatter> messagesMap = new HashMap<RalsalorLogger.MessagesBundles, MessageFormatter>();

    /**
     * Class loader of the project, searched for resource bundles
     */
    public static ClassLoader projectClassLoader = null;
    
    /**
     * Class loader of the Studio plug-in classes, searched for resource bundles
     */
    public static ClassLoader studioClassLoader = null;
    
    /**
     * Class loader of the Ant task, searched for resource bundles
     */
    public static ClassLoader antTaskClassLoader = null;
    
    /**
     * The Ralsalor class loader.
     */
    public static ClassLoader ralsalorClassloader = null;
	
	/**
	 * A public access counterpart to {@link MessageFormatter#messagesMap},
	 * whenever a MessageFormatter is needed, it should be used to retrieve it (if
	 * it was created already) or otherwise, a new one will be
	 * instantiated and placed in the map
	 * 
	 * @param loggingClass
	 *            the class whose class loader is tried first for the bundle
	 * @param messageBundle
	 *            the messages bundle to format with
	 * @return returns the formatter of the provided messages bundle
	 */
	public static MessageFormatter getFormatter(Class loggingClass, RalsalorLogger.MessagesBundles messageBundle) {
		// The cache is keyed by bundle only, so the first caller's class and the default locale at
		// that moment decide which bundle is loaded. Every later caller of the same bundle gets
		// that same formatter, whatever class it passes.
		synchronized (messagesMap) {
			MessageFormatter result = messagesMap.get(messageBundle);

			if(result == null){
				// The default locale is read once per bundle, so changing it later does not affect
				// formatters already in the map.
				result = new MessageFormatter(Locale.getDefault(), messageBundle, loggingClass);
				messagesMap.put(messageBundle, result);
			}

			return result;
		}
	}

	/**
	 * A constructor which loads the {@code ResourceBundle} of the provided
	 * messages bundle
	 * 
	 * @param locale
	 *            the locale to load
	 * @param messageBundle
	 *            the messages bundle to load
	 * @param loadingClass
	 *            the class whose class loader is tried first
	 */
	public MessageFormatter(Locale locale, RalsalorLogger.MessagesBundles messageBundle, Class loadingClass) {
		super();
		this.messageBundle = messageBundle;
		loggingClass = loadingClass;
		// This stays null when no class loader finds the bundle; format then returns the fallback
		// text instead of a translation.
		bundle = lookupResourceBundleInClassLoaders(locale);
	}
	
	/**
	 * Returns the message for a specific message id
	 *
	 * @param messageId
	 *            the message id
	 * @param param
	 *            one or more parameters that has to appear in the message
	 * @return the translated string
	 */
	public String format(MessageId messageId, Object... param) {
		return format(true, messageId, param);
	}
	
	/**
	 * Returns the message for a specific message id
	 *
	 * @param addSuffix
	 *            when true, the suffix set for the current thread is appended
	 * @param messageId
	 *            the message id
	 * @param param
	 *            one or more parameters that has to appear in the message
	 * @return the translated string
	 */
	public String format(boolean addSuffix, MessageId messageId, Object... param) {
		// Fallback used when no bundle was loaded or the lookup fails, e.g.
		// "com.ralsalor.core.messages:" followed by the string form of messageId.
		String msg = messageBundle.getPathToFile() + ":" + messageId;

		try {
			if (bundle != null) {
				msg = messageId.getString(bundle);
				// With no parameters the text is returned as stored, so apostrophes and braces are
				// not processed by MessageFormat.
				if (param != null && param.length > 0) {
					msg = MessageFormat.format(msg, param);
				}
			}
			if (addSuffix) {
				msg += getSuffix();
			}
		} catch (Throwable ex) {
			// A missing key or a bad pattern leaves msg at its last value (fallback or unformatted
			// pattern) and skips the suffix; nothing reaches the caller.
			ex.printStackTrace();
		}

		return msg;
	}
	
	/**
	 * Looks for the ResourceBundle that fits the bundleName and Locale using loggingClass ClassLoader,
	 * if it can't be found, we try the studioClassLoader, then the projectClassLoader,
	 * then the antTaskClassLoader and finally the thread context classloader.
	 */
	private ResourceBundle lookupResourceBundleInClassLoaders(Locale locale) {
		
		// The static loaders may still be null and are then skipped; order is studio, project, Ant
		// task, then context loader.
		ClassLoader[] lookupPath = {studioClassLoader, 
									projectClassLoader,
									antTaskClassLoader,
									Thread.currentThread().getContextClassLoader()
									}; 
		ResourceBundle bundle = null;
		try {
			// loggingClass must have a non-null class loader, since getBundle rejects a null
			// loader with NullPointerException and only MissingResourceException is caught here.
			bundle = ResourceBundle.getBundle(messageBundle.getPathToFile(), locale, loggingClass.getClassLoader());
		} catch (MissingResourceException e) {}
		
		if (bundle == null){
			for (ClassLoader cl:  lookupPath){
				if (cl != null){
					try {
						bundle = ResourceBundle.getBundle(messageBundle.getPathToFile(), locale, cl);
						if (bundle != null)
							return bundle;
					} catch (Exception e){
						// Any failure with one loader just moves on to the next.
						continue;
					}
				}
			}
		}
		// Null when every loader failed.
		return bundle;
	}

	/**
	 * @return the loaded bundle
	 */
	public final ResourceBundle getResourceBundle() {
		return bundle;
	}
	
	/**
	 * The suffix is per thread and stays set until unsetSuffix runs on that same thread.
	 */
	private static ThreadLocal<String> suffixInCurrentThread = new ThreadLocal<String>();
	
	public static void setSuffix(String suffix){
		suffixInCurrentThread.set(suffix);
	}
	
	public static void unsetSuffix(){
		suffixInCurrentThread.set(null);
	}
	
	public static String getSuffix(){
		String suffix = suffixInCurrentThread.get();
		if (suffix != null) {
			// E.g. suffix "req-7" gives " req-7", appended directly after the message.
			suffix = " " + suffix;
		}else{
			suffix = "";
		}
		return suffix;
	}
	
}
