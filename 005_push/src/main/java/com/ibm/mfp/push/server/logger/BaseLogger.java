/*
 * Gives subclasses one shared message formatter for a chosen resource bundle; each enum constant
 * carries the bundle base name that the formatter loads.
 */
package com.ibm.mfp.push.server.logger;

/**
 * Provide PushWorks server with a logging facility.
 */

public abstract class BaseLogger {

	private final MessageFormatter formatter; 

	public enum MessagesBundles {
		CORE("com.ibm.mfp.push.server.messages"),
		SDK("com.ibm.mfp.push.client.messages"),
		UI("com.ibm.mfp.push.console.messages"),
		DB("com.ibm.mfp.push.server.db.messages");
		
		private String pathToFile;
		private MessagesBundles(String pathToFile) {
			this.pathToFile = pathToFile;
		}
		
		public String getPathToFile() {
			return pathToFile;
		}
	}
	
	/**
	 * Formatters are cached per bundle only, so the first caller's class loader decides where that
	 * bundle is loaded from.
	 */
	public BaseLogger(Class loggingClass, MessagesBundles messageBundle) {
		formatter = MessageFormatter.getFormatter(loggingClass, messageBundle);
	}


	public MessageFormatter getFormatter() {
		return formatter;
	}

		
}
