package com.ralsalor.common.util.server.runtime;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;

/**
 * Static front for IRuntimeDetector that loads RuntimeDetectorImpl by name, so this class still
 * loads where that implementation is absent from the classloader.
 */
public class RuntimeDetector {

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(
			RuntimeDetector.class, RalsalorLogger.MessagesBundles.SHARED_COMMON);

	// initialize detector implementation
	private static final IRuntimeDetector delegate;
	static {
		IRuntimeDetector instance;
		// Any Throwable, including linkage errors, is caught so that class initialization never
		// fails and delegate is simply left null.
		try {
			instance = (IRuntimeDetector) Class.forName(
					"com.ralsalor.common.util.server.runtime.RuntimeDetectorImpl").newInstance();
		} catch (Throwable e) {
			logger.debug(e, "<clinit>", "Class RuntimeDetectorImpl not found in this classloader");
			instance = null;
		}
		delegate = instance;
	}

	/*
	 * Delegation methods
	 */

	/**
	 * Detects if Ralsalor is running embedded in Liberty server,
	 * 
	 * 
	 * 
	 * @return detection result
	 */
	public static boolean isLiberty() {
		if (delegate != null)
			return delegate.isLiberty();
		// Without an implementation every check answers false, so callers cannot tell "not this
		// server" from "unknown".
		return false;
	}

	/**
	 * If Ralsalor is running embedded in WAS AppServer.
	 * 
	 * @param appContextPath context path of the caller's application
	 * @return detection result
	 */
	public static boolean isWAS(String appContextPath) {
		if (delegate != null)
			return delegate.isWAS(appContextPath);

		return false;
	}

	/**
	 * Detects if Ralsalor is running embedded in tomcat AppServer,
	 * 
	 * @param appContextPath context path of the caller's application
	 * @return detection result
	 */
	public static boolean isTomcat(String appContextPath) {
		if (delegate != null)
			return delegate.isTomcat(appContextPath);

		return false;
	}
}
