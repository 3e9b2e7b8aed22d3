package com.ibm.mfp.push.server.notification.windows;

import com.ibm.mfp.push.server.logger.BaseLogger;
import com.ibm.mfp.push.server.logger.PushWorksLogger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * Windows Retry Queue to wait and retry Windows messages.
 */
public class WindowsRetryQueue {
	
	/** The Constant Logger. */
	private final static PushWorksLogger logger = new PushWorksLogger(WindowsRetryQueue.class, BaseLogger.MessagesBundles.CORE);
	
	/** Action to resend a Windows message once its wait time has passed. */
	public interface ResendAction {
		
		/**
		 * Resend.
		 *
		 * @param windowsMessage the windows message
		 */
		void resend(WindowsMessage windowsMessage);
	}
	
	/** The name. */
	private String name;
	
	/** Max queue size, if exceeded then messages are dropped when added. */
	private int maxQueueLength;
	
	/** Priority queue ordered by timeoutEnd attribute. */
	private BlockingQueue<WindowsMessage> queue = new PriorityBlockingQueue<WindowsMessage>();
	
	/** To know when the queue has been destroyed. (to release resources) */
	private boolean isDestroyed;
	
	/** The action to execute on message resend. */
	private ResendAction resendAction;
	
	/**
	 * Instantiates a new Windows retry queue.
	 *
	 * @param name the name
	 * @param maxQueueLength the max queue length
	 * @param resendAction the resend action
	 */
	public WindowsRetryQueue(String name, int maxQueueLength, ResendAction resendAction) {
		this.resendAction = resendAction;
		this.name = name;
		this.maxQueueLength = maxQueueLength;
		
		// The resend thread starts as soon as the queue is built, is named after the queue, and
		// runs until destroy() is called.
		new Thread(new Runnable() {
			@Override
			public void run() {
				resendLoop();
			}
		}, name).start();
	}
	
	/**
	 * Add message to retry queue.
	 *
	 * @param windowsMessage the mpns or wns message
	 */
	public synchronized void addMessage(WindowsMessage windowsMessage) {
		queue.add(windowsMessage);
		
		// Trimming happens under the same lock as the add, so the resend loop never sees more than
		// maxQueueLength entries.
		adjustQueue();
		
		// Wakes the resend loop so it recomputes its wait in case the new message is due sooner
		// than the current head.
		notifyAll();
	}
	
	/**
	 * Destroy
	 */
	public synchronized void destroy() {
		isDestroyed = true;
		// Only wakes the loop so it exits. Messages still queued are not sent.
		notifyAll();
	}
	
	/**
	 * If the queue size is greater than maximum then drop some messages.
	 */
	private void adjustQueue() {
		if (queue.size() > maxQueueLength) {
			int size = queue.size() - maxQueueLength;
			
			logger.warn("adjustQueue", "logger.windowsDeleted", size, name);
			
			// poll removes the head, so the messages dropped are those with the earliest
			// timeoutEnd.
			while (queue.size() > maxQueueLength) {
				queue.poll();
			}
		}
	}

	/**
	 * Resend loop that waits until the first message's timeoutEnd to then send the notification.
	 */
	private void resendLoop() {
		while (!isDestroyed) {
			WindowsMessage message = null;
			
			synchronized (this) {
				if (!queue.isEmpty()) {
					WindowsMessage tmpMessage = queue.peek();
					if (tmpMessage != null) {
						// A past-due head gives a negative wait, which is clamped to 0 and sent at
						// once. A 0 wait must poll rather than wait, because wait(0) blocks until
						// notified.
						long timeToWait = tmpMessage.getTimeoutEnd() - System.currentTimeMillis();
						if (timeToWait < 0) {
							timeToWait = 0;
						}
						
						if (timeToWait == 0 && !queue.isEmpty()) {
							message = queue.poll();
						} else {
							try {
								// An early wake-up from addMessage or destroy just restarts the
								// loop, which re-reads the head.
								wait(timeToWait);
							} catch (InterruptedException e) {}
						}
					}
				} else {
					try {
						wait();
					} catch (InterruptedException e) {}
				}
			}
			
			//Outside the synchronized block
			if (message != null) {
				// Runs outside the lock so a slow send does not block addMessage callers.
				resendAction.resend(message);
			}
		}
	}
}
