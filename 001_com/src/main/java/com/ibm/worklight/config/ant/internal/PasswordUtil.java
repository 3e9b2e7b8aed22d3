package com.ibm.worklight.config.ant.internal;

import com.ibm.ralsalor.config.util.Util;

/**
 * Obtains the clear password of a task attribute.
 */
public class PasswordUtil {

	private PasswordUtil() {
	}

	/**
	 * The password comes from the attribute value if given, else from the JVM system property,
	 * else it is asked for on the terminal or in a dialog. A value encoded with
	 * {@link Util#unclear(String)} is decoded.
	 * 
	 * @return The clear password; empty when none was given or entered.
	 */
	public static char[] getPassword(String encodedPassword, String jvmPropertyName, String prompt) {
		String password = encodedPassword;
		if (password == null && jvmPropertyName != null) {
			password = System.getProperty(jvmPropertyName);
		}
		if (password != null) {
			return Util.clear(password).toCharArray();
		}
		char[] entered = com.ibm.ralsalor.config.util.PasswordUtil.getPasswordViaTerminal(prompt);
		if (entered == null) {
			entered = com.ibm.ralsalor.config.util.PasswordUtil.getPasswordViaSwing(prompt);
		}
		return entered != null ? entered : new char[0];
	}

}
