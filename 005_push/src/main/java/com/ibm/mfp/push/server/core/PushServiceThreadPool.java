/*
 * Runs submitted tasks on a fixed number of daemon threads named for push request processing.
 */
package com.ibm.mfp.push.server.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class PushServiceThreadPool {
	private ExecutorService requestProcessorThreadPool;

	public PushServiceThreadPool(int numThreads) {
		requestProcessorThreadPool = Executors.newFixedThreadPool(numThreads, new ThreadFactory() {
			private int count;

			@Override
			public Thread newThread(Runnable r) {

				// Pre-increment names threads -pool-1, -pool-2 and so on; daemon threads do not
				// keep the JVM running.
				Thread thread = new Thread(r, "PushRequestProcessor-pool-" + ++count);
				thread.setDaemon(true);

				return thread;
			}
		});

	}

	public void submit(Runnable r) {
		requestProcessorThreadPool.submit(r);

	}

}
