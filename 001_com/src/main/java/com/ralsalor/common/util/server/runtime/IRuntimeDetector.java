package com.ralsalor.common.util.server.runtime;

/**
 *
 * Can detect embedded server run time of the Ralsalor.
 * 
 */
public interface IRuntimeDetector {

	/**
	 * Detects if Ralsalor is running embedded in Liberty server,
	 * 
	 * 
	 * @return detection result
	 */
	public boolean isLiberty();

	/**
	 * If Ralsalor is running embedded in WAS AppServer.
	 * 
	 * @param servletContext
	 *            servlet context of the caller
	 * @return detection result
	 */
	public boolean isWAS(String servletContext);

	/**
	 * Detects if Ralsalor is running embedded in tomcat AppServer,
	 * 
	 * @param servletContext
	 *            servlet context of the caller
	 * @return detection result
	 */
	public boolean isTomcat(String servletContext);

}
