/*
 * Wraps another action so that it runs only while a server-side lock is held. execute takes the
 * lock with TakeLock, runs the inner action, then releases the lock with ReleaseLock using the id
 * taken from the TakeLock command. A timeout or an interrupt while taking the lock ends in a
 * RESTException before the inner action runs.
 */
package com.ibm.mfp.admin.commands;

import com.ibm.mfp.admin.restclient.ActionInterface;
import com.ibm.mfp.admin.restclient.ConnectionParams;
import com.ibm.mfp.admin.restclient.RESTException;

import org.apache.http.impl.client.CloseableHttpClient;

public class LockedActionInterface extends ActionInterface {
	private final ActionInterface innerAction;

	public LockedActionInterface(ActionInterface innerAction) {
		this.innerAction = innerAction;
	}

	private void releaseLock(String lockId, String xmlValidation, CloseableHttpClient client, ConnectionParams cp)
			throws RESTException {
		ReleaseLock releaseLockCommand = new ReleaseLock(lockId);
		switch (releaseLockCommand.doExecute(xmlValidation, client, cp)) {
		case timeout:
			throw new RESTException("Could not release the lock. Use the 'unlock' command to release the stale lock.");
		case interrupted:
			throw new RESTException(
					"Could not release the lock. The application server is probably shutting down. " +
					"When it is up again, use the 'unlock' command to release the stale lock.");
		}
	}

	@Override
	public void execute(String xmlValidation, CloseableHttpClient client, ConnectionParams cp) throws RESTException {
		int lockTimeout = convertTimeoutToMilliseconds(cp.getLockTimeout());
		// Positive timeouts are passed on unchanged, 0 becomes Integer.MAX_VALUE, and a negative
		// value becomes null; for example 5000 stays 5000.
		TakeLock takeLockCommand = new TakeLock(lockTimeout > 0? new Integer(lockTimeout):
			lockTimeout == 0? new Integer(Integer.MAX_VALUE): null);
		String lockId = takeLockCommand.getLockId();
		boolean lockTaken = false;
		boolean doneInnerAction = false;
		try {
			switch (takeLockCommand.doExecute(xmlValidation, client, cp)) {
			case timeout:
				throw new RESTException("Could not take a lock. Possibly another read-write operation is in progress. " +
						"Try again later. If you are sure no other operation is in progress, " +
						"use the 'unlock' command to release the stale lock.");
			case interrupted:
				throw new RESTException("Could not take a lock. The application server is probably shutting down. " +
						"When it is up again, try again.");
			}
			// Set only after the take has succeeded, so the finally block never releases a lock
			// that was not taken.
			lockTaken = true;
			innerAction.execute(xmlValidation, client, cp);
			doneInnerAction = true;
		} finally {
			// After a successful inner action a failed release is thrown; after a failed inner
			// action release errors are only printed, so the inner action's exception is the one
			// that propagates.
			if (lockTaken)
				if (doneInnerAction)
					releaseLock(lockId, xmlValidation, client, cp);
				else {
					try {
						releaseLock(lockId, xmlValidation, client, cp);
					} catch (Exception e) {
						System.err.println(e.getMessage());
					}
				}
		}
	}

}
