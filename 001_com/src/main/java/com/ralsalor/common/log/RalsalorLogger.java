package com.ralsalor.common.log;

import com.ralsalor.common.i18n.MessageFormatter;

/**
 * Base logger that holds the {@link MessageFormatter} of a messages bundle.
 * 
 */
public abstract class RalsalorLogger{
	
	/**
	 * Loggers of the same bundle share one formatter instance from the static cache.
	 */
	private final MessageFormatter formatter;
	
	/**
	 * List of possible Message Bundles in the Ralsalor Platform
	 *
	 */
	public static enum MessagesBundles {
		
		//BUILT_TOOLS MESSAGES
		BUILDER("com.ralsalor.builder.messages"),
		BUILD_TOOLS_ANT("com.ralsalor.ant.messages"),
		BUILD_TOOLS_SERVER_BUNDLE("com.ralsalor.server.bundle.project.messages"),
		
		//CORE MESSAGES
		CORE("com.ralsalor.core.messages"),
		
		//STUDIO MESSAGES
		PLUGIN("com.ralsalor.studio.plugin.nls.Messages"),
		
		//SHARED MESSAGES
		SHARED_COMMON("com.ralsalor.shared.common.messages"),
		
		//SEVER COMMON MESSAGES
		SERVER_COMMON("com.ralsalor.server.common.messages"),
		WS_CLIENT("com.ralsalor.server.ws.client.messages"),
		EXTENSION_API("com.ralsalor.extension.api.messages"),
		
		//OTHER MESSAGES
		COMPATIBILITY_TESTS("com.ralsalor.compatibility.test.messages"), 
		SHARED_UNUSED("com.ralsalor.shared.unused.messages");
		
		/**
		 * This is a base name for ResourceBundle.getBundle, e.g. "com.ralsalor.core.messages"
		 * resolves to com/ralsalor/core/messages.properties plus locale variants. Changing it
		 * moves the lookup and the fallback text.
		 */
		private String pathToFile;
		
		MessagesBundles(String pathToFile) {
			this.pathToFile = pathToFile;
		}
	
		public String getPathToFile(){
			return pathToFile;
		}
	
	}

	/**
	 * The constructor that creates new logger 
	 * MessageBundle messageBundle [In] - MessagesBundles
	 */
	public RalsalorLogger(Class loggingClass, MessagesBundles messageBundle) {
		super();
		// The first logger created for a bundle fixes that formatter's class loader and locale.
		formatter = MessageFormatter.getFormatter(loggingClass, messageBundle);
	}

	/**
	 * @return the formatter used be the current logger
	 */
	public MessageFormatter getFormatter() {
		return formatter;
	}

}
