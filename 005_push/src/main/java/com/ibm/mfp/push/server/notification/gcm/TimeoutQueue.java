package com.ibm.mfp.push.server.notification.gcm;

import com.ibm.mfp.push.server.logger.BaseLogger;
import com.ibm.mfp.push.server.logger.PushWorksLogger;

import java.util.LinkedList;

/**
 * Holds notifications that must wait out a sender timeout or a backlog. A thread named after the
 * queue resends them through ResendAction once the timeout has passed.
 */
public class TimeoutQueue {

	private final static PushWorksLogger logger = new PushWorksLogger(TimeoutQueue.class,BaseLogger.MessagesBundles.CORE);

	public interface ResendAction {
		public void resend(GCMNotification list, TimeoutQueue timeoutQueue);
	}

	private String name;
	private boolean isDestroyed;
	
	
	// the maximum queue length
	private int maxQueueLength;
	//the queue
	private LinkedList<GCMNotification> queue = new LinkedList<GCMNotification>();
	//if the timeout ends further away than this, the queue is cleared
	private int maxWaitSec;
	// the time of timeout End
	private long timeoutEnd;
	
	private ResendAction resendAction;
	// if the number of items on the queue are greater than the max queue length then we need to process the first 
	// element in the queue instead of the current element
	private boolean processNext=false;
	
	/**
	 * The resend thread starts here and runs until destroy is called.
	 */
	public TimeoutQueue(String name, int maxQueueLength, int maxWaitSec, ResendAction resendAction) {
		this.resendAction = resendAction;
		this.name = name;
		this.maxQueueLength = maxQueueLength;
		this.maxWaitSec = maxWaitSec;
		new Thread(new Runnable() {
			public void run() {
				resendLoop();
			}
		}, name).start();
	}

	/**
	 * Returns true if the notification can be sent now; otherwise the
	 * notification is added to the queue and false is returned.
	 */
	public synchronized boolean isClear(GCMNotification notification) {
		logger.debug("isClear","notification is "+notification.getAlert());
		// While a timeout is active or older items are waiting, new notifications queue behind
		// them so that ordering is kept.
		if (!isEmptyNoTimeout()) {
			logger.debug("isClear","adding it to the queue & adjust the queue "+notification.getAlert());
			queue.add(notification);
			adjustQueue();
			notifyAll();
			return false;
		} else {
			return true;
		}
	}

	public synchronized boolean isEmptyNoTimeout() {
		return timeoutEnd <= System.currentTimeMillis() && queue.isEmpty();
	}
	
	public synchronized void setTimeout(int timeoutSec, GCMNotification notification) {
		logger.debug("setTimeout","timeout sec is "+timeoutSec+" notification being added to the queue is "+notification.getAlert());
		// For example, timeoutSec 30 sets timeoutEnd to 30000 ms from now.
		timeoutEnd = System.currentTimeMillis() + (timeoutSec*1000);
		queue.add(notification);
		adjustQueue();
		notifyAll();
	}

	public synchronized void destroy() {
		isDestroyed = true;
		notifyAll();
	}
	
	/**
	 * Clears the queue if the timeout ends later than the maximum wait time;
	 * otherwise, if the queue is over its maximum length, resends its first element.
	 */
	private void adjustQueue() {
		// For example, with maxWaitSec 60, a timeout ending 90 s ahead drops every queued
		// notification, including the one just added.
		if (timeoutEnd - System.currentTimeMillis() > (maxWaitSec * 1000)) {
			logger.warn("adjustQueue", "logger.gcmDeleted" , queue.size(),name,maxWaitSec);
			queue.clear();
		}else if(queue.size() > maxQueueLength){
			logger.debug("adjustQueue","Queue is full. queue size is"+queue.size()+
					" max length is "+maxQueueLength+" Processing notification is "+queue.get(0).getAlert());
			// On overflow the oldest item is resent at once on the caller's thread while the lock
			// is held, and processNext records that this happened.
			GCMNotification notification =  queue.remove(0);
			processNext = true;
			resendAction.resend(notification,this);
		}
	}
	
	public synchronized void manageProcessNext(){
		logger.debug("manageProcessNext","queue.size() "+queue.size() +" max queue length "+
				maxQueueLength+
			" processNext is "+processNext);
		// Acts only after an overflow resend. Clearing timeoutEnd and waking the thread lets the
		// backlog drain immediately.
		if(queue.size() >= maxQueueLength && processNext){
			logger.debug("manageProcessNext","GCM is back, continuing to process the queue");
			processNext = false;
			timeoutEnd = 0;
			notifyAll();
		}
	}

	private void resendLoop() {
		logger.debug("resendLoop","isDestroyed:"+isDestroyed+" time out end is "+timeoutEnd);
		while (!isDestroyed) {
			GCMNotification notification = null;
			synchronized (this) {
				// wait(0) blocks until notified, so an idle queue sleeps until isClear,
				// setTimeout, manageProcessNext or destroy calls notifyAll.
				long timeToWait = timeoutEnd - System.currentTimeMillis();
				if (timeToWait < 0) {
					timeToWait = 0;
				}
				if (timeToWait == 0 && !queue.isEmpty()) {
					notification = queue.remove(0);
				} else {
					try {
						wait(timeToWait);
					} catch (InterruptedException e) {
					}
				}
			}
			if (notification != null) {
				logger.debug("resendLoop","notification being processed is "+notification.getAlert());
				// The resend runs outside the monitor so that other threads can keep queuing while
				// the item is sent.
				resendAction.resend(notification,this);
			}
		}
	}

}
