package com.ibm.mfp.push.server.common;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Static helpers for JNDI lookups. Each name is tried in the application path first, then as a
 * global name, then under java:comp/env.
 */
public class PushJNDIUtils {
	private static final String sClassName = PushJNDIUtils.class.getName();
	
	private static final String LOCAL_SCOPE = "java:comp/env";
	
	private PushJNDIUtils(){
		
	}
	
	/**
	 * Retrieves a property from JNDI.
	 * 
	 * <p>
	 * Honors both, the app-scoped and the globally-scoped property, with app having precedence; finally, a property is retrieved from the local
	 * scope as well.
	 * </p>
	 * 
	 * @param key
	 *            context property key
	 * @param contextPath
	 *            {@code null} to skip the app-scoped lookup, non-{@code null} to overrule global property by the app-scoped value
	 * @return the value
	 */
	public static String getContextProperty(String key, String contextPath) {
		Logger logger = Logger.getLogger(PushJNDIUtils.class.getName());
		return getContextProperty(key, contextPath, null, logger );
	}

	/**
	 * 
	 * @param key
	 *            context property key
	 * @param contextPath
	 *            {@code null} to skip the app-scoped lookup, non-{@code null} to overrule global property by the app-scoped value
	 * @param context
	 * @param logger
	 * @return value
	 */
	public static String getContextProperty(final String key, final String contextPath, Context context, Logger logger){
		String result = null;
		try {
			result = getContextPropertyImpl(key, contextPath, context, logger);
		} finally {
			// Runs in finally, so the lookup is logged even when it throws. Keys containing
			// "password" in any case are never logged; Locale.ROOT keeps that match independent of
			// the default locale. The key must be non-null.
			if(!key.toLowerCase(Locale.ROOT).contains("password")) {
			logger.log(Level.FINE, "JNDI Access via getContextProperty in " + contextPath + " to " + key + " => " + result);
			}
		}
		return result;
	}
	
	/**
	 * Retrieves a property from JNDI.
	 * 
	 * <p>
	 * Honors both, the app-scoped and the globally-scoped property, with app having precedence; finally, a property is retrieved from the local
	 * scope as well.
	 * </p>
	 * 
	 * @param key
	 *            context property key
	 * @param contextPath
	 *            {@code null} to skip the app-scoped lookup, non-{@code null} to overrule global property by the app-scoped value
	 * @return the value
	 */
	private static String getContextPropertyImpl(String key, String contextPath, Context context, Logger logger) {
		final String sourceMethod = "getContextPropertyImpl";
		String val=null;
		// Without a caller context a new InitialContext is built. A missing JNDI class
		// (NoClassDefFoundError) is swallowed and leaves context null, so the result is null.
		if(context==null){
			Context created = null;
			try{
				created = new InitialContext();
				return getContextPropertyImpl(key, contextPath, created, logger);
			}catch (NamingException e) { 
				logger.logp(Level.FINER, sClassName, sourceMethod, "Caught exception", e);
			} catch(NoClassDefFoundError e){ 
			} finally {
				closeContext(created);
			}
		}
		
		if (context != null) 
		{
			if (contextPath != null) 
			{
				// "/app" and "app" both give the name "app/key".
				contextPath = removeSlash(contextPath);
				val=getContextProperty(context,contextPath + "/" + key,false,key,logger); // First check application scope
				if(val!=null){
					return val;
				}
			}
			val=getContextProperty(context,key,false,key,logger); // Now check global scope
			if(val!=null){
				return val;
			}
			// Only this local-scope lookup turns "" into null. An empty app or global value is
			// returned as "" and stops the search.
			val=getContextProperty(context,LOCAL_SCOPE + "/" + key,true,key,logger); //Our beans use the local java:comp/env scope
			if(val!=null){
				return val;
			}
		}
		return null;
	}

	/**
	 * Returns String, Integer or Boolean values as text. Any other type logs a warning and gives
	 * null. A NamingException or missing class also gives null.
	 */
	private static String getContextProperty(final Context context, final String fullKey, final boolean mapEmptyString, final String shortKey,final Logger logger){
		try {
			Object v = context.lookup(fullKey);
			if (mapEmptyString && "".equals(v)) {
				v = null;
			}
			if (v instanceof String) {
				String val = (String) v;
				if(!shortKey.toLowerCase(Locale.ROOT).contains("password")) {
					logger.log(Level.FINER, "Found property " + shortKey + "=" + val + " in JNDI environment.");
				}
				return val;
			} else if (v instanceof Integer) {
				String val = Integer.toString((Integer) v);
				if ("".equals(val)) {
					val = null;
				}
				logger.log(Level.FINER, "Found property " + shortKey + "=" + val + " in JNDI environment.");
				return val;
			} else if (v instanceof Boolean) {
				String val = Boolean.toString((Boolean) v);
				if ("".equals(val)) {
					val = null;
				}
				logger.log(Level.FINER, "Found property " + shortKey + "=" + val + " in JNDI environment.");
				return val;
			} else if (v != null) {
				logger.warning(fullKey+": Value "+v+" should be a string, integer or boolean, but is "+v.getClass().getName());
			}
		} catch (NamingException | NoClassDefFoundError e) { // Ignored
		}
		return null;
	}

