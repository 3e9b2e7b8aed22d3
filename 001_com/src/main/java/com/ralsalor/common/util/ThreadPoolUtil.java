package com.ralsalor.common.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Thread factories for the thread pools of the tools.
 */
public class ThreadPoolUtil {

	/**
	 * Makes daemon threads, which do not keep the JVM alive.
	 */
	public static final ThreadFactory daemonThreadFactory = new ThreadFactory() {
		private final ThreadFactory defaultFactory = Executors.defaultThreadFactory();

		@Override
		public Thread newThread(Runnable r) {
			Thread thread = defaultFactory.newThread(r);
			thread.setDaemon(true);
			return thread;
		}
	};

	private ThreadPoolUtil() {
	}

}
