package com.ibm.ralsalor.config.helper.appserver;

/**
 * Helpers shared by the configuration file editors.
 */
class Util {

	private Util() {
	}

	/**
	 * @return true if one of the properties has the given name.
	 */
	static boolean hasJNDIProperty(String name, JNDIPropertyItem[] properties) {
		for (JNDIPropertyItem property : properties) {
			if (property.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return The value as a Java string literal: in double quotes, with backslash, double quote
	 *         and the characters outside printable ASCII escaped.
	 */
	static String escapeAsJavaStringLiteral(String value) {
		StringBuilder result = new StringBuilder("\"");
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '\\': result.append("\\\\"); break;
			case '"': result.append("\\\""); break;
			case '\n': result.append("\\n"); break;
			case '\r': result.append("\\r"); break;
			case '\t': result.append("\\t"); break;
			default:
				if (c < 0x20 || c > 0x7e) {
					result.append(String.format("\\u%04x", (int) c));
				} else {
					result.append(c);
				}
			}
		}
		return result.append('"').toString();
	}

}