	/**
	 * Retrieves the value of a JNDI property as a generic object.
	 * 
	 * @param key
	 *            context property key
	 * @param contextPath
	 *            {@code null} to skip the app-scoped lookup, non-{@code null} to overrule global property by the app-scoped value
	 * @param context
	 * @param logger
	 * @return the value or null if it does not exist
	 */
	public static Object getJNDIPropertyObject(final String key, String contextPath, Context context, Logger logger) {
		final String sourceMethod = "getJNDIPropertyObject";
		
		if(context==null){
			Context created = null;
			try{
				created = new InitialContext();
				return getJNDIPropertyObject(key, contextPath, created, logger);
			}catch (NamingException e) { 
				logger.logp(Level.FINER, sClassName, sourceMethod, "Caught exception", e);
			}catch(NoClassDefFoundError e){
			} finally {
				closeContext(created);
			}
		}
		if (context != null) 
		{
			if (contextPath != null) 
			{
				contextPath = removeSlash(contextPath);
				try{
					// The bound object is returned unchanged, whatever its type.
					Object val = context.lookup(contextPath + "/" + key); // First check application scope
					if(val!=null){
						logger.log(Level.FINER, "Found property " + contextPath + "/" + key + " in JNDI environment.");
						return val;
					}
				}catch(NamingException ne){
					//this is just a probe and it can fail
				}
			}
			try{
				Object val = context.lookup(key); // Now check global scope
				if(val!=null){
					logger.log(Level.FINER, "Found property " + key + " in JNDI environment.");
					return val;
				}
			}catch(NamingException ne){
				//this is just a probe and it can fail
			}
			try{
				Object val = context.lookup(LOCAL_SCOPE + "/" + key); //check local java:comp/env scope
				// As in the string lookup, only the local scope treats "" as absent.
				if ("".equals(val)) {
					val = null;
				}
				if (val == null) {
					return null;
				}
				logger.log(Level.FINER, "Found property " + LOCAL_SCOPE + "/" + key + " in JNDI environment.");
				return val;
			} catch (NamingException e) {
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Gets a context property and parses it as long.
	 * 
	 * <p>
	 * This method never throws, but returns the default value instead.
	 * </p>
	 * @param pKey
	 *            the key
	 * @param pContextPath
	 *            a context path or {@code null}
	 * @param pDefault
	 *            the default value to return if there's no valid value available
	 * @return the long value as read from the property or the default value
	 */
	public static long getContextPropertyAsLong(String pKey, String pContextPath, long pDefault) {
		// No value or an unparsable one gives pDefault, e.g. "30s" or " 30". Spaces are not
		// trimmed.
		String s = getContextProperty(pKey, pContextPath);
		if (s == null) {
			return pDefault;
		}
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException ex) {
			return pDefault;
		}
	}
	
	/**
	 * Only one leading slash is stripped: "//app" becomes "/app".
	 */
	private static String removeSlash(String contextPath) {
		if (contextPath.startsWith("/")) {
			contextPath = contextPath.substring(1);
		}
		return contextPath;
	}

	private static void closeContext(Context context) {
		if (context != null) {
			try {
				context.close();
			} catch (NamingException e) { // Ignored
			}
		}
	}

	/**
	 * Loads a collection of properties from JNDI into a properties object, using as keys those on the param
	 * @param props Properties object to dump the values
	 */
	public static synchronized void loadJNDIProperties(String contextPath, Properties props) {
		// Keys must be Strings, or the cast throws ClassCastException. The existing values act as
		// defaults and are replaced only by a non-empty JNDI value. Synchronized on the class, so
		// concurrent loads run one after another.
		for (Enumeration<Object> keys = props.keys(); keys.hasMoreElements();) {
			
			String key = (String) keys.nextElement();			
			String value = PushJNDIUtils.getContextProperty(key, contextPath);
			
			if (!Utils.isStringEmpty(value)) {
				props.put(key, value);
			}
		}		
	}
	
	/**
	 * Decodes the specified encrypted password.
	 * This method simply delegates to WebSphere's PasswordUtil.
	 * 
	 * @param pwd
	 *            the password to be decoded
	 * @return the decoded password
	 * @throws Exception
	 *             the exception thrown when having problems decoding the
	 *             passed in password.
	 */
	public static String decode( String pwd )
			throws Exception {
		Logger logger = Logger.getLogger(PushJNDIUtils.class.getName());
		final String sourceMethod = "decode";
		logger.entering(sClassName, "decode");
		try{
			// A null password is returned as null.
			if(pwd != null){
				Class<?> cls;
				Class<?>[] paramString = new Class[1];
				paramString[0] = String.class;	   				
				// Reflection means this class has no compile-time dependency on WebSphere. If the
				// class or a method is missing, the exception is logged and the input is returned
				// unchanged.
				cls = Class.forName("com.ibm.websphere.crypto.PasswordUtil");
				Object pwdutil = cls.newInstance();
				
				Method methodClass =  cls.getMethod("isEncrypted", paramString);
				Boolean encoded = (Boolean)methodClass.invoke(pwdutil, pwd);
				// Values that are not encrypted are returned as given.
				if(encoded){
					methodClass =  cls.getMethod("decode", paramString);
					pwd = (String)methodClass.invoke(pwdutil, pwd);
				}				
			}
		}catch(Exception e){
			logger.logp(Level.FINER, sClassName, sourceMethod, "Caught exception", e);	
			logger.warning("Impossible to decode the password");			
		}finally{
			logger.exiting(sClassName, sourceMethod);
		}
		return pwd;
	 }

}
