/*
 * Declares message identifiers for the ant package, grouped into the nested logger and command
 * classes, and ties them to the com.ralsalor.ant.messages bundle through initializeMessages. Each
 * nested class calls Messages.init() in its own static block, because loading a nested class does
 * not initialize its enclosing class.
 */
package com.ralsalor.ant;

import com.ralsalor.common.i18n.MessageCatalog;
import com.ralsalor.common.i18n.MessageId;

public class Messages extends MessageCatalog {
	
	private static final String RESOURCE_BUNDLE_NAME = "com.ralsalor.ant.messages";
	
	// Invoke the initialization method for this catalog
	static { init(); }
	/**
	 * Called by the static blocks of Messages and of both nested classes.
	 */
	static int init() { return initializeMessages(RESOURCE_BUNDLE_NAME, Messages.class); }
	
	
	private Messages() {
		// do not instantiate
	}
	
	
	public static class logger {
		static { Messages.init(); }
		
		public static MessageId jndiInjectionFailedUnpackingWar;
		public static MessageId jndiInjectionFileNotWar;
		public static MessageId jndiInjectionSuccess;
		public static MessageId jndiInjectionFailed;
		
		public static MessageId jndiInjectionMissingDestWarFile;
		public static MessageId jndiInjectionMissingSourceWarFile;
		public static MessageId jndiInjectionSourceWarFileNotFound;
		public static MessageId jndiInjectionPropertyFilesNotFound;
		public static MessageId jndiInjectionIllegalOption;
	}
	
	public static class command {
		static { Messages.init(); }
		
		public static MessageId jndiInjectionPropertyFilesUsage;
		
	}

}
