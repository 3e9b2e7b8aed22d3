/*
 * A java.util.logging handler that forwards records from loggers under com.ibm.mfp.push.server,
 * except the analytics subtree, to the analytics event store. Until PushDependencyServiceFactory
 * returns a store, records are buffered in memory up to a byte cap. Once the store is available,
 * publish drains the buffer before sending each new record. close and flush do nothing.
 */
package com.ibm.mfp.push.server.logger;

import com.ibm.mfp.push.server.extensions.spi.PushDependencyServiceException;
import com.ibm.mfp.push.server.extensions.spi.PushDependencyServiceFactory;
import com.ibm.mfp.push.server.extensions.spi.PushEventStore;

import java.util.ArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

public class PushJULHandler extends Handler {

	
	private PushEventStore analyticsService = null;
		
	/**
	 * Cap, counted in bytes of each message's default-charset encoding, on what the buffer may
	 * hold; a record that would pass it is dropped rather than queued.
	 */
	private static final int MAX_QUEUE_MEMORY_CONSUMPTION = 50000042;
	/**
	 * Running byte total of queued messages, reset to zero when the queue is drained.
	 */
	private static int consumedMemory = 0;
	private static boolean isQueueEmpty = true;
	/**
	 * Guard so that a reentrant call on the same thread, such as logging done while the service is
	 * being looked up, reports not ready instead of starting a second lookup.
	 */
	private boolean tryingToGetService = false;
	protected ArrayList<LogRecord> logRecordQueue = new ArrayList<LogRecord>();	
	
	@Override
	public void close() throws SecurityException {	
	}

	@Override
	public void flush()  {

		
	}

	@Override
	public void publish(LogRecord record) {
		int messageSize = 0;
		
		if (processLog(record)) {
			if (!isAnalyticsServiceReady()) {
				// While the service is unavailable, records with no message are discarded, since
				// their size cannot be measured.
				if (record != null && record.getMessage() != null && record.getMessage().getBytes() != null) {
					messageSize = record.getMessage().getBytes().length;
					synchronized (logRecordQueue) {
						// Example: with 49,999,990 bytes used, a 100-byte message gives
						// 50,000,090, which is over the cap, so that record is not queued.
						if ((consumedMemory + messageSize) <= MAX_QUEUE_MEMORY_CONSUMPTION) {
							consumedMemory += messageSize;
							logRecordQueue.add(record);
						}
					}
				}
			}
			else {
				synchronized (logRecordQueue) {
					isQueueEmpty = (logRecordQueue.size() <= 0);
				}
				if (!isQueueEmpty) {
					forwardQueuedLogs();
				}
				analyticsService.sendLog(record);
			}
		}
	}
	
	private boolean processLog(LogRecord record) {
		if (record == null) {
			return false;
		}
		String loggerName = record.getLoggerName();
		if (loggerName != null) {
			// Check if logger is from IBM Push Core and not excluded from analytics sending:
			if (loggerName.startsWith("com.ibm.mfp.push.server.analytics")) {
				return false;
			}
			if (loggerName.startsWith("com.ibm.mfp.push.server")) {
				return true;
			}
		}
		return false;
	}
	
	private void forwardQueuedLogs() {
		// Copy the full queue to another array:
		ArrayList<LogRecord> newLogRecordQueue = new ArrayList<LogRecord>();
		// The queue is copied and cleared under the lock and then sent outside it, so other
		// threads' publish calls do not wait on the sends.
		synchronized (logRecordQueue) {
			for (LogRecord lr : logRecordQueue) {
				newLogRecordQueue.add(lr);
			}
			logRecordQueue.clear();
			consumedMemory = 0;
		}
		
		// Forward each of the LogRecords (stored while Analytics not available) to Analytics plugin for sending:
		if (newLogRecordQueue.size() > 0) {
			for (LogRecord forwardRecord : newLogRecordQueue) {
				analyticsService.sendLog(forwardRecord);
			}
		}
	}
	
	private synchronized boolean isAnalyticsServiceReady() {
		boolean serviceReady = false;
		if (tryingToGetService == false) {
			tryingToGetService = true;
			if (analyticsService == null) {
				try {
					analyticsService = PushDependencyServiceFactory.getAnalyticsService(false);
					serviceReady = (analyticsService != null); 
				} catch (PushDependencyServiceException e) {
					tryingToGetService = false;
					// The guard is reset before rethrowing, so a later publish can retry the
					// lookup; the failure surfaces from publish as an unchecked exception.
					throw new RuntimeException(e);
				} 
			}
			else {
				serviceReady = true;
			}
			tryingToGetService = false;
		}
		return serviceReady;
	}
}
