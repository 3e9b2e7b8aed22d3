/*
 * Buffers PushMessage entities in memory and writes them through PushMessagePersistence in
 * batches. A flush runs on a single-thread executor once the queue reaches the caller's size
 * threshold, and also on a fixed-delay timer when a positive delay was given at creation. Both
 * paths drain the same concurrent queue through persistQueuedMessages, which stops at the first
 * failed write and puts that message back. The executors are static and shared by the class, and
 * destroy shuts them down.
 */
package com.ibm.mfp.push.server.notification.persistence;

import com.ibm.mfp.push.server.entities.PushMessage;
import com.ibm.mfp.push.server.logger.BaseLogger;
import com.ibm.mfp.push.server.logger.PushWorksLogger;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PushMessagePersistenceQueue {

    private final static PushWorksLogger logger = new PushWorksLogger(PushMessagePersistenceQueue.class, BaseLogger.MessagesBundles.CORE);

    private Queue<PushMessage> queue = new ConcurrentLinkedQueue<>();
    private static PushMessagePersistenceQueue instance;
    private PushMessagePersistence pushMessagePersistence;
    private final static ScheduledExecutorService timer = Executors.newScheduledThreadPool(1);
    private final static ExecutorService scheduler = Executors.newFixedThreadPool(1);
    /**
     * Task of the last flush started by addMessage, checked so that addMessage does not submit
     * another while that one is pending or running.
     */
    private Future<?> future;

    private PushMessagePersistenceQueue(PushMessagePersistence inputPushMessagePersistence , int delayInMins) {
        pushMessagePersistence = inputPushMessagePersistence;
        // With a delay of zero or less no timer is scheduled, and messages are flushed only when
        // the size threshold is reached.
        if(delayInMins > 0) {
	        timer.scheduleWithFixedDelay(new Runnable() {

	            @Override
	            public void run() {
	                logger.debug("PushMessagePersistenceQueue()", "Persisting messages from queue (" + queue.size() + ")" + " after " + delayInMins  + " minutes");
	                persistQueuedMessages("PushMessagePersistenceQueue()");
             }
	        }, delayInMins, delayInMins, TimeUnit.MINUTES);
        }
    }

    /**
     * Only the first call creates the instance; later calls return it and ignore their arguments.
     * The no-argument overload returns null until this has run.
     */
    public static PushMessagePersistenceQueue getInstance(PushMessagePersistence pushMessagePersistence , int delayInMins) {
        if (instance == null) {
            instance = new PushMessagePersistenceQueue(pushMessagePersistence, delayInMins);
        }

        return instance;
    }
    
    public static PushMessagePersistenceQueue getInstance() {
        return instance;
    }

    public void addMessage(final PushMessage pushMessage, int size) {

        queue.offer(pushMessage);

        // Example: with size 50, the 50th queued message submits a flush; each later message
        // submits another only if the previous flush has finished.
        if (queue.size() >= size) {
            if ((future == null) || (future != null && future.isDone())) {
                future = scheduler.submit(new Runnable() {

                    @Override
                    public void run() {

                        logger.debug("run()", "Persisting messages from queue (" + queue.size() + ")");

                        persistQueuedMessages("run()");
                    }

                });
            }
        }
    }

    /**
     * Persists the queued messages. A message that fails goes back to the end of the queue, and
     * the rest wait for the next flush.
     */
    private void persistQueuedMessages(String sourceMethod) {
        while (!queue.isEmpty()) {
            PushMessage message = queue.poll();
            // poll can return null when the other flush thread emptied the queue after the isEmpty
            // check, since the timer and the scheduler can drain at the same time.
            if (message != null) {
                try {
                    pushMessagePersistence.persist(message);
                } catch (Exception e) {
                    logger.debug(sourceMethod, "Persisting message failed, message kept in queue: " + e);
                    queue.offer(message);
                    break;
                }
            }
        }
    }

	/**
	 * Shuts down the shared static executors; they are not recreated, and later submit calls on
	 * them throw RejectedExecutionException.
	 */
	public static void destroy() {
		timer.shutdown();
		scheduler.shutdown();
	}
}
